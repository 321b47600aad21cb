/*
 * Turns an FCM upstream send failure into a retry. It takes the message id from the error id,
 * looks up the stored chat message, and schedules a one-off job on MyJobService that carries the
 * message body, local id and target id. The lookup and scheduling run on the IntentService worker
 * thread, and any exception there is reported and logged rather than rethrown.
 */
package com.galroro.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.crash.FirebaseCrash;
import com.galroro.MyJobService;
import com.galroro.classes.ChatItem;
import com.galroro.manager.MessageORMManager;
import com.galroro.util.Log;

public class PushErrorService extends IntentService {
    public PushErrorService() {
        super("PushErrorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // get error id from intent
            String msgId = intent.getStringExtra("com.galroro.fcm.MSG_ID_EXTRA");
            if (msgId != null) {
                try {
                    processError(msgId);
                } catch (Throwable ex) {
                    FirebaseCrash.report(ex);
                    Log.e("FCM", "Error on process Error: %s", ex);
                }
            }
        }
    }

    private void processError(String msgId) {
        // For "message_42" the split gives ["message", "42"] and the lookup uses "42". An id with
        // no underscore makes split[1] throw, and onHandleIntent catches that.
        String[] split = msgId.split("_");
        ChatItem msg = MessageORMManager.getInstance().getMessageByMsgId(this, split[1]);
        if (msg != null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", msg.getBody());
            bundle.putString("local_id", msg.getLocalMsgId());
            bundle.putInt("owner_id", Integer.valueOf(msg.getTargetId()));
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

            // Reschedule sending of the failed message
            Job mJob = dispatcher.newJobBuilder().
                    setService(MyJobService.class)
                    .setTag("message_" + msg.getLocalMsgId())
                    .setConstraints(2)
                    .setTrigger(Trigger.executionWindow(1, 2))
                    .setLifetime(2)
                    .setReplaceCurrent(false)
                    .setRecurring(false)
                    .setExtras(bundle)
                    .build();
            android.util.Log.e("job", "12");
            // The job tag is built from the local id, and replaceCurrent is false, so a job
            // already pending for the same message is not replaced. schedule returns 0 on success;
            // any other result is only logged.
            int schedule = dispatcher.schedule(mJob);
            if (schedule != 0) {
                android.util.Log.e("JobSchedule", "error");
            }
        } else {
            Log.e("onSendError", "msg == null");
        }
    }
}
