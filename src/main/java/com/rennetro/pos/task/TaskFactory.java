/*
 * Creates the background tasks for device sign-in and for card payment. createTask builds a
 * DeviceSigninTask from its arguments unchanged, while createPosTask picks a card-reader task
 * class by the text of AppConfig.readerType.
 */
package com.rennetro.pos.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.util.AmountUtil;
import com.rennetro.pos.transaction.CardTradeTask;
import com.rennetro.pos.transaction.CardTransactionTask;
import com.rennetro.pos.transaction.SwipeCardTask;
import com.rennetro.pos.transaction.SwipeCardTask2;
import com.rennetro.pos.transaction.SwipeCardTask3;
import com.rennetro.pos.transaction.SwipeCardTask4;
import com.rennetro.pos.transaction.TransactionTask;
import com.rennetro.pos.transaction.TransactionTask2;

import zenmeza.qpos.packet.PosController;

public final class TaskFactory {

    public static BaseTask createTask(Activity activity, Handler handler, AsyncTask asyncTask, String operatorId, boolean showProgress) {
        return new DeviceSigninTask(activity, handler, asyncTask, operatorId, showProgress);
    }

    /**
     * Every branch passes the amount as converted by AmountUtil.toCents. Only the Qpos branch
     * receives qPosController, and the MFpos branch passes null in that position. Both "TYMPos"
     * and "TYPos" select TransactionTask2. Matching is exact and case-sensitive, so any other
     * value, such as "vpos", returns null and callers must check for it. readerType must be
     * non-null because equals is called on it.
     */
    public static BaseTask createPosTask(Activity activity, Handler handler, String amount, PosController qPosController) {


        return AppConfig.readerType.equals("Vpos") ? new SwipeCardTask(activity, handler, AmountUtil.toCents(amount), amount) :
                AppConfig.readerType.equals("Qpos") ? new CardTradeTask(activity, handler, AmountUtil.toCents(amount),
                        amount, qPosController) :
                        AppConfig.readerType.equals("D180") ? new SwipeCardTask4(activity, handler, AmountUtil.toCents(amount),
                                amount) :
                                AppConfig.readerType.equals("BlueVpos") ? new SwipeCardTask3(activity, handler, AmountUtil.toCents(amount),
                                        AmountUtil.toCents(amount)) :
                                        AppConfig.readerType.equals("JHLMpos") ? new TransactionTask(activity, handler, AmountUtil.toCents(amount),
                                                amount) :
                                                AppConfig.readerType.equals("MFpos") ? new CardTransactionTask(activity, handler, AmountUtil.toCents(amount),
                                                        amount, null) :
                                                        AppConfig.readerType.equals("BlueBBPOS") ? new SwipeCardTask2(activity, handler, AmountUtil.toCents(amount),
                                                                amount) :
                                                                AppConfig.readerType.equals("TYMPos") || AppConfig.readerType.equals("TYPos") ?
                                                                        new TransactionTask2(activity, handler, AmountUtil.toCents(amount),
                                                                                amount) : null;


    }
}
