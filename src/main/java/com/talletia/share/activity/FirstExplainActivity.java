/*
 * Shows a first-run explanation screen with a never-remind checkbox, cancel and done buttons, and
 * a link to a policy page. isNeverRemind follows the checkbox, but only the done button writes it
 * to shared preferences. Cancel returns result 0 and calls setHomeExit. Done returns 1. The link
 * hands the page to whatever app handles ACTION_VIEW.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASresourceUtil;

public class FirstExplainActivity extends BaseActivityExt {
    private static final String TAG = "FirstExplainActivity";
    /**
     * Starts false and tracks every checkbox change. It is persisted only when done is pressed, so
     * cancelling discards it.
     */
    private boolean      isNeverRemind;
    private CheckBox     never_mind_checkbox;
    /**
     * Each view id is resolved by name at runtime through ASresourceUtil, not through a generated
     * R constant.
     */
    private int          never_mind_id;
    private Button       first_explain_cancel_button;
    private int          first_explain_cancel_id;
    private Button       first_explain_done_button;
    private int          first_explain_done_id;
    private TextView     first_explain_weblink_textview;
    private int          first_explain_weblink_id;
    
    @Override
    public void initClass() {
        setClass(FirstExplainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_first_explain_activity"));
        init();
    }

    private void init(){
        never_mind_id       = ASresourceUtil.getId(this, "zas_never_mind_checkbox");
        never_mind_checkbox = (CheckBox)findViewById(never_mind_id);
        first_explain_cancel_id = ASresourceUtil.getId(this, "zas_first_explain_cancel");
        first_explain_cancel_button = (Button)findViewById(first_explain_cancel_id);
        first_explain_done_id = ASresourceUtil.getId(this, "zas_first_explain_done");
        first_explain_done_button    = (Button)findViewById(first_explain_done_id);
        first_explain_weblink_id = ASresourceUtil.getId(this, "zas_first_explain_weblink");
        first_explain_weblink_textview = (TextView)findViewById(first_explain_weblink_id);
        never_mind_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Copies isChecked, so the field always equals the checkbox's current state.
                if(isChecked){
                    isNeverRemind = true;
                }else{
                    isNeverRemind = false;
                }
            }
        });
        first_explain_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 0 tells the caller the explanation was declined. The never-remind choice
                // is not saved on this path.
                setResult(0);
                setHomeExit();
                finish();
            }
        });
        
        first_explain_done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1 tells the caller the user accepted. The checkbox state is saved before
                // finishing, so it is stored whether or not the box was ticked.
                setResult(1);
                ASsharedPre.setNeverRemind(isNeverRemind);
                finish();
            }
        });
        
        first_explain_weblink_textview.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the page in another app through an implicit ACTION_VIEW intent. This
                // screen stays on the back stack.
                Uri uri = Uri.parse("http://policy.example/privacy.html");   
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);   
            startActivity(intent);    
                
            }
        });
    }
    
    @Override
    protected void onResume() {
        // The lifecycle overrides below only log and delegate to the superclass.
        ASlog.i(TAG,"[onResume] enter");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onStop() {
        ASlog.i(TAG,"[onStop] enter");
        super.onStop();
    }
    
    @Override
    public void onBack(View view) {
        super.onBack(view);
    }
}
