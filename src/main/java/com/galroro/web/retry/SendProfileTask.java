/*
 * Saves the user's profile within tryToSend. An intention pair goes to its own changeIntention
 * request, and the other pairs are posted to saveProfile. A successful save is followed by
 * rereading and caching the full profile through UserManager. processResponse passes success and a
 * message to the observer, while sendFailed toasts and reports failure without a message.
 * getSerializeJson returns null, so the task has no JSON form.
 */
package com.galroro.web.retry;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class SendProfileTask implements IWebTask {

    public interface SendProfileTaskObserver {

        void processProfileSendResult(boolean success, String errorMessage);
    }

    private transient UserManager fUserManager;
    private ArrayList<NameValuePair> profileSentData;
    transient Context ctx;
    /**
     * invalidateContext clears only this field, so ctx stays set and results are simply not
     * delivered.
     */
    private transient SendProfileTaskObserver observer;

    public SendProfileTask(Context context, ArrayList<NameValuePair> profileSentData, SendProfileTaskObserver observer) {
        this.profileSentData = profileSentData;
        ctx = context;
        this.observer = observer;
    }

    @Override
    public boolean sendFailed() {
        String toast = ctx.getString(2131230955);
        Toast.makeText(ctx, toast , Toast.LENGTH_SHORT).show();
        if (observer != null)
            observer.processProfileSendResult(false, null);
        return false;
    }

    @Override
    public String tryToSend(HttpLoader loader) {
        String intention = ""; 
        ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
        
        // With several intention pairs, the last value wins, and none of them is posted with the
        // profile.
        for (NameValuePair nvp : profileSentData) {
            if (!nvp.getName().equals("intention")) {
                dataToSend.add(nvp);
            } else {
                intention = nvp.getValue();
            }
        }
        // The intention request's outcome doesn't stop the profile save; the cached self intention
        // changes only when checkResponseError returns an empty string.
        if (!TextUtils.isEmpty(intention)) {
            String resp = loader.getHttpDataString("/changeIntention.php?intention=" + intention);
            Log.i("DEBUG", "Change intention response:%s", resp);
            String checkResponseError = Utils.checkResponseError(ctx, resp);
            if ("".equals(checkResponseError)) {
                UserManager.getInstance().getSelf().setIntention(Integer.parseInt(intention));
            }
        }
        
        String resp = loader.postDataStr("/profile/saveProfile.php", dataToSend);
		Log.i("dx", "profile save returned: " + resp);

		String myId = HttpLoader.getMyId(ctx);
		String checkResponseError = Utils.checkResponseError(ctx, resp);
		// The reread happens inside this call, before the save response is returned.
		if ("".equals(checkResponseError)) {
			// Reread the whole profile and cache it
	    	String url = "/profile/editProfile.php?options=1";
	    	fUserManager = UserManager.getInstance();
	    	fUserManager.readAndCacheJson(ctx, url, myId);	        	
		}

        return resp;
    }

    @Override
    public void processResponse(String response) {
        String checkResponseError = Utils.checkResponseError(ctx, response);

        String toastStr;
        if (TextUtils.isEmpty(checkResponseError)) {
            toastStr = ctx.getString(2131230989);
        } else {
            // For example, error text x gives the resource string followed by ": x". The text goes
            // to the observer, not to a toast.
            toastStr = ctx.getString(2131230869) + ": " + checkResponseError;
        }
        if (observer != null)
            observer.processProfileSendResult(TextUtils.isEmpty(checkResponseError), toastStr);
    }

    @Override
    public void invalidateContext() {
        observer = null;
    }

    @Override
    public String getSerializeJson() {
        return null;
    }

}
