/*
 * Shows a compact profile popup for one user, whose id is passed through newInstance and read back
 * from the fragment arguments in onCreate. onCreateDialog builds a titleless full-screen dialog,
 * looks the person up through UserManager, and either shows a placeholder state when nobody is
 * found or fills in name, age, avatar, gender and status. The location text is computed on an IO
 * thread and delivered on the main thread. The chat, add-friend and view-profile buttons act on
 * the stored id and then dismiss the dialog; the image cache opened here is closed in onDestroy.
 */
package com.galroro.widget;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galroro.R;
import com.galroro.classes.CityCountry;
import com.galroro.classes.Person;
import com.galroro.imagecache.ImageCache;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MiniProfileMaterialDialog extends DialogFragment {
	private String userId;
	private CircleImageView avatar;
	private TextView name;
	private TextView age;
	private TextView gender;
	private TextView location;
	private TextView status;

	private ImageCache imageCache;

	/**
	 * The id travels in the argument bundle so a recreated fragment still has it; onCreate reads
	 * it back under the same key.
	 */
	public static MiniProfileMaterialDialog newInstance(String userId) {
		MiniProfileMaterialDialog ret = new MiniProfileMaterialDialog();
		Bundle args = new Bundle();
		args.putString("userId", userId);
		ret.setArguments(args);
		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getArguments().getString("userId");
	}

	@Override
	public void onDestroy() {
		imageCache.close();
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog ret = new Dialog(getActivity());
		// The no-title feature must be requested before setContentView, which is why this step
		// comes first.
		if (ret.getWindow() != null) {
			ret.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		ret.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ret.setContentView(2130903174);
		//noinspection ConstantConditions
		ret.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		UserManager userManager = UserManager.getInstance();
		final Person p = userManager.getUserById(userId);

		avatar = (CircleImageView) ret.findViewById(R.id.user_avatar);
		gender = (TextView) ret.findViewById(R.id.gender);
		age = (TextView) ret.findViewById(R.id.view_activity_qmark_age);
		location = (TextView) ret.findViewById(R.id.view_activity_qmark_location);
		status = (TextView) ret.findViewById(R.id.view_activity_qmark_status);
		name = (TextView) ret.findViewById(R.id.view_activity_qmark_name);

		// The cache is keyed to the fragment manager and an avatars directory, and is handed to
		// ImageLoaderNew for the avatar below.
		imageCache = ImageCache.getInstance(getFragmentManager(), new ImageCache.ImageCacheParams(getActivity(), "avatars"));

		// With no person found, fixed strings replace the details and the location, chat and
		// holder views are hidden.
		if (p == null) {
			status.setText(2131230869);
			name.setText(2131231182);
			age.setText("");
			//noinspection ConstantConditions
			ret.findViewById(R.id.view_activity_qmark_location_container).setVisibility(View.GONE);
			//noinspection ConstantConditions
			ret.findViewById(R.id.view_activity_qmark_chat).setVisibility(View.GONE);
			//noinspection ConstantConditions
			ret.findViewById(R.id.view_activity_qmark_holder1).setVisibility(View.GONE);
		} else {
			name.setText(p.getName());
			if (!TextUtils.isEmpty(p.getAge())) {
				// For example an age of 25 is shown as 25years.
				age.setText(String.format("%syears", p.getAge()));
			} else {
				age.setText("-");
			}

            ImageLoaderNew.loadImage(com.galroro.manager.HttpLoader.getServer() + "/avatars/" + p.getAvatar(), avatar, imageCache);

			// A missing gender may arrive as null or as the literal string null; either way a dash
			// is shown with no badge.
			if (p.getGender() == null || "null".equals(p.getGender())) {
				gender.setText("-");
				gender.setBackgroundResource(0);

			} else {

				if (p.isFemale()) {
					gender.setBackgroundResource(2130838657);
				} else {
					gender.setBackgroundResource(2130838658);
				}
			}

			// resolve the user's city and country off the main thread
			Observable.create(new Observable.OnSubscribe<String>() {
				@Override
				public void call(Subscriber<? super String> subscriber) {
					try {
						// The text joins city and country with a comma, or holds whichever part is
						// present; a country alone gives just that country, and a null result
						// gives an empty string.
						CityCountry info = Utils.getCityCountry(getActivity(), p.getLat(), p.getLon(), "");
						String text = "";
						if (info != null) {
							if (!TextUtils.isEmpty(info.city)) {
								text += info.city;
							}
							if (!TextUtils.isEmpty(info.country)) {
								if (text.length() > 0) {
									text += ", ";
								}
								text += info.country;
							}
						}
						subscriber.onNext(text);
						subscriber.onCompleted();
					} catch (Exception e) {
						subscriber.onError(e);
					}
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
				@Override
				public void call(String s) {
					location.setText(s);
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					// Any failure in the lookup clears the location field.
					location.setText("");
				}
			});
			status.setText(p.getStatusString());

			ret.findViewById(R.id.view_activity_qmark_chat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isAdded guards the call to getActivity, which needs an attached fragment;
					// the dialog is dismissed either way.
					if (isAdded()) {
						Utils.showChat(getActivity(), userId);
					}

					dismiss();
				}
			});

			ret.findViewById(R.id.view_activity_qmark_qmark).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The friend request finishes later; the callback toasts only while the
					// fragment is still attached and returns false, leaving the message unhandled
					// for the Handler.
					UserManager.getInstance().addFriend(userId, getString(2131230793), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (isAdded()) {
								Toast.makeText(getActivity().getApplicationContext(), 2131230891, Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});

					dismiss();
				}
			});

			ret.findViewById(R.id.view_activity_qmark_viewprofile).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAdded()) {
						Utils.viewProfile(getActivity(), userId);
					}

					dismiss();
				}
			});
		}

		return ret;
	}
}
