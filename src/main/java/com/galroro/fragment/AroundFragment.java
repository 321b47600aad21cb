/*
 * Shows a swipe-to-refresh list of nearby events, fetched from the server and merged with the
 * user's locally liked events. FetchEventTask downloads the event JSON in the background, and
 * parseEvents turns it into allEventItems, falling back to the cached HTTP response when needed.
 * refillListControl then turns those events into ListItems for the adapter and saves them under
 * the "aroundlist" cache key. onResume shows that cached list at once and refetches when online.
 * Local broadcasts, a successful create result and the swipe gesture also trigger a refetch, and a
 * "like" broadcast updates one event in place. allEventItems is shared between the background
 * parse and the UI thread, and every access to it locks on the same string literal.
 */
package com.galroro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.galroro.BarkCreateActivity;
import com.galroro.BarkDetailActivity;
import com.galroro.R;
import com.galroro.classes.EventItem;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.CacheManager;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.HttpManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.NewBigListAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class AroundFragment extends GalroroAbstractFragment {
	/**
	 * Path used both for the live request and as the key for HttpManager's cached copy of the
	 * response.
	 */
	private static String	GET_EVENT_URL	= "/getEventsList.php";
	/**
	 * When true, adds a toast before each report request and extra log lines.
	 */
	private boolean			DEBUG			= true;

	private SwipeRefreshLayout					swipe2refresh;
	private FloatingActionButton				createBark;
	/**
	 * Last non-empty list that was written to or read from the "aroundlist" cache.
	 */
	private List<ListItem>						cachedItems;
	/**
	 * The same instance is handed to the adapter, so clearing or filling it changes what the list
	 * shows once notifyDataSetChanged runs.
	 */
	private ArrayList<ListItem>					listItems;
	protected MultiDownloaderParam<ImageView, Bitmap>	downloader;

	private NewBigListAdapter	adapter;

	private boolean				cameraShown		= true;
	/**
	 * Merged server and liked events; it must only be touched inside synchronized
	 * ("all_event_items") blocks.
	 */
	private ArrayList<EventItem>	allEventItems;

	private Gson gson;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_around;
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		gson = new Gson();
		listItems = new ArrayList<ListItem>();
		allEventItems = new ArrayList<EventItem>();
		downloader = new MultiDownloaderParam<ImageView, Bitmap>(getContext());

		// The adapter must exist before initControls attaches it to the RecyclerView.
		adapter = new NewBigListAdapter(getContext(), listItems, onItemClickListener,
				overflowOnClickListener, downloader);
	}

	@Override
	protected void initControls(View view) {
		super.initControls(view);
		
		RecyclerView listView = (RecyclerView) view.findViewById(R.id.bark_list);
		listView.setLayoutManager(new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false));
		listView.setAdapter(adapter);

		createBark = (FloatingActionButton) view.findViewById(R.id.fbutton_createbark);
		// Below API 21 the floating button's layout params are replaced with wrap-content ones
		// that have zero margins.
		if (Build.VERSION.SDK_INT < 21) {
			CoordinatorLayout.LayoutParams paramCoor = new CoordinatorLayout.LayoutParams(
					android.support.design.widget.CoordinatorLayout.LayoutParams.WRAP_CONTENT,
					android.support.design.widget.CoordinatorLayout.LayoutParams.WRAP_CONTENT);
			paramCoor.setMargins(0, 0, 0, 0);
			createBark.setLayoutParams(paramCoor);
		}
		createBark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(), BarkCreateActivity.class);
				// Request code 2 is the one onActivityResult checks to refetch after a bark is
				// created.
				startActivityForResult(intent, 2);
			}
		});

		swipe2refresh = (SwipeRefreshLayout) view.findViewById(R.id.around_sr);
		swipe2refresh.setColorSchemeResources(R.color.refreshColor);
		swipe2refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startFetchEvents();
			}
		});
	}

	public void startFetchEvents() {
		new FetchEventTask().execute();
	}

	private View.OnClickListener	overflowOnClickListener	= new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	PopupMenu popup = new PopupMenu(
																			getActivity(), v);
																	MenuInflater inflater = popup
																			.getMenuInflater();
																	inflater.inflate(
																			R.menu.an_list_menu_item,
																			popup.getMenu());

																	if (v != null) {
																		// The row's tag is its ListItem, whose id holds the
																		// whole EventItem as JSON, written by
																		// refillListControl.
																		ListItem li = (ListItem) v
																				.getTag();

																		if (li != null) {
																			String barkData = li.getId();

																			EventItem ei = new Gson()
																					.fromJson(
																							barkData,
																							EventItem.class);
																			// If the JSON does not parse, the popup still shows
																			// but picking an item has no handler.
																			if (ei != null) {
																				final String barkId = ei
																						.getEventid();
																				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
																					public boolean onMenuItemClick(
																							MenuItem item) {
																						switch (item
																								.getItemId()) {
																						case R.id.an_menu_report:
																							Log.d("AROUND",
																									"Gonna report bark "
																											+ barkId);
																							new ReportBarkTask()
																									.execute(barkId);
																							return true;
																						default:
																							return false;
																						}
																					}
																				});
																			}
																		}

																	}
																	popup.show();
																}
															};

	private View.OnClickListener	onItemClickListener		= new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	ListItem li = (ListItem) v
																			.getTag();

																	Intent intent = new Intent(
																			getContext(),
																			BarkDetailActivity.class);

																	if (li != null) {
																		intent.putExtra("data",
																				li.getId());
																	}
																	// Request code 1 carries the event JSON in "data";
																	// its result is not acted on in onActivityResult.
																	startActivityForResult(intent, 1);
																}
															};

	/**
	 * Sends an abuse report for one bark id, given as params[0], and toasts the outcome.
	 */
	private class ReportBarkTask extends GalroroTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Starts a list refresh alongside the report; the two tasks run independently.
			startFetchEvents();
		}

		@Override
		protected String doInBackground(String... params) {
			if (DEBUG) {
				final Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(() -> Toast.makeText(activity, "Sending " + params[0], Toast.LENGTH_SHORT).show());
			}
			String resp = null;
			try {
				resp = loader.requestDefaultSslGet("/reportBarksAbuse.php?" + "barkid="
						+ params[0] + "&type=fake");
			} catch (IOException e) {
				FirebaseCrash.report(e);
				Log.e("AROUND", "Error on report abuse: %s", e);
			}
			if (DEBUG)
				Log.i("dx", "reportBarksAbuse: " + resp);
			// checkResponseError yields an empty string on success and an error text otherwise,
			// which onPostExecute shows.
			return Utils.checkResponseError(getContext(), resp);
		}

		@Override
		protected void onPostExecute(String result) {
			if(!result.equals("")) {
				Toast.makeText(getContext(), "" + getContext().getString(R.string.failed_to_report_bark) + ": " + result, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getContext(), getContext().getString(R.string.lbl_bark_reported), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class FetchEventTask extends GalroroTask<Boolean, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (isAdded()) {
				swipe2refresh.setRefreshing(true);
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			String respJson = "";
			try {
				// If the request throws, respJson stays "", which parseEvents rejects, so the
				// cached response is used.
				respJson = loader.requestDefaultSslGet(GET_EVENT_URL);
			} catch (IOException e) {
				FirebaseCrash.report(e);
				Log.e("AROUND", "Error on fetch: %s", e);
			}

			// Fall back to the cached HTTP response when the live one can't be used
			if (parseEvents(respJson) == false) {
				parseEvents(HttpManager.getInstance().getHttpCache(getContext(), GET_EVENT_URL));
			}

			// The result is always true, so onPostExecute always rebuilds the list, even when both
			// parses failed and allEventItems still holds the previous events.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean resetToLocalList) {
			refillListControl();
			// Skips stopping the spinner when the fragment is no longer attached to an activity.
			if (getActivity() != null)
				swipe2refresh.setRefreshing(false);
		}
	}

	/**
	 * Rebuilds listItems from allEventItems and runs on the UI thread, from onPostExecute or the
	 * broadcast receiver.
	 */
	private void refillListControl() {
		listItems.clear();
		Gson gson = new Gson();

		Date nowDate = new Date();
		synchronized ("all_event_items") {
			for (EventItem ei : allEventItems) {
				Log.d("AROUND",
						"Adding event item to list " + gson.toJson(ei) + ", ownerName="
								+ ei.getOwnerName());
				// The int array holds likes, feedback count and the liked flag as 1 or 0, for
				// example {5, 2, 1} for a liked event with 5 likes and 2 feedbacks.
				ListItem listItem = new ListItem(0, 0, R.drawable.ic_android_icon, ei.getPdesc(),
						ei.getOwnerName(), new int[] { ei.getLikes(), ei.getFeedbacks(),
								ei.isLiked() ? 1 : 0 });
				// Stores the full event as JSON in the id, so the click and overflow handlers can
				// rebuild the EventItem from the row.
				listItem.setId(gson.toJson(ei));
				String extraDescription = "";
				String city = ei.getCity();
				String dist = ei.getDistance();
				if (!TextUtils.isEmpty(city)) {
					extraDescription += city;
				}
				// City "Lyon" with distance "3" gives "Lyon, 3km"; with no city it gives "3km",
				// and with neither it gives "".
				if (!TextUtils.isEmpty(dist)) {
					if (extraDescription.length() > 0)
						extraDescription += ", ";
					extraDescription += dist + "km";
				}

				Date startTime = Utils.parseDate(ei.getStartTime());
				String debugTime = "";
				// An unparseable start time leaves the time text empty rather than failing the
				// row.
				if (startTime != null) {
					debugTime = Utils.formatTimeDiff(getContext(), startTime, nowDate);
				}

				listItem.setExtraStrings(new String[] { extraDescription, debugTime });
				listItem.setAvatar(ei.getOwnerAvatar());
				listItem.setDir("/eventpicts/");
				listItem.setPict(ei.getEventPict());

				listItems.add(listItem);
			}

			// Only a non-empty result is cached, so an empty fetch does not overwrite the
			// previously saved list.
			if (listItems.size() > 0) {
				cachedItems = new ArrayList<ListItem>();
				cachedItems.addAll(listItems);
				CacheManager.getInstance().setCachedData(getContext(), "aroundlist",
						gson.toJson(cachedItems), UserManager.MY_ID);
			}
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * Merges a server response into allEventItems. It returns false when the fragment is detached,
	 * when the text does not parse as a JSON object, or when the object has an "error" key, and
	 * the caller then retries with the cached response.
	 */
	private boolean parseEvents(String respJson) {
		if (!isAdded()) {
			return false;
		}

		JsonParser parser = new JsonParser();
		JsonObject resp = null;
		try {
			resp = (JsonObject) parser.parse(respJson);
		} catch (Exception e) {
			return false;
		}

		Date nowDate = new Date();
		Gson gson = new Gson();

		List<EventItem> likedEvents = EventManager.getInstance().getLikedEvents(getContext());
		List<EventItem> beingLocallyUpdatedEvents = new ArrayList<EventItem>();

		// A null object or a null "response" list returns true without clearing allEventItems, so
		// the old events stay.
		if (resp == null)
			return true;
		synchronized ("all_event_items") {
			if (resp.has("error")) {
				Log.d("AROUND", "Event list error : " + resp.get("error"));
				return false;
			}

			String eventsJson = resp.get("response").toString();

			if (DEBUG) {
				Log.i("AROUND", "EventJson " + eventsJson);
			}

			Gson gs = new GsonBuilder().disableHtmlEscaping().create();
			Type listType = new TypeToken<List<EventItem>>() {
			}.getType();

			List<EventItem> serverItems = gs.fromJson(eventsJson, listType);
			if (serverItems == null)
				return true;

			// The list is cleared only after the new server list has been decoded, so a failed
			// parse keeps the earlier events.
			allEventItems.clear();
			for (EventItem itemServer : serverItems) {
				EventManager.getInstance().decodeEventBase64(itemServer);

				String ownerid = itemServer.getOwnerid();
				Log.i("AROUND", "Processing event item " + itemServer.getPdesc() + ", ownerId="
						+ ownerid);
				Person person = um.getUserById(ownerid);
				// Events whose owner lookup returns null are left out of the list.
				if (person != null) {
					itemServer.setOwnerName(person.getName());
					itemServer.setOwnerAvatar(person.getAvatar());
					itemServer.setEventType(EventItem.ET_LOCAL);
					if (ownerid.equals(UserManager.MY_ID)) {
						itemServer.setEventType(EventItem.ET_CREATED);
						Log.d("dx", "Setting ET_CREATED for " + itemServer.getTitle() + "/"
									+ itemServer.getPdesc() + " from " + ownerid);
					}

					if (likedEvents != null) {
						for (EventItem item : likedEvents) {
							// A server event that matches a liked one by eventid is marked liked
							// and queued, so the stored copy is refreshed by updateEvents.
							if (item.getEventid().equals(itemServer.getEventid())) {
								itemServer.setLiked(true);
								beingLocallyUpdatedEvents.add(itemServer);
							}
						}
					}

					allEventItems.add(itemServer);

				}
			}

			boolean loop = true;
			String now = Utils.formatSimpleDate(nowDate);
			Log.v("AROUND",
					"Prepare to remove expired event items : now = " + now);
			// Drop expired events not owned by the current user, one removal per pass
			while (loop) {
				loop = false;
				for (EventItem ei : allEventItems) {
					// End times are compared as strings against formatSimpleDate output, so the
					// order holds only if both use the same sortable format.
					if (ei.getEndTime().compareTo(now) < 0) {
						if (ei.getOwnerid().equals(UserManager.MY_ID) == false) {
							Log.d("AROUND", "Removing expired event item : " + ei.getTitle() + "/"
									+ ei.getPdesc() + ", " + ei.getEndTime());
							// Removing from the list being iterated ends that iteration, so the
							// loop breaks and rescans from the start until a pass removes nothing.
							allEventItems.remove(ei);
							loop = true;
							break;
						}
					}
				}
			}

			// Liked events are merged after the expiry pass, so they are kept even when expired;
			// contains decides what counts as already present.
			ArrayList<EventItem> locallyStoredEvents = new ArrayList<EventItem>();
			if (likedEvents != null) {
				locallyStoredEvents.addAll(likedEvents);
			}
			for (EventItem locallyStoredEvent : locallyStoredEvents) {
				Log.d("AROUND", "Local event: "	+ gson.toJson(locallyStoredEvent));
				if (!allEventItems.contains(locallyStoredEvent)) {
					allEventItems.add(locallyStoredEvent);
				}
			}
			EventManager.getInstance().updateEvents(getContext(), beingLocallyUpdatedEvents);
			
			for (EventItem ei : allEventItems) {
				// Each event's city is looked up from its coordinates while the lock is held, and
				// refillListControl uses it in the extra description.
				String city = Utils.getCity(getContext(), ei.getLat(), ei.getLon());
				Log.i("AROUND", "Detecting city as " + city + " for " + ei.getPdesc() 
						+ " lat=" + ei.getLat() + ", lon=" + ei.getLon());
				ei.setCity(city);
			}
		}
		return true;
	}

	private BroadcastReceiver	broadcastReceiver	= new BroadcastReceiver() {
														@Override
														public void onReceive(Context context,
																Intent intent) {
															// The action code is read from the "bark_action"
															// extra; a missing extra gives 0, which matches no
															// case.
															int action = intent.getIntExtra(
																	"bark_action", 0);
															switch (action) {
															case 8001:
																startFetchEvents();
																break;
															
															// A bark was liked: update its counters in place
															case 8002: 
																String eventId = intent.getStringExtra("eventid");
																synchronized ("all_event_items") {
																for(EventItem ei: allEventItems) {
																	if(ei.getEventid().equals(eventId)) {
																		ei.setLiked(true);
																		// Increments the count by one locally, without a
																		// server round trip; only the first event with that
																		// id is updated.
																		ei.setLikes(ei.getLikes() + 1);
																		refillListControl();
																		break;
																	}
																}
																}
																break;
																
															case 10002:
																startFetchEvents();
																break;

															}
														}
													};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction("bark_action");
		filter.addAction("app_action");
		// Registered here and unregistered in onDestroy, so broadcasts are handled for the
		// fragment's whole lifetime, even while its view is not shown.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the create screen refreshes the list.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				startFetchEvents();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String cachedJson = CacheManager.getInstance().getCachedData(getContext(),
				"aroundlist", UserManager.MY_ID);
		// Shows the cached list immediately so the screen is filled before the network fetch
		// finishes.
		if (!TextUtils.isEmpty(cachedJson)) {
			cachedItems = gson.fromJson(cachedJson, new TypeToken<List<ListItem>>() {
			}.getType());
			listItems.clear();
			listItems.addAll(cachedItems);
			adapter.notifyDataSetChanged();
		}
		// Fetches only when there is a connection and a non-empty session token; otherwise the
		// cached list stays.
		if (HttpLoader.HasInternetConnection(getContext())
				&& !TextUtils.isEmpty(HttpLoader.sessionToken)) {
			startFetchEvents();
		}
	}
}
