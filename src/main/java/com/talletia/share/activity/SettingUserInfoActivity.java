/*
 * Lets the user pick a nickname and one of eight avatars, starting from the values stored in
 * shared preferences. A text watcher measures the nickname in units: characters below 0x0100 count
 * 1 and others count 2. Text longer than 12 units is rolled back to the last accepted text. Each
 * avatar button carries its index as a string tag, which one listener turns into the preview image
 * and selectedImageID. Saving trims the name and refuses an empty one. Otherwise it either stores
 * the values and opens SettingActivity, or, during first setup, opens HomeActivity and calls
 * ASsharedPre.update.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

public class SettingUserInfoActivity extends BaseActivity {
  private static final String TAG = "SettingUserInfoActivity";
  // views
  private Button zas_setting_user_info_back; // 返回按钮

  /**
   * During first setup this text is shown in place of the back button; once setup is done, the
   * button is shown instead.
   */
  private TextView zas_setting_user_info_back_text;
  private ImageView zas_setting_user_info_user_avatar; // 用户头像
  private EditText zas_setting_user_info_edit_name; // 编辑栏
  private Button zas_setting_user_info_btn_save; // 保存按钮
  /**
   * The tip is shown when the field is empty, at exactly 12 units or over the limit, and hidden
   * for 1–11 units.
   */
  private RelativeLayout zas_setting_user_info_edit_name_tip; // 编辑吐司信息

  /**
   * This is an index into ASconstant.mUserIcon. It starts as the stored imageID and changes on
   * each avatar tap.
   */
  private int selectedImageID; // 选择的头像
  /**
   * The value is read once in init and picks between the first-setup and editing flows, both for
   * the back controls and in changeSetValue.
   */
  private boolean isAlreadySetting; // 已设置信息
  private String nickName; // 昵称
  private int imageID; // 头像编号

  /**
   * Each array index equals the tag string set on that button, from 0 to 7.
   */
  private Button[] userImagesButton = new Button[8]; // 头像选择
  /**
   * This holds the last content measuring 1–12 units, which is restored when an edit goes over the
   * limit. Emptying the field resets it to null.
   */
  private String lastText = null;

  @Override
  public void initClass() {
    setClass(SettingUserInfoActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(
        ASresourceUtil.getLayoutId(this, "zas_setting_user_info_activity"));
    init();
    setIndicatorColor(0xff72bb44);
  }

  private void init() {
    // 获取设置状态/昵称/头像等信息
    nickName = ASsharedPre.getNickname();
    imageID = ASsharedPre.getImageID();
    isAlreadySetting = ASsharedPre.getAlreadySetted();

    // 设置个人信息界面
    zas_setting_user_info_user_avatar = (ImageView) findViewById(ASresourceUtil
        .getId(this, "zas_setting_user_info_user_avatar"));
    zas_setting_user_info_edit_name = (EditText) findViewById(ASresourceUtil
        .getId(this, "zas_setting_user_info_edit_name"));
    zas_setting_user_info_btn_save = (Button) findViewById(ASresourceUtil
        .getId(this, "zas_setting_user_info_btn_save"));
    zas_setting_user_info_edit_name_tip = (RelativeLayout) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_edit_name_tip"));
    zas_setting_user_info_back = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_back"));
    zas_setting_user_info_back_text = (TextView) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_back_text"));

    // 不同状态下设置返回/save信息
    if (!isAlreadySetting) {
      zas_setting_user_info_back.setVisibility(View.GONE);
      zas_setting_user_info_back_text.setVisibility(View.VISIBLE);
    } else {
      zas_setting_user_info_back.setVisibility(View.VISIBLE);
      zas_setting_user_info_back_text.setVisibility(View.GONE);
    }

    if (null != zas_setting_user_info_edit_name_tip) {
      zas_setting_user_info_edit_name_tip.setVisibility(View.VISIBLE);
    }
    // 个人昵称 输入框设置输入监听
    zas_setting_user_info_edit_name.addTextChangedListener(new TextWatcher() {
      // 文字发生改变之后,最多12个字节,汉字算2个字节

      @Override
      public void afterTextChanged(Editable s) {
        String content = zas_setting_user_info_edit_name.getText().toString();
        // 字节长度
        int length = 0;

        for (int i = 0; i < content.length(); i++) {
          char c = content.charAt(i);
          // Counting example: "ab" measures 2 and "你好" measures 4, so six Chinese characters reach
          // exactly 12.
          if (c < 0x0100) {
            length++;
          } else {
            length = length + 2;
          }
        }
        if (length == 0) {
          lastText = null;
        }
        if (length > 0 && length <= 12) {
          zas_setting_user_info_btn_save.setEnabled(true);
          zas_setting_user_info_edit_name_tip.setVisibility(View.GONE);
          lastText = content;
          // At exactly 12 the tip reappears as a limit warning, while saving stays enabled.
          if (length == 12) {
            zas_setting_user_info_edit_name_tip.setVisibility(View.VISIBLE);
          }
        } else {
          zas_setting_user_info_edit_name_tip.setVisibility(View.VISIBLE);
          if (length >= 13) {
            // setText fires this watcher again with the restored text, which measures 1–12 and
            // re-enables saving. A null lastText clears the field instead.
            zas_setting_user_info_edit_name.setText(lastText);
            if (lastText == null) {
              zas_setting_user_info_edit_name.setSelection(0);
            } else if ((lastText.length() > 0) && (lastText.length() <= 12)) {
              // The cursor goes to the end of the restored text. lastText.length() counts
              // characters, not units.
              zas_setting_user_info_edit_name
                  .setSelection(lastText.length());
            } else {
              ASlog.e(TAG, "length error");
            }
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {

      }
    });
    // 设置头像为之前用户选择的头像
    selectedImageID = imageID;
    // 获取全部用户头像
    userImagesButton[0] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar1"));
    userImagesButton[0].setTag("0");
    userImagesButton[1] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar2"));
    userImagesButton[1].setTag("1");
    userImagesButton[2] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar3"));
    userImagesButton[2].setTag("2");
    userImagesButton[3] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar4"));
    userImagesButton[3].setTag("3");
    userImagesButton[4] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar5"));
    userImagesButton[4].setTag("4");
    userImagesButton[5] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar6"));
    userImagesButton[5].setTag("5");
    userImagesButton[6] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar7"));
    userImagesButton[6].setTag("6");
    userImagesButton[7] = (Button) findViewById(
        ASresourceUtil.getId(this, "zas_setting_user_info_avatar8"));
    userImagesButton[7].setTag("7");
    // 设置按钮监听
    ClickListener mClickListener = new ClickListener();
    // The same listener instance also serves the save button, which is attached at the end of
    // init.
    for (int i = 0; i < 8; i++) {
      userImagesButton[i].setOnClickListener(mClickListener);
    }

    // 设置昵称及光标位置
    zas_setting_user_info_edit_name.setText(nickName);
    ASlog.i(TAG, "nickName.length()==" + (nickName == null ? 0 : nickName.length()));
    // The cursor goes to the end only for a non-empty name of at most 12 characters; otherwise it
    // goes to the start.
    if ((nickName != null) && !nickName.equals("")
        && (nickName.length() <= 12)) {
      zas_setting_user_info_edit_name.setSelection(nickName.length());
    } else {
      zas_setting_user_info_edit_name.setSelection(0);
    }

    // 设置用户头像
    zas_setting_user_info_user_avatar
        .setImageResource(ASconstant.mUserIcon[imageID]);

    zas_setting_user_info_btn_save.setOnClickListener(mClickListener);
  }

  private void changeSetValue() {
    // Because the text is trimmed, a name made only of spaces counts as empty and shows the prompt
    // toast.
    if (zas_setting_user_info_edit_name.getText().toString().trim().equals("")) {
      NewToast.makeText(this, 0, getResources().getString(ASresourceUtil
          .getStringId(this, "zas_guide_save_info")), 0)
          .show();
    } else {
      nickName = zas_setting_user_info_edit_name.getText().toString().trim();

      // The editing flow writes the avatar and the nickname separately. First setup writes both in
      // one update(true, ...) call after starting HomeActivity.
      if (isAlreadySetting) {
        ASsharedPre.setImageID(selectedImageID);
        ASsharedPre.setNickName(nickName);

        Intent intent = new Intent(SettingUserInfoActivity.this,
            SettingActivity.class);
        startActivity(intent);
        finish();
      } else {
        Intent intent = new Intent(SettingUserInfoActivity.this,
            HomeActivity.class);
        startActivity(intent);
        ASsharedPre.update(true, nickName, selectedImageID);
        finish();
      }
    }
  }

  private class ClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {

      // The view is compared by identity with the save button; every other view using this
      // listener is an avatar button.
      if (v == zas_setting_user_info_btn_save) {
        ASlog.i(TAG, "The save button ClickListener");
        changeSetValue();

        // This call runs after changeSetValue whichever branch it took, including when an empty
        // name was refused.
        ASapplication.getASserviceAgent().sendCmdUpdateUserInfo();

      } else {
        ASlog.i(TAG, "The user Image ClickListener");
        zas_setting_user_info_user_avatar.setImageResource(
            ASconstant.mUserIcon[Integer.valueOf((String) v.getTag())]);
        // The tag is parsed again here, so a tap on the button tagged "3" shows mUserIcon[3] and
        // sets selectedImageID to 3.
        selectedImageID = Integer.valueOf((String) v.getTag());
      }
    }
  }
}
