/*
 * Keeps a persistent queue of web requests and resends them until each succeeds or gives up. A
 * task enters through addWebSendTask, which saves the whole queue as a JSON array in preferences;
 * the constructor restores it, so pending tasks survive a restart. processQueue starts one
 * ResendTask per queued task, using the running list to skip tasks already in flight. A ResendTask
 * removes a task from the queue on a non-empty response; on an empty one it either drops the task
 * or arms a resend alarm. The queue is guarded by the "QUEUE_SYNC" lock and the running list by
 * its own monitor.
 */
package com.galroro.manager;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.alarm.QueuedRequestAlarm;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.GalroroTask;
import com.galroro.web.retry.IWebTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetryManager {
    private HttpLoader loader = new HttpLoader();

    private ArrayList<IWebTask> queue = new ArrayList<IWebTask>();

    private static RetryManager instance;

    private ArrayList<IWebTask> running = new ArrayList<IWebTask>();

    public RetryManager() {
        try {
            // Restore errors are swallowed, so the queue may start empty or with only the tasks
            // read before the failure.
            deserializeQueue();
        } catch(Exception e) {
        }
    }

    public static RetryManager getInstance() {
        if (instance == null)
            instance = new RetryManager();

        return instance;
    }


    public void scheduleResendAlarm(int intervalToResend) {
        Receiver.alarm(intervalToResend, QueuedRequestAlarm.class);
    }


    public void queueSendTask(Context context, IWebTask task) {
        try {
            // Toast errors are caught so that a display failure never keeps the task from being
            // queued.
            Toast.makeText(context, context.getString(R.string.udp_send_failed), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        addWebSendTask(task);

        reScheduleSend(10);
    }

    /**
     * Unlike queueSendTask, this tries to send at once instead of waiting for the alarm.
     */
    public void sendOrRetry(IWebTask task) {
        addWebSendTask(task);
        processQueue();
    }

    public void addWebSendTask(IWebTask task) {
        synchronized ("QUEUE_SYNC") {
            queue.add(task);
            // The queue is saved on every add so that a task is not lost if the process ends
            // before it is sent.
            serializeQueue();
        }
    }

    public void processQueue() {
        synchronized ("QUEUE_SYNC") {
            for (IWebTask ff: queue) {
                // addTaskIfNotRunning returns true for a task already in flight, so each task gets
                // at most one concurrent ResendTask.
                if (!addTaskIfNotRunning(ff))
                    new ResendTask().execute(ff);
            }
        }
    }

    private boolean addTaskIfNotRunning(IWebTask task) {
        synchronized(running) {
            // Matching uses equals, which is identity unless the IWebTask implementation overrides
            // it.
            for (IWebTask t1 : running)
                if (t1.equals(task)) return true;

            running.add(task);
        }
        return false;
    }

    public void reScheduleSend(int time)
    {
        scheduleResendAlarm(time);
    }


    private void serializeQueue() {
        if (queue != null)
        {
            String json = "[";
            synchronized ("QUEUE_SYNC") {
                if (queue.size() > 0)
                    for (IWebTask task : queue)
                    {
                        String js = task.getSerializeJson();
                        if (js != null)
                        {
                            // A comma is added only once something follows "[", so two tasks
                            // giving {a} and {b} produce "[{a},{b}]"; a task whose JSON is null is
                            // left out.
                            if (json.length() > 1) json += ",";
                            json += js;
                        }
                    }
            }

            json += "]";

            // Writes through Receiver.mContext rather than a context passed in.
            Prefs.storePrefString(Receiver.mContext, "QUEUED_TASKS_CACHE", json);
        }
    }

    private void deserializeQueue() throws JSONException, JsonParseException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        synchronized   ("QUEUE_SYNC") {
            queue.clear();
            String json = "[]";
            Context c = Receiver.mContext;
            if (c != null)
                json = Prefs.getPrefString(c, "QUEUED_TASKS_CACHE", "[]");
            JSONArray array = null;
            try {
                array = new JSONArray(json);
            } catch (Exception e) {
                Log.e("RETRY", "decode tasks json: %s", json);
                Log.e("RETRY", "ex:", e);
                e.printStackTrace();
            }
            // An empty or unparsable stored value leaves the queue empty.
            if (array == null || array.length() == 0)  return;

            for (int k=0; k<array.length(); k++) {
                JSONObject o = array.getJSONObject(k);
                // Each element must carry "klass", the class name, and "value", the object Gson
                // fills in; a missing key throws JSONException and ends the whole restore.
                String klass = o.getString("klass");
                String gsonStr = o.getJSONObject("value").toString();
                // This lookup is outside the inner try, so an unknown class name aborts the
                // restore instead of skipping one entry.
                Class<?> cl = Class.forName(klass);
                try {
                    // newInstance needs a no-argument constructor and is used only to get the
                    // class for Gson.
                    IWebTask ob = (IWebTask) new Gson().fromJson(gsonStr, cl.newInstance().getClass());
                    ob.invalidateContext();
                    queue.add(ob);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Drops the sent entry and persists the shortened queue.
     */
    public void removeFromQueue(IWebTask task) {
        synchronized   ("QUEUE_SYNC") {
            // Saves only when the task was actually in the queue.
            if (queue.remove(task)) {
                serializeQueue();
            }
        }
    }

    public class ResendTask extends GalroroTask<IWebTask,Void,String> {

        private IWebTask task;
        @Override
        protected void onPostExecute(String resp) {

            // On success doInBackground has already removed the task; if others remain, a resend
            // is scheduled with interval 2 before the response is handled.
            if (!TextUtils.isEmpty(resp)) {
                int sz = 0;
                synchronized ("QUEUE_SYNC") {
                    sz = queue.size();
                }
                if (sz > 0)
                    reScheduleSend(2);
                task.processResponse(resp);
            } else {
                // sendFailed decides whether to drop the task or retry later with interval 10.
                if (task.sendFailed())
                    removeFromQueue(task);
                else
                    reScheduleSend(10);
            }
        }

        @Override
        protected String doInBackground(IWebTask... arg0) {
            // Kept in a field so onPostExecute can reach the same task.
            task = arg0[0];
            String resp = task.tryToSend(loader);
            synchronized(running) {
                // Leaving the running list first lets a later processQueue start this task again
                // if it is still queued.
                running.remove(task);
            }
            if (!TextUtils.isEmpty(resp)) {
                removeFromQueue(task);
            } else {
                // An empty response is turned into null, which onPostExecute treats as failure.
                resp = null;
            }

            return resp;
        }
    }

}
