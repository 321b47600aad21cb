/*
 * Caches server response text per user in a private SharedPreferences file named from the uid,
 * under a key derived from an MD5 of the request URL. Writes happen only when the lowercased URL
 * contains one of the whitelist fragments, while reads, deletes and clears do no such check. One
 * lazily created instance is shared through getInstance, which is not synchronized.
 */
package com.galroro.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.galroro.util.Log;
import com.galroro.util.Utils;

import java.io.File;

public class CacheManager {
    private static CacheManager instance;
    /**
     * Lowercase substrings matched against the lowercased URL, so "/getFriendList.php?id=5"
     * becomes "/getfriendlist.php?id=5" and is stored because it contains "friendlist".
     */
    private String[] whiteList = new String[]{
        "showprofile.php",
        "profileoptions",
        "profiledescs",
        "pendingcellids",
        "getmyinterests",
        "geteventslist",
        "getjsoncitycountry",
        "getcountries",
        "getlocalchatslist",
        "getmylocalchats",

        "searchresult",
        "friendlist",
        "chatsummary",
        "chatcontent",
        "aroundlist",
        "myprofile",
        "localchatdetail",
        "mygallery",
        "localchatinfo",
    };

    public String getCacheFile(String uid) {
        // Each uid gets its own preferences file, so cached entries are kept apart per user.
        return "com.galroro_cache." + uid;
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public String getCacheDir(Context ctx) {
        File f = ctx.getCacheDir();
        return f == null ? null : f.getPath();
    }

    public String getCachedData(Context ctx, String urlRequest, String uid) {
        // An empty string comes back both on a cache miss and when ctx is null, so callers cannot
        // tell these apart from a cached empty response.
        String res = "";
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(getCacheFile(uid), Context.MODE_PRIVATE);
            res = sp.getString(getPrefName(urlRequest), "");
            Log.d("dx", "Getting cache for php calls: url=%s, uid=%s, filename=%s, prefname=%s, cachedlen=%d", urlRequest, uid, getCacheFile(uid), getPrefName(urlRequest), res.length());
        }
        return res;
    }

    public boolean setCachedData(Context ctx, String urlRequest, String data, String uid) {
    	boolean result = false;
		if(ctx != null) {
			boolean storeInCache = false;
			String lowerCaseUrl = urlRequest.toLowerCase();
			// The first matching fragment is enough; with no match nothing is stored and false is
			// returned.
			for(String s : whiteList)
				if(lowerCaseUrl.contains(s)) {
					storeInCache = true;
					break;
				}

			if(storeInCache) {
				Log.e("URL-" + urlRequest, "EEEEEEEEEEE 3");
                SharedPreferences sp = ctx.getSharedPreferences(getCacheFile(uid), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
				ed.putString(getPrefName(urlRequest), data);
				Log.d("dx", "Storing cache for php calls: url=%s, len=%d, uid=%s, filename=%s, prefname=%s", urlRequest, data.length(), uid, getCacheFile(uid), getPrefName(urlRequest));
				// apply updates the in-memory preferences at once and writes to disk
				// asynchronously, so true means the value is queued rather than already on disk.
				ed.apply();

				Log.e("URL-" + urlRequest, "EEEEEEEEEEE 4");
				result = true;
			}
		}

		return result;
    }

    public String getPrefName(String urlRequest) {
        // The whole URL, query string included, is hashed, so one endpoint called with different
        // parameters gets separate entries.
        return "vxcache-" + Utils.md5diggest(urlRequest);
    }

    public boolean delCacheData(Context ctx, String urlRequest, String uid) {
        SharedPreferences sp = ctx.getSharedPreferences(getCacheFile(uid), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(getPrefName(urlRequest));
        // commit writes synchronously, unlike the apply in setCachedData; its result is ignored
        // and true is always returned.
        ed.commit();

        return true;
    }

    public void clearCache(Context ctx, String uid) {
        SharedPreferences sp = ctx.getSharedPreferences(getCacheFile(uid), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Removes every cached entry in this uid's file, whatever URL produced it.
        ed.clear();
        ed.commit();
    }
}
