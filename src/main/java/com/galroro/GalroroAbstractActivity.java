/*
 * Base activity that sets its layout from getViewLayoutId and then runs the init hooks in a fixed
 * order: attributes, controls, dialogs, fragments, data. Later hooks can rely on the loader,
 * avatar manager and user manager that initAttributes creates. isActive is true only between
 * onStart and onStop.
 */
package com.galroro;

import android.os.Bundle;

import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;

public class GalroroAbstractActivity extends GalroroFragmentActivity {

    protected ImageManager avatarManager;
    protected HttpLoader loader;
    protected UserManager um = null;
    protected Utils utils = new Utils();
    protected boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default getViewLayoutId returns 0, so subclasses override it to name a real layout
        // before any control lookups.
        setContentView(getViewLayoutId());

        initAttributes();
        initControls();
        initDialogs();
        initFragments();
        initData();
    }

    /**
     * Initialize content view
     * @return layout resource id
     */
    protected int getViewLayoutId() {
        return 0;
    }


    /**
     * Initialize fields
     */
    protected void initAttributes() {
        loader = new HttpLoader();
        // The image manager shares the loader, so the loader has to be created first.
        avatarManager = new ImageManager(this, loader);

        um = UserManager.getInstance();

        clearImagesOnDestroy = true;
    }


    protected void initControls() {

    }

    protected void initDialogs() {

    }


    protected void initFragments() {

    }

    protected void initData() {

    }


    @Override
    protected void onResume() {
        super.onResume();

        System.gc();
    }


    public void onStart() {
        super.onStart();

        isActive = true;
    }


    public void onStop() {
        // Cleared before super.onStop so the flag is already false while the stop runs.
        isActive = false;

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
