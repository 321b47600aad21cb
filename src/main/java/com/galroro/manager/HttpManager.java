/*
 * Caches HTTP response text in a local database table keyed by request URL and UserManager.MY_ID.
 * saveHttpCache stores the URL, timestamp and result with createOrUpdate, and getHttpCache looks
 * up the result by URL and user. The singleton is created lazily under synchronization.
 */
package com.galroro.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.galroro.classes.HttpRequestCache;
import com.galroro.database.OrmLiteWrapper;

import java.sql.SQLException;
import java.util.List;

public class HttpManager {

    private static HttpManager instance;

    public static synchronized HttpManager getInstance() {
        if (HttpManager.instance == null) {
            HttpManager.instance = new HttpManager();
        }
        return HttpManager.instance;
    }

    private Dao<HttpRequestCache, String> getHttpRequestDao(Context context) {
        return OrmLiteWrapper.getInstance(context).getHttpRequestDao();
    }

    public void saveHttpCache(Context ctx, String urlRequest, long ts, String result) {
        // The timestamp is stored with the result, but getHttpCache does not check it, so cached
        // text is returned however old it is.
        HttpRequestCache hrc = new HttpRequestCache(UserManager.MY_ID, urlRequest, ts, result);
        try {
            getHttpRequestDao(ctx).createOrUpdate(hrc);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getHttpCache(Context ctx, String urlRequest) {
        String result = "";

        // With no current user id, an empty string is returned without touching the database.
        if (UserManager.MY_ID == null) {
            return result;
        }

        try {
            PreparedQuery<HttpRequestCache> pq = getHttpRequestDao(ctx).queryBuilder().where().eq("url", urlRequest).and().eq("userId", UserManager.MY_ID).prepare();
            List<HttpRequestCache> cache = getHttpRequestDao(ctx).query(pq);
            if (cache != null && cache.size() > 0) {
                // If several rows match, only the first one the query returns is used.
                result = cache.get(0).getResult();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
