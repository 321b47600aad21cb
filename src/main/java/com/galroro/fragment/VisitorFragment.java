package com.galroro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.classes.VisitorItem;
import com.galroro.database.OrmLiteWrapper;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.manager.VisitorManager;
import com.galroro.util.Utils;
import com.galroro.widget.CategoryGridView;
import com.galroro.widget.GridCardAdapter;
import com.galroro.widget.MiniProfileMaterialDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the user's visitors. It reloads when a "visitor_action" broadcast carries code 5001.
 */
public class VisitorFragment extends GalroroAbstractFragment {

    private GridCardAdapter adapter;
    private ArrayList<ListItem> visitorItems;
    private Dao<VisitorItem, String> visitorDao;
    private HttpLoader loader;
    private Context context;

    public static VisitorFragment newInstance() {
        return new VisitorFragment();
    }

    @Override
    protected int getViewLayoutId() {
        return 2130903079;
    }

    @Override
    protected void initAttributes() {
        loader = new HttpLoader();
        visitorItems = new ArrayList<>();

        visitorDao = OrmLiteWrapper.getInstance(getContext()).getVisitorDao();

        // The adapter shares visitorItems. FetchVisitorsTask refills that list and calls
        // notifyDataSetChanged.
        adapter = new GridCardAdapter(getActivity(), 2130903209, visitorItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each card's tag holds its ListItem, and the item id opens the mini profile
                // dialog.
                ListItem item = (ListItem) v.getTag();

                DialogFragment newFragment = MiniProfileMaterialDialog.newInstance(item.getId());
                newFragment.show(getFragmentManager(), MiniProfileMaterialDialog.class.getSimpleName());
            }
        });
        adapter.setInitialDraw(false);
    }

    @Override
    protected void initControls(View v) {
        CategoryGridView categoryGridView = (CategoryGridView) v;
        // A single category "all" is added and kept hidden, with automatic visibility updates off,
        // so the grid shows one unlabelled section.
        categoryGridView.addCategory("all", "", 2130839655, 2130839655);
        categoryGridView.setCategoryVisibility("all", View.GONE);
        categoryGridView.setItemsPerRow(Utils.getGridColumnCount(getContext()));
        categoryGridView.setAutoUpdateCategoryVisibility(false);
        categoryGridView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        fetchGridData();
    }

    private void fetchGridData() {
        new FetchVisitorsTask().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so it lives as long as the
        // fragment instance, not its view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("visitor_action"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0 and is ignored. The 5002 sent after loading also falls
            // through here, so a refresh does not trigger another.
            int action = intent.getIntExtra("visitor_action", 0);

            switch (action) {
                // refresh request for the visitor list
                case 5001:
                    fetchGridData();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    /**
     * This is the application context stored in onAttach, and it is null before attach.
     */
    @Override
    public Context getContext() {
        return context;
    }

    private class FetchVisitorsTask extends AsyncTask<String, Void, String> {

        private List<VisitorItem> newVisitors;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if( isAdded() && getActivity() instanceof GalroroActionBarActivity ) {
                ((GalroroActionBarActivity)getActivity()).showSmoothProgressBar();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Profiles not yet cached are fetched in one batch, so onPostExecute can read names
            // from the cache.
            newVisitors = VisitorManager.getInstance().getMyVisitors(getContext());

            if (newVisitors != null) {
                ArrayList<String> ids = new ArrayList<>();

                for (VisitorItem vi : newVisitors) {
                    String userId = vi.getVisitorid();

                    if (UserManager.getInstance().getCachedUserById(userId) == null) {
                        // Repeat visitors appear once in the request.
                        if (ids.contains(userId) == false) {
                            ids.add(userId);
                        }
                    }
                }

                UserManager.getInstance().putUserListToCache(ids, loader);

                // Every visitor is marked not new. A failed row update is only logged and the rest
                // continue.
                for (VisitorItem vi : newVisitors) {
                    vi.setNew(false);
                    try {
                        visitorDao.update(vi);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                VisitorManager.getInstance().markVisitorsNotNew(getContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Cleared even when the fetch returned null, so a failed fetch shows an empty grid.
            // Visitors whose profile is still uncached are left out.
            visitorItems.clear();

            if (newVisitors != null) {
                for (VisitorItem vi : newVisitors) {
                    Person p = UserManager.getInstance().getCachedUserById(vi.getVisitorid());

                    if (p != null) {
                        ListItem li = new ListItem("/avatars/", "big_" + p.getAvatar(), p.getName());
                        li.setId(p.getId());

                        String dist = p.getDistance();
                        // A literal "null" string counts as no distance.
                        if (dist == null || dist.length() == 0 || dist.equals("null")) {
                            li.setSubtitle("");
                        } else {
                            li.setSubtitle(dist + "km");
                        }

                        li.setExtraInts(new int[]{p.getStatusDrawable()});

                        visitorItems.add(li);
                    }
                }

                // notify that the visitor list has been loaded
                Broadcasts.broadcastLocalIntent(getContext(), "visitor_action", 5002);
            }

            adapter.notifyDataSetChanged();

            // The progress bar is touched only while still attached to a GalroroActionBarActivity.
            if( isAdded() && getActivity() instanceof GalroroActionBarActivity ) {
                ((GalroroActionBarActivity)getActivity()).hideSmoothProgressBar();
            }
        }
    }
}
