/*
 * Sends app-local broadcasts through LocalBroadcastManager, where the Intent action is the given
 * action name and the update level is an int extra stored under that same name. The overloads
 * differ only in which string extras they add: none, every pair of a map, or one name/value pair.
 */
package com.galroro.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class Broadcasts {

    public static void broadcastLocalIntent(Context ctx, String actionName, final int updateLevel) {
        broadcastLocalIntent(ctx, actionName, updateLevel, null);
    }

    public static void broadcastLocalIntent(Context ctx, String actionName, final int updateLevel, HashMap<String, String> params) {
        Intent broadcastIntent;
        broadcastIntent = new Intent(actionName);
        // Receivers read the level back by using the action name as the extra key.
        broadcastIntent.putExtra(actionName, updateLevel);

        // A null map, as passed by the three-argument overload, adds no string extras.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                broadcastIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcastIntent);
    }

    public static void broadcastLocalIntent(Context ctx, String actionName, final int updateLevel, String paramName, String paramValue) {
        Intent intent = new Intent(actionName);
        intent.putExtra(actionName, updateLevel);
        intent.putExtra(paramName, paramValue);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

}
