/*
 * Shows chat info with either a mute or an unmute menu item for the chat id taken from the intent.
 * updateMuteAction reads the stored setting from LocalChatManager and sets the two visibility
 * flags. It then invalidates the menu, so onCreateOptionsMenu rebuilds it from those flags.
 */
package com.galroro;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.galroro.manager.LocalChatManager;

public class LocalChatInfoActivity extends GalroroActionBarActivity {

    /**
     * These defaults apply until the first updateMuteAction: mute is shown and unmute is hidden.
     */
    private boolean muteVisible = true;
    private boolean unmuteVisible = false;
    private String chatId;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_local_chat_info;
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }


    @Override
    protected void initAttributes() {
        super.initAttributes();

        if (getIntent() != null) {
            // chatId stays null if the extra is missing and is passed to the manager as is.
            chatId = getIntent().getStringExtra("chatId");
        }
    }

    @Override
    protected void initControls() {
        super.initControls();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateMuteAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_local_chat_info, menu);

        MenuItem mute = menu.findItem(R.id.action_mute);
        // Exactly one of the two items is visible, because updateMuteAction sets the flags as
        // opposites.
        mute.setVisible(muteVisible);

        MenuItem unmute = menu.findItem(R.id.action_unmute);
        unmute.setVisible(unmuteVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_mute: {
                // After the stored setting changes, updateMuteAction recomputes the flags and
                // rebuilds the menu, swapping mute for unmute.
                LocalChatManager.getInstance().disableNotification(this, chatId);
                updateMuteAction();
                break;
            }
            case R.id.action_unmute: {
                LocalChatManager.getInstance().enableNotification(this, chatId);
                updateMuteAction();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateMuteAction() {
        // The stored state for this chat decides the flags. For example, disabled notifications
        // give muteVisible false and unmuteVisible true.
        boolean notificationDisabled = LocalChatManager.getInstance().isNotificationDisabled(this, chatId);
        muteVisible = !notificationDisabled;
        unmuteVisible = notificationDisabled;

        invalidateOptionsMenu();
    }
}
