/*
 * Retry tick that runs on every alarm. After making sure Receiver has a context, it resends failed
 * message tasks, then failed event tasks, then processes the retry manager's queue, in that order.
 */
package com.galroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroro.manager.EventManager;
import com.galroro.manager.MessageORMManager;
import com.galroro.manager.RetryManager;
import com.galroro.sip.Receiver;

public class QueuedRequestAlarm extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Receiver.mContext == null)
            Receiver.mContext = context;

        MessageORMManager.getInstance().resendFailedTaskProc(context);
        EventManager.getInstance().resendFailedTaskProc(context);
        RetryManager.getInstance().processQueue();
    }
}
