package com.galroro;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galroro.classes.OfferItem;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.OfferManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawer screen with the user's own offers, fetched from /getMyOffers.php into the local offers
 * table (the table is shown when the fetch fails). A row opens the offer in C2cCreateActivity for
 * editing or deleting; the button opens it empty for a new offer. The list is read again whenever
 * the screen comes back.
 */
public class OffersActivity extends GalroroDrawerActivity {

    private ArrayAdapter<String> adapter;
    private List<OfferItem> offers = new ArrayList<>();

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_offers;
    }

    @Override
    protected void initControls() {
        super.initControls();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.offer_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, C2cCreateActivity.class);
            intent.putExtra("offerData", new Gson().toJson(offers.get(position)));
            startActivity(intent);
        });
        // No extras: the offer screen starts a new offer.
        findViewById(R.id.fbutton_createoffer).setOnClickListener(v -> startActivity(new Intent(this, C2cCreateActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
        new FetchOffersTask().execute();
    }

    private class FetchOffersTask extends AsyncTask<Void, Void, List<OfferItem>> {

        @Override
        protected List<OfferItem> doInBackground(Void... params) {
            Dao<OfferItem, String> dao = OfferManager.getInstance().getOfferDao(OffersActivity.this);
            String myId = HttpLoader.getMyId(OffersActivity.this);
            List<OfferItem> fetched = null;
            try {
                JsonObject resp = (JsonObject) new JsonParser().parse(loader.getHttpDataString("/getMyOffers.php"));
                fetched = new Gson().fromJson(resp.get("response"), new TypeToken<List<OfferItem>>() {
                }.getType());
            } catch (Exception e) {
                // offline or an error answer: the stored offers are shown
            }
            try {
                if (fetched != null) {
                    DeleteBuilder<OfferItem, String> db = dao.deleteBuilder();
                    db.where().eq("userId", new SelectArg(myId));
                    db.delete();
                    for (OfferItem offer : fetched) {
                        dao.createOrUpdate(offer);
                    }
                }
                return dao.queryBuilder().where().eq("userId", new SelectArg(myId)).query();
            } catch (SQLException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<OfferItem> result) {
            offers = result;
            adapter.clear();
            for (OfferItem offer : result) {
                adapter.add(offer.getDesc() + "  " + offer.getPrice());
            }
        }
    }
}
