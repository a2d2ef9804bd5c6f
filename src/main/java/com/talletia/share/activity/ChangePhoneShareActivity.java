/*
 * Runs the phone-to-phone data transfer screen. On the side whose member mode is 22, the user
 * picks data types and apps, BackupThread writes them into the backup folder, and the folder is
 * then sent to the peer. On other modes the screen waits, shows the incoming file's progress, and
 * RestoreThread restores each data folder it finds. Both worker threads report through one
 * ProgressReporter, whose Handler (created on the UI thread) feeds processDataMsg and the
 * percentage text, while BackupFileTransferHandler gets transfer progress from the service agent.
 * Flags decide whether back presses are honoured and what a peer going offline does, and the
 * backup folder is deleted after success, failure or a storage shortfall.
 */
package com.talletia.share.activity;

import com.talletia.backup.common.CommDefine;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.ComposerFactory;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.composer.app.AppBackupComposer;
import com.talletia.backup.reporter.ProgressReporter;
import com.talletia.backup.utils.VersionInfo3G;
import com.talletia.share.adapter.PhoneChangeAdapter;
import com.talletia.share.adapter.PhoneChangeResultAdapter;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASuserConnectionHandler;
import com.talletia.share.handler.ASuserConnectionObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also registered as the user-connection observer, so the onUser* callbacks below are driven by
 * user_connection_handler once init() has registered it with the service agent.
 */
public class ChangePhoneShareActivity extends BaseActivity implements ASuserConnectionObserver
{
    private static final String TAG = "ChangePhoneShareActivity";
    /**
     * Folder name appended to the storage root to form backup_storage_path. It is also passed to
     * sendfile as the name the folder is sent under.
     */
    private static final String BACKUP_FOLDER_NAME = ".change";

    private ListView listResultListView;

    private TextView oldPhoneTextView;
    private TextView newPhoneTextView;

    private TextView waitingTextView; // 请稍候。。。

    // 旁边是会转的图，标签为zas_change_phone_share_progressing
    private RelativeLayout progressRelativeLayout;

    private TextView percentTextView; // 百分比

    // 成功
    private LinearLayout resultLinearLayout;

    // 失败
    private TextView failureTextView;
    private TextView tipsTextView;
    // 按钮
    private Button connectButton;
    private Button finishButton;

    // 列表
    private ListView dataListListView;

    private ImageView progressingImageView;

    private ImageView change_phone_share_ic_disconnect_imageview;

    // 获取用户连接状态
    private ASuserConnectionHandler user_connection_handler = new ASuserConnectionHandler(this);

    // 备份当前任务
    private int current_task = -1;
    // 备份总数
    private int backup_total_count = 0;
    // 备份完数目
    private int finished_backup_count = 0;

    // 当前备份个数
    private int current_backup_task_index = 0;
    // 当前备份总数
    private int current_backup_task_total_count = 0;

    /**
     * Rotation shown on progressingImageView while a backup, receive or restore is running; it is
     * cleared by setting the view's animation to null.
     */
    private Animation mRotateAnimation;

    /**
     * Created in init() around the UI-thread data handler; both worker threads post their task
     * messages through it, so their updates reach processDataMsg on the main thread.
     */
    private ProgressReporter reporter = null;

    /**
     * Stays null when ASlocalInfo reports no storage path; every method that touches the folder
     * checks for null first or passes it on as is.
     */
    private String backup_storage_path = null;
    private String sdcard_root_path = null;

    /**
     * Member mode read once in init(); value 22 selects the backup-and-send branches throughout,
     * and onUserOffline checks 21 separately.
     */
    private int share_membership;

    /**
     * Starts true so back presses work before any transfer; set false while a backup or receive is
     * running, which makes onBack and onBackPressed do nothing.
     */
    private boolean backup_finished = true;
    /**
     * Set once the first receive-progress message arrives; after that, a peer going offline in
     * mode 21 no longer closes the screen.
     */
    private boolean new_phone_received_backup_file = false;
    /**
     * Set when the start button is pressed in mode 22; before that, a peer going offline simply
     * finishes the activity.
     */
    private boolean old_phone_start_backup = false;

    /**
     * One row of the final result list: the task's ordinal, the item count reported at its start
     * message, the result code from its end message, and for apps the number of packages reported
     * successful.
     */
    public class ResultItemEntity
    {
        public int currentTask;
        public int currentTaskBackupItemCount;
        public int currentTaskSuccessCount;
        public int result;
    }

    /**
     * Filled by handleDataMessageEnd in task order and handed to PhoneChangeResultAdapter when the
     * run succeeds; cleared in init() and before each restore.
     */
    public List<ResultItemEntity> result_items_list = new ArrayList<ResultItemEntity>();

    /**
     * Once true, onResume returns early, so the result or failure view is not replaced by the
     * initial layout.
     */
    private boolean backup_or_restore_finished = false;
    /**
     * Counts progress messages for the apps task whose result equals OKB_TASK_SUCCESS; copied into
     * that task's ResultItemEntity at its end.
     */
    private int backup_or_restore_apk__success_number = 0;

    /**
     * Makes onResume set up the views only once; it is left false when no peer is present, so a
     * later resume tries again.
     */
    private boolean init_finished = false;

    public ChangePhoneShareActivity()
    {
        mClass = ChangePhoneShareActivity.class;
    }

    public void initClass()
    {
        setClass(ChangePhoneShareActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, and the keep-screen-on
        // flag stops the screen sleeping during a long transfer.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_change_phone_share_activity"));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    /**
     * Order matters: views first, because later steps and processOuterLaunchEvent touch them; the
     * storage path must be set before deleteDataBackupFile, which does nothing while it is null.
     */
    private void init()
    {
        initViews();

        backup_or_restore_finished = false;
        backup_or_restore_apk__success_number = 0;
        result_items_list.clear();

        // Transfer progress (send, receive, send over, receive over) from the service agent is
        // routed to BackupFileTransferHandler from here on.
        ASapplication.getASserviceAgent().registerTSProgressHandler(new BackupFileTransferHandler());

        share_membership = ASapplication.getASserviceAgent().getMemberMode();
        ASlog.i(TAG, "share_membership = " + share_membership);


        sdcard_root_path = ASlocalInfo.getStoragePath();
        if (null != sdcard_root_path)
        {
            // In mode 22 the folder is emptied and recreated so the backup starts fresh; other
            // modes only clear it, leaving the incoming transfer to fill it.
            if (22 == share_membership)
            {
                backup_storage_path = sdcard_root_path + BACKUP_FOLDER_NAME;
                deleteDataBackupFile();
                File backup_folder = new File(backup_storage_path);
                backup_folder.mkdirs();
            }
            else
            {
                // Example: with root "/sdcard/" the receiving side uses "/sdcard/folder/.change"
                // and the sending side "/sdcard/.change".
                backup_storage_path = sdcard_root_path + "folder/" + BACKUP_FOLDER_NAME;
                deleteDataBackupFile();
            }
        }

        // Runs after initViews, which has just rebuilt the adapter's line items, so any
        // preselection from the launch intent is applied to current data.
        processOuterLaunchEvent();

        // Must exist before the start button can launch BackupThread, since each composer is given
        // this reporter.
        reporter = new ProgressReporter(createDataHandler());

        ASapplication.getASserviceAgent().registerUserStateChangeHandler(user_connection_handler);

        // The disconnect icon behaves like the back key, so it too is ignored while
        // backup_finished is false.
        change_phone_share_ic_disconnect_imageview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    private void initViews()
    {
        // View ids are looked up by name through ASresourceUtil at run time rather than taken from
        // a generated R class.
        int change_phone_share_ic_disconnect_id = ASresourceUtil.getId(this, "zas_change_phone_share_ic_disconnect");
        change_phone_share_ic_disconnect_imageview = (ImageView) findViewById(change_phone_share_ic_disconnect_id);

        // 旧手机
        int old_phone_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_old_phone");
        oldPhoneTextView = (TextView) findViewById(old_phone_text_view_id);

        // 新手机
        int new_phone_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_new_phone");
        newPhoneTextView = (TextView) findViewById(new_phone_text_view_id);

        int data_list_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_data_list");
        dataListListView = (ListView) findViewById(data_list_view_id);

        int waiting_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_waiting");
        waitingTextView = (TextView) findViewById(waiting_text_view_id);

        int progress_layout_id = ASresourceUtil.getId(this, "zas_change_phone_share_progress");
        progressRelativeLayout = (RelativeLayout) findViewById(progress_layout_id);

        int progressing_image_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_progressing");
        progressingImageView = (ImageView) findViewById(progressing_image_view_id);

        int rotate_anim_id = ASresourceUtil.getAnimId(this, "zas_anim_choose_role_connecting_progress");
        mRotateAnimation = AnimationUtils.loadAnimation(this, rotate_anim_id);

        int percent_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_percent");
        percentTextView = (TextView) findViewById(percent_text_view_id);
        // Progress always starts at "0%"; showProgressText and the transfer handler overwrite it
        // as messages arrive.
        percentTextView.setText("0%");

        int result_list_id = ASresourceUtil.getId(this, "zas_change_phone_share_list_result");
        listResultListView = (ListView) findViewById(result_list_id);

        int result_layout_id = ASresourceUtil.getId(this, "zas_change_phone_share_result");
        resultLinearLayout = (LinearLayout) findViewById(result_layout_id);

        int failure_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_failure");
        failureTextView = (TextView) findViewById(failure_text_view_id);
        failureTextView.setVisibility(View.GONE);

        int tip_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_share_tips");
        tipsTextView = (TextView) findViewById(tip_text_view_id);
        tipsTextView.setVisibility(View.GONE);

        int connect_button_id = ASresourceUtil.getId(this, "zas_change_phone_share_btn_connect");
        connectButton = (Button) findViewById(connect_button_id);

        int finish_button_id = ASresourceUtil.getId(this, "zas_change_phone_share_btn_finish");
        finishButton = (Button) findViewById(finish_button_id);

        // Rebuilds the adapter's rows from its current state before attaching it; the adapter and
        // its lists are static and shared, so selections persist across instances.
        PhoneChangeAdapter.adapter.initLineItems();

        dataListListView.setAdapter(PhoneChangeAdapter.adapter);
        dataListListView.setOnItemClickListener(new DataListOnItemClickListener());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both early returns keep a finished or already-initialised screen from being reset each
        // time the activity comes back to the front.
        if (backup_or_restore_finished)
        {
            return;
        }

        if (init_finished)
        {
            return;
        }

        // The first node is taken as the peer; an empty list means no peer is connected, so the
        // layout is left as it is and init_finished stays false.
        ArrayList<ASlinkNodeInfo> node_array = ASapplication.getASserviceAgent().getNodeList();
        if (node_array.isEmpty())
        {
            ASlog.e(TAG, "[onResume] fatel error, no user");
            return;
        }

        ASlog.i(TAG, "[onResume] current mode = " + share_membership);
        // In mode 22 the local nickname is shown as the old phone and the data list with the
        // connect button is offered; otherwise the peer is the old phone and only the waiting text
        // shows.
        if (22 == share_membership)
        {
            newPhoneTextView.setText(node_array.get(0).getNickName());
            oldPhoneTextView.setText(ASsharedPre.getNickname());

            dataListListView.setVisibility(View.VISIBLE);

            waitingTextView.setVisibility(View.GONE);

            progressRelativeLayout.setVisibility(View.GONE);
            progressingImageView.setAnimation(null);

            resultLinearLayout.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
        else
        {
            oldPhoneTextView.setText(node_array.get(0).getNickName());
            newPhoneTextView.setText(ASsharedPre.getNickname());

            dataListListView.setVisibility(View.GONE);

            waitingTextView.setVisibility(View.VISIBLE);

            progressRelativeLayout.setVisibility(View.GONE);
            progressingImageView.setAnimation(null);

            resultLinearLayout.setVisibility(View.GONE);
            connectButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
        }
        // Listeners are attached on every first-time setup; in modes other than 22 the start
        // listener does nothing when clicked.
        connectButton.setOnClickListener(new OnStartClickListener());
        finishButton.setOnClickListener(new OnFinishClickListener());

        init_finished = true;
    }

    /**
     * Tears down everything the transfer relied on: stops network requests, unregisters both
     * handlers, clears the peer list, closes the access point and restores the mobile data switch
     * before the base class runs.
     */
    public void onDestroy()
    {
        ASapplication.getASserviceAgent().canAcceptNetworkRequest(false);
        ASapplication.getASserviceAgent().unRegisterUserStateChangeHandler(user_connection_handler);
        ASapplication.getASserviceAgent().clearNodeList();
        ASapplication.getASserviceAgent().unRegisterTSProgressHandler();
        ASapplication.getASWifiDevClient().closeAP();
        ASapplication.getASserviceAgent().restoreMobileDataSwitch();
        super.onDestroy();
    }

    public void onBack(View view)
    {
        // Back is honoured only when no transfer is running; the leave message is then sent so the
        // peer learns this side has exited.
        if (backup_finished)
        {
            super.onBack(view);
            processBackEvent();
        }
    }

    /**
     * Same guard as onBack for the hardware back key and the disconnect icon.
     */
    public void onBackPressed()
    {
        if (backup_finished)
        {
            super.onBackPressed();
            processBackEvent();
        }
    }

    /**
     * 用户退出数据分享页面
     */
    private void processBackEvent()
    {
        // Tells the peer this user has left the sharing screen.
        ASapplication.getASserviceAgent().sendLeaveMessage();
    }

    /**
     * 外部拉起换机应用时的处理逻辑
     */
    private void processOuterLaunchEvent()
    {
        // Reads the optional "type" extra. "contacts", "sms" or "calendar" leave only that data
        // item checked, and only if it has data; any other value leaves selections untouched.
        String share_type = null;

        Bundle bundle = getIntent().getExtras();
        if (null != bundle)
        {
            if (bundle.containsKey("type"))
            {
                share_type = bundle.getString("type");
            }
        }

        if (null == share_type)
        {
            ASlog.i(TAG, "[processOuterLaunchEvent] it is not launch from outer");
            return;
        }

        // 电话簿
        if ("contacts".equals(share_type))
        {
            for (int i = 0; i < PhoneChangeAdapter.ChangeItem.size(); i++)
            {
                // Items are matched by comparing their data_name resource id with the id of the
                // named string; items whose data_num is 0 are unchecked even if they match.
                if (PhoneChangeAdapter.ChangeItem.get(i).data_name == ASresourceUtil
                        .getStringId(ChangePhoneShareActivity.this, "zas_contacts")
                        && PhoneChangeAdapter.ChangeItem.get(i).data_num > 0)
                {
                    PhoneChangeAdapter.ChangeItem.get(i).check = true;
                }
                else
                {
                    PhoneChangeAdapter.ChangeItem.get(i).check = false;
                }
            }
            PhoneChangeAdapter.adapter.notifyDataSetChanged();
        }
        else if ("sms".equals(share_type))
        {
            for (int i = 0; i < PhoneChangeAdapter.ChangeItem.size(); i++)
            {
                if (PhoneChangeAdapter.ChangeItem.get(i).data_name == ASresourceUtil
                        .getStringId(ChangePhoneShareActivity.this, "zas_sms")
                        && PhoneChangeAdapter.ChangeItem.get(i).data_num > 0)
                {
                    PhoneChangeAdapter.ChangeItem.get(i).check = true;
                }
                else
                {
                    PhoneChangeAdapter.ChangeItem.get(i).check = false;
                }
            }
            PhoneChangeAdapter.adapter.notifyDataSetChanged();
        }
        else if ("calendar".equals(share_type))
        {
            for (int i = 0; i < PhoneChangeAdapter.ChangeItem.size(); i++)
            {
                if (PhoneChangeAdapter.ChangeItem.get(i).data_name == ASresourceUtil
                        .getStringId(ChangePhoneShareActivity.this, "zas_calendar")
                        && PhoneChangeAdapter.ChangeItem.get(i).data_num > 0)
                {
                    PhoneChangeAdapter.ChangeItem.get(i).check = true;
                }
                else
                {
                    PhoneChangeAdapter.ChangeItem.get(i).check = false;
                }
            }
            PhoneChangeAdapter.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the storage tip with only the finish button, re-enables back navigation and removes
     * any partial backup; called by backupAll and restoreAll when hasFreeSpace fails.
     */
    private void storageFull()
    {
        backup_finished = true;

        dataListListView.setVisibility(View.GONE);
        waitingTextView.setVisibility(View.GONE);

        progressRelativeLayout.setVisibility(View.GONE);
        progressingImageView.setAnimation(null);

        resultLinearLayout.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);

        failureTextView.setVisibility(View.GONE);
        tipsTextView.setVisibility(View.VISIBLE);

        deleteDataBackupFile(); // 如果已经备份了且最后存储空间不足，就需要删除备份文件
    }

    /**
     * The anonymous Handler binds to the thread that creates it, the UI thread here, so
     * worker-thread messages are handled where views can be changed.
     */
    private Handler createDataHandler()
    {
        return new Handler()
        {
            public void handleMessage(Message msg)
            {
                // Unrecognised messages fall through to the default Handler behaviour.
                if (!processDataMsg(msg))
                {
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Returns true for what codes 0–4 and false otherwise, so createDataHandler can pass unknown
     * messages on.
     */
    private boolean processDataMsg(Message msg)
    {
        boolean bProcessed = true;
        switch (msg.what)
        {
            case 0: // 任务开始
                handleDataMessageStart(msg);
                break;
            case 1: // 任务进行中
                handleDataMessageProcessing(msg);
                break;
            case 2: // 任务结束
                handleDataMessageEnd(msg);
                break;
            case 3: // 数据总数
                // Totals are added, not assigned, so a reporter posting several counts accumulates
                // them; processRestoreTask resets it to zero first.
                backup_total_count = backup_total_count + msg.arg1;
                break;
            case 4: // 全部任务完成
                handleDataMessageCompleted(msg);
                break;
            default:
                bProcessed = false;
                break;
        }

        return bProcessed;
    }

    private void handleDataMessageStart(Message msg)
    {
        current_task = msg.arg1;
        current_backup_task_total_count = msg.arg2;

        // The index restarts for each task; the count of finished tasks is folded in by
        // handleDataMessageEnd.
        current_backup_task_index = 0;
        showProgressText();
    }

    private void handleDataMessageProcessing(Message msg)
    {
        int task = msg.arg1;
        // Progress for any task other than the one last started is ignored, so nothing is counted
        // before the first start message since current_task begins at -1.
        if (task == current_task)
        {
            current_backup_task_index = msg.arg2; // 当前备份index
            // Only the apps task carries an Integer result in msg.obj, one per package, tallied
            // into the success count.
            if (DataType.APPS.ordinal() == task)
            {
                if (null != msg.obj)
                {
                    int result = (Integer) msg.obj;
                    ASlog.i(TAG, "backup or restore app result = " + result);
                    if (result == CommDefine.OKB_TASK_SUCCESS)
                    {
                        backup_or_restore_apk__success_number++;
                    }
                }
            }
            showProgressText();
        }
    }

    private void handleDataMessageEnd(Message msg)
    {
        int task = msg.arg1;
        int result = msg.arg2;

        ResultItemEntity item = new ResultItemEntity();
        item.currentTask = task;
        item.currentTaskBackupItemCount = current_backup_task_total_count;
        item.result = result;

        // Non-app tasks keep currentTaskSuccessCount at its default of 0.
        if (DataType.APPS.ordinal() == task)
        {
            item.currentTaskSuccessCount = backup_or_restore_apk__success_number;
        }

        result_items_list.add(item);

        // The last reported index of the ended task is added to the finished total. Example: tasks
        // of 30 and 10 items that report indexes 30 and 10 leave finished_backup_count at 40.
        finished_backup_count += current_backup_task_index;
        current_backup_task_index = 0;
        showProgressText();

        ASlog.i(TAG, "[handleDataMessageEnd] backup task = " + task + "  result = "
         + result);
    }

    /**
     * After the last task: in mode 22 the buttons stay hidden and the folder is sent, with the
     * result arriving later as SEND_OVER; otherwise this was a restore, so success is shown at
     * once.
     */
    private void handleDataMessageCompleted(Message msg)
    {
        if (22 == share_membership)
        {
            connectButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);

            sendBackupFiles();
        }
        else
        {
            processBackupSuccess();
        }
    }

    /**
     * Maps item progress onto half of the bar: backup fills 0–50% in mode 22, restore fills
     * 50–100% otherwise.
     */
    private void showProgressText()
    {
        int percent;
        if (22 == share_membership)
        {
            // With no data counted, the phase is shown as complete (50% or 100%), which also
            // avoids dividing by zero.
            if (backup_total_count == 0)
            {
                percent = 50;
            }
            else
            {
                // Example: 30 finished items plus index 10 out of 80 gives 40*50/80 = 25%.
                percent = ((finished_backup_count + current_backup_task_index) * 50 / backup_total_count);
            }
            percentTextView.setText(percent + "%");
        }
        else
        {
            if (backup_total_count == 0)
            {
                percent = 100;
            }
            else
            {
                // Example: same numbers during a restore give 25 + 50 = 75%.
                percent = ((finished_backup_count + current_backup_task_index) * 50 / backup_total_count) + 50;
            }
            percentTextView.setText(percent + "%");
        }
    }

    /**
     * 发送备份文件
     */
    private void sendBackupFiles()
    {
        // Sends the whole backup folder as one transfer; an empty peer list means nothing is sent
        // and the screen stays on progress.
        if (null != backup_storage_path)
        {
            List<ASlinkNodeInfo> node_array = ASapplication.getASserviceAgent().getNodeList();
            if (node_array.isEmpty())
            {
                ASlog.i(TAG, "[sendBackupFiles] no user");
                return;
            }
            // More than one peer is only logged; the send is still made once.
            if (node_array.size() > 1)
            {
                ASlog.e(TAG, "[sendBackupFiles] more than one user, count = " + node_array.size());
            }

            ASapplication.getASserviceAgent().sendfile(backup_storage_path,
                BACKUP_FOLDER_NAME, "changePhone");
        }
    }

    /**
     * The folder is renamed to a timestamp-suffixed name before recursive deletion, so its
     * original path no longer exists and can be recreated straight away. If it is missing or the
     * rename fails, the original path is deleted directly.
     */
    private void deleteDataBackupFile()
    {
        if (null != backup_storage_path)
        {
            File from = new File(backup_storage_path);
            // Example: "/sdcard/.change" becomes "/sdcard/.change" followed by the current time in
            // milliseconds.
            File to = new File(backup_storage_path + System.currentTimeMillis());
            if (from.exists() && from.renameTo(to))
            { // rename step
                CommonFunctions.deleteDirRecursion(to.getAbsolutePath());
            }
            else
            {
                CommonFunctions.deleteDirRecursion(backup_storage_path);
            }
        }
    }

    /**
     * Recursively deletes a file or a directory tree depth first, removing children before their
     * parent; list() returning null is treated as having no children.
     */
    private void deleteFolder(String path)
    {
        File file = new File(path);
        if (file.isFile())
        {
            file.delete();
        }
        else
        {
            String[] paths = file.list();
            if (null != paths)
            {
                for (int i = 0; i < paths.length; i++)
                {
                    deleteFolder(path + "/" + paths[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Builds the backup task list after wiping and recreating the folder. It returns null, with
     * storageFull already shown, when the estimated size does not fit.
     */
    private List<Composer> backupAll()
    {
        List<Composer> task_list = new ArrayList<Composer>();

        // 清除之前的备份文件
        deleteDataBackupFile();
        if (null != backup_storage_path)
        {
            new File(backup_storage_path).mkdirs();
        }

        // One backup composer per checked data item, created in the adapter's item order, which is
        // also the order the thread runs them.
        for (PhoneChangeAdapter.ChangeEntity entiry : PhoneChangeAdapter.ChangeItem)
        {
            if (entiry.check)
            {
                Composer composer = ComposerFactory.createBackupComposerEntity(entiry.data_type, this, backup_storage_path);
                task_list.add(composer);
            }
        }

        // Apps are added as one last composer, given the package names collected by the start
        // button, only when app backup is supported and at least one app was chosen.
        if (ASapplication.isSupportBackupApp() && (!ASapplication.neededBackupApps.isEmpty()))
        {
            AppBackupComposer composer = (AppBackupComposer) ComposerFactory.createBackupComposerEntity(DataType.APPS, this,
             backup_storage_path);
            composer.setBackupPakageNames(ASapplication.neededBackupApps);
            task_list.add(composer);
        }

        // The version record is emptied here; BackupThread adds each successful composer back and
        // writes it to the folder.
        VersionInfo3G.getInstance3G().clearComponent();

        if (!hasFreeSpace(task_list))
        {
            ASlog.i(TAG, "[backupAll] has no enough free space");
            storageFull();
            task_list = null;
        }

        return task_list;
    }

    /**
     * Builds restore tasks from what actually arrived: a data type is restored only if its
     * subfolder exists under the backup path and this device supports that type. It returns null
     * after storageFull when space is short.
     */
    private List<Composer> restoreAll()
    {
        ASlog.i(TAG, "[restoreAll] enter");

        List<Composer> task_list = new ArrayList<Composer>();

        VersionInfo3G.getInstance3G().clearComponent();
        // Loads the version record written by the sender into the backup folder before the restore
        // composers are created.
        VersionInfo3G.getInstance3G().readVerInfoFromXml(backup_storage_path);

        String restore_folder = backup_storage_path + File.separator + "Contact";
        ASlog.i(TAG, "restore_folder = " + restore_folder);
        File file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.PHONEBOOK, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.PHONEBOOK, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Sms";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.SMS, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.SMS, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "CallHistory";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.CALLHISTORY, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.CALLHISTORY, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Alarm";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.ALARM, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.ALARM, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Browser";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.BROWSER, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.BROWSER, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Calendar";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.CALENDAR, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.CALENDAR, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Note";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.NOTES, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.NOTES, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Setting";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.SETTINGS, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.SETTINGS, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Mms";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.MMS, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.MMS, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "ZTEBrowser";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.ZTEBROWSER, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.ZTEBROWSER, this, backup_storage_path));
        }

        restore_folder = backup_storage_path + File.separator + "Desktop";
        file = new File(restore_folder);
        if (file.exists() && CommonFunctions.isSupportDataType(DataType.FAVORITES, this))
        {
            task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.FAVORITES, this, backup_storage_path));
        }

        // App restore depends only on app support and the App folder existing; it does not go
        // through isSupportDataType.
        if (ASapplication.isSupportBackupApp())
        {
            restore_folder = backup_storage_path + File.separator + "App";
            file = new File(restore_folder);
            if (file.exists())
            {
                task_list.add(ComposerFactory.createRestoreComposerEntity(DataType.APPS, this, backup_storage_path));
            }
        }

        // The same size check as for backup, measured on the backup folder's file system.
        if (!hasFreeSpace(task_list))
        {
            ASlog.i(TAG, "[restoreAll] has no enough free space");
            storageFull();
            task_list = null;
        }

        return task_list;
    }

    /**
     * Compares the summed task sizes with the free bytes at backup_storage_path. Equal counts as
     * not enough: 1000 blocks of 4096 bytes against 4,096,000 bytes returns false. If StatFs
     * throws, true is returned.
     */
    private boolean hasFreeSpace(List<Composer> task_list)
    {
        boolean has_space = true;
        long total_count = 0;

        for (Composer task : task_list)
            total_count += task.getSize();

        try
        {
            StatFs stat_fs = new StatFs(backup_storage_path);
            long block_size = stat_fs.getBlockSize();
            long avail_count = stat_fs.getAvailableBlocks();
            ASlog.i(TAG, "avaiable count = " + (block_size * avail_count) + " total count = " + total_count);
            if ((block_size * avail_count) <= total_count)
            {
                has_space = false;
            }
        }
        catch (Exception e)
        {}

        // With an empty task list the total is 0, so the result is true unless no space at all is
        // free.
        return has_space;
    }

    /**
     * Only logged; connection is already established when this screen runs.
     */
    public void onUserOnline()
    {
        ASlog.e(TAG, "[onUserOnline] enter");
    }

    /**
     * Handles the peer disappearing according to how far the transfer has got; once a run has
     * finished, nothing changes here.
     */
    public void onUserOffline()
    {
        ASlog.i(TAG, "[onUserOffline] share_membership = " + share_membership);

        // In mode 21, leave only if nothing has been received yet; after that the screen keeps its
        // progress or result.
        if (21 == share_membership)
        {
            if (!new_phone_received_backup_file)
            {
                finish();
            }
        }
        else
        {
            // In other modes, close if backup was never started; if it is still running, show
            // failure and delete the partial backup.
            if (!old_phone_start_backup)
            {
                finish();
            }
            else if (!backup_finished)
            {
                processBackupFail();
            }
        }
    }

    public void onUserConnectionFail(int reason)
    {}

    public void onUserKick()
    {}

    public void onUserInfoChanged()
    {}

    /**
     * Result 0 from SEND_OVER counts as success; any other value shows the failure view.
     */
    private void processBackupFinish(int result)
    {
        if (result == 0)
        {
            processBackupSuccess();
        }
        else
        {
            processBackupFail();
        }
    }

    /**
     * Final success state for both sides: back is re-enabled, onResume will not reset the view,
     * the backup folder is deleted, and the collected result rows are shown.
     */
    private void processBackupSuccess()
    {
        backup_finished = true;
        backup_or_restore_finished = true;

        dataListListView.setVisibility(View.GONE);
        waitingTextView.setVisibility(View.GONE);

        progressRelativeLayout.setVisibility(View.GONE);
        progressingImageView.setAnimation(null);

        resultLinearLayout.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);

        failureTextView.setVisibility(View.GONE);

        deleteDataBackupFile();

        // A new adapter is built over result_items_list as it stands when the run ends.
        listResultListView.setAdapter(new PhoneChangeResultAdapter(this, result_items_list));
    }

    /**
     * Final failure state: the folder is deleted, the result list and storage tip are hidden, and
     * only the failure text and the finish button remain.
     */
    private void processBackupFail()
    {
        backup_finished = true;
        backup_or_restore_finished = true;

        deleteDataBackupFile();

        dataListListView.setVisibility(View.GONE);
        waitingTextView.setVisibility(View.GONE);

        progressRelativeLayout.setVisibility(View.GONE);
        progressingImageView.setAnimation(null);

        resultLinearLayout.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        
        failureTextView.setVisibility(View.VISIBLE);
        tipsTextView.setVisibility(View.GONE);
    }

    /**
     * Switches the receiving side to the progress view when the first receive progress arrives.
     * Clearing backup_finished blocks back presses during the transfer.
     */
    private void startToReceiveBackupFile()
    {
        ASlog.i(TAG, "[startToReceiveBackupFile] enter");
        backup_finished = false;
        new_phone_received_backup_file = true;

        dataListListView.setVisibility(View.GONE);
        waitingTextView.setVisibility(View.GONE);

        progressRelativeLayout.setVisibility(View.VISIBLE);
        progressingImageView.startAnimation(mRotateAnimation);

        resultLinearLayout.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);

        // Clears any result list from an earlier run on this screen.
        listResultListView.setAdapter(null);
    }

    /**
     * Starts a restore once the whole file has been received. Counters are zeroed first so the
     * percentage and result rows reflect only this restore.
     */
    private void processRestoreTask()
    {
        result_items_list.clear();
        backup_total_count = 0;
        finished_backup_count = 0;
        current_backup_task_index = 0;
        backup_or_restore_apk__success_number = 0;

        // A null list means storageFull has already switched the view, so no thread is started.
        List<Composer> task_list = restoreAll();
        if (null != task_list)
        {
            new RestoreThread(task_list).start();
        }
    }

    /**
     * Runs restore composers off the UI thread. All are initialised first so the total item count
     * can be posted before any work, then each runs start, compose, end in list order.
     */
    private class RestoreThread extends Thread
    {
        private List<Composer> restore_task_list = null;

        public RestoreThread(List<Composer> task_list)
        {
            restore_task_list = task_list;
        }

        public void run()
        {
            VersionInfo3G.getInstance3G().clearComponent();
            // The version record is loaded again here, as it was in restoreAll, immediately before
            // the composers run.
            VersionInfo3G.getInstance3G().readVerInfoFromXml(backup_storage_path);

            int total_count = 0;
            for (Composer task : restore_task_list)
            {
                task.setReporter(reporter);
                task.init();
                total_count += task.getTotalNum();
            }
            // This count sets backup_total_count through message 3, which the percentage uses as
            // its denominator.
            reporter.postMsgAllComposerDataCount(total_count);

            for (Composer task : restore_task_list)
            {
                task.onStart();
                int result = task.compose();
                task.onEnd(result);
            }
            // Leads to message 4, which shows success on this side.
            reporter.postMsgAllComposerCompleted();
        }
    }

    /**
     * Runs backup composers off the UI thread in the same two passes as RestoreThread, then
     * records each success in the version file that the receiving side later reads.
     */
    private class BackupThread extends Thread
    {
        List<Composer> backup_task_list = null;

        public BackupThread(List<Composer> task_list)
        {
            backup_task_list = task_list;
        }

        public void run()
        {
            VersionInfo3G.getInstance3G().clearComponent();

            int total_count = 0;
            for (Composer task : backup_task_list)
            {
                task.setReporter(reporter);
                task.init();
                total_count += task.getTotalNum();
            }
            reporter.postMsgAllComposerDataCount(total_count);

            for (Composer task : backup_task_list)
            {
                task.onStart();
                int result = task.compose();
                task.onEnd(result);
                // The version XML is rewritten after every successful task, so the folder always
                // lists the components written so far; failed tasks other than a cancel have their
                // partial data cleared.
                if (result == CommDefine.OKB_TASK_SUCCESS)
                {
                    VersionInfo3G.getInstance3G().addComponent(task);
                    VersionInfo3G.getInstance3G().writeVerInfo2Xml(backup_storage_path);
                }
                else if (result != CommDefine.OKB_TASK_CANCEL)
                {
                    task.clearData();
                }
            }
            // Clearing the list before the completion message means this thread holds no composers
            // once the UI starts sending.
            backup_task_list.clear();
            reporter.postMsgAllComposerCompleted();
        }
    }

    /**
     * Maps list rows onto the adapter's static state. Row 0 and row 1 are the base-data fold and
     * select-all rows, and base items start at row 2, hence ChangeItem index position - 2.
     */
    private class DataListOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Types 1 and 2 are fold and select-all rows, 3 a base data item and 4 an app item;
            // types 1 and 2 at any row other than 0 or 1 refer to the apps group.
            int item_type = PhoneChangeAdapter.LineItems.get(position).item_type;
            if (item_type == 1)
            { // 折叠
                if (position == 0)
                { // 基础数据的折叠展开
                    PhoneChangeAdapter.baseDataUnfold = !PhoneChangeAdapter.baseDataUnfold;
                }
                else
                { // 应用的折叠展开
                    PhoneChangeAdapter.apkUnfold = !PhoneChangeAdapter.apkUnfold;
                }
                // The header's own checked flag is toggled, then the rows are rebuilt because
                // folding changes which rows exist.
                PhoneChangeAdapter.LineItems.get(position).checked = !PhoneChangeAdapter.LineItems.get(position).checked ? true
                        : false;
                PhoneChangeAdapter.adapter.initLineItems();
                PhoneChangeAdapter.adapter.notifyDataSetChanged();
            }
            else if (item_type == 2)
            { // 全选
                // Select-all flips the group flag and pushes it to every item in that group; the
                // rows stay the same, so only a redraw is needed.
                if (position == 1)
                { // 基础数据的全选
                    PhoneChangeAdapter.baseDataSelectAll = !PhoneChangeAdapter.baseDataSelectAll;
                    PhoneChangeAdapter.adapter.setLineItemsBaseChecked();
                }
                else
                { // 应用的全选
                    PhoneChangeAdapter.apkSelectAll = !PhoneChangeAdapter.apkSelectAll;
                    PhoneChangeAdapter.adapter.setLineItemsAPKChecked();
                }
                PhoneChangeAdapter.LineItems.get(position).checked = !PhoneChangeAdapter.LineItems.get(position).checked ? true
                        : false;
                PhoneChangeAdapter.adapter.notifyDataSetChanged();
            }
            else if (item_type == 3)
            { // 基础数据 - item
                // Example: clicking row 4 toggles ChangeItem 2; an item with no data is always
                // unchecked, so it can never be selected.
                if (PhoneChangeAdapter.ChangeItem.get(position - 2).data_num == 0)
                { // 数目 ==0 ，不会被选
                    PhoneChangeAdapter.ChangeItem.get(position - 2).check = false;
                }
                else
                { // 否则进行选择操作
                    PhoneChangeAdapter.ChangeItem.get(position - 2).check = !PhoneChangeAdapter.ChangeItem.get(position - 2).check ? true
                            : false;
                }
                // 设置全选条目的状态
                PhoneChangeAdapter.baseDataSelectAll = PhoneChangeAdapter.adapter.setLineItemsBaseALLChecked();
                PhoneChangeAdapter.adapter.notifyDataSetChanged();
            }
            else if (item_type == 4)
            { // 应用 - item
                // App selection lives on the LineItem itself; the start button later collects
                // every checked type-4 row's package name.
                PhoneChangeAdapter.LineItems.get(position).checked = !PhoneChangeAdapter.LineItems.get(position).checked ? true
                        : false;
                // 设置全选条目的状态
                PhoneChangeAdapter.apkSelectAll = PhoneChangeAdapter.adapter.setLineItemsAPKALLChecked();
                PhoneChangeAdapter.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tells the peer this side is leaving, then closes the screen; onDestroy releases the
     * connection resources.
     */
    private class OnFinishClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // 向对端发送退出消息
            ASapplication.getASserviceAgent().sendLeaveMessage();

            finish();
        }

    }

    /**
     * Acts only in mode 22; it builds the selection, checks that something was chosen and enough
     * space exists, then switches to progress and starts BackupThread.
     */
    private class OnStartClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (22 == share_membership) // 旧手机开始备份
            {
                // Set before the selection is validated, so onUserOffline treats backup as started
                // from this click on.
                old_phone_start_backup = true;

                int number = 0;
                for (int i = 0; i < PhoneChangeAdapter.ChangeItem.size(); i++)
                {
                    if (PhoneChangeAdapter.ChangeItem.get(i).check)
                    {
                        number++;
                    }
                }

                // The shared app list is rebuilt from the checked app rows on each click, so
                // earlier selections do not carry over.
                ASapplication.neededBackupApps.clear();
                for (PhoneChangeAdapter.LineItem it : PhoneChangeAdapter.LineItems)
                {
                    if (it.item_type == 4 && it.checked)
                    {
                        ASapplication.neededBackupApps.add(it.packageName);
                    }
                }
                ASlog.i(TAG, "can backup = " + ASapplication.isSupportBackupApp());
                ASlog.i(TAG, "backup app size = " + ASapplication.neededBackupApps.size());
                // Apps count as one selection in total, matching the single app composer that
                // backupAll adds.
                if (ASapplication.isSupportBackupApp() && (!ASapplication.neededBackupApps.isEmpty()))
                {
                    number++;
                }

                // With nothing selected a short toast is shown and no folder work is done.
                if (number == 0)
                { // 没有选择任何项目，提示用户
                    NewToast.makeText(getApplicationContext(), Toast.LENGTH_SHORT, getResources().getString(ASresourceUtil
                            .getStringId(getApplicationContext(), "zas_tip_select_file")), Toast.LENGTH_SHORT).show();
                    return;
                }

                // backupAll may already have shown the storage view, in which case it returns null
                // and nothing else changes here.
                List<Composer> task_list = backupAll();
                if (null != task_list)
                {
                    // Cleared before the thread starts so back presses and the disconnect icon are
                    // ignored for the whole backup.
                    backup_finished = false;

                    dataListListView.setVisibility(View.GONE);
                    waitingTextView.setVisibility(View.GONE);

                    progressRelativeLayout.setVisibility(View.VISIBLE);
                    progressingImageView.startAnimation(mRotateAnimation);

                    resultLinearLayout.setVisibility(View.GONE);
                    connectButton.setVisibility(View.GONE);
                    finishButton.setVisibility(View.GONE);

                    new BackupThread(task_list).start();
                }
            }
        }

    }

    /**
     * Receives transfer progress from the service agent on the thread it was created on, the UI
     * thread here, and moves the screen between phases.
     */
    private class BackupFileTransferHandler extends Handler
    {
        private static final String TAG = "BackupFileTransferHandler";

        public void handleMessage(Message msg)
        {
            ASlog.i(TAG, "[handleMessage] msg type = " + msg.what);

            switch (msg.what)
            {
                case ASconstant.MSG_TSPROGRESS_BASE_SEND_PROGRESS: // 发送中
                    // Sending fills the upper half of the bar: 60% sent shows 60/2 + 50 = 80%.
                    int send_percent = msg.arg1 / 2 + 50;
                    percentTextView.setText(send_percent + "%");
                    ASlog.i(TAG, "send_percent = " + send_percent);
                    break;

                case ASconstant.MSG_TSPROGRESS_BASE_RECEIVE_PROGRESS: // 接收中
                    // Receiving fills the lower half: 60% received shows 30%, leaving 50–100% for
                    // the restore.
                    int receive_percent = msg.arg1 / 2;
                    ASlog.i(TAG, "percent = " + receive_percent);

                    // The receive view is set up on the first progress message, or again if a
                    // previous run had already finished, so later messages only update the text.
                    if ((!new_phone_received_backup_file) ||
                      (new_phone_received_backup_file && backup_finished))
                    {
                        startToReceiveBackupFile();
                    }
                    percentTextView.setText(receive_percent + "%");
                    break;

                // arg1 carries the send result; 0 leads to success, anything else to failure.
                case ASconstant.MSG_TSPROGRESS_BASE_SEND_OVER: // 发送完成
                    processBackupFinish(msg.arg1);
                    break;

                // The whole folder is now on disk, so restoring can begin.
                case ASconstant.MSG_TSPROGRESS_BASE_RECEIVE_OVER: // 接收完成
                    processRestoreTask();
                    break;

                default:
                    break;
            }
            // Every message, handled or not, is also passed to the base Handler.
            super.handleMessage(msg);

        }
    }
}
