package com.galroro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galroro.Prefs;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Utils;

/**
 * onCreateView inflates getViewLayoutId() and then runs initAttributes, initControls, initDialogs
 * and initData in that order. A subclass that overrides initAttributes without calling super gets
 * no avatarManager or um.
 */
public class GalroroAbstractFragment extends Fragment {

    private ViewGroup view;
    private Context context;

    protected UserManager um = null;
    protected Handler handler;
    protected Utils utils = new Utils();

    protected HttpLoader loader;
    protected ImageManager avatarManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default layout id 0 is not a valid resource, so subclasses must override
        // getViewLayoutId.
        view = (ViewGroup) inflater.inflate(getViewLayoutId(), container, false);
        //handler is bound to the main thread
        handler = new Handler(Looper.getMainLooper());
        initAttributes();
        initControls(view);
        initDialogs();
        initData();
        return view;
    }

    //needed for onCreateView()
    protected int getViewLayoutId() { return 0; }

    protected void initControls(View v) {}

    //stuff such as Manager's initialization: loader, image manager, user manager
    protected void initAttributes() {
        loader = new HttpLoader();
        avatarManager = new ImageManager( getActivity(), loader );
        um = UserManager.getInstance();
    }

    protected void initDialogs() {}

    protected void initData() {}

    public ViewGroup getFragmentView() {
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Context is null before attach. The Receiver context is set only once, while the session
        // token is refreshed on every resume.
        if( context != null ) {
            if( Receiver.mContext == null ) {
                Receiver.SetContext(context);
            }

            Prefs.updateSessionToken(context);
        }
    }
}
