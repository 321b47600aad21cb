/*
 * Shows one local chat room. The room and its chat id come from the host activity's intent. The
 * list is filled first from a cached JSON copy, then replaced by messages that FetchLocalChatTask
 * pulls from the server. chatItems holds the messages as ChatItem objects, and refillListItems
 * rebuilds the adapter's listItems from it, gives each sender a colour, rewrites the cache, marks
 * the messages read and broadcasts. Sending goes through sendChat and SendChatTask, which store
 * the message locally under a random UUID before the request and swap in the server's id
 * afterwards.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.galroro.LocalChatDetailActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.ChatItem;
import com.galroro.classes.ListItem;
import com.galroro.classes.LocalChatRoomItem;
import com.galroro.classes.LocalChatRoomStats;
import com.galroro.classes.Person;
import com.galroro.downloader.FlagCityDownloader;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.downloader.ResourceImageDownloader;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.LocalChatManager;
import com.galroro.manager.MessageORMManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.manager.UiManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Log;
import com.galroro.util.SmileyParser;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.AniImageView;
import com.galroro.widget.SmallListAdapter;
import com.yalantis.ucrop.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalChatDetailFragment extends GalroroAbstractFragment implements TextWatcher
{

	/**
	 * Static, so it holds the input view of whichever instance ran initControls last; sendChat
	 * reaches it through the class name.
	 */
	public static EmojiconEditText inputText;
	/**
	 * True while the smiley panel is open; the smiley button, a tap on the input and the back key
	 * in onKeyDown all keep it in step with the panel's visibility.
	 */
	public boolean isShowSmilePanel = false;
	private String chatId;
	private TextView sendButton;
	private ListView listView;
	private Gson gson;
	/**
	 * Room parsed from the intent's "data" extra; it stays null when that extra is empty, and then
	 * no fetch runs and the header is only partly filled.
	 */
	private LocalChatRoomItem lcri;
	private SmallListAdapter adapter;
	/**
	 * Rows the adapter shows; initData fills it from the cache and refillListItems rebuilds it
	 * from chatItems.
	 */
	private ArrayList<ListItem> listItems;
	/**
	 * Messages as ChatItem objects; refillListItems turns them into rows.
	 */
	private ArrayList<ChatItem> chatItems;
	/**
	 * One Intent reused by updateChannelStats as the activity's result.
	 */
	private Intent activityResult;

	private ImageButton smileyButton;
	private View smileyPanel;
	private MultiDownloaderParam<ImageView, Bitmap> downloader;
	/**
	 * Sender id to colour; it persists across refills, so each sender keeps the colour given the
	 * first time it was seen.
	 */
	private HashMap<String,Integer> colorMap;
	private int[] colors;
	private String lastItemId=null;
	/**
	 * Smiley count last seen in the input; afterTextChanged compares each new count against it to
	 * spot a deleted or added smiley.
	 */
	private int smileyTextCount = 0;

	/**
	 * The receiver is registered here and unregistered in onDestroy, so it lives exactly as long
	 * as the fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register fragment communicator with local manager
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				broadcastReceiver,
				new IntentFilter("local_chat_action"));

	}

	@Override
	protected int getViewLayoutId() {
		return 2130903136;
	}

	/**
	 * initControls uses the adapter, lcri and downloader built here, so this has to run before the
	 * views are set up.
	 */
	@Override
	protected void initAttributes() {
		super.initAttributes();

		gson = new Gson();
		colors = getResources().getIntArray(2131296298);

		chatId = getActivity().getIntent().getStringExtra("chatId");

		String data = getActivity().getIntent().getStringExtra("data");

		if (!TextUtils.isEmpty(data)) {
			lcri = gson.fromJson(data, LocalChatRoomItem.class);
		}

		listItems = new ArrayList<>();
		chatItems = new ArrayList<>();

		// The adapter is built over listItems; later code changes listItems and then calls
		// notifyDataSetChanged to redraw.
		adapter = new LocalChatItemAdapter(getActivity(), 2130903137, listItems, null);

		activityResult = new Intent();
		colorMap = new HashMap<>();

		downloader = new MultiDownloaderParam<>(getContext());

	}

	@Override
	protected void initControls(View view) {
		super.initControls(view);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((LocalChatDetailActivity)getActivity()).setSupportActionBar(toolbar);

		// The toolbar title is hidden because the room name goes into the layout's own title view
		// below.
		if(getActivity()!=null&&((LocalChatDetailActivity)getActivity()).getSupportActionBar()!=null){
			((LocalChatDetailActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
			((LocalChatDetailActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}


		if (lcri != null && isAdded())
		{
			TextView parkingArea = (TextView)view.findViewById(R.id.title);
			parkingArea.setText(lcri.getName());
			parkingArea.setFocusable(true);
		}

		listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		// Always-scroll transcript mode and stacking from the bottom keep the newest message in
		// view as rows are appended.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);


		inputText = (EmojiconEditText)view.findViewById(R.id.text);
		inputText.addTextChangedListener(this);

		// Tapping the input closes the smiley panel if open, brings the keyboard back and resets
		// the smiley button icon.
		inputText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(LocalChatDetailFragment.this.isShowSmilePanel)
				{
					smileyPanel.setVisibility(View.GONE);
					isShowSmilePanel = false;
				}
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
				smileyButton.setImageResource(2130838640);
			}
		});

		smileyPanel= view.findViewById(R.id.smiley_panel);
		smileyPanel.setVisibility(View.GONE);

		smileyButton = (ImageButton)view.findViewById(R.id.img_smileyPanel);
		// Opening the panel hides the keyboard and closing it shows the keyboard again, so the two
		// never share the screen; the flag flips after the branch.
		smileyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!LocalChatDetailFragment.this.isShowSmilePanel){
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
					smileyPanel.setVisibility(View.VISIBLE);
					smileyButton.setImageResource(2130838664);
				}else{
					smileyPanel.setVisibility(View.GONE);
					smileyButton.setImageResource(2130838640);
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
				}
				isShowSmilePanel = !isShowSmilePanel;
			}
		});

		sendButton = (TextView) view.findViewById(R.id.sendButton);
		// After queueing the new message, asks the message manager to retry earlier failed sends.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendChat(inputText.getText().toString());
				MessageORMManager.getInstance().resendFailedTaskProc(getContext());
			}
		});

		// Image Avatar or choose background
		AniImageView avatarView = (AniImageView) view.findViewById(R.id.image);
		// Without room data the avatar and subtitle stay as laid out.
		if (lcri == null) {
			return;
		}
		int pub = lcri.getPub();

		// A room picture is loaded from the server; otherwise pub value 2 draws a city flag from
		// the room's coordinates and any other value uses a fixed drawable.
		if (!TextUtils.isEmpty(lcri.getPicture()))
		{
			avatarManager.loadImageAsyncTask(avatarView, lcri.getPicture(),
					"/eventpicts/", false);
		} else
		{
			// choose a background

			if (pub == 2)
			{
				// city flag by location
				float flat = (float) lcri.getLat();
				float flon = (float) lcri.getLon();
				avatarView.imgSrc = flat + "." + flon;
				avatarView.setImageDrawable(null);
				avatarView.ssid = new FlagCityDownloader(avatarManager, avatarView, null, flat, flon);
				downloader.startDownload(avatarView.ssid);

			}else
			{
				// default channel background
				avatarView.imgSrc = String.valueOf(2130839666);
				avatarView.setImageDrawable(null);
				avatarView.ssid=new ResourceImageDownloader(getContext(), avatarView, 2130839666);
				downloader.startDownload(avatarView.ssid);
			}
		}

		// Subtitle is a resource string followed by the room's user count.
		TextView title = (TextView) view.findViewById(R.id.subtitle);
		title.setText(
				getResources().getString(2131230777) +
						String.valueOf(lcri.getUsers())
		);
	}

	@Override
	protected void initData() {
		// The cached rows, stored under "localchatcontent" plus the chat id for the current user,
		// show at once; the network fetch then replaces them.
		super.initData();

		String json = CacheManager.getInstance().getCachedData(getContext(),
				"localchatcontent" + chatId, UserManager.MY_ID);
		if (!TextUtils.isEmpty(json))
		{
			List<ListItem> newItems = gson.fromJson(json,
					new TypeToken<List<ListItem>>() {
					}.getType());
			listItems.clear();
			listItems.addAll(newItems);

			adapter.notifyDataSetChanged();
		}
		loadChatListContent();
	}

	// load chat history
	private void loadChatListContent() {
		// The fetch URL needs lcri's chat id, so nothing is fetched without a room.
		if (lcri != null) {
			new FetchLocalChatTask().execute();
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Action 9001 for this chat loads the stored message by its msgId, appends it to
			// chatItems and rebuilds the rows; every other action is ignored.
			int action = intent.getIntExtra("local_chat_action", 0);
			String targetChatId= intent.getStringExtra("chatId");
			switch (action) {
				case 9001:

					if(chatId.equals(targetChatId))
					{
						String msgId = intent.getStringExtra("msgId");
						ChatItem ci = MessageORMManager.getInstance().getMessageByMsgId(getContext(),msgId);
						chatItems.add(ci);
						refillListItems();
					}

					break;
				default:
					break;
			}
		}
	};

	/**
	 * fetchedItems stays null unless the response passes the error check, and onPostExecute only
	 * replaces chatItems when it is non-null, so a failed request keeps the current messages.
	 */
	private class FetchLocalChatTask extends GalroroTask<String, Void, String> {
		private ArrayList<ChatItem> fetchedItems;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isAdded() && getActivity() instanceof GalroroActionBarActivity)
			{
				((GalroroActionBarActivity) getActivity()).showSmoothProgressBar();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			/**
			 * { "response": [ {"userid":"63", "ts":"2015-05-21
			 * 07:59:43","id":"488373778","msg":"*text*"} ], "hash":"b44e4e" }
			 */

			String url = "/getLocalChatMessages.php?chatid=" + URLEncoder.encode(lcri.getChatid());

			String resp = loader.getHttpDataString(url);
			Log.i("LCDetail", "%s resp %d bytes : %s", "/getLocalChatMessages.php", resp == null ? 0 : resp.length(), resp);

			String error = Utils.checkResponseError(getContext(), resp);

			if (TextUtils.isEmpty(error))
			{
				// An empty "response" array returns with fetchedItems empty but non-null, so
				// onPostExecute clears the shown messages.
				fetchedItems = new ArrayList<>();
				JSONObject respJson;
				try {
					respJson = new JSONObject(resp);

					if (respJson.has("response"))
					{
						JSONArray arrMsg = respJson.getJSONArray("response");
						Log.i("LCDetail", "messages in chat %d", arrMsg.length());

						// no data
						if (arrMsg.length() == 0)
						{
							return null;
						}

						for (int ii = 0; ii < arrMsg.length(); ++ii)
						{
							JSONObject msg = arrMsg.getJSONObject(ii);

							String userId = msg.getString("userid");
							String ts = msg.getString("ts");
							String msgId = msg.getString("id");
							if(msgId == null)
								msgId = UUID.randomUUID().toString();

							// The "msg" field is Base64; its decoded bytes become the message
							// text, the reverse of what SendChatTask encodes.
							String msgContent = new String(Base64.decode(msg.getString("msg").getBytes("utf-8")));

							Date remoteTime = null;

							try {
								remoteTime = Utils.parseDate(ts);
							} catch (Exception e) {

							}
							if (remoteTime == null)
							{
								remoteTime = new Date();
							}

							ChatItem mi;
							// Own messages take the self name and type 1; anyone else is looked up
							// by user id for a name and gets type 2.
							if (userId.equals(UserManager.MY_ID)) {
								mi = new ChatItem(
										msgId,
										UserManager.MY_ID,
										userId,
										um.getSelf().getName(), 1, msgContent,
										ts, false);
							} else {
								Person person = um.getUserById(userId, loader);
								mi = new ChatItem(
										msgId,
										UserManager.MY_ID,
										userId,
										person.getName(), 2,
										msgContent, ts, false);
							}
							Log.i("LCDetail", "Creating message "+msgId+" "+msgContent);
							// Each fetched message is flagged local and tagged with this room's
							// chat id.
							mi.setLocal(true);
							mi.setChannelId(lcri.getChatid());

							fetchedItems.add(mi);
						}
					}

				} catch (Exception e) {
					// A parse failure keeps whatever messages were built before it, and error is
					// still cleared below, so they are shown without a message.
					e.printStackTrace();
				}
				error = null;
			}

			return error;
		}

		@Override
		protected void onPostExecute(String s) {
			if (!isAdded()) {
				return;
			}
			if (fetchedItems != null) {
				chatItems.clear();
				chatItems.addAll(fetchedItems);
			}
			// The count is reset to 0 before the rows are rebuilt, so the next edit in the input
			// is compared against zero smileys.
			smileyTextCount = 0;
			refillListItems();
			updateChannelStats();
			if (isAdded() && getActivity() instanceof GalroroActionBarActivity)
			{
				((GalroroActionBarActivity) getActivity()).hideSmoothProgressBar();
			}
		}
	}

	/**
	 * Rows with sender names get a bold, coloured, clickable name before the message; a long press
	 * on any row offers copy and view profile.
	 */
	private class LocalChatItemAdapter extends SmallListAdapter {

		public LocalChatItemAdapter(Context context, int resItem,
									ArrayList<ListItem> items, View.OnClickListener onItemClickListener) {
			super(context, resItem, items, onItemClickListener);
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			// Positions past the end of items skip all decoration and return the plain row.
			if (position < items.size()) {

				final ListItem item = (ListItem) items.get(position);

				if (item.getExtraStrings() != null) {
					ClickableSpan cs = new ClickableSpan() {
						@Override
						public void onClick(View widget) {

							Intent intent = new Intent(getActivity(), ProfileViewActivity.class);
							intent.putExtra("userId", item.getId());
							startActivity(intent);

						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(false);
						}
					};

					StyleSpan bss = new StyleSpan(Typeface.BOLD);

					String name = item.getExtraStrings()[0];

					// The row text is name, space, subtitle; e.g. "Ann" and "hi" give "Ann hi",
					// and the spans below cover offsets 0 to 3, the name only.
					final SpannableString content = new SpannableString(name
							+ " " + item.getSubtitle());

					// Red is used when the row carries no colour in its extra ints.
					int color = Color.RED;
					if (item.getExtraInts() != null
							&& item.getExtraInts().length > 0) {
						color = item.getExtraInts()[0];
					}

					content.setSpan(cs, 0, name.length(), 0);
					content.setSpan(new ForegroundColorSpan(color), 0,
							name.length(), 0);
					content.setSpan(bss, 0, name.length(), 0);

					TextView subTitle = (TextView) v
							.findViewById(R.id.subTitle);
					// Smiley spans are added over the name spans, and LinkMovementMethod is needed
					// for the name's ClickableSpan to get taps.
					subTitle.setText(SmileyParser.getInstance().addSmileySpans(LocalChatDetailFragment.this.getContext(), content),
							TextView.BufferType.SPANNABLE);
					subTitle.setMovementMethod(LinkMovementMethod.getInstance());
				}

				// Returning false from both listeners leaves the long press and menu click
				// unconsumed.
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						PopupMenu popup = new PopupMenu(getActivity(), v);
						popup.getMenuInflater().inflate(2131755020, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {

								switch (menuItem.getItemId())
								{
									case R.id.copy_message: {
										// copy message text
										ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
										// Copies the row's subtitle text and confirms with a short
										// toast.
										clipboard.setText(item.getSubtitle());
										Toast.makeText(LocalChatDetailFragment.this.getContext(), LocalChatDetailFragment.this.getContext().getString(2131230838), Toast.LENGTH_SHORT).show();
										break;
									}

									case R.id.view_profile: {
										Utils.viewProfile(getActivity(), item.getId());
										break;
									}
								}
								return false;
							}
						});
						popup.show();

						return false;
					}
				});
			}

			return v;
		}
	}

	/**
	 * Runs in two passes: the first gives every new sender a colour, the second builds one row per
	 * message; afterwards it rewrites the cache, redraws, marks the room's messages read and
	 * broadcasts action 9002.
	 */
	private void refillListItems() {
		listItems.clear();
		for (ChatItem chatItem : chatItems) {
			String targetId = chatItem.getTargetId();
			if (!colorMap.containsKey(targetId)) {
				if(targetId.equals(UserManager.MY_ID))
				{
					colorMap.put(targetId, getContext().getResources().getColor(2131623937));
				}
				else {
					// Other senders cycle through the colour array by map size; e.g. with 5
					// colours and 7 entries already mapped, the next new sender gets colors[2].
					// The own id counts towards the size.
					colorMap.put(targetId, colors[colorMap.size() % colors.length]);
				}
			}
		}
		for (ChatItem chatItem : chatItems) {
			// Each row carries the sender id, colour and name the adapter needs for its name span,
			// plus the formatted time and message body.
			ListItem li = new ListItem(null, Utils.formatTime(getContext(),chatItem.getDate()), chatItem.getBody(),
					null);
			li.setId(chatItem.getTargetId());
			li.setExtraInts(new int[]{colorMap.get(chatItem.getTargetId())});
			li.setExtraStrings(new String[]{chatItem.getTargetName()});
			listItems.add(li);
		}

		// update cache
		String cachedData = gson.toJson(listItems);
		CacheManager.getInstance().setCachedData(getContext(),
				"localchatcontent" + chatId, cachedData, UserManager.MY_ID);

		adapter.notifyDataSetChanged();

		MessageORMManager.getInstance().markLocalMessagesRead(getContext(),chatId);
		Broadcasts.broadcastLocalIntent(getContext(), "local_chat_action", 9002);
	}

	@Override
	public void afterTextChanged(Editable s) {

		Editable text = inputText.getText();
		if (text == null) {
			Log.e("dx", "chat input edittable is null!");
			return;
		}

		SmileyParser parser = SmileyParser.getInstance();
		if (parser == null) {
			Log.e("dx", "SmileyParser.getInstance() is null!");
			return;
		}

		// A drop in the smiley count is taken to mean a smiley was partly deleted, so the broken
		// code from the last '[' before the cursor up to its ']' (or the cursor, if that ']' is
		// gone) is cut and the text after it is kept; without such a '[' the text stays as it is.
		// A rise means a new smiley was typed, so the spans are re-applied to the whole text.
		int newSmileyTextCount = parser.countSmiley(text.toString());
		if (newSmileyTextCount < smileyTextCount) {
			String emo = text.toString();
			String deletedEmo = SmileyParser.cutBrokenSmiley(emo, inputText.getSelectionStart());

			// The listener is removed around setText so replacing the text does not re-enter this
			// method.
			inputText.removeTextChangedListener(this);
			int pos = inputText.getSelectionStart();
			inputText.setText(parser.addSmileySpans(getContext(), deletedEmo));
			inputText.addTextChangedListener(this);

			int length = inputText.getText().length();
			// The old cursor is clamped into the new, shorter text; e.g. length 5 and cursor 7
			// give 4, and empty text gives -1, raised to 0.
			if (pos > length - 1)
				pos = length - 1;
			if (pos < 0)
				pos = 0;

			inputText.setSelection(pos);
		} else if (newSmileyTextCount > smileyTextCount) {
			inputText.removeTextChangedListener(this);
			int pos = inputText.getSelectionStart();
			inputText.setText(parser.addSmileySpans(getContext(), text.toString()));
			inputText.addTextChangedListener(this);

			inputText.setSelection(pos);
		}
		// Stores the count of the text as it now stands, after any cut, for the next comparison.
		smileyTextCount = parser.countSmiley(inputText.getText().toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}



	/**
	 * onPreExecute stores and shows the message at once; doInBackground sends it and, on success,
	 * updates the room, its stats and the stored message id; onPostExecute reports the outcome.
	 */
	private class SendChatTask extends GalroroTask<String, Void, String> {
		String chatText = null;
		String chatMessageId = null;
		private String randomMsgId;

		public SendChatTask(String chatText){
			this.chatText = chatText;
		}

		@Override
		protected void onPreExecute() {
			// The random id lets doInBackground find the stored copy again once the server's id is
			// known.
			randomMsgId = UUID.randomUUID().toString();
			saveSentChatMessage(chatText, randomMsgId);
			refillListItems();
		}

		@Override
		protected String doInBackground(String... args) {

			/**
			 * Array ( [response] => Array ( [needid] => ok [id] => 495978395 )
			 * [hash] => 33bfdf [rc] => 0 )
			 */

			String url = "/sendMsgLocalChat.php?needid=1&chatid=" + URLEncoder.encode(lcri.getChatid()) + "&message=";

			try {

				// The text is sent as Base64 of its UTF-8 bytes, then URL-encoded as the message
				// parameter.
				String text = new String(Base64.encodeBytes(chatText.getBytes("utf-8")));
				url += URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();

				// On an encoding failure the send-error string is returned, which onPostExecute
				// shows as a toast.
				return getString(2131230869);
			}

			String resp = loader.getHttpDataString(url);
			Log.d("LCDetail", "/sendMsgLocalChat.php response : " + resp);

			String error = Utils.checkResponseError(getContext(), resp);
			// The server's message id is read from "id" inside "response".
			chatMessageId=loader.getJsonValue(loader.getJsonValue(resp,"response"),"id");
			// An empty error string means success: the room is marked subscribed, saved under the
			// current user's id and its message count is raised.
			if (error.length() == 0)
			{
				lcri.setSubscribed(true);

				lcri.setUserId(HttpLoader.getMyId(getContext()));
				try
				{
					LocalChatManager.getInstance().getLocalChatDao(getContext()).createOrUpdate(lcri);
				} catch (java.sql.SQLException e)
				{
				}

				// The count is raised before updateChannelStats, so the new message is recorded as
				// seen.
				lcri.setMessages(lcri.getMessages() + 1);
				updateChannelStats();

				// The copy saved in onPreExecute under the random id is rewritten with the
				// server's id.
				ChatItem mi = MessageORMManager.getInstance().getMessageByMsgId(getContext(), randomMsgId);
				mi.setMsgId(chatMessageId);
				try
				{
					MessageORMManager.getInstance().getMessageDao(getContext()).createOrUpdate(mi);
				} catch (java.sql.SQLException e)
				{
				}

			}
			return error;
		}

		@Override
		protected void onPostExecute(String result) {

			// A non-empty result is an error, shown after the send-error string; otherwise the
			// rows are rebuilt if attached and the sent sound plays.
			if (result.length() > 0) {
				Toast.makeText(getContext(),
						getContext().getString(2131230869)+ ": " + result,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				if (isAdded()) {
					refillListItems();
				}
				StatusBarNotificationManager.PlaySoundLocalChatSent();
			}
		}
	}

	public void sendChat(String chatText){
		// An empty string sends nothing; otherwise the input is cleared first.
		if(!"".equals(chatText)) {
			LocalChatDetailFragment.inputText.setText("");

			try {
				chatText = new String(chatText.getBytes("utf-8"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Text over 1024 chars is cut to its first 1024; e.g. 1500 chars send as 1024.
			if(chatText.length() > 1024){
				chatText = chatText.substring(0, 1024);
			}

			new SendChatTask(chatText).execute();

			// Transcript settings are set again so the list scrolls to the new message.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			listView.setStackFromBottom(true);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
	}

	private void updateChannelStats() {
		// update cursors here -- messages watched, users listening
		LocalChatRoomStats lcrs = LocalChatManager.getInstance().getLocalChatStatsByChatId(getContext(), lcri.getChatid());
		// A room with no stats row gets a new one for the current user with zero counts.
		if (lcrs == null) {
			lcrs = new LocalChatRoomStats(HttpLoader.getMyId(getContext()), lcri.getChatid(), 0, 0);
		}
		// The room's current message and user counts are stored as last seen.
		lcrs.setLastSeenMessages(lcri.getMessages());
		lcrs.setLastSeenUsers(lcri.getUsers());

		Log.i("LCDetail", "Gonna update channel stats %s", gson.toJson(lcrs));


		try
		{
			LocalChatManager.getInstance().getLocalChatStatsDao(getContext()).createOrUpdate(lcrs);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

		// The same chat id and counts go into the activity result, set only while attached.
		activityResult.putExtra("chat_id", lcri.getChatid());
		activityResult.putExtra("seen_messages", lcri.getMessages());
		activityResult.putExtra("seen_users", lcri.getUsers());

		if(isAdded()){
			getActivity().setResult(Activity.RESULT_OK, activityResult);
		}

	}

	// save message that we sent to local database
	public void saveSentChatMessage(String chatText, String chatMessageId) {
		// The message is stored with the current time as an own message of type 1, flagged local
		// and tagged with this room.
		Date dd = new Date();
		String dateTz = Utils.formatSimpleDateTz(dd);

		ChatItem mi = new ChatItem(chatMessageId, UserManager.MY_ID, UserManager.MY_ID,
				um.getSelf().getName(), 1, chatText, dateTz, false);
		mi.setLocal(true);
		mi.setChannelId(lcri.getChatid());
		MessageORMManager.getInstance().insertMessage(getContext(),mi);

		// append to the last message when its target id is "0"
		boolean added = false;
		synchronized ("chat_item_sync") {
			if (chatItems.size() > 0)
			{
				ChatItem lastMsg = chatItems.get(chatItems.size() - 1);

				// If the last message's target id is "0", the new text is appended to its body
				// after a newline instead of adding a message.
				if (lastMsg.getTargetId().equals("0"))
				{
					// combine messages
					chatItems.get(chatItems.size() - 1).setBody(
							lastMsg.getBody() + "\n" + chatText);
					added = true;
				}
			}
		}
		// Otherwise the stored message is appended to chatItems and the list redrawn; SendChatTask
		// then rebuilds the rows anyway.
		if (!added) {
			synchronized ("chat_item_sync") {
				chatItems.add(mi);
			}

			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen clears the shared flags that onResume sets to this chat.
		UiManager.isInLocalChat = false;
		UiManager.localChatChannel = "";
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UiManager.isInLocalChat = true;
		UiManager.localChatChannel = chatId;
	}

	public boolean onKeyDown(int keyCode) {
		// Back closes an open smiley panel and returns true, consuming the key; in every other
		// case it returns false.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(smileyPanel.isShown()) {
				smileyPanel.setVisibility(View.GONE);
				smileyButton.setImageResource(2130838640);
				isShowSmilePanel = false;
				return true;
			}
		}
		return false;
	}
}
