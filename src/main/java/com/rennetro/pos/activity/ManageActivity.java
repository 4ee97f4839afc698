/*
 * Settings and account-management screen. Its public methods that take a View are tap handlers:
 * each either opens another screen with fixed extras or shows a dialog whose buttons are handled
 * by separate listener classes. checkVersion gates the update check on a string resource and on
 * network state. onActivityResult sends the user to login after request 100 succeeds, and the back
 * key asks for confirmation before exiting.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.rennetro.pos.task.CheckVersionTask;
import com.rennetro.pos.util.AppUpdater;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

/**
 * 用于处理应用的其他配置活动<br>
 * 如：登录、意见反馈等。
 */
public class ManageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getResId(this, "layout",
                "layout_manage_activity"));
    }

    /**
     * 帮助&FAQ
     */
    public void faq(View view) {

        Intent intent = new Intent(ManageActivity.this, FaqActivity.class);
        Bundle bundle = new Bundle();
        // FaqActivity receives all four values as strings; msgCenterClick uses the same activity
        // with a different code and an empty type.
        bundle.putString("type", "0");
        bundle.putString("smalltype", "0");
        bundle.putString("AGENCYTYPE", "1");
        bundle.putString("code", "300626");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 消息中心
     */
    public void msgCenterClick(View view) {

        Intent intent = new Intent(this, FaqActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("code", "199023");
        bundle.putString("type", "");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 意见反馈
     */
    public void fadBack(View view) {
        Intent intent = new Intent(this, SubmitFeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * 关于应用
     */
    public void about(View view) {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 检查新版本
     */
    public void checkVersion(View view) {
        // The flag is a string resource compared with "true"; any other value skips the network
        // entirely and tells the user the version is already the latest.
        if (getString(ResourceUtil.getResId(this, "string", "isCheckVersion")).equals("true")) {
            AppUpdater appUpdater = new AppUpdater(ManageActivity.this, "MoreSettingActivity");
            String currentVersionCode = appUpdater.getCurrentVersion();
            // 检测新版本
            if (NetworkUtil.isNetworkConnected(ManageActivity.this)) {
                // Concatenating "" turns the version into a String; the task also receives the
                // same appUpdater instance.
                new CheckVersionTask(ManageActivity.this, currentVersionCode + "", appUpdater).execute();
            }
        } else {
            AlertDialog.Builder builer = new AlertDialog.Builder(this);
            builer.setTitle("版本提示");
            builer.setMessage("当前版本已是最新");
            builer.setPositiveButton("确定", new ManageCancelListener(this));
            builer.show();
        }
    }

    /**
     * 清除缓存
     */
    public void clearCache(View view) {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setTitle("提示");
        builer.setMessage("确认清除缓存？清除之后需要退出重新登录");
        builer.setPositiveButton("确定", new ManageClearCacheListener(this));
        builer.setNegativeButton("取消", new ManageDismissListener(this));
        builer.show();
    }

    /**
     * 退出登陆
     */
    public void exitClick(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出?");
        builder.setPositiveButton("确定", new ManageLogoutListener(this));
        builder.setNegativeButton("取消", new ManageDialogCancelListener(this));

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK triggers anything; all other results are ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Intent i = new Intent();
            // finish() only schedules the close, so the startActivity call that follows still runs
            // and the login screen replaces this one.
            finish();
            i.setClass(this, LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * 返回键监听事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Same back-key handling as the main screen: only the first press counts, a confirmation
        // dialog is shown and the event is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            new AlertDialog.Builder(ManageActivity.this).setMessage("确认退出程序么？")
                    .setPositiveButton("确定", new ManageExitListener(this))
                    .setNegativeButton("取消", new ManageConfirmListener(this)).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
