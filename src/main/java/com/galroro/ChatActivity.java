/*
 * Hosts a one-to-one chat screen for the user whose id comes in the launching intent's "userId"
 * extra. initData adds a ChatDetailFragment under the tag "chat_fragment" only when none exists
 * yet. It then starts LoadToolbarData, which fetches the Person off the main thread and fills the
 * toolbar title, avatar and online or last-seen subtitle. The isFriend flag decides which menu
 * items survive onCreateOptionsMenu; it is set by that task and by the fragment's onFriend
 * callback, and each change is followed by invalidateOptionsMenu. Emoji picks, backspaces,
 * hardware-keyboard changes and key presses are forwarded to the fragment and its static
 * inputText.
 */
package com.galroro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.robototextview.widget.RobotoTextView;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;
import com.galroro.classes.Person;
import com.galroro.fragment.ChatDetailFragment;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;

public class ChatActivity extends GalroroActionBarActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, ChatDetailFragment.OnChatMenuChangedListener {
    private String userId;
    private Person person;
    /**
     * Starts true so the first menu build, which runs before the toolbar task finishes, hides "add
     * friend" and keeps unfriend and call; LoadToolbarData then sets the real value.
     */
    private boolean isFriend = true;
    public TextView toolbarSubTitle;
    private Utils utils;
    private CircleImageView toolbarAvatar;
    private TextView toolbarTitle;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        utils = new Utils();
    }

    @Override
    protected void initData() {
        super.initData();
        // Display the fragment as the main content.
        userId = getIntent().getExtras().getString("userId");
        // Looking the fragment up by tag before adding it keeps a fragment restored after
        // recreation, such as a rotation, from being added a second time.
        Fragment chatFragment = getSupportFragmentManager().findFragmentByTag("chat_fragment");
        if (chatFragment == null) {
            ChatDetailFragment chatDetailFragment = ChatDetailFragment.newInstance(userId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, chatDetailFragment, "chat_fragment").commit();
        }
        // The toolbar views are bound before the task starts because onPostExecute writes into
        // them.
        toolbarTitle = (RobotoTextView) findViewById(R.id.kitkatToolBarTitle);
        toolbarAvatar = (CircleImageView)findViewById(R.id.toolbar_avatar);
        toolbarSubTitle = (RobotoTextView) findViewById(R.id.kitkatToolBarSubTitle);
        new LoadToolbarData().execute(userId);
    }

    /**
     * A non-static inner task, so it can write the activity's person and isFriend fields and its
     * toolbar views.
     */
    public class LoadToolbarData extends AsyncTask<String, String, Person> {

        @Override
        protected Person doInBackground(String... params) {
            String id = params[0];
            // Runs on a background thread; the result is kept in the person field as well as
            // handed to onPostExecute.
            Person p = UserManager.getInstance().getUserById(id);
            person = p;
            return p;
        }

        @Override
        protected void onPostExecute(Person person) {
            super.onPostExecute(person);
            // A null lookup counts as not a friend, so the rebuilt menu offers "add friend"
            // instead of unfriend and call.
            isFriend = person != null && person.isFriendOrBlocked();
            invalidateOptionsMenu();
            if (person != null) {
                String title = person.getName();
                Picasso.with(ChatActivity.this).load(com.galroro.manager.HttpLoader.getServer() + "/avatars/" + person.getAvatar()).placeholder(R.drawable.profile).into(toolbarAvatar);
                View.OnClickListener onProfileClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.viewProfile(ChatActivity.this, userId);
                    }
                };
                toolbarAvatar.setOnClickListener(onProfileClick);
                toolbarSubTitle.setOnClickListener(onProfileClick);
                toolbarTitle.setOnClickListener(onProfileClick);

                // isOnlineOrOfflineForSeconds(5) decides the "Online" label; otherwise a last-seen
                // time is shown only when a date exists and the person is a friend who is not
                // blocked, else "Offline".
                if (person.isOnlineOrOfflineForSeconds(5)) {
                    toolbarSubTitle.setText("Online");
                } else {
                    Date date = person.getLastOnlineDate();
                    Calendar calendar = Calendar.getInstance();
                    if (date != null && person.isFriendNotBlocked()) {
                        Calendar lastOnline = Calendar.getInstance();
                        lastOnline.setTime(date);
                        // Last seen today: show only the time
                        if (calendar.get(Calendar.YEAR) == lastOnline.get(Calendar.YEAR)
                                && calendar.get(Calendar.DAY_OF_YEAR) == lastOnline.get(Calendar.DAY_OF_YEAR)) {
                            // kk is the 1-24 hour field, so a last-seen time of 09:05 today prints
                            // as "09:05".
                            String format = "kk:mm";
                            String dateStr = DateFormat.format(format, date).toString();
                            toolbarSubTitle.setText(dateStr);
                        } else {
                            // Also reached for the same day of a different year, since both year
                            // and day-of-year must match above; the leading space separates it
                            // from the last_seen_at text, e.g. " Mar 07 14:05".
                            String format = " MMM dd kk:mm";
                            String dateStr = DateFormat.format(format, date).toString();
                            toolbarSubTitle.setText(getResources().getString(R.string.last_seen_at) + dateStr);
                        }
                    } else {
                        toolbarSubTitle.setText("Offline");
                    }
                }
                toolbarTitle.setText(title);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        // Items are removed after inflating the full menu: friends lose "add friend", others lose
        // unfriend and call, and profile and block stay in both cases.
        if (isFriend) {
            menu.removeItem(R.id.action_add_friend);
        } else {
            menu.removeItem(R.id.action_unfriend);
            menu.removeItem(R.id.action_call);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up discards the draft: the fragment's shared static input field is emptied and
                // its saved text dropped before the activity finishes.
                if(ChatDetailFragment.inputText != null) {
                    ChatDetailFragment.inputText.setText("");
                }
                ChatDetailFragment.inputSavedText = null;
                finish();
                break;
            case R.id.action_profile:
                Utils.viewProfile(this, userId);
                break;
            case R.id.action_call:
                // The person is looked up again at tap time; nothing happens when the user is not
                // found.
                Person p = um.getUserById(userId);
                if (p != null) {
                    utils.callToUser(this, p);
                }
                break;
            case R.id.action_unfriend: {
                String userName = UserManager.getInstance().getUserNameById(userId);
                // Cancel only closes the dialog; after OK the activity finishes only once
                // delFriend invokes its callback.
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert).setTitle(userName).setMessage(String.format(getString(R.string.del_friend_warning), userName)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.getInstance().delFriend(userId, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                finish();
                                return false;
                            }
                        });
                    }
                }).show();
                break;
            }
            case R.id.action_block: {
                String userName = UserManager.getInstance().getUserNameById(userId);
                // Same confirm-then-finish flow as unfriend, using blacklistUser and the block
                // warning text.
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert).setTitle(userName).setMessage(String.format(getString(R.string.block_user_warning), userName)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.getInstance().blacklistUser(userId, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                finish();
                                return false;
                            }
                        });
                    }
                }).show();
                break;
            }
            case R.id.action_add_friend:
                // The toast appears when the request's callback fires, while the alert below is
                // shown at once without waiting for it.
                um.addFriend(userId, getString(R.string.chat_i_add), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        Toast.makeText(ChatActivity.this, R.string.friend_request_sent, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
                utils.showAlert(this, R.string.tab_friend);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Takes the first fragment in the manager as the chat fragment; when it consumes the key,
        // true is returned so the activity's default key handling is skipped.
        ChatDetailFragment cdf = ((ChatDetailFragment) getSupportFragmentManager().getFragments().get(0));
        if (cdf != null) {
            if (cdf.onKeyDown(keyCode)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFriend(boolean f) {
        // Called by ChatDetailFragment; invalidating the menu makes onCreateOptionsMenu run again
        // with the new flag.
        isFriend = f;
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When a hardware keyboard becomes available the emoji panel is hidden and its flag reset,
        // so the fragment's state matches what is on screen.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            ChatDetailFragment cdf = ((ChatDetailFragment) getSupportFragmentManager().getFragments().get(0));
            if (cdf != null) {
                cdf.smileyPanel.setVisibility(View.GONE);
                cdf.isShowSmilePanel = false;
            }
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // The emoji picker edits the fragment's static inputText directly rather than going
        // through a fragment instance.
        EmojiconsFragment.backspace(ChatDetailFragment.inputText);

    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(ChatDetailFragment.inputText, emojicon);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the previous last activity into the "prev" slot, then records this chat together
        // with its userId; FriendActivity reads that record to reopen the chat.
        String lastActivity = Prefs.getLastActivityInPrefferences(this);
        Prefs.storePrevActivityInPrefferences(this, lastActivity);
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), userId);
    }
}
