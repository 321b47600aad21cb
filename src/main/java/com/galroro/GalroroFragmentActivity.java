/*
 * Base activity that ties the session start, end and destroy bookkeeping in Utils to the lifecycle
 * callbacks. It can also release image views across the whole window's view tree on pause or on
 * destroy.
 */
package com.galroro;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galroro.util.Utils;

public class GalroroFragmentActivity extends FragmentActivity {

	/**
	 * flag for unbinding image views inside onPause()
	 */
	public boolean unbindImagesOnPause;
	
	public boolean clearImagesOnDestroy = false;

	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.unbindImagesOnPause) {
			Log.d("dx",
					"Unbinding drawables in onPause of "
							+ getClass().getSimpleName());
			// Starting from the root view reaches every view in the activity. The flag is a plain
			// boolean field that defaults to false, so a subclass must set it.
			Utils.unbindAniImageView(getWindow()
					.getDecorView()
					.getRootView());
			System.gc();
		}
	}

	@Override
	protected void onDestroy() {
		Utils.processSessionDestroy(this);
		if (clearImagesOnDestroy) {
			Log.d("dx",
					"Clearing image views for "
							+ getClass().getSimpleName());
			Utils.clearImage(getWindow()
					.getDecorView()
					.getRootView());
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		Utils.processSessionStart(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		Utils.processSessionEnd(this);
		super.onStop();
	}
}
