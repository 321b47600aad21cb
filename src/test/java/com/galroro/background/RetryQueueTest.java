package com.galroro.background;

import com.android.vending.billing.StoreStandIn;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.alarm.QueuedRequestAlarm;
import com.galroro.manager.RetryManager;
import com.galroro.sip.Receiver;
import com.galroro.web.retry.BasicWebTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Retry queue: requests the server did not take are kept in the prefs and resent by QueuedRequestAlarm. */
@RunWith(RobolectricTestRunner.class)
public class RetryQueueTest extends BackgroundTestBase {

    /** The urls of the stored queue, one a line. */
    private String queued() throws Exception {
        JSONArray tasks = new JSONArray(Prefs.getPrefString(ctx, "QUEUED_TASKS_CACHE", "[]"));
        StringBuilder urls = new StringBuilder();
        for (int i = 0; i < tasks.length(); i++) {
            urls.append(tasks.getJSONObject(i).getJSONObject("value").getString("url")).append('\n');
        }
        return urls.toString();
    }

    @Test
    public void purchaseReportMadeWhileServerIsDownSurvivesARestartAndIsSentByTheAlarm() throws Exception {
        login("anna@example.com", "anna1234");
        MainActivity main = startActivity(MainActivity.class, null);
        idle();
        serverDown(true);
        StoreStandIn.setNextPurchasePaid(true);
        main.buyCredits("credit_100");
        waitFor(() -> scheduled(QueuedRequestAlarm.class) != null);
        assertTrue(queued().contains("creditsPurchased.php?sku=credit_100"));

        // a new process: nothing in memory, the server back
        setStatic(RetryManager.class, "instance", null);
        Receiver.mContext = null;
        serverDown(false);
        fire(scheduled(QueuedRequestAlarm.class).operation);
        waitFor(() -> queued().isEmpty());
        assertTrue(self().contains("\"credit\":\"110\""));
    }

    @Test
    public void aRequestThatFailsStaysQueuedWhileTheOneAfterItIsSentAndLeaves() throws Exception {
        login("anna@example.com", "anna1234");
        String unreachable = "http://127.0.0.1:" + freePort() + "/updatePrivacySettings.php?search=1";
        RetryManager.getInstance().addWebSendTask(new BasicWebTask(unreachable));
        RetryManager.getInstance().sendOrRetry(new BasicWebTask("/updatePrivacySettings.php?search=0"));
        waitFor(() -> !queued().contains("search=0") && scheduled(QueuedRequestAlarm.class) != null);
        assertTrue(queued().contains(unreachable));
    }
}
