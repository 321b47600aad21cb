/*
 * Opens the app's SQLite database through ORMLite and keeps one shared helper that getInstance
 * hands out. onCreate builds the nine entity tables on a fresh database. onUpgrade brings an older
 * schema up to date one step at a time: it creates the tables that each step adds, then runs the
 * collected ALTER statements, each in its own transaction. DAOs are built lazily and kept in
 * static fields that every instance shares, and close clears them so the next getter builds a
 * fresh one.
 */
package com.galroro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galroro.classes.ChatItem;
import com.galroro.classes.EventItem;
import com.galroro.classes.FriendRequestItem;
import com.galroro.classes.HttpRequestCache;
import com.galroro.classes.LocalChatRoomItem;
import com.galroro.classes.LocalChatRoomStats;
import com.galroro.classes.MatchItem;
import com.galroro.classes.OfferItem;
import com.galroro.classes.VisitorItem;
import com.galroro.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmLiteWrapper extends OrmLiteSqliteOpenHelper {

	/**
	 * Holds the helper that getInstance returns. The constructor is public as well, so getInstance
	 * only ensures one instance among its own callers.
	 */
	private static OrmLiteWrapper instance;

	/**
	 * Synchronized so that two first calls at the same time create a single helper; the context
	 * passed on any later call is ignored.
	 */
	public static synchronized OrmLiteWrapper getInstance(Context context) {
		if (instance == null) {
			instance = new OrmLiteWrapper(context);
		}
		return instance;
	}

	/**
	 * The stored schema is compared with version 10: a fresh database goes to onCreate, and a
	 * lower stored version goes to onUpgrade.
	 */
	public OrmLiteWrapper(Context context) {
		// last argument is the raw resource id of the ORMLite config file
		super(context, "voxleholo.db", null, 10, 2131165214);
	}

	/**
	 * A SQLException stops the sequence, so every table after the failing one is left uncreated;
	 * the error is only logged.
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		Log.d(getClass().getSimpleName(), "Database create");
		try {
			TableUtils.createTable(connectionSource, ChatItem.class);
			TableUtils.createTable(connectionSource, EventItem.class);
			TableUtils.createTable(connectionSource, HttpRequestCache.class);
			TableUtils.createTable(connectionSource, OfferItem.class);
			TableUtils.createTable(connectionSource, VisitorItem.class);
			TableUtils.createTable(connectionSource, MatchItem.class);
			TableUtils.createTable(connectionSource, LocalChatRoomItem.class);
			TableUtils.createTable(connectionSource, LocalChatRoomStats.class);
			TableUtils.createTable(connectionSource, FriendRequestItem.class);
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "Unable to create db :", e);
		}
	}

	/**
	 * Drops each table with errors ignored, so a table that is missing does not stop the others,
	 * and then rebuilds all of them through onCreate, which loses any stored rows.
	 */
	private void doFullReCreate(SQLiteDatabase database) {

		try {
			TableUtils.dropTable(connectionSource, ChatItem.class, true);
			TableUtils.dropTable(connectionSource, EventItem.class, true);
			TableUtils.dropTable(connectionSource, HttpRequestCache.class, true);
			TableUtils.dropTable(connectionSource, OfferItem.class, true);
			TableUtils.dropTable(connectionSource, VisitorItem.class, true);
			TableUtils.dropTable(connectionSource, MatchItem.class, true);
			TableUtils.dropTable(connectionSource, LocalChatRoomItem.class, true);
			TableUtils.dropTable(connectionSource, LocalChatRoomStats.class, true);
			TableUtils.dropTable(connectionSource, FriendRequestItem.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Re-create everything
		onCreate(database, connectionSource);
	}

	/**
	 * The switch jumps to the stored version and falls through to the end. For example, oldVersion
	 * 7 creates FriendRequestItem, then queues the filePath and localMsgId columns. oldVersion 9
	 * queues only localMsgId. Version 10 or any unknown value hits default, and the loop then runs
	 * nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.d("dx", "Upgrading db");
		List<String> availableUpdates = new ArrayList<String>();

		// A version below 1 has no step path, so every table is dropped and rebuilt.
		if (oldVersion < 1) {
			// Recreate all anyway
			doFullReCreate(database);
		} else {
			// Cases are in version order and fall through, so each step
			// upgrades from version N to N+1
			switch (oldVersion) {
			// Each createTable has its own try block, so a failure on one table is swallowed and
			// the later steps still run.
			case 1:
				try {
					TableUtils.createTable(connectionSource, EventItem.class);
				} catch (SQLException e) {
				}
			case 2:
				try {
					TableUtils.createTable(connectionSource,
							HttpRequestCache.class);
				} catch (SQLException e) {
				}
			case 3:
				try {
					TableUtils.createTable(connectionSource, OfferItem.class);
				} catch (SQLException e) {
				}
			case 4:
				try {
					TableUtils
							.createTable(connectionSource, VisitorItem.class);
				} catch (SQLException e) {
				}
			// Version 5 has no step of its own and shares version 6's three table creations.
			case 5:
			case 6:
				try {
					TableUtils.createTable(connectionSource, MatchItem.class);
				} catch (SQLException e) {
				}
				try {
					TableUtils.createTable(connectionSource,
							LocalChatRoomItem.class);
				} catch (SQLException e) {
				}
				try {
					TableUtils.createTable(connectionSource,
							LocalChatRoomStats.class);
				} catch (SQLException e) {
				}
			case 7:
				try {
					TableUtils.createTable(connectionSource,
							FriendRequestItem.class);
				} catch (SQLException e) {
				}
			// ALTER statements are only collected here and run after the switch, so the table
			// steps above always finish before any column is added.
			case 8:
				availableUpdates
						.add("ALTER TABLE messages ADD COLUMN filePath text");
			case 9:
				availableUpdates
						.add("ALTER TABLE messages ADD COLUMN localMsgId text");
				// Ends the fall-through after the last step so that default is not reached.
				break;
			default:
				break;
			}

			// Process 'availableUpdates' if necessary
			Log.d("SQL", "Found a total of %s update statements",
					availableUpdates.size());
			// Each statement runs in its own transaction. A failing statement rolls back only
			// itself, is printed, and the loop moves on to the next one.
			for (String sql : availableUpdates) {
				database.beginTransaction();
				try {
					Log.d("SQL", "Executing statement: %s", sql);
					database.execSQL(sql);
					database.setTransactionSuccessful();
				} catch (SQLiteException se) {
					se.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}
		}
	}

	// create all the DAO objects on demand

	private static Dao<VisitorItem, String> visitorDao;

	/**
	 * Every DAO getter follows this pattern: it returns the static cached DAO, builds it with
	 * getDao on first use, and returns null after a SQLException, so the next call tries again.
	 */
	public Dao<VisitorItem, String> getVisitorDao() {
		if (visitorDao == null) {
			try {
				visitorDao = getDao(VisitorItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return visitorDao;
	}

	private static Dao<OfferItem, String> offerDao;

	public Dao<OfferItem, String> getOfferDao() {
		if (offerDao == null) {
			try {
				offerDao = getDao(OfferItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return offerDao;
	}

	private static Dao<ChatItem, Integer> messageDao;

	public Dao<ChatItem, Integer> getMessageDao() {
		if (messageDao == null) {
			try {
				messageDao = getDao(ChatItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return messageDao;
	}
	
	private static Dao<FriendRequestItem, String> friendRequestDao;
	
	public Dao<FriendRequestItem, String> getFriendRequestDao() {
		if(friendRequestDao == null){
			try {
				friendRequestDao = getDao(FriendRequestItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return friendRequestDao;
	}

	private static Dao<EventItem, String> eventDao;

	public Dao<EventItem, String> getEventDao() {
		if (eventDao == null) {
			try {
				eventDao = getDao(EventItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return eventDao;
	}

	private static Dao<MatchItem, Integer> matchDao;

	public Dao<MatchItem, Integer> getMatchDao() {
		if (matchDao == null) {
			try {
				matchDao = getDao(MatchItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return matchDao;
	}

	private static Dao<HttpRequestCache, String> httpRequestDao;

	public Dao<HttpRequestCache, String> getHttpRequestDao() {
		if (httpRequestDao == null) {
			try {
				httpRequestDao = getDao(HttpRequestCache.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return httpRequestDao;
	}

	private static Dao<LocalChatRoomItem, String> localChatDao;

	public Dao<LocalChatRoomItem, String> getLocalChatDao() {
		if (localChatDao == null) {
			try {
				localChatDao = getDao(LocalChatRoomItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return localChatDao;
	}

	private static Dao<LocalChatRoomStats, String> localChatStatsDao;

	public Dao<LocalChatRoomStats, String> getLocalChatStatsDao() {
		if (localChatStatsDao == null) {
			try {
				localChatStatsDao = getDao(LocalChatRoomStats.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return localChatStatsDao;
	}

	/**
	 * The parent closes first, and then all nine cached DAOs are cleared so that no DAO bound to
	 * the closed connection is handed out. The static instance is not cleared, so getInstance
	 * still returns this helper.
	 */
	@Override
	public void close() {
		super.close();
		messageDao = null;
		httpRequestDao = null;
		offerDao = null;
		eventDao = null;
		visitorDao = null;
		matchDao = null;
		localChatDao = null;
		localChatStatsDao = null;
		friendRequestDao = null;
	}
}
