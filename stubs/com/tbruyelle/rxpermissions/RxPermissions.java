// Stand-in for com.tbruyelle.rxpermissions.RxPermissions (RxPermissions), which no registry
// serves. request emits true at once when every permission is granted; otherwise it asks the
// system through a headless fragment and emits whether all were granted.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
	private static final String TAG = "RxPermissionsStandIn";
	private final Activity activity;

	public RxPermissions(Activity activity) {
		this.activity = activity;
	}

	public Observable<Boolean> request(String... permissions) {
		boolean granted = true;
		for (String p : permissions) {
			granted &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			return Observable.just(true);
		}
		RequestFragment fragment = new RequestFragment();
		fragment.permissions = permissions;
		activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		return fragment.result;
	}

	public static class RequestFragment extends Fragment {
		String[] permissions;
		final PublishSubject<Boolean> result = PublishSubject.create();

		@Override
		public void onStart() {
			super.onStart();
			if (permissions != null) {
				requestPermissions(permissions, 42);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			boolean granted = grantResults.length > 0;
			for (int r : grantResults) {
				granted &= r == PackageManager.PERMISSION_GRANTED;
			}
			this.permissions = null;
			result.onNext(granted);
			result.onCompleted();
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
