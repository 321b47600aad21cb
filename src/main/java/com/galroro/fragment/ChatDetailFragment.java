/*
 * Shows one conversation with a single user and lets the user send text, emoji and attachments.
 * LoadChatContentTask reads the newest window of stored messages off the main thread, fetches
 * server history when the store is empty or the user pulls for older items, merges the result into
 * itemList, which the adapter renders, and caches it as JSON that initData draws from next time.
 * Sent text is stored locally first and then posted in the background; attachments run through
 * ChunkedUploader tasks that rewrite a placeholder message. Local "chat_action" broadcasts,
 * received between onResume and onPause, drive reloads, upload progress and the typing indicator.
 */
package com.galroro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.galroro.ChatActivity;
import com.galroro.GalroroActionBarActivity;
import com.galroro.alarm.ShutdownUIAlarm;
import com.galroro.classes.ChatItem;
import com.galroro.classes.ChunkedUploader;
import com.galroro.classes.CityCountry;
import com.galroro.classes.Person;
import com.galroro.downloader.ImageMultiDownloader;
import com.galroro.downloader.MultiDownloaderParam;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.CacheManager;
import com.galroro.manager.EventManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.MessageORMManager;
import com.galroro.manager.RetryManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.manager.UiManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.SmileyParser;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.web.retry.BasicWebTask;
import com.galroro.widget.ChatDetailMesssageAdapter;
import com.galroro.widget.TypingDrawable;
import com.yalantis.ucrop.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the text watcher and emoji listener of its own input box. Several members are static, so
 * they are shared by every instance: the draft text and the user it belongs to, the input view
 * itself, and the list of unfinished uploads consulted before a new one starts.
 */
@SuppressLint("SdCardPath")
public class ChatDetailFragment
        extends GalroroAbstractFragment
        implements TextWatcher, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener
{
    /**
     * Uploaders started from any instance of this fragment. startChunkedUpload scans it to refuse
     * a second upload of a file whose earlier upload is unfinished, and an uploader leaves it only
     * when its upload returns a non-empty response.
     */
    private static ArrayList<ChunkedUploader> queuedUploadsToResetOnQuit = new ArrayList<ChunkedUploader>();



    public static EmojiconEditText inputText;
    /**
     * Draft text kept across instances; it is restored only when savedId matches the userId of the
     * chat being shown, so a draft typed for one user is not shown in another user's chat.
     */
    public static String inputSavedText;

    private static String savedId;

    private String friendName;

    private String userId;

    ChatDetailMesssageAdapter adapter;
    private ArrayList<ChatItem> itemList;

    private SwipeRefreshLayout ptrLayout;

    public View smileyPanel;
    private ImageButton smileyButton;
    private View attachmentContainer;

    private RecyclerView listView;
    private LinearLayoutManager listLayoutManager;

    private View sendButton;

    private String playingPath;
    private MediaPlayer mediaPlayer;

    private Person friendItem;

    /**
     * When set, both the cache load and each reload reduce a list of more than two items to its
     * last message only. It starts false.
     */
    private boolean cutChat = false;

    /**
     * Number of smiley codes found in the input at the last text change; afterTextChanged compares
     * the new count with it to tell an added smiley from a broken one.
     */
    private int smileyTextCount = 0;
    /**
     * Height in pixels of the on-screen keyboard, taken from the last layout in which the window
     * root was more than 180 pixels taller than the main container.
     */
    private int keyboardHeight = 0;
    private View keyboardRoot;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Page size for history: the list starts by asking for the newest 20 messages and each pull to
     * refresh asks for 20 more.
     */
    private int recordsStep=20;
    /**
     * Number of newest stored messages each reload asks for; it grows by recordsStep per pull and
     * is capped at the stored count, so it can also shrink to that count.
     */
    private int recordsCount=recordsStep;
    private int scrollToOnReload=-1;
    /**
     * Set by a pull to refresh and cleared by the next LoadChatContentTask, which then asks the
     * server for history from the top message when the store holds no more than the window
     * requests.
     */
    private boolean isPulled = false;
    /**
     * True until the first LoadChatContentTask finishes; the spinner is shown only for that first
     * load, and onResume skips its reload while this is still true.
     */
    private boolean isFirstLoad = true;

    private Gson gson;

    /**
     * The id travels in the arguments bundle under "userId", which initAttributes reads back, so a
     * fragment recreated by the platform opens the same chat.
     */
    public static ChatDetailFragment newInstance(String userId)
    {
        ChatDetailFragment f = new ChatDetailFragment();
        Bundle b = new Bundle();
        b.putString("userId", userId);
        f.setArguments(b);
        return f;
    }

    @Override
    protected int getViewLayoutId()
    {
        return R.layout.fragment_chat_details;
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        playingPath = "";
        // One player is handed to the adapter for audio messages and is released in onDestroy.
        mediaPlayer = new MediaPlayer();

        new MultiDownloaderParam<ChatItem, Bitmap>(getContext());
        new ImageMultiDownloader(getContext());
        new HashMap<String,Bitmap>();

        // The same Gson instance decodes the cached list in initData and encodes it again after
        // each merge.
        gson = new Gson();
        userId = getArguments().getString("userId");

        itemList = new ArrayList<ChatItem>();
        // The adapter is given this list, so each later change to itemList is followed by an
        // adapter notify call.
        adapter= new ChatDetailMesssageAdapter(getActivity(),itemList,gson,mediaPlayer,this.loader);
    }

    @Override
    protected void initControls(View v)
    {
        super.initControls(v);

        listView = (RecyclerView) v.findViewById(R.id.list);
        // use a linear layout manager
        if (listLayoutManager==null)
            listLayoutManager= new LinearLayoutManager(getActivity());
        listView.setLayoutManager(listLayoutManager);
        listView.setAdapter(adapter);

        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        listView.addItemDecoration(headersDecor);

        // Headers are invalidated on each full data change so the sticky decoration redraws them
        // from the new data.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });


        inputText = (EmojiconEditText) v.findViewById(R.id.text);
        // The saved draft is restored only for the same user; otherwise the static draft is
        // cleared so text typed in another chat does not appear here.
        if (inputText!=null && inputSavedText!=null && savedId!=null && savedId.equals(userId)){
            inputText.setText(inputSavedText);
            savedId = userId;
        } else {
            inputSavedText = "";
        }
        if (inputText != null) {
            inputText.addTextChangedListener(this);
            // Tapping the input closes the smiley panel if it is open, asks for the keyboard and
            // puts the smiley icon back on the toggle button.
            inputText.setOnClickListener(view -> {
                if (isShowSmilePanel) {
                    smileyPanel.setVisibility(View.GONE);
                    isShowSmilePanel = false;
                }
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
                smileyButton.setImageResource(R.drawable.smiley_icon);
            });
        }
        smileyButton = (ImageButton) v.findViewById(R.id.smilleyBtn);
        smileyPanel = v.findViewById(R.id.smiley_container);
        smileyPanel.setVisibility(View.GONE);

        // The attachment tray starts hidden; each of its three source buttons launches its picker
        // and then hides the tray, while the close button only hides it.
        attachmentContainer = v.findViewById(R.id.attachment_container);
        attachmentContainer.setVisibility(View.GONE);
        attachmentContainer.findViewById(R.id.close_attachment_btn).setOnClickListener(view -> {
            attachmentContainer.setVisibility(View.GONE);
        });
        attachmentContainer.findViewById(R.id.from_gallery_btn).setOnClickListener(view -> {
            selectPicture();
            attachmentContainer.setVisibility(View.GONE);
        });
        attachmentContainer.findViewById(R.id.take_photo_btn).setOnClickListener(view -> {
            takePicture();
            attachmentContainer.setVisibility(View.GONE);
        });
        attachmentContainer.findViewById(R.id.open_file_browser_btn).setOnClickListener(view -> {
            showFileChooser();
            attachmentContainer.setVisibility(View.GONE);
        });
        View attachmentBtn = v.findViewById(R.id.attachBtn);
        attachmentBtn.setOnClickListener(view -> {
            if (attachmentContainer.getVisibility() == View.GONE) {
                attachmentContainer.setVisibility(View.VISIBLE);
            } else {
                attachmentContainer.setVisibility(View.GONE);
            }
        });

        // Toggles between keyboard and smiley panel. Opening hides the keyboard and shows the
        // panel 100 ms later, then scrolls to the newest item; closing hides the panel and asks
        // for the keyboard. isShowSmilePanel flips at the end right away in both cases, even
        // though the panel itself appears only after the delay.
        smileyButton.setOnClickListener(view -> {
            if (!isShowSmilePanel) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

                handler.postDelayed(() -> {
                    smileyPanel.setVisibility(View.VISIBLE);
                    smileyButton.setImageResource(R.drawable.keyboard_icon);
                    scrollToBottom();
                }, 100);


            } else {
                smileyPanel.setVisibility(View.GONE);
                smileyButton.setImageResource(R.drawable.smiley_icon);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
            }

            isShowSmilePanel = isShowSmilePanel ? false : true;
        });

        sendButton = v.findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(onBtnSend);

        ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
        ptrLayout.setColorSchemeResources(R.color.refresh_progress_3);

        // Each pull asks for one more page. With recordsCount 20 and 30 stored messages it becomes
        // 40 and is then capped at 30, while scrollToOnReload goes from 20 to 10, the number of
        // older items actually gained. The re-register timestamps are reset before the count is
        // read.
        ptrLayout.setOnRefreshListener(() -> {
            HttpLoader.resetReRegisterTimestamps(getContext());
            int recCnt = MessageORMManager.getInstance().getMessageCount(getContext(),userId);
            isPulled = true;
            recordsCount += recordsStep;
            scrollToOnReload=recordsStep;
            if (recordsCount > recCnt) {
                scrollToOnReload -= (recordsCount - recCnt);
                recordsCount = recCnt;
            }
            reloadList(true);
        });

        final View root = getActivity().getWindow().getDecorView().findViewById(R.id.mainContainer);
        keyboardRoot = root;
        // heightDiff is how much taller the window root is than the main container; more than 180
        // pixels is taken as an open keyboard. For example a 1920 pixel root with a 1200 pixel
        // container stores 720.
        keyboardListener = () -> {
            int heightDiff = root.getRootView().getHeight() - root.getHeight();
            if (heightDiff > 180) {
                keyboardHeight = heightDiff;
            }
        };
        // Both the view and the listener are kept in fields because onDestroyView needs them to
        // remove the listener.
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    @Override
    protected void initData()
    {
        super.initData();
        // The cache key joins "chatcontent" with the peer id and is stored per own user id, the
        // same key LoadChatContentTask writes after each merge, so the last shown list appears
        // before the database is read.
        String cashedJson = CacheManager.getInstance().getCachedData(getContext(),"chatcontent"+this.userId,UserManager.MY_ID);
        Log.e("chatDetail","cashedJson: "+cashedJson);
        if (!TextUtils.isEmpty(cashedJson)) {
            List<ChatItem> cashedItems = gson.fromJson(cashedJson, new TypeToken<List<ChatItem>>(){}.getType());
            // At most the newest 30 cached items are used. With 45 cached, r is 15 and the loop
            // walks indices 44 down to 15, inserting each at the front, so the list ends with
            // items 15 to 44 in their original order; items already in itemList are skipped by
            // ChatItem equality.
            int count = cashedItems.size();
            if (count > 30)
                count = 30;
            int r = cashedItems.size() - count;
            // With cutChat set and more than two cached items only the last one is kept, and the
            // method returns before InitChatTask is started.
            if (cashedItems.size()>2&cutChat) {
                itemList.clear();
                itemList.add(cashedItems.get(cashedItems.size() - 1));
                return;
            } else {
                Log.e("ChatDetail", "list size above caching: " + itemList.size());
                for (int i = cashedItems.size() - 1; i >= r; i--) {
                    ChatItem item = cashedItems.get(i);
                    if (!itemList.contains(item)) {
                        itemList.add(0, item);
                        adapter.notifyItemInserted(0);
                        scrollToBottom();
                    }
                }
                Log.e("ChatDetail", "list size before caching: " + itemList.size());
            }
        }

        // The background initialisation starts after any cached items are in place and ends by
        // triggering the first real reload.
        new InitChatTask().execute();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon)
    {
        // Emoji picks from the panel go into the static input field, and the panel's backspace
        // deletes from that same field.
        EmojiconsFragment.input(inputText, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v)
    {
        EmojiconsFragment.backspace(inputText);
    }

    public void scrollToBottom() {
        listLayoutManager.scrollToPosition(itemList.size() - 1);
    }

    private class InitChatTask
            extends GalroroTask<String,Void,String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown only while the fragment is attached to an activity of the app's
            // action bar type.
            if (isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                ptrLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The profile lookup decides only the returned value, an empty string for an unknown
            // user and null otherwise; the player is recreated if missing and the smiley count is
            // reset.
            Person p = UserManager.getInstance().getUserById(userId);
            if (p == null)
                return "";

            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            smileyTextCount = 0;
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d("CHAT", "Starting loading chat content thread");
            // Starts the message reload, clears the status bar notification if it belongs to this
            // chat, stops the spinner, and then starts the profile lookup that fills the action
            // bar.
            reloadList(true);
            if (userId.equals(StatusBarNotificationManager.targetChatNotification)) {
                StatusBarNotificationManager.clearNotification(6);
            }
            ptrLayout.setRefreshing(false);
            new LoadUserInfoTask().execute();
        }
    }

    private class LoadUserInfoTask
        extends GalroroTask<String,Void,String>
    {
        private Person p;
        private Bitmap avatarBitmap;

        @Override
        protected String doInBackground(String... params) {
            // Fetches the peer's profile and turns its latitude and longitude into a city and
            // country string, which becomes the subtitle unless the peer is offline with a known
            // last online time. An unknown peer or an unresolved place yields an empty string.
            p = um.getUserById(userId, loader);
            if (p != null) {
                if (TextUtils.isEmpty(p.getAvatar()))
                    avatarBitmap = null;
                CityCountry cc = Utils.getCityCountry(getContext(), p.getLat(), p.getLon(), "");
                if (cc!=null) return cc.toString();
            }


            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // All action bar changes happen here, on the main thread, and are skipped entirely
            // when the profile was not found.
            if (p != null) {
                friendItem = p;
                friendName = friendItem.getFriendItemName();
                Log.d("CHAT", "Showing chat with friendName=" + friendName);
                if (getActivity() instanceof ActionBarActivity) {
                    ActionBarActivity aba = (ActionBarActivity) getActivity();
                    ActionBar ab = aba.getSupportActionBar();
                    // The title falls back to the raw user id when the profile has no display
                    // name.
                    if (friendName != null && ab != null)
                        ab.setTitle(friendName);
                    else if (ab != null)
                        ab.setTitle(userId);
                    // The online marker goes on the platform's own action bar subtitle view,
                    // looked up by its resource name at run time; a failed cast to TextView is
                    // only logged.
                    if (getActivity() instanceof GalroroActionBarActivity && p.getStatus() == Person.Status.PS_ONLINE)
                    {
                        GalroroActionBarActivity parent = (GalroroActionBarActivity)getActivity();
                        View v = parent.getActionBarView();
                        int subtitleId = getResources().getIdentifier("action_bar_subtitle", "id", "android");
                        if (v.findViewById(subtitleId) != null) {
                            try {
                                TextView tv = (TextView) v.findViewById(subtitleId);
                                tv.setCompoundDrawablesWithIntrinsicBounds(p.getSmallStatusDrawable(), 0, 0, 0);
                            } catch (Exception ex) {
                                Log.e("CHAT", "Cast to textview exception", ex);
                            }
                        }
                    }
                    // The avatar is loaded with Picasso from the server's avatars path into the
                    // first child of the first child of the action bar view, with a placeholder
                    // until it arrives; a layout of another shape only logs the failed cast.
                    if (avatarBitmap != null) {
                        GalroroActionBarActivity parent = (GalroroActionBarActivity)getActivity();
                        ViewGroup v = (ViewGroup)parent.getActionBarView();
                        if (p.getAvatar()!=null) {
                            try {
                                ImageView iv = (ImageView)(((ViewGroup)v.getChildAt(0)).getChildAt(0));
                                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                Picasso.with(iv.getContext())
                                        .load(HttpLoader.getServer() + "/avatars/"+p.getAvatar())
                                        .placeholder(R.drawable.avatar)
                                        .into(iv);
                            } catch (Exception ex) {
                                Log.e("CHAT", "Cast to ImageView exception", ex);
                            }
                        }
                    }
                    // Offline peers with a known last online time get that time, formatted, as
                    // subtitle; everyone else gets the place string from doInBackground, which may
                    // be empty.
                    if (p.getStatus() == Person.Status.PS_OFFLINE && !TextUtils.isEmpty(p.getLastonline()) && ab!=null) {
                        ab.setSubtitle(getContext().getString(R.string.last_online) + ": " + Utils.formatDate(getContext(), p.getLastonline(), 1));
                    } else if (ab!=null) {
                        ab.setSubtitle(result);
                    }
                }
                // The hosting activity, when it implements the listener, learns whether the peer
                // is a friend who is not blocked.
                if (isAdded() && getActivity() instanceof OnChatMenuChangedListener)
                {
                    ((OnChatMenuChangedListener)getActivity()).onFriend(p.isFriendNotBlocked());
                }
            }
        }
    }

    /**
     * Collects the ids of unread messages that should be confirmed as read
     */
    public List<String> sendMarkReaded(List<ChatItem> messages)
    {
        List<String> ids = new ArrayList<String>();

        if (messages != null) {
            for (ChatItem message : messages) {
                // Only unread messages whose status is MS_RECEIVED, MS_RECVNOTIF, MS_RECVFILE,
                // MS_RECVFILE_DONE or MS_RECVFILE_REJECT are collected, in list order. A null list
                // gives an empty result.
                if (message.isUnread() &&
                        message.getStatus() != ChatItem.MS_FAILED &&
                        message.getStatus() != ChatItem.MS_FAILED_ABUSE_LIMIT &&
                        message.getStatus() != ChatItem.MS_FAILED_MSG_LIMIT &&
                        (message.getStatus() == ChatItem.MS_RECVFILE_DONE || message.getStatus() == ChatItem.MS_RECVFILE || message.getStatus() == ChatItem.MS_RECVNOTIF ||
                                message.getStatus() == ChatItem.MS_RECVFILE_REJECT || message.getStatus() == ChatItem.MS_RECEIVED) &&
                        message.getStatus() != ChatItem.MS_PENDING) {
                    ids.add(message.getMsgId());
                }
            }
        }
        return ids;
    }

    public List<ChatItem> loadHistoryFromServer(String topMostMessageId)
    {
        // Without a message id the request carries only the peer id; with one, the id of the top
        // shown message is added URL-encoded as msgid.
        String url = "/showmsgHistory.php?userid=" + userId;
        if (topMostMessageId != null) {
            url += loader.addUrlEcnodedParameter("msgid", topMostMessageId, true);
        }
        String resp= loader.getHttpDataStringSSL(url);
        Log.i("DEBUG", "%s resp=%s", url, resp);
        String respJson = loader.getJsonValue(resp, "response");

        final boolean markRead = true;
        MessageORMManager mom = MessageORMManager.getInstance();
        // Server messages are stored already marked read, under the current friendName, before
        // anything is returned; the list handed back comes from the database, not from the
        // response.
        mom.saveIncomingMessages(getContext(), respJson, markRead, userId,friendName);

        // If storing added rows beyond the current window, the window grows by one page and is
        // capped at the stored count, as in the pull handler. For example 20 requested and 32
        // stored gives recordsCount 32 and scrollToOnReload 12.
        int recCnt = mom.getMessageCount(getContext(),userId);
        if (recCnt > recordsCount) {
            recordsCount += recordsStep;
            scrollToOnReload=recordsStep;
            if (recordsCount > recCnt) {
                scrollToOnReload -= (recordsCount - recCnt);
                recordsCount = recCnt;
            }
        }
        List<ChatItem> msgs  = mom.queryMessagesWithUser(getContext(), userId, recordsCount);
        return msgs;
    }

    /**
     * Send chat message
     * @param chatText
     *        chatText
     */
    public void sendChat(String chatText)
    {
        // An empty string sends nothing. Otherwise the input is cleared first, the text is cut to
        // its first 1024 chars, and the message is shown and stored locally before any network
        // call.
        if(!"".equals(chatText))
        {
            inputText.setText("");

            try {
                // Encodes to UTF-8 and decodes it again; an encoding failure is only printed and
                // keeps the original text.
                chatText = new String(chatText.getBytes("utf-8"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (chatText.length() > 1024)
                chatText = chatText.substring(0, 1024);

            // One random UUID is both the message id and the local id, so a later copy of this
            // message that carries the same local id can be matched by getOldItemPosition, and
            // updateMessage then adopts its message id.
            final String randomMsgId = UUID.randomUUID().toString();
            final String date = Utils.formatSimpleDateTz(new Date());
            ChatItem mi = new ChatItem(randomMsgId, UserManager.MY_ID, userId, friendName,3, chatText, date, true);
            mi.setLocalMsgId(randomMsgId);
            itemList.add(mi);
            adapter.notifyItemInserted(itemList.size() - 1);
            scrollToBottom();

            MessageORMManager.getInstance().insertMessage(getContext(), mi, false);

            final String sendText = chatText;

            StatusBarNotificationManager.PlaySoundMessageSent();

            // The server send runs on the io scheduler and only logs its outcome; the row inserted
            // above is what the user sees, and a later reload shows whatever status the store then
            // holds.
            Observable.create(o -> {
                Subscriber subscriber = (Subscriber) o;
                if (MessageORMManager.getInstance().sendChatToServer(getActivity().getApplicationContext(), sendText, userId, randomMsgId))
                    Log.e("MSG_SENDING","send OK");
                else
                    Log.e("MSG_SENDING","send FAILED");
                subscriber.onCompleted();
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            o -> {},
                            o -> {
                                ((Throwable) o).printStackTrace();
                            });

        }
    }

    class LoadChatContentTask
            extends GalroroTask<Boolean, String, Boolean> {
        /**
         * Result of the background read with duplicates dropped; onPostExecute merges it into
         * itemList on the main thread.
         */
        private ArrayList<ChatItem> newList;
        private boolean isLoadOld=false;
        /**
         * Ids of unread received messages found in the window; onPostExecute hands them to
         * sendReadedPush.
         */
        List<String> readedIDS;

        public LoadChatContentTask(boolean isLoadOld)
        {
            this.isLoadOld=isLoadOld;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // The lock is this task, so the network calls below never hold the monitor that the
            // main thread takes on "item_list_lock". isDuplicatedMessage still takes that shared
            // lock briefly for each check.
            synchronized (this) {
                MessageORMManager messageManager = MessageORMManager.getInstance();
                // The stored count is read before any history download, so the pull check below
                // compares the window with the count as it was when this task started.
                int recCnt = messageManager.getMessageCount(getContext(),userId);
                newList = new ArrayList<ChatItem>();
                if (userId != null) {

                    // Receipts are collected from the window as read, and then the whole chat is
                    // marked read in the store.
                    List<ChatItem> msgs = messageManager.queryMessagesWithUser(getContext(), userId, recordsCount);
                    readedIDS = sendMarkReaded(msgs);
                    messageManager.markMessagesRead(getContext(), userId);
                    if (msgs != null)
                    {
                        // An empty store triggers a download of history without a message id; a
                        // pull, when the store holds no more than the window asks for, downloads
                        // history from the top message's id. Both replace msgs with a fresh
                        // database read.
                        if (msgs.size()==0)
                        {
                            msgs=loadHistoryFromServer(null);
                        }
                        else if (isPulled && recCnt<=recordsCount)
                        {

                            ChatItem topMostMsg = msgs.get(0);
                            msgs=loadHistoryFromServer(topMostMsg.getMsgId());
                        }
                        // isPulled is cleared here whether or not a download happened, so one pull
                        // leads to at most one history request.
                        isPulled=false;

                        for (ChatItem mi : msgs) {
                            if (mi.getMsgId()==null) {
                                Log.e("DEBUG", "message with null id detected, text:%s", mi.getBody());
                            }

                            // A message with a null id is logged but still added, since the
                            // duplicate check needs an id; an exception in the check counts as not
                            // a duplicate.
                            boolean dup = false;
                            try {
                                if (mi.getMsgId() != null) {
                                    dup = isDuplicatedMessage(newList, mi.getMsgId());
                                }
                            } catch(Exception ex) {
                            }
                            if (!dup) {
                                newList.add(mi);
                                Log.d("DEBUG", "added message with id:%s text:%s", mi.getMsgId(), mi.getBody());
                            } else {
                                Log.d("DEBUG", "skipped duplicated message with id:%s", mi.getMsgId());
                            }
                        }
                    }
                }
            }

            // The input-focus flag passed to execute is returned unchanged so onPostExecute can
            // give the focus back.
            return params[0];
        }

        private boolean isDuplicatedMessage(ArrayList<ChatItem> itemList, String msgId) {
            // process just last 10 items
            int limit = Math.max(itemList.size() - 10, 0);
            // A string literal is interned, so every block in this class synchronized on
            // "item_list_lock" shares one monitor.
            synchronized ("item_list_lock") {
                for (int k = itemList.size() - 1; k >= limit; k--) {
                    ChatItem mi = itemList.get(k);
                    if (mi != null) {
                        if (mi.getMsgId()==null) {
                            Log.e("DEBUG", "message with null id detected 2, text:%s", mi.getBody());
                        }

                        if (msgId.equals(mi.getMsgId())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private void sendReadedPush(){
            // Each receipt is one request to the readed endpoint, sent through RetryManager on a
            // new thread; the receiver context is set from the activity first if missing.
            new Thread(() -> {
                for (String id : readedIDS) {
                    String confirmUrl = "/v2/readed.php?"+loader.addUrlEcnodedParameter("msgid", id, false);
                    if (Receiver.mContext == null)
                        Receiver.SetContext(getActivity().getApplicationContext());
                    RetryManager.getInstance().sendOrRetry(new BasicWebTask(confirmUrl));
                }
            }).start();
        }


        private int getOldItemPosition(List<ChatItem> oldList, String messageId, String localId) {
            // Linear search by message id, or by local id when both sides have one; returns the
            // first match or -1. Each call walks the shown list, so a merge costs shown size times
            // result size.
            int position = 0;
            while (position < oldList.size()) {
                ChatItem oldMessage = oldList.get(position);
                if ((oldMessage.getMsgId() != null && oldMessage.getMsgId().equals(messageId)) ||
                        (oldMessage.getLocalMsgId() != null && localId != null && oldMessage.getLocalMsgId().equals(localId))) {
                    return position;
                }
                position++;
            }
            return -1;
        }

        private boolean updateMessage(ChatItem oldMessage, ChatItem newMessage, int position) {
            // Copies each differing field from the fresh copy into the shown item and reports
            // whether any changed, so the caller knows to redraw. Body, date, path, target id and
            // target name are compared only when the old value is non-null, so an old null there
            // is not filled; the old message id must be non-null.
            boolean needUpdate = false;
            if (!oldMessage.getMsgId().equals(newMessage.getMsgId())) {
                oldMessage.setMsgId(newMessage.getMsgId());
                needUpdate = true;
            }
            if (oldMessage.getBody()!=null && !oldMessage.getBody().equals(newMessage.getBody())) {
                oldMessage.setBody(newMessage.getBody());
                needUpdate = true;
            }
            if (oldMessage.isUnread() != newMessage.isUnread()) {
                oldMessage.setUnread(newMessage.isUnread());
                needUpdate = true;
            }
            if (oldMessage.getDate()!=null && !oldMessage.getDate().equals(newMessage.getDate())) {
                oldMessage.setDate(newMessage.getDate());
                needUpdate = true;
            }
            if (oldMessage.getFilePath()!=null && !oldMessage.getFilePath().equals(newMessage.getFilePath())) {
                oldMessage.setFilePath(newMessage.getFilePath());
                needUpdate = true;
            }
            if (oldMessage.getStatus() != newMessage.getStatus()) {
                oldMessage.setStatus(newMessage.getStatus());
                needUpdate = true;
            }
            // A file offer's log (its name and url) may be stored after the row was first shown.
            if (newMessage.getLog()!=null && !newMessage.getLog().equals(oldMessage.getLog())) {
                oldMessage.setLog(newMessage.getLog());
                needUpdate = true;
            }
            if (oldMessage.getTargetId()!=null && !oldMessage.getTargetId().equals(newMessage.getTargetId())) {
                oldMessage.setTargetId(newMessage.getTargetId());
                needUpdate = true;
            }
            if (oldMessage.getTargetName()!=null && !oldMessage.getTargetName().equals(newMessage.getTargetName())) {
                oldMessage.setTargetName(newMessage.getTargetName());
                needUpdate = true;
            }
            return needUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {

            // With cutChat set and more than two items the list is reduced to the newest message,
            // and receipts, merge, caching and the finish broadcast are all skipped.
            if (newList.size()>2&cutChat) {
                itemList.clear();
                itemList.add(newList.get(newList.size() - 1));
            }
            else
            {
                if (readedIDS!=null)
                    sendReadedPush();

                boolean needNotify = false;
                boolean scrollToBottom = false;
                // An empty list takes the whole result at once and scrolls to the end.
                if (itemList.size() == 0 && newList.size() != 0) {
                    itemList.addAll(newList);
                    needNotify = true;
                    scrollToBottom = true;
                } else {
                    int diference=0;
                    boolean initStart=false;
                    if (itemList.size() > (newList.size()))
                    {
                        // This is a first estimate of the offset for new items after the first
                        // matched one, which the first match replaces with its actual shift. For
                        // example, with 25 shown items and 20 new ones it is 25 - 20 + 1
                        // = 6. It stays 0 when the new list is the same length or longer.
                        diference=itemList.size() - (newList.size()) +1;
                    }
                    // A new last message, different by message id and by local id, means something
                    // new is at the bottom, so the view scrolls there; when only older items or
                    // field changes arrive, the scroll position stays.
                    if (newList.size() != 0 && itemList.size() != 0) {
                        ChatItem lastOldMessage = itemList.get(itemList.size() - 1);
                        ChatItem lastNewMessage = newList.get(newList.size() - 1);
                        if (!lastNewMessage.getMsgId().equals(lastOldMessage.getMsgId()) &&
                                (lastNewMessage.getLocalMsgId() == null || lastOldMessage.getLocalMsgId() == null || !lastNewMessage.getLocalMsgId().equals(lastOldMessage.getLocalMsgId()))) {
                            scrollToBottom = true;
                        }
                    }
                    // New items not yet shown are inserted at their own index until the first
                    // shown item is matched, which fixes diference as the offset between the two
                    // lists; after that they go at index plus that offset. For example after a
                    // pull, with A to T shown and a result of 20 older items followed by A to T,
                    // the older ones go to indices 0 to 19, A matches at 20 with offset 0, and the
                    // rest are updated in place.
                    for (int position = 0; position < newList.size(); position++) {
                        ChatItem newItem = newList.get(position);
                        int oldPosition = getOldItemPosition(itemList, newItem.getMsgId(), newItem.getLocalMsgId());
                        if (oldPosition == -1) {
                            needNotify = true;
                            if (initStart){
                                itemList.add(position+diference, newItem);
                            } else {
                                itemList.add(position, newItem);
                            }
                        } else {
                            if (!initStart)
                                diference = oldPosition - position;
                            initStart = true;
                            if (updateMessage(itemList.get(oldPosition), newItem, oldPosition))
                                needNotify = true;
                        }
                    }
                }
                // One full refresh covers every insert and update of the merge; a result with
                // nothing new and no changed fields causes no redraw.
                if (needNotify)
                {
                    adapter.notifyDataSetChanged();
                }
                if (scrollToBottom)
                {
                    listView.smoothScrollToPosition(itemList.size()-1);
                }
                // The full merged list is cached under the key initData reads, so the next open
                // starts from what was last shown.
                String cashedItems = gson.toJson(itemList);
                CacheManager.getInstance().setCachedData(getContext(),"chatcontent"+userId,cashedItems,UserManager.MY_ID);

                // result is the focus state captured when the reload started; focus is given back
                // only if the input had it then.
                if (result)
                    inputText.requestFocus();
                ptrLayout.setRefreshing(false);
                // Announces a finished reload on "chat_action" with action 2, a value that this
                // fragment's own receiver has no case for.
                Broadcasts.broadcastLocalIntent(getContext(), "chat_action", 2);
                isFirstLoad = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown only for the first load; later reloads refresh silently.
            if (isFirstLoad && isAdded() && getActivity() instanceof GalroroActionBarActivity) {
                ptrLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Time of the last typing notice from the peer; checkWriting ends the indicator once more than
     * five seconds have passed since it.
     */
    private long typedLastTime=0;
    /**
     * Time this user's last typing notice was sent; onTextChanged sends at most one per two
     * seconds.
     */
    private long meTypedLastTime=0;

    private boolean isInputFocused=false;


    /**
     * Animated dots for the typing indicator; each invalidation also invalidates the toolbar
     * subtitle that shows the drawable inside a span, so the animation is redrawn. The cast
     * assumes the host is ChatActivity.
     */
    TypingDrawable drawable=new TypingDrawable(Color.WHITE) {
        @Override
        public void invalidateSelf() {
            super.invalidateSelf();
            if (getActivity()!=null)
                ((ChatActivity)getActivity()).toolbarSubTitle.invalidate();
        }
    };


    private void checkWriting() {
        // Checks every 5.1 seconds: when more than 5 seconds have passed since the last typing
        // notice the animation stops and the subtitle reads online, otherwise it posts itself
        // again. Each typing notice starts another chain, so several may run at once, and each
        // ends at the first check that finds the peer idle.
        handler.postDelayed(() -> {
            if (System.currentTimeMillis() - typedLastTime > 5000) {
                drawable.stop();
                if (getActivity()!=null && ((ChatActivity)getActivity()).toolbarSubTitle!=null)
                    ((ChatActivity)getActivity()).toolbarSubTitle.setText("online");
            } else {
                checkWriting();
            }
        },5100);
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Action 1 reloads the list, 3 reports file transfer progress and 4 is a typing
            // notice; any other value, including the default 0 and the 2 sent after reloads, is
            // ignored.
            int action = intent.getIntExtra("chat_action", 0);
            switch(action)
            {
                case 1:
                    reloadList(true);
                    break;
                case 3: {
                    int percent = intent.getIntExtra("percent", 0);
                    String response = intent.getStringExtra("response");
                    String direction = intent.getStringExtra("direction");
                    Log.i("CHAT", "CHAT_TRANSFER_PERCENT:  direction:%s msg_id=%s percent=%d response=[%s]",
                            direction, intent.getStringExtra("msgId"),
                            percent, response);
                    // A completed upload with a server response is finished like a direct upload;
                    // without a response the final status is written with a fixed text, and lower
                    // percentages only change the progress text. Progress in any other direction
                    // is only logged.
                    if ((100 == percent) && (response != null) && "upload".equals(direction)) {
                        updateFileStatusOnUploadEnd(
                                response, intent.getStringExtra("msgId"), intent.getStringExtra("fileName"));
                        break;
                    }

                    if ("upload".equals(direction)) {
                        // Finalize upload
                        if (100 == percent) {
                            if (null == response) {
                                response = "Is Downloaded";
                            }
                            updateSendingItem(100, response, intent.getStringExtra("msgId"), intent.getStringExtra("fileName"));
                        } else {
                            // Update only statuses, do not process any responses here
                            updateSendingItem(percent, intent.getStringExtra("msgId"), intent.getStringExtra("fileName"));
                        }
                    }
                    break;
                }
                case 4:

                    String uid = intent.getStringExtra("from_user_id");
                    if (uid != null && userId != null) {
                        // Only notices from the peer of this chat start the indicator; notices
                        // from anyone else are dropped.
                        if (userId.equals(uid)) {
                            typedLastTime = System.currentTimeMillis();

                            drawable.start();
                            if (getActivity()!=null && ((ChatActivity)getActivity()).toolbarSubTitle!=null) {
                                String target = "typing";
                                SpannableString spannable =
                                        new SpannableString(target + " ...");

                                // The span covers the three dots: in "typing ..." that is indices
                                // 7 to 10, after the space at 6, so the animated drawable is drawn
                                // in their place.
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),target.length()+1 , target.length()+4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                ((ChatActivity) getActivity()).toolbarSubTitle.setText(spannable);
                            }

                            checkWriting();
                        }
                    }
                    break;
            }
        }
    };

    private final View.OnClickListener onBtnSend = v -> {
        // Sends the current input text; sendChat ignores an empty one.
        sendChat(inputText.getText().toString());

        if (sendButton != null)
        {
            sendButton.setOnClickListener(this.onBtnSend);
        }
    };


    @Override
    public void afterTextChanged(Editable s)
    {
        // The watcher is removed around each setText so rebuilding spans does not call this method
        // again. When the count drops, the partly deleted code is cut and spans rebuilt, and the
        // cursor is clamped: with text shrunk to 5 chars and the cursor at 7 it goes to 4, and
        // with empty text to 0. When the count rises, spans are added for the new code and the
        // cursor is kept.
        Editable text = inputText.getText();
        if (text != null){
            SmileyParser instance = SmileyParser.getInstance();
            if (instance != null) {
                int newSmileyTextCount = instance.countSmiley(text.toString());

                if (newSmileyTextCount < smileyTextCount) {
                    String emo = text.toString();
                    String deletedEmo = emo;
                    try {
                        // When a smiley code loses characters, the broken code is cut and the
                        // text after it is kept.
                        deletedEmo = SmileyParser.cutBrokenSmiley(emo, inputText.getSelectionStart());
                    } catch (Exception ex) {
                    }

                    inputText.removeTextChangedListener(this);
                    int pos = inputText.getSelectionStart();
                    inputText.setText(instance.addSmileySpans(getContext(), deletedEmo));
                    inputText.addTextChangedListener(this);
                    int length = inputText.getText().length();
                    if (pos>length-1)
                        pos=length-1;
                    if (pos<0)
                        pos=0;
                    inputText.setSelection(pos);
                } else if (newSmileyTextCount > smileyTextCount) {
                    inputText.removeTextChangedListener(this);
                    int pos = inputText.getSelectionStart();
                    inputText.setText(instance.addSmileySpans(getContext(), text.toString()));
                    inputText.addTextChangedListener(this);
                    inputText.setSelection(pos);
                }
                // The stored count changes only when a parser instance exists; without one no
                // smiley handling happens at all.
                smileyTextCount = newSmileyTextCount;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Typing notices are throttled: a keystroke sends one only when more than 2 seconds have
        // passed since the last, so steady typing sends about one every 2 seconds, each on a new
        // thread through RetryManager.
        if (System.currentTimeMillis()-meTypedLastTime>2000) {
            meTypedLastTime=System.currentTimeMillis();

            new Thread(new Runnable() {
                public void run() {

                    if (Receiver.mContext == null)
                        Receiver.SetContext(getActivity().getApplicationContext());
                    String s = "/v2/writing.php?" + loader.addUrlEcnodedParameter("to", userId, false);
                    RetryManager.getInstance().sendOrRetry(new BasicWebTask(s));
                }
            }).start();
        }
    }

    private void reloadList(boolean isLoadOld) {

        // Each call starts a new task; the focus state is captured now and returned by the task,
        // so focus is restored after the merge.
        boolean isFocused = inputText.isFocused();
        new LoadChatContentTask(isLoadOld)
                .execute(isFocused);
    }

    public void onResume() {
        super.onResume();

        // While resumed, UiManager holds that a chat is open and with whom; onPause clears both.
        // The receiver is registered only for this span, so broadcasts sent while paused are
        // missed, and the reload below catches up.
        isInputFocused=inputText!=null && inputText.isFocused();
        UiManager.isInChat = true;
        UiManager.chatTarget = userId;

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("chat_action"));

        int newMsgCount = MessageORMManager.getInstance().getMessageCount(getContext(),userId);

        // The first load is left to InitChatTask; later resumes reload only when the store holds
        // messages for this chat.
        if (!isFirstLoad && newMsgCount != 0) {
            reloadList(false);
        }

        // The draft is restored only for its own user; otherwise both static fields are cleared.
        if (inputSavedText !=null && savedId!=null && savedId.equals(userId)) {
            inputText.setText(inputSavedText);
        } else {
            inputSavedText = "";
            savedId = "";
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        isInputFocused=false;
        UiManager.isInChat = false;
        UiManager.chatTarget = "";

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

        // The draft is saved with its owner so initControls or onResume of the same chat can
        // restore it.
        inputSavedText = inputText.getText().toString();
        savedId = userId;

    }

    @Override
    public void onDestroyView() {
        // The layout listener is removed together with the view, so it is not called for a layout
        // that no longer belongs to this fragment.
        if (keyboardRoot != null && keyboardListener != null)
            keyboardRoot.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        keyboardRoot = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The player shared with the adapter is released when the fragment itself is destroyed,
        // not with its view.
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Implemented by a host activity that wants the peer's friend-and-not-blocked state once the
     * profile has loaded.
     */
    public interface OnChatMenuChangedListener
    {
        void onFriend(boolean friend);
    }

    /**
     * Tracks whether the smiley panel is meant to be open; the toggle button, a tap on the input
     * and the back key keep it in step with the panel.
     */
    public boolean isShowSmilePanel = false;

    /** check if user press back button and smile panel is shown.
     * If it is, then hide it
     **/
    public boolean onKeyDown(int keyCode) {
        // Back closes the smiley panel first, then the attachment tray, returning true to consume
        // the key; with neither open it returns false. Any other key clears the saved draft.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (smileyPanel.isShown())
            {
                smileyPanel.setVisibility(View.GONE);
                smileyButton.setImageResource(R.drawable.smiley_icon);
                isShowSmilePanel = false;
                return true;
            }
            else if (attachmentContainer != null && attachmentContainer.getVisibility() == View.VISIBLE) {
                attachmentContainer.setVisibility(View.GONE);
                return true;
            }
        }
        else { // Other key are pressed so restart input text
            inputSavedText = "";
            savedId = "";
        }
        return false;
    }

    private void takePicture() {
        // A fresh temp file name is made before the capture intent is built, so the camera writes
        // to a new file; the result returns with request code 1, which onActivityResult turns into
        // an upload of that file.
        EventManager.createUniqueTempFileName();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, EventManager.getTempUri());

        int SELECT_PHOTO = 1;
        try {
            startActivityForResult(takePictureIntent, SELECT_PHOTO);
            // disableShutdownUi runs only when the camera activity actually started.
            ShutdownUIAlarm.disableShutdownUi();
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            Toast.makeText(getActivity(), getContext().getString(R.string.capture_not_supported), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectPicture() {
        // Request code 2 marks a picked image in onActivityResult.
        Utils.selectImageForUpload(this, 2);
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // Request code 3 marks any file, which onActivityResult uploads as it is, without
            // recompression.
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    3);
            ShutdownUIAlarm.disableShutdownUi();

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), getContext().getString(R.string.please_install_file_manager),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 downscale and recompress an image before upload; code 3 uploads the picked
        // file directly, and a cancelled result or an unknown code does nothing. Paths are made
        // relative to external storage by removing its prefix.
        String source_file = EventManager.getTempPhotoFile();
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        String picked_file = null;
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 1:
                break;
            case 2:
                if (data == null || data.getData() == null) {
                    Log.e("CHAT", "Empty Intent/Data after selecting items to send?!");
                    return;
                }
                Uri content = data.getData();
                String src = Utils.getPath(getContext(), content);
                if (src == null) {
                    if (isAdded())
                        Utils.showAlert(getActivity(), com.mikepenz.materialdrawer.R.string.app_name, R.string.unable_to_load_file);
                    return;
                }
                Log.d("CHAT", "selected uri " + content.toString() + ", path=" + src + ", copying to " + source_file);

                // For example with external storage at /storage/emulated/0, a pick at
                // /storage/emulated/0/DCIM/a.jpg becomes /DCIM/a.jpg, and the copy target becomes
                // the tmp folder path plus /DCIM/a.jpg. A path outside external storage keeps its
                // full text.
                if (src.startsWith(sdPath)) // Strip away the sdPath if it is a prefix of image path src
                    src = src.substring(sdPath.length());
                picked_file = src;
                source_file = "galroro/tmp" + (src.startsWith("/") ? "" : "/") + src;
                break;
            case 3:
                if (data == null || data.getData() == null) {
                    Log.e("CHAT", "Empty Intent/Data after selecting file to send?!");
                    return;
                }
                content = data.getData();
                src = Utils.getPath(getActivity(), content);

                if (TextUtils.isEmpty(src))
                    return;

                // strip away the sdPath if it is a prefix of image path src
                if (src.startsWith(sdPath)) {
                    src = src.substring(sdPath.length());
                }
                Log.d("CHAT", "Path for selected file: " + src);
                startChunkedUpload(src, "");
                return;
            default:
                return;
        }

        // Taken or picked image: downscale and recompress before upload
        Log.i("CHAT", "using temp file:" + source_file);

        // source_file is relative to external storage, which is why the sdPath prefix is stripped
        // above. A picked file is only read; the result is written to a copy of the same name
        // under galroro/tmp.
        File tempFile = new File(Environment.getExternalStorageDirectory(), source_file);
        if (tempFile != null) {
            try {
                // The source is the picked file when there is one, else the camera's temp file;
                // 1024 is the size argument passed to the disk loader.
                Bitmap bmp = avatarManager.getBitmapFromDiskSz(1024, picked_file != null ? new File(Environment.getExternalStorageDirectory(), picked_file) : tempFile);
                if (bmp != null)
                {
                    tempFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    // The image is written as JPEG at quality 85 to the temp file, after
                    // being loaded with 1024 as the size argument.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                    fos.close();
                }
                else if (picked_file != null)
                    source_file = picked_file;
            } catch (Exception ex) {
                ex.printStackTrace();
                if (picked_file != null)
                    source_file = picked_file;
            }

        }

        startChunkedUpload(source_file, "");
    }

    private void startChunkedUpload(String source_file, String oldMsgId)
    {
        // An empty oldMsgId means a new upload, which is refused with a dialog while an unfinished
        // uploader for the same file name exists. A non-empty message from init is shown as an
        // error and no upload starts.
        if (TextUtils.isEmpty(oldMsgId)) {
            for (ChunkedUploader cu : queuedUploadsToResetOnQuit) {
                if (!cu.isFinished() && source_file.equals(cu.getFileName())) {
                    // The same file is still being uploaded
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getContext().getString(R.string.this_file_is_sent_already))
                            .setTitle(com.mikepenz.materialdrawer.R.string.app_name)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(true)
                            .show();
                    return;
                }
            }
        }
        ChunkedUploader cu = new ChunkedUploader(getContext(), userId, source_file);
        String res = cu.init();
        if (res.length() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(res)
                    .setTitle(com.mikepenz.materialdrawer.R.string.app_name)
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true)
                    .show();
        }
        else {
            new ChunkedUploadTask(getContext(), cu, oldMsgId).execute();
        }
    }

    private class ChunkedUploadTask
        extends AsyncTask<String, Void, String>
        implements HttpLoader.HasUpdateProgress
    {
        /**
         * Runs one upload: before it starts, a placeholder message is created, or the old one
         * reused for a retry, and the uploader joins the static queue; progress callbacks rewrite
         * the placeholder's text.
         */
        private ChunkedUploader cu;
        private Context ctx;
        private String updateMsgId;
        private String oldMsgId;

        public ChunkedUploadTask(Context ctx, ChunkedUploader cuav,  String oldMsgId)
        {
            super();
            this.ctx=ctx;
            this.cu=cuav;
            this.oldMsgId= oldMsgId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // oldMsgId must not be null; an empty string means a first attempt.
            if (oldMsgId.length() == 0) {
                updateMsgId = getFileTransfereMessageId(ctx);
            } else {
                updateMsgId = oldMsgId; // Retry - use old message to show retry status
            }
            // Add the uploader to the global "uploads-in-progress" queue
            cu.setUpdateMessage(updateMsgId);
            queuedUploadsToResetOnQuit.add(cu);
        }

        @Override
        protected String doInBackground(String... params) {
            return cu.doUpload();
        }

        @Override
        protected void onPostExecute(String respJson) {
            // An empty response hands the uploader to RetryManager; it stays unfinished in the
            // queue, so the same file still cannot be started again. Any other response finishes
            // it and writes the final status.
            if (TextUtils.isEmpty(respJson))
            {
                RetryManager.getInstance().queueSendTask(getContext(), cu);
            }
            else
            {
                cu.setFinished(true);
                queuedUploadsToResetOnQuit.remove(cu);
                updateFileStatusOnUploadEnd(respJson, updateMsgId, cu.getFileName());
            }
        }

        @Override
        public boolean updateProgress(int percent) {
            updateSendingItem(percent, updateMsgId, cu.getFileName());
            return true;
        }
    }

    /**
     * Helper function for uploading files
     * @return msgId for inserted message
     */
    public String getFileTransfereMessageId(Context ctx) {
        // The placeholder starts with the text 0% plus the shipping string and status MS_SENDFILE;
        // its id is what each later progress update looks up.
        String msgId = MessageORMManager.getInstance().addChatFileTransferMessage(ctx,HttpLoader.getMyId(ctx),userId,friendName,"0% " + getContext().getString(R.string.shipping_file),ChatItem.MS_SENDFILE);
        return msgId;
    }

    public void updateFileStatusOnUploadEnd(String respJson, String updateMsgId, String tmpFileName)
    {
        String msg;
        if (TextUtils.isEmpty(respJson))
            msg = getContext().getString(R.string.null_response);
        // Success is either "success" equal to "true" or a response status of OK. On success the
        // text is the file name with its size in whole KB, for example 2,560,000 bytes gives
        // 2500KB, or the bare name when no temp uri is found; a text still ending in .jpg or .png
        // becomes the image-sent string. Failures are written with 500 in the percent slot.
        String resp = loader.getJsonValue(respJson, "success");
        boolean isOk = "true".equals(resp);
        if (!isOk)
            isOk = loader.checkStatus(respJson, "response", "OK");
        if (isOk) {
            msg = tmpFileName;
            Uri fileUri = Utils.getTempUri(tmpFileName);
            if (fileUri != null) {
                File file=new File(fileUri.getPath());
                try {
                    msg = file.getName() + " (" + file.length()/1024 + "KB)";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (msg.toLowerCase().endsWith(".jpg") ||
                    msg.toLowerCase().endsWith(".png"))
                msg = getContext().getString(R.string.image_sent_s);
            updateSendingItem(100, msg, updateMsgId,tmpFileName);
        } else {
            String errResp = loader.getJsonValue(respJson, "error");
            if (!TextUtils.isEmpty(errResp)) {
                msg = getContext().getString(2131230869) + ": " + errResp + "\n\n"+tmpFileName;
                // This server error is answered with a dialog whose OK button deletes the
                // placeholder and reloads; the method returns without writing any status.
                if ("already upladed but not downloaded yet".equals(errResp))
                {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getContext().getString(R.string.file_already_sent_message))
                            .setTitle(com.mikepenz.materialdrawer.R.string.app_name)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeChatMessage(updateMsgId);
                                    reloadList(true);
                                }
                            })
                            .setCancelable(true)
                            .show();
                        return;
                }
                updateSendingItem(500, msg, updateMsgId,tmpFileName);
            } else {
                if (TextUtils.isEmpty(respJson)) {
                    msg = getContext().getString(2131230869) + ": " + getContext().getString(R.string.unknownresponse)+"\n\n"+tmpFileName;
                } else {
                    msg = getContext().getString(2131230869) + ": " + respJson+"\n\n" + tmpFileName;
                }
                updateSendingItem(500, msg, updateMsgId,tmpFileName);
            }
        }
        // For an empty response one more update is queued, with text from the last HTTP status:
        // its status string for 4xx codes when present, else the unknown-response text. It is
        // posted later than any update above with a delay no shorter than theirs, so it runs last.
        if (TextUtils.isEmpty(respJson)) {
            if (loader.getLastStatusCode() >= 400 &&
                    loader.getLastStatusCode() < 500 &&
                    !TextUtils.isEmpty(loader.getLastStatusString())) {
                msg = getContext().getString(2131230869) + ": " + loader.getLastStatusString();
            } else {
                msg = getContext().getString(2131230869) + ": " + getContext().getString(R.string.unknownresponse)+"\n\n"+tmpFileName;
            }
            updateSendingItem(500, msg, updateMsgId,tmpFileName);
        }
    }

    private void updateSendingItem(int percent, String updateMsgId, String tmpFileName)
    {
        // Progress text is the percent followed by the shipping string, for example 40 gives "40%
        // " plus that string.
        updateSendingItem(percent, percent + "% " + getContext().getString(R.string.shipping_file), updateMsgId,tmpFileName);
    }

    private void removeChatMessage(String updateMsgId) {
        // Deletes from the store first, then removes the first list item with that id under the
        // shared list lock and notifies just that row.
        MessageORMManager.getInstance().deleteMessageById(getContext(), updateMsgId);
        synchronized ("item_list_lock") {
            for (int i = 0; i < itemList.size(); i++) {
                ChatItem moi = itemList.get(i);
                if (moi.getMsgId().equals(updateMsgId)) {
                    itemList.remove(i);
                    adapter.notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    private void updateSendingItem(final int percent, final String text, final String updateMsgId, final String tmpFileName) {
        // Work is posted to handler with a delay of five times the percent: 40 waits 200 ms, 100
        // waits 500 ms and 500 waits 2500 ms, so a final status runs after lower progress posted
        // before it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //write to database
                ChatItem mi = MessageORMManager.getInstance().updateSendingChatItem(getContext(),percent,text,updateMsgId,tmpFileName);
                if (mi!=null){
                    //update adapter
                    int position = -1;
                    int i=0;
                    // The shown item with the same message id gets the store's body, status, path
                    // and log; the redraw is posted separately and skipped when no shown item
                    // matched.
                    synchronized ("item_list_lock") {
                        while (i < itemList.size()) {
                            ChatItem moi = itemList.get(i);
                            if (moi.getMsgId().equals(updateMsgId)) {
                                moi.setBody(mi.getBody());
                                moi.setStatus(mi.getStatus());
                                moi.setFilePath(mi.getFilePath());
                                moi.setLog(mi.getLog());

                                position =i;
                                break;
                            }
                            i++;
                        }
                    }
                    final int position2 = position;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (-1 != position2)
                                adapter.notifyItemChanged(position2);
                        }
                    });
                }
            }
        }, percent * 5);
    }

}
