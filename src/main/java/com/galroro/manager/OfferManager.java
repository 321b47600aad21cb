/*
 * Removes stored offers from the local database through the OrmLite DAO, held in a lazily created
 * shared instance.
 */
package com.galroro.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.galroro.classes.OfferItem;
import com.galroro.database.OrmLiteWrapper;

import java.sql.SQLException;

public class OfferManager {

    private static OfferManager instance;
    private HttpLoader loader = new HttpLoader();

    public static synchronized OfferManager getInstance() {
        if (instance == null) {
            instance = new OfferManager();
        }
        return instance;
    }

    public Dao<OfferItem,String> getOfferDao(Context c) {
        // The DAO is fetched from OrmLiteWrapper on every call.
        return OrmLiteWrapper.getInstance(c).getOfferDao();
    }

    public void deleteOfferById(Context c, String offerId) {
        // delete offer from database
        try {
            DeleteBuilder<OfferItem,String> db = getOfferDao(c).deleteBuilder();
            // Both conditions must match, so only the row belonging to the current user's id is
            // deleted.
            db.where().eq("offerid", offerId).
                    and().eq("userId", HttpLoader.getMyId(c)).prepare();
            getOfferDao(c).delete(db.prepare());
        } catch (SQLException e) {
            // SQL errors are only printed; the caller gets no sign that the delete failed.
            e.printStackTrace();
        }
    }

}
