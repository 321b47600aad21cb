/*
 * Shows the stored matches as a grid of user cards and opens a mini-profile dialog when a card is
 * tapped. initAttributes builds the adapter over the shared visitorItems list. initControls hands
 * that adapter to a CategoryGridView, so it relies on initAttributes having run first. initData
 * starts FetchMatchGridTask. The task reads all matches on a worker thread, marks fresh ones as
 * seen in the database and builds one card per match into its own list. That list is then swapped
 * into visitorItems on the UI thread before the adapter is notified.
 */
package com.galroro.fragment;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.galroro.classes.ListItem;
import com.galroro.classes.MatchItem;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.MatchManager;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.CategoryGridView;
import com.galroro.widget.GridCardAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MatchFragment extends GalroroAbstractFragment {

    private GridCardAdapter adapter;
    /**
     * The adapter keeps this exact list. Updates clear and refill it rather than reassigning it,
     * so the adapter never loses its reference.
     */
    private ArrayList<ListItem> visitorItems;
    private Dao<MatchItem, Integer> matchDao;

    public static MatchFragment newInstance() {
        return new MatchFragment();
    }

    @Override
    protected int getViewLayoutId() {
        return 2130903079;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        visitorItems = new ArrayList<ListItem>();
        matchDao = MatchManager.getInstance().getMatchDao(getContext());
        // Each card's tag holds its ListItem. The click handler reads that item's id to open the
        // mini-profile dialog for the tapped user.
        adapter = new GridCardAdapter(getActivity(),
                2130903126, visitorItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = MiniProfileFragment.newInstance(((ListItem) v.getTag()).getId());
                newFragment.show(getFragmentManager(), MiniProfileFragment.class.getSimpleName());
            }
        });
        adapter.setInitialDraw(false);
    }

    @Override
    protected void initControls(View rootView) {
        super.initControls(rootView);

        // The root view of this layout must be a CategoryGridView, or the cast fails.
        CategoryGridView grid = (CategoryGridView) rootView;
        grid.addCategory("all", "", 2130839655, 2130839655);
        grid.setCategoryVisibility("all", View.GONE);
        grid.setItemsPerRow(Utils.getGridColumnCount(getContext()));
        grid.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        super.initData();
        fetchGridData();
    }

    /**
     * Each call starts a new task and nothing deduplicates them. Overlapping fetches each replace
     * visitorItems when they finish, and the last one to finish wins.
     */
    public void fetchGridData() {
        new FetchMatchGridTask().execute();
    }

    protected void refillGridControl() {
        adapter.notifyDataSetChanged();
    }

    private class FetchMatchGridTask extends GalroroTask<String, Void, String> {
        private final ArrayList<ListItem> newItems = new ArrayList<ListItem>();

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. The whole card list is replaced at once, so an empty query
            // result leaves an empty grid.
            visitorItems.clear();
            visitorItems.addAll(newItems);
            refillGridControl();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A null result builds no cards and empties the grid. A SQLException from the
                // query or from an update is printed, and the cards built before it are still
                // shown.
                List<MatchItem> newMatchs = MatchManager.getInstance().queryAllMatches(getContext());
                // Rows are built into a task-local list here. The adapter's backing list,
                // visitorItems, is replaced only in onPostExecute on the UI thread.
                newItems.clear();
                if (newMatchs != null) {
                    for (MatchItem vi : newMatchs) {
                        // A fresh match is marked not new, stamped with the current user's id and
                        // written back through matchDao, so it counts as new only on the first
                        // fetch that sees it.
                        if (vi.isNew()) {
                            vi.setNew(false);
                            vi.setUserId(HttpLoader.getMyId(getContext()));
                            matchDao.update(vi);
                        }
                        Person p = um.getUserById(vi.getMatchUserId(), loader);
                        ListItem li = new ListItem("/avatars/", "big_"+ p.getAvatar(), p.getName());
                        li.setId(p.getId());
                        String dist = p.getDistance();
                        // Distance is shown only when it holds real text. Null, empty or the
                        // literal "null" leave the age alone. For example, age "27" and distance
                        // "5" give "27, 5km".
                        if(dist == null || dist.length() == 0 || dist.equals("null"))
                            li.setSubtitle(p.getAge());
                        else
                            li.setSubtitle(p.getAge() + ", " + dist + "km");
                        li.setExtraInts(new int[]{ p.getStatusDrawable()});
                        newItems.add(li);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
