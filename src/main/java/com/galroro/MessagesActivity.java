/*
 * Opens the message screen inside the shared drawer activity and enables the up and home buttons.
 * When the last stored activity was ChatActivity, it reopens the chat with the stored user id.
 * onResume then records this screen, with user id "0", as the last activity. The recent menu item
 * carries an intent for RecentDetailActivity.
 */
package com.galroro;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;

import com.galroro.util.Utils;

public class MessagesActivity extends GalroroDrawerActivity {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_messages;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initControls() {
        super.initControls();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // show chat with last user
        String lastActivity = Prefs.getLastActivityInPrefferences(this);

        if (!TextUtils.isEmpty(lastActivity) && "ChatActivity".equals(lastActivity)) {
            String userId = Prefs.getLastActivityUserIdInPrefferences(this);

            Utils.showChat(this, userId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_history, menu);
        // An item holding an intent starts that activity when selected, unless
        // onOptionsItemSelected consumes the selection.
        menu.findItem(R.id.action_recent).setIntent(new Intent(this, RecentDetailActivity.class));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Overwrites any stored ChatActivity record, so the chat reopens only if something stores
        // it again after this.
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }

}
