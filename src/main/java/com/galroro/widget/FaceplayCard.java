/*
 * Shows one person's card (avatar, name, an age/city/country line and counts of common friends and
 * interests) and turns gestures on it into actions. loadUser records the requested person and
 * starts a background task that reads the avatar through ImageManager. On the UI thread the task
 * then fills the views, but only if that person is still the one requested. Touches go to a
 * FaceplayCardAnimator, which reports taps and swipes back through moveCardHandler. A tap opens
 * the profile screen for showingId, the person last fully displayed.
 */
package com.galroro.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galroro.ProfileViewActivity;
import com.galroro.R;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.util.Base64;
import com.galroro.util.ImageHelper;
import com.galroro.util.Log;

public class FaceplayCard extends LinearLayout {

	private Context context;

	private TextView userName, userExtra, commonFriends, commonInterests;
	private ImageView avatar, loading;
	private ImageManager avatarManager;
	private FaceplayCardAnimator animator;
	/**
	 * Id of the person whose data is on screen; empty until the first load completes, and changed
	 * only after all views are filled.
	 */
	private String showingId;
	/**
	 * Latest person asked for; onPostExecute compares against it to drop results of older loads
	 * that finish late.
	 */
	private Person requestedPerson;

	public FaceplayCard(Context context) {
		super(context);

		this.context = context;
		setup();
	}

	public FaceplayCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		setup();
	}

	private void setup() {
		avatarManager = new ImageManager(getContext(), new HttpLoader());
		// moveCardHandler is a field initializer, which runs before the constructor body, so it is
		// already set when setup passes it here.
		animator = new FaceplayCardAnimator(context, moveCardHandler);
		showingId = "";

		// Inflating with this card as root attaches the layout's views directly to the card.
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.faceplay_card, this);

		userName = (TextView) v.findViewById(R.id.user_name);
		userExtra = (TextView) v.findViewById(R.id.user_extra);
		commonFriends = (TextView) v.findViewById(R.id.common_friends);
		commonInterests = (TextView) v.findViewById(R.id.common_interests);

		avatar = (ImageView) v.findViewById(R.id.avatar);
		loading = (ImageView) v.findViewById(R.id.avatar_loadinganim);

		ImageHelper.startImageDrawableAnimation(loading);
		this.setOnTouchListener(animator);
	}

	public void loadUser(Person person) {
		Log.i("dx", "Faceplay: loading user named " + person.getName() + "/"
				+ person.getId());
		// Set before the task starts so the staleness check in onPostExecute sees the newest
		// request.
		requestedPerson = person;
		(new FetchUserInfoTask(false, 0)).execute(person);
	}

	public FaceplayCardAnimator getAnimator() {
		return animator;
	}

	public String getShowingId() {
		return showingId;
	}

	private class FetchUserInfoTask extends AsyncTask<Person, Void, Bitmap> {
		private Person loadingPerson;
		/**
		 * When true the task only reads the image: views are left alone and the staleness check is
		 * skipped.
		 */
		private boolean prefetching = false;
		private int retryCount;

		public FetchUserInfoTask(boolean prefetching, int retryCount) {
			this.prefetching = prefetching;
			this.retryCount = retryCount;
		}

		@Override
		protected void onPreExecute() {
			if (!prefetching) {
				avatar.setImageDrawable(null);
				loading.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(Person... params) {
			loadingPerson = params[0];

			return avatarManager.readPict("600px_"
					+ loadingPerson.getAvatar(), false, "/avatars/");
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A newer loadUser call has replaced requestedPerson, so this result is discarded and
			// no retry is started.
			if (!prefetching && loadingPerson != requestedPerson) {
				return;
			}
			if (!prefetching) {
				avatar.setImageBitmap(result);

				// City and country are stored Base64-encoded and decoded here; with age "25" and
				// both places present the line becomes "25, city, country", and with no age it
				// starts at the city.
				String extra = loadingPerson.getAge();
				if (extra == null) {
					extra = "";
				}

				if (!TextUtils.isEmpty(loadingPerson.getCity())) {
					if (extra.length() > 0) {
						extra += ", ";
					}
					try {
						extra += new String(Base64.decode(loadingPerson
								.getCity().getBytes("utf-8")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!TextUtils.isEmpty(loadingPerson.getCountry())) {
					if (extra.length() > 0) {
						extra += ", ";
					}
					try {
						extra += new String(Base64.decode(loadingPerson
								.getCountry().getBytes("utf-8")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				userExtra.setText(extra);
				userName.setText(loadingPerson.getName());

				commonFriends.setText(String.valueOf(loadingPerson
						.getCommonFriends()));
				commonInterests.setText(String.valueOf(loadingPerson
						.getCommonInterests()));

				loading.setVisibility(View.GONE);
				// Set last, so a tap while loading still opens the previously shown person.
				showingId = loadingPerson.getId();
			}

			// The first task has count 0 and retries carry 1, 2 and 3, so at most three retries
			// follow; each retry is a display task, so it clears the avatar and shows the spinner
			// again.
			if (result == null && retryCount < 3) {
				retryCount++;
				Log.e("dx", "Faceplay: loading failed, retrying #" + retryCount
						+ " for " + loadingPerson.getName() + "/"
						+ loadingPerson.getId());
				(new FetchUserInfoTask(false, retryCount))
						.execute(loadingPerson);
			}
		}
	}

	// Animating card movements
	private Handler moveCardHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Intent intent;
			// Codes come from FaceplayCardAnimator: 1 is a left fling, 2 a right fling, 3 a tap;
			// only a tap acts here.
			switch (msg.what) {
			case 1:
				Log.i("dx", "Faceplay swipe left");
				break;
			case 2:
				Log.i("dx", "Faceplay swipe right");
				break;
			case 3:
				Log.i("dx", "Faceplay click");
				intent = new Intent(getContext(), ProfileViewActivity.class);
				intent.putExtra("userId", getShowingId());
				getContext().startActivity(intent);
				break;
			}
			return false;
		}
	});

}
