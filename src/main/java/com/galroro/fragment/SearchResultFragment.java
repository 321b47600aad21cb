/*
 * Shows people-search results in a paged grid with pull-to-refresh and a filter button. Both
 * refresh and the grid's scroll listener go through startSearch, which builds the query and starts
 * at most one SearchTask at a time. The task runs fetchUsers in the background, which turns the
 * JSON response into ListItem rows appended to searchItems, and onPostExecute then copies the new
 * rows into the adapter. page, searchItems and lastSearchTask are read and written both on the UI
 * thread and inside the task, and fetchUsers steps page back when a page brings nothing. A filter
 * result replaces the query parameters and restarts from page 1.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.SearchFilterActivity;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.SearchResultAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends GalroroAbstractFragment {
	private RecyclerView categoryGridView;
	private ViewGroup emptyContainer;

	/**
	 * Page number sent with the query; 1 means a fresh load that replaces the whole list.
	 */
	private int page = 1;
	/**
	 * Set by fetchUsers to the row count of the last parsed page, and to 0 when that count is
	 * under 24.
	 */
	private int lastPageSize = 0;

	SwipeRefreshLayout refresh;
	private SearchResultAdapter adapter;
	private ArrayList<String> languages;
	private ArrayList<ListItem> searchItems;
	private String optionalSearchParam;
	/**
	 * Text returned by fetchUsers: a server error message, "no avatar", or an empty string.
	 */
	private String lastSearchResult;
	/**
	 * Non-null while a search runs; neither startSearch nor the scroll listener starts another
	 * until onPostExecute or refresh clears it.
	 */
	private SearchTask lastSearchTask;
	/**
	 * Start time in ms of the last search, used for the 1000 ms gap.
	 */
	private long lastSearchTime;
	private String searchUrl = "/search/mobileAdvSearchNew.php?limit=24";

	@Override
	protected int getViewLayoutId() {
		return R.layout.view_two_side_toolbar_with_fab;
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		searchItems = new ArrayList<ListItem>();
		adapter = new SearchResultAdapter(getActivity());
		// Reads the filter query and script path stored under these keys, defaulting to no filter
		// and the advanced-search script.
		optionalSearchParam = Prefs.getPrefString(getActivity(), "last_search", "");
		searchUrl = Prefs.getPrefString(getActivity(), "last_search_script", "/search/mobileAdvSearchNew.php?limit=24");
	}

	@Override
	protected void initControls(View v) {
		super.initControls(v);

		refresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		refresh.setColorSchemeResources(R.color.accent_color);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

		categoryGridView = (RecyclerView) v.findViewById(R.id.category_grid_view);
		categoryGridView.setAdapter(adapter);

		categoryGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				super.onScrolled(rv, dx, dy);
				int visibleItemCount = rv.getChildCount();
				int totalItemCount = rv.getLayoutManager().getItemCount();
				int firstVisibleItem = ((GridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();

				// load the next page when nearing the end of the list
				if (lastSearchTask == null && new Date().getTime() - lastSearchTime > 1000 && totalItemCount - visibleItemCount <= firstVisibleItem + 3) {

					page++;

					startSearch();
				}
			}
		});

		categoryGridView.setLayoutManager(new GridLayoutManager(getActivity(), Utils.getGridColumnCount(getContext())));

		emptyContainer = (ViewGroup) v.findViewById(R.id.empty_layout);

		FloatingActionButton filterFAB = (FloatingActionButton) v.findViewById(R.id.fab);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);

			filterFAB.setLayoutParams(params);
		}

		filterFAB.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFilterClicked();
					}
				});
	}

	@Override
	protected void initData() {
		super.initData();
		refresh();
	}

	private void startSearch() {
		// The first page asks for 48 rows and later pages for 24, keeping the super-search script
		// if searchUrl names it; any other value becomes advanced search.
		boolean initial = page == 1;

		if (searchUrl.equals("/search/superSearch.php?limit=24") || searchUrl.equals("/search/superSearch.php?limit=48")) {
			searchUrl = initial ? "/search/superSearch.php?limit=48" : "/search/superSearch.php?limit=24";
		} else
			searchUrl = initial ? "/search/mobileAdvSearchNew.php?limit=48" : "/search/mobileAdvSearchNew.php?limit=24";

		emptyContainer.setVisibility(View.GONE);

		Log.d("dx", "Search page " + page);
		String searchParams = searchUrl + "&page=" + page;
		// Filter params replace the default gender rule entirely.
		if (optionalSearchParam.length() > 0) {
			searchParams += "&" + optionalSearchParam;
		} else {
			// Without filter params the search targets the opposite gender of the cached user. If
			// that user is not cached yet, the login JSON gives it.
			Person user = um.getCachedUserById(UserManager.MY_ID);
			if (user == null) {
				user = um.getPersonFromLoginJson(getContext());
			}
			if (user != null && user.getGender() != null) {
				if (user.getGender().equals("female"))
					searchParams += "&gender=male";
				else
					searchParams += "&gender=female";
			} else {
				searchParams += "&gender=female";
			}

		}
		Date date = new Date();
		// At most one search runs at a time, and starts closer than 1000 ms to the previous one
		// are dropped (refresh clears both first). The scroll listener has already advanced page
		// before calling this.
		if (lastSearchTask == null && date.getTime() - lastSearchTime > 1000) {
			if (Receiver.mContext == null) {
				Receiver.SetContext(getContext());
			}
			Prefs.updateSessionToken(getContext());

			lastSearchTime = date.getTime();
			lastSearchTask = new SearchTask();
			lastSearchTask.execute(searchParams);
		}
	}

	/**
	 * Background search for one page; count holds the list size before the fetch so onPostExecute
	 * can tell which rows are new.
	 */
	private class SearchTask extends GalroroTask<String, Void, Integer> {
		int count = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			count = searchItems.size();
			if (isAdded() && !refresh.isRefreshing()) {
				refresh.setRefreshing(true);
			}
		}

		/**
		 * Full query with page and params, shadowing the fragment's script path.
		 */
		String searchUrl;

		@Override
		protected Integer doInBackground(String... params) {
			Integer res = null;
			Thread.currentThread().setName("SearchTask");
			searchUrl = params[0];

			// A first page clears the shared list before fetching, on the background thread.
			if (page == 1) {
				searchItems.clear();
			}

			lastSearchResult = fetchUsers(searchUrl);
			// Without an own avatar the result is flagged with -1, page is reset to 0 and
			// lastSearchTask is cleared here already.
			if (lastSearchResult.equals("no avatar")) {
				lastSearchTask = null;
				res = -1;
				page = 0;
			} else {
				// Language options are loaded once per fragment; if the cached profile has none,
				// the own profile is queried and the cache reread. languages is set before the
				// lookups, so after a JSONException it stays empty and is not loaded again.
				if (languages == null) {
					try {
						um.initCacheProfileData(getActivity());
						languages = new ArrayList<String>();
						ArrayList<String> laguagesOptions = um.getProfileFieldOptions("languages");
						if (laguagesOptions.size() == 0)
						{
							um.queryProfile(HttpLoader.getMyId(getActivity()));
							um.initCacheProfileData(getActivity());
							laguagesOptions = um.getProfileFieldOptions("languages");
						}
						languages.addAll(laguagesOptions);
					} catch (JSONException ex) {

					}
				}
			}

			return res;
		}

		@Override
		protected void onPostExecute(Integer v) {
			super.onPostExecute(v);

			// The spinner is stopped before the isAdded check, as long as an activity is attached.
			if (getActivity() != null && refresh.isRefreshing()) {
				refresh.setRefreshing(false);
			}

			if (!isAdded()) {
				return;
			}

			// When Utils.checkNoAvatar returns true the grid is left as it is.
			if (v != null && v == -1) {
				if (Utils.checkNoAvatar(getActivity(), lastSearchResult)) {
					lastSearchTask = null;
					return;
				}
			}

			lastSearchTask = null;

			if (searchItems.size() == 0) {
				emptyContainer.setVisibility(View.VISIBLE);
				adapter.clearItems();
				return;
			} else {
				emptyContainer.setVisibility(View.GONE);
			}
			// A later page that added no rows leaves the adapter unchanged; fetchUsers has already
			// stepped page back, so the next scroll asks for the same page again.
			if (page != 1 && searchItems.size() == count)
				return;
			// Page 1 fetched 48 rows, as many as pages 1 and 2 at limit 24, so page becomes 2 and
			// the next scroll requests page 3.
			if (page == 1) {
				page = 2;
				adapter.clearItems();
			}
			// This local count shadows the field: right after the branch above page is 2 and the
			// cleared adapter gets every row; otherwise rows are added from index this.count on,
			// those this fetch appended.
			int count = page == 2 ? 0 : this.count;
			for (int i = count; i < searchItems.size(); ++i) {
				adapter.addItem(searchItems.get(i));
			}

		}
	}

	/**
	 * Fetches one page and appends its people to searchItems, returning the server's error text,
	 * "no avatar", or an empty string.
	 */
	private String fetchUsers(String searchUrl) {
		Gson gson = new Gson();
		Log.d("DEBUG", String.format(Locale.US, "Searching: [%s]", searchUrl));

		String respString = loader.getHttpDataString(searchUrl);
		Log.d("DEBUG", String.format(Locale.US, "Search response: [%s]", respString));

		try {
			// An error object ends the fetch with its message and steps page back so the failed
			// page is asked for again; a parse failure here is ignored and the text is parsed as a
			// list below.
			if (respString.startsWith("{\"error\"")) {
				JSONObject root = new JSONObject(respString);
				if (root.has("error")) {
					if (page > 1)
						--page;
					return root.getString("error");
				}
			}
		} catch (Exception ex) {
		}

		// An empty response on the first page falls back to the last cached non-empty result.
		if (TextUtils.isEmpty(respString) && page == 1) {
			respString = CacheManager.getInstance().getCachedData(getContext(), "searchresult", UserManager.MY_ID);
		}

		try {
			Person[] persons = gson.fromJson(respString, Person[].class);
			// Gson returns null for an empty response, which ends the fetch here, before the
			// avatar check.
			if (persons == null) {
				lastPageSize = 0;
				if (page > 1)
					--page;
				return "";
			}
			lastPageSize = persons.length;
			if (persons.length == 0 && page > 1)
				--page;
			for (Person p : persons) {
				if (p.getCity() != null) {
					// City and country arrive Base64-encoded; the decoded bytes become a String in
					// the platform charset.
					String city = new String(Base64.decode(p.getCity().getBytes("utf-8")));
					p.setCity(city);
				}
				if (p.getCountry() != null) {
					String country = new String(Base64.decode(p.getCountry().getBytes("utf-8")));
					p.setCountry(country);
				}

				um.addUser(p);

				ListItem li = new ListItem("/avatars/", "big_" + p.getAvatar(), p.getName());
				li.setId(p.getId());
				String dist = p.getDistance();
				// A missing distance, including the literal text "null", shows the
				// status_nocountry string instead of "<n>km".
				if (dist == null || dist.length() == 0 || dist.equals("null")) {
					li.setSubtitle(getContext().getString(R.string.status_nocountry));
				} else
					li.setSubtitle(dist + "km");

				li.setExtraInts(new int[]{p.getStatusDrawable()});

				li.setExtraStrings(new String[]{p.getPhoto_cnt()});

				searchItems.add(li);

			}
			if (lastPageSize < 24)
				lastPageSize = 0;

			Log.d("dx", String.format(Locale.US, "Search done, found %d users", persons.length));

			// Only a page with people is cached, so the page-1 fallback above reuses the last
			// result that had any.
			if (persons.length > 0)
				CacheManager.getInstance().setCachedData(getContext(), "searchresult", respString, UserManager.MY_ID);

		} catch (Exception ex) {
			// A parse or decode failure steps page back; rows added before it stay in searchItems.
			ex.printStackTrace();
			if (page > 1)
				--page;
		}

		{
			// The avatar check runs after parsing, so rows are already in searchItems when "no
			// avatar" is returned.
			String my_avatar = UserManager.getInstance().getMyAvatar(getContext());
			if (my_avatar == null || my_avatar.equals("default.jpg"))
				return "no avatar";
		}

		return "";
	}

	public void refresh() {
		page = 1;
		// A search still running is for the old page or filter: it is cancelled, and the new one
		// starts at once.
		if (lastSearchTask != null)
			lastSearchTask.cancel(false);
		lastSearchTask = null;
		// Zeroing the time lets this search pass the 1000 ms gap in startSearch at once.
		lastSearchTime = 0;
		startSearch();
	}

	public void onFilterClicked() {
		Intent intent = new Intent(getActivity(), SearchFilterActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the filter activity started in onFilterClicked; its "params" extra
		// becomes the query string and the script path is reread from prefs.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			page = 1;
			optionalSearchParam = data.getStringExtra("params");

			searchUrl = Prefs.getPrefString(getActivity(), "last_search_script", "/search/mobileAdvSearchNew.php?limit=24");

			refresh();
		}
	}
}
