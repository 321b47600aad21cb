/*
 * Keeps the current user's profile visitors in a local ORMLite table and syncs them with the
 * server. Offline visitors arrive as a JSON array, are stored as new entries, and their ids are
 * then posted back to the server as confirmed. Reads return the current user's visitors newest
 * first, and markVisitorsNotNew clears the new flag once they are shown. One lazily created
 * instance holds its own HttpLoader.
 */
package com.galroro.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.galroro.classes.VisitorItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorManager {
    private HttpLoader loader = new HttpLoader();

    private static VisitorManager            instance;

    public static synchronized VisitorManager getInstance() {
        if (instance == null)
            instance = new VisitorManager();
        return instance;
    }

    // GET DAO
    public Dao<VisitorItem, String> getVisitorDao(Context context) {
        return OrmLiteWrapper.getInstance(context).getVisitorDao();
    }

    public List<VisitorItem> getMyVisitors(Context context) {
        List<VisitorItem> visitors = null;
        try {
            // Sorts by ts descending so the newest visitors come first, and filters to rows owned
            // by the current user; a query error yields an empty list instead of null.
            Where<VisitorItem, String> where = getVisitorDao(context).queryBuilder().orderBy("ts", false).where();
            PreparedQuery<VisitorItem> pq = where.eq("userId", loader.getMyId(context)).prepare();
            visitors = getVisitorDao(context).query(pq);
        } catch (SQLException e) {
            visitors = new ArrayList<VisitorItem>();
            e.printStackTrace();
        }
        return visitors;
    }

    public void saveOfflineVisitors(Context context, JSONArray visitors) throws JSONException {

        UserManager um = UserManager.getInstance();

        List<VisitorItem> users = new ArrayList<VisitorItem>();

        for (int i = 0; i < visitors.length(); i++) {
            // Each element must hold a "data" object with "userid" and "ts"; a missing key throws
            // JSONException before anything is written.
            JSONObject data = visitors.getJSONObject(i).getJSONObject("data");
            String userid = data.getString("userid");
            String ts = data.getString("ts");
            VisitorItem v = new VisitorItem();
            v.setVisitorid(userid);
            v.setTs(ts);
            v.setNew(true);
            v.setName(um.getUserNameById(userid));
            v.setUserId(UserManager.MY_ID);
            users.add(v);
        }
        try {
            for (VisitorItem vi : users) {
                // createOrUpdate lets a repeated visitor overwrite its stored row instead of
                // failing on a duplicate key.
                getVisitorDao(context).createOrUpdate(vi);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Returning here skips confirmVisitor, so the server is not told about visitors that
            // failed to save.
            return;
        }
        confirmVisitor(users);
    }

    public void insertVisitors(Context context, List<VisitorItem> users) {
        try {
            for (VisitorItem vi : users) {
                getVisitorDao(context).createOrUpdate(vi);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void confirmVisitor(List<VisitorItem> users) {
        // confirms the received offline visitors with the server
        if (users != null && users.size() != 0) {
            Integer visitors[] = new Integer[users.size()];
            for (int i = 0; i < users.size(); i++) {
                // Ids must be numeric, since Integer.valueOf throws on other text; ids 12 and 34
                // are sent as the JSON array [12,34].
                visitors[i] = Integer.valueOf(users.get(i).getVisitorid());
            }

            Gson gson = new Gson();
            String jsonString = gson.toJson(visitors, Integer[].class);

            Log.d("dx", "Confirming visitors: " + jsonString);

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("visitors", jsonString));

            String resp = loader.postDataStr("/updateVisitors.php", params);

            Log.d("dx", "Confirming visitors response: " + resp);
        }
    }

    public void markVisitorsNotNew(Context context) {
        try {
            UpdateBuilder<VisitorItem, String> builder = getVisitorDao(context).updateBuilder();
            builder.updateColumnValue("isNew", false);
            // Only rows still marked new for the current user change; the where clause stays
            // attached to the builder, so prepare on the next line is what applies it.
            Where<VisitorItem, String> where = builder.where().eq("isNew", true).and();
            where.eq("userId", loader.getMyId(context)).prepare();
            getVisitorDao(context).update(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
