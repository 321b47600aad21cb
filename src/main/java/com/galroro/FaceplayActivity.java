/*
 * Drawer screen that hosts a FaceplayFragment declared in its layout. The filter and report menu
 * actions are passed to that fragment, and, as its MatchListener, the activity shows a
 * MiniProfileFragment dialog for each id the fragment reports. onResume records this screen as the
 * last activity with user id "0".
 */
package com.galroro;

import android.view.Menu;
import android.view.MenuItem;

import com.galroro.fragment.FaceplayFragment;
import com.galroro.fragment.MiniProfileFragment;

public class FaceplayActivity extends GalroroDrawerActivity implements FaceplayFragment.MatchListener{

    private FaceplayFragment faceplay;


    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_faceplay;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initControls() {
        super.initControls();
        // The fragment comes from the layout, so it exists once initControls runs; registering the
        // listener here routes match events to popupMatchFragment.
        faceplay =(FaceplayFragment) getSupportFragmentManager().findFragmentById(R.id.faceplay);
        faceplay.setRetainInstance(true);
        faceplay.setMatchListener(this);
        if( getSupportActionBar() != null ){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // With no window background, only the layout's own views are drawn behind the content.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faceplay, menu);
        // Returns the base class result so the drawer activity can still decide whether the menu
        // shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res=true;

        switch(item.getItemId()){
            case R.id.action_faceplay_filter:
                if(faceplay != null){
                    faceplay.onFilterClicked();
                }
                break;
            case R.id.action_report:
                if(faceplay != null){
                    faceplay.onReportClicked();
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void popupMatchFragment(String id) {
        // The dialog is tagged with the fragment's simple class name.
        MiniProfileFragment.newInstance(id).show(getSupportFragmentManager(), MiniProfileFragment.class.getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "0" is stored as the user id because this screen has no chat partner; FriendActivity
        // only reopens a chat when the stored activity is ChatActivity.
        Prefs.storeLastActivityInPrefferences(this, getLocalClassName(), "0");
    }
}
