/*
 * Reads the current user's stored matches through ORMLite and sends match confirmations to the
 * server. One lazily created instance, returned by a synchronized getter, owns the HTTP loader.
 */
package com.galroro.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.galroro.classes.MatchItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MatchManager {

	private static MatchManager instance;

	private HttpLoader loader = new HttpLoader();

	public static synchronized MatchManager getInstance() {
		if (instance == null) {
			instance = new MatchManager();
		}
		return instance;
	}

	public Dao<MatchItem, Integer> getMatchDao(Context context) {
		return OrmLiteWrapper.getInstance(context).getMatchDao();
	}

	/**
	 * Filters by the user id from HttpLoader.getMyId. A query error gives an empty list rather
	 * than null.
	 */
	public List<MatchItem> queryAllMatches(Context context) {
		List<MatchItem> matchItems;
		try {
			PreparedQuery<MatchItem> pq = getMatchDao(context).queryBuilder().where().eq("userId", HttpLoader.getMyId(context)).prepare();

			matchItems = getMatchDao(context).query(pq);

		} catch (SQLException e) {
			e.printStackTrace();
			matchItems = new ArrayList<MatchItem>();

		}
		return matchItems;
	}

	/**
	 * Posts the match user's id as "id" to /likeUserConfirmation.php. The response is only logged
	 * and the stored match isn't changed, and a null item sends nothing.
	 */
	public void confirmMatch(MatchItem matchItems) {

		if (matchItems != null) {

			ArrayList<NameValuePair> matchData = new ArrayList<NameValuePair>();
			matchData.add(new BasicNameValuePair("id", matchItems.getMatchUserId()));

			String resp = loader.postDataStr("/likeUserConfirmation.php", matchData);

			Log.d("dx", "Confirming matchs response: " + resp);

		}

	}

}
