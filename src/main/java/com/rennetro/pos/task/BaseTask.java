/*
 * Base for the app's AsyncTasks, holding the Activity each task reports to.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * 所有异步任务基类
 *
 */
public abstract class BaseTask extends AsyncTask
{
    protected Activity activity;

    public BaseTask(Activity activity)
    {
        this.activity = activity;
    }
}
