package com.rennetro.pos.activity;

import android.app.Activity;

/**
 * 工具界面；它的对话框监听器只用到 Activity 自己的 setResult 和 finish。
 */
public class ToolsActivity extends Activity {
}
