/*
 * Hosts a LocalChatDetailFragment with an up arrow and an info menu. Key presses and emoji picker
 * clicks are routed to that fragment, emoji edits going through its static inputText field. The
 * info item opens LocalChatInfoActivity and forwards the "chatId" and "data" extras unchanged.
 */
package com.galroro;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.galroro.fragment.LocalChatDetailFragment;

public class LocalChatDetailActivity extends GalroroActionBarActivity implements
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_local_chat_detail;
    }

    @Override
    protected void initToolbar() {
    }

    @Override
    protected void initControls() {
        super.initControls();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first fragment in the manager is taken to be the detail fragment. Because && binds
        // tighter than ||, the fragment handles the key first, and super runs only when it
        // declines or is null.
        LocalChatDetailFragment lcdf = (LocalChatDetailFragment) getSupportFragmentManager().getFragments().get(0);
        return lcdf != null && lcdf.onKeyDown(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_local_chat_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info: {
                Intent i = new Intent(this, LocalChatInfoActivity.class);
                i.putExtra("chatId", getIntent().getStringExtra("chatId"));
                i.putExtra("data", getIntent().getStringExtra("data"));
                startActivity(i);
                break;
            }
        }

        // super is called after the info item as well, and its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Both emoji callbacks edit the static inputText shared with the fragment.
        EmojiconsFragment.backspace(LocalChatDetailFragment.inputText);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(LocalChatDetailFragment.inputText, emojicon);
    }
}
