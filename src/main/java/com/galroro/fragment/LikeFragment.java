/*
 * Shows the people who liked the current user's profile as a two-column grid of cards loaded from
 * the server. The lifecycle hooks create the backing list and adapter, bind the inflated view as a
 * grid with one hidden category, then start FetchLikesTask. That task reads the likes JSON off the
 * UI thread, turns each Person into a ListItem, and queues ids missing from the user cache for one
 * fetch. On the UI thread it swaps the new items into the adapter's list and refreshes the grid,
 * or shows the error text in a toast.
 */
package com.galroro.fragment;

import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galroro.R;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.CategoryGridView;
import com.galroro.widget.GridCardAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment containing the people who liked me (Likes of my profile)
 */
public class LikeFragment extends GalroroAbstractFragment {
    /**
     * Backing list shared with the adapter; it is changed only in onPostExecute, on the UI thread,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<ListItem> likeItems;
    private GridCardAdapter adapter;
    private CategoryGridView gridView;

    public static LikeFragment newInstance() {
        LikeFragment fragment = new LikeFragment();
        return fragment;
    }

    public LikeFragment() {
        // Required empty constructor
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_likes;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        likeItems = new ArrayList<ListItem>();

        // The adapter keeps this same list, so clearing and refilling it in place is enough for
        // the grid to show new data.
        adapter = new GridCardAdapter(getActivity(), R.layout.view_grid_card, likeItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
        adapter.setInitialDraw(false);
    }

    @Override
    protected void initControls(View view) {
        super.initControls(view);

        // The layout's root view must be a CategoryGridView, or this cast throws
        // ClassCastException.
        gridView = (CategoryGridView)view;
        // Every card goes into the single "all" category, which is hidden straight away.
        gridView.addCategory("all", "", R.drawable.cat_bg_dark, R.drawable.cat_bg_dark);

        gridView.setCategoryVisibility("all", View.GONE);
        gridView.setItemsPerRow(2);

        // Relies on the adapter built in initAttributes, so that hook must run before this one.
        gridView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        super.initData();

        fetchGridData();
    }


    /**
     * Fetch the list of Likes
     */
    public void fetchGridData() {
        new FetchLikesTask().execute();
    }


    /**
     * Finished fetching the data from the server, refresh the adapter (GridView)
     */
    protected void refillGridControl() {
        adapter.notifyDataSetChanged();
        // Hidden again after each refresh so the category stays out of view.
        gridView.setCategoryVisibility("all", View.GONE);
    }



    private class FetchLikesTask extends GalroroTask<String, Void, String> {
        // Built off the UI thread and copied into likeItems in onPostExecute.
        private ArrayList<ListItem> fetchedItems;

        @Override
        protected void onPreExecute() {
            // Show the progress bar while loading
            if (isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                ((GalroroActionBarActivity)getActivity()).showSmoothProgressBar();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "/getLikes.php";

            String respJson = loader.getHttpDataString(url);
            Log.i("LIKES", "getLikes response=%s", respJson);
            // An empty string means no error; any other text becomes the task's result and skips
            // parsing.
            String checkerror = Utils.checkResponseError(getContext(),respJson);

            // Parse the response JSON string into a list
            if (checkerror.equals("")) {

                try {
                    // Expects {"response":{"likedus":[...]}}; a missing key throws JSONException,
                    // caught below.
                    JSONObject resp = new JSONObject(respJson).getJSONObject("response");
                    JSONArray likedUs = resp.getJSONArray("likedus");
                    // An empty array yields an empty list, so previously shown likes are removed.
                    ArrayList<ListItem> items = new ArrayList<ListItem>();
                    if (likedUs!=null && likedUs.length()>0) {
                        String likedUsStr = likedUs.toString();

                        ArrayList<String> toFetchUserIds = new ArrayList<String>();
                        Gson gson = new Gson();
                        List<Person> likeList = gson.fromJson(likedUsStr, new TypeToken<List<Person>>() {}.getType());

                        for (Person p : likeList) {
                            // For an avatar "a1.jpg" the card loads "big_a1.jpg" from "/avatars/"
                            // and shows the person's name as its title.
                            ListItem li = new ListItem("/avatars/", "big_"+p.getAvatar(), p.getName());
                            li.setId(p.getId());
                            String dist = p.getDistance();
                            // A distance of "3.5" gives the subtitle "3.5km"; null, empty or the
                            // literal text "null" give a blank subtitle.
                            if (dist!=null && dist.length()!=0 && !dist.equals("null")) {
                                li.setSubtitle(dist+"km");
                            } else {
                                li.setSubtitle("");
                            }

                            li.setExtraInts(new int[]{p.getStatusDrawable()});
                            li.setExtraStrings(new String[] { p.getPhoto_cnt()});
                            items.add(li);

                            // Add user to cache
                            String userId = p.getId();
                            if (um.getCachedUserById(userId)==null) {
                                // A person listed twice adds their id only once, so the batch
                                // request has no duplicates.
                                if (!toFetchUserIds.contains(userId)) {
                                    toFetchUserIds.add(userId);
                                }
                            }
                        }
                        // All uncached ids are fetched in one call, still on the background
                        // thread.
                        um.putUserListToCache(toFetchUserIds,loader);
                    }
                    fetchedItems = items;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure becomes the error text and fetchedItems stays null, so the shown
                    // list is left unchanged.
                    checkerror = e.toString();
                }
            }

            return checkerror;
        }


        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden whatever the outcome, but only while the fragment is
            // still attached to its activity.
            if (isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                ((GalroroActionBarActivity)getActivity()).hideSmoothProgressBar();
            }

            if (result.equals("")) {
                // Null only if parsing never finished; an empty successful result still clears the
                // grid.
                if (fetchedItems != null) {
                    likeItems.clear();// clear list before fill it
                    likeItems.addAll(fetchedItems);
                }
                refillGridControl();
            } else if (getContext() != null) {
                Toast.makeText(getContext(), "Error: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

}
