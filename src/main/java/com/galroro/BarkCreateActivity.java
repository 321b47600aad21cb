package com.galroro;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.yalantis.ucrop.UCrop;
import com.galroro.fragment.BarkCreateFragment;

/**
 * Writes a new bark. A picture picked here (request 195) goes to the fragment, which crops it;
 * the crop comes back here and is handed to the fragment. The accept button sends the bark.
 */
public class BarkCreateActivity extends GalroroActionBarActivity implements BarkCreateFragment.ReenableAcceptItemListener {

    private static final int PICK_PICTURE = 195;

    private BarkCreateFragment barkFragment;
    private MenuItem acceptItem;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_host;
    }

    @Override
    protected void initControls() {
        super.initControls();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        barkFragment = hostFragment(BarkCreateFragment.class);
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, null), PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PICTURE) {
            barkFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            barkFragment.afterCrop(UCrop.getOutput(data));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_accept, menu);
        acceptItem = menu.findItem(R.id.action_accept);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accept) {
            // disabled until the fragment has the server's answer
            item.setEnabled(false);
            barkFragment.createBark();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reenableAcceptItem() {
        if (acceptItem != null) {
            acceptItem.setEnabled(true);
        }
    }
}
