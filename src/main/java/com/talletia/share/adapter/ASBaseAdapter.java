package com.talletia.share.adapter;

import android.widget.BaseAdapter;

import com.talletia.share.platform.ASTSFileInfo;

/**
 * Base of the adapters whose items can be sent: each item is described as a transfer item.
 */
public abstract class ASBaseAdapter extends BaseAdapter {

    public abstract ASTSFileInfo getTSFileInfo(int position);
}
