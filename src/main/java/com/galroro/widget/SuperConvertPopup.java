/*
 * Popup that spends stored credits on one of three options, or in purchase mode offers three
 * in-app credit packs through a MarketPurchaseHandler. The balance is read from the "credits"
 * preference. Spending starts a SuperConvertTask, which calls the server and on success sends a
 * message to the callback, or on failure shows the error as a toast. If the balance is too low, an
 * alert appears, and its OK button switches the same popup to purchase mode.
 * updateViewsAccordingCredits refreshes the balance, the title and which set of buttons is
 * visible, and it runs at construction and before each show.
 */
package com.galroro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.R;
import com.galroro.Prefs;
import com.galroro.manager.HttpLoader;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

import java.util.Locale;

public class SuperConvertPopup extends PopupDialog {

	private LinearLayout button1, buttonCount;

	private LinearLayout button2;

	private LinearLayout button3;

	private LinearLayout buttonEarn;

	LinearLayout buttonBuy100;

	LinearLayout buttonBuy200;

	LinearLayout buttonBuy300;

	private TextView superCreditValueTextView;

	private TextView titleTextView;

	private Handler handler;

	/**
	 * Private and never assigned in this class, so updateViewsAccordingCredits always hides the
	 * title view.
	 */
	private String title = null;

	/**
	 * Starts null and is read through getCallback when a SuperConvertTask succeeds.
	 */
	private Handler.Callback callback = null;

	private boolean purchaseMode = false;

	private int maxCredits = 3;

	private HttpLoader loader;

	/**
	 * Lets a purchase button call buyCredits only once until updateViewsAccordingCredits sets it
	 * back to true.
	 */
	private boolean allowClick;

	/**
	 * Market purchase handler
	 */
	MarketPurchaseHandler purchaseHandler;

	/**
	 * initAttributes must run before initControls, because initControls ends with a refresh of the
	 * views.
	 */
	public SuperConvertPopup(Context context, Handler handler, MarketPurchaseHandler purchaseHandler) {
		super(context, com.galroro.R.layout.super_convert_layout);

		this.handler = handler;
		this.purchaseHandler = purchaseHandler;

		initAttributes();
		initControls();
	}

	/**
	 * @param maxCredits
	 */
	public void setMaxCredits(int maxCredits) {
		this.maxCredits = maxCredits;
	}

	/**
	 * Initialize attributes
	 */
	private void initAttributes() {
		loader = new HttpLoader();

	}

	/**
	 * Show not enough credit message
	 */
	private void showNotEnoughCredsAlert() {
		// Any exception from building or showing the alert is printed and swallowed, so no alert
		// appears.
		try {
			new AlertDialog.Builder(context)
			.setMessage(String.format(Locale.US, context.getString(com.galroro.R.string.msg_not_have_enough_creds)))
			.setTitle(R.string.app_name).setIcon(com.galroro.R.drawable.ic_credits)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Switches to purchase mode and refreshes in place, so the spend buttons give
					// way to the buy buttons.
					purchaseMode = true;
					updateViewsAccordingCredits();
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize controls
	 */
	private void initControls() {
		View superConvertDialogView = getPopupView();

		allowClick = true;

		View.OnClickListener buttonClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each spend button's tag holds its credit cost as numeric text. The same string
				// is checked against the balance and sent as the interval. Example: tag "2" with a
				// balance of 1 shows the alert, while a balance of 3 starts the task with "2" and
				// closes the popup.
				String time = v.getTag().toString();
				int credits = Prefs.getSettings(context).getInt("credits", 0);
				int creditToBeConsumed = Integer.parseInt(time);

				Log.e("CreditsDialog", "buy 1");
				if (creditToBeConsumed > credits) {
					showNotEnoughCredsAlert();
				} else {
					Log.e("CreditsDialog", "buy 2");
					// The stored balance is not changed here.
					new SuperConvertTask().execute(time);
					Log.e("CreditsDialog", "buy 3");
					dismissPopup();
				}
			}
		};

		button2 = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.button2);
		button1 = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.button1);
		button3 = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.button3);

		button1.setOnClickListener(buttonClick);
		button2.setOnClickListener(buttonClick);
		button3.setOnClickListener(buttonClick);

		buttonEarn = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.buttonEarn);
		buttonEarn.setVisibility(View.GONE);

		buttonCount = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.buttonCount);
		buttonCount.setVisibility(View.GONE);

		superCreditValueTextView = (TextView) superConvertDialogView.findViewById(com.galroro.R.id.superCreditValue);

		titleTextView = (TextView) superConvertDialogView.findViewById(com.galroro.R.id.title);

		buttonBuy100 = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.buttonBuy100);
		buttonBuy200 = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.buttonBuy200);
		buttonBuy300 = (LinearLayout) superConvertDialogView.findViewById(com.galroro.R.id.buttonBuy300);

		buttonBuy100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard stops a fast double tap from buying twice.
				if (allowClick) {
					allowClick = false;

					if (purchaseHandler != null) {
						try {
							// Any failure from the handler is ignored, and the popup closes either
							// way.
							purchaseHandler.buyCredits("credit_100");
						} catch (Exception e) {
							// ignore
						}			
					}

					dismissPopup();
				}
			}
		});

		buttonBuy200.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allowClick) {
					allowClick = false;

					if (purchaseHandler != null) {
						try {
							purchaseHandler.buyCredits("credit_300");
						} catch (Exception e) {
							// ignore
						}			
					}

					dismissPopup();
				}
			}
		});

		buttonBuy300.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allowClick) {
					allowClick = false;

					if (purchaseHandler != null) {
						try {
							purchaseHandler.buyCredits("credit_500");
						} catch (Exception e) {
							// ignore
						}			
					}

					dismissPopup();
				}
			}
		});

		updateViewsAccordingCredits();
	}

	@Override
	public void showPopup(View parent, boolean clearContent, int shiftY) {
		// Refreshes before showing, so the balance and the button set are current on every show.
		updateViewsAccordingCredits();

		super.showPopup(parent, clearContent, shiftY);
	}

	/**
	 * Update views according credits
	 */
	public void updateViewsAccordingCredits() {
		// An unset preference counts as a balance of 0.
		int credits = Prefs.getSettings(context).getInt("credits", 0);

		superCreditValueTextView.setText(credits + "");
		if (title != null) {
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		allowClick = true;

		// Always false here, so buttonBuy300 is visible in purchase mode.
		boolean showVideoAd = false;

		// Purchase mode shows the three buy buttons, hides the three spend buttons and changes the
		// dialog background; otherwise the reverse, and the background is left as it is.
		if (purchaseMode) {
			buttonBuy100.setVisibility(View.VISIBLE);
			button3.setVisibility(View.GONE);

			buttonBuy200.setVisibility(View.VISIBLE);
			button2.setVisibility(View.GONE);

			buttonBuy300.setVisibility(showVideoAd ? View.GONE : View.VISIBLE);
			button1.setVisibility(View.GONE);

			getPopupView().findViewById(com.galroro.R.id.msgDialogView).setBackgroundResource(com.galroro.R.drawable.border_button_success);
		} else {
			buttonBuy100.setVisibility(View.GONE);
			button3.setVisibility(View.VISIBLE);

			buttonBuy200.setVisibility(View.GONE);
			button2.setVisibility(View.VISIBLE);

			buttonBuy300.setVisibility(View.GONE);
			button1.setVisibility(View.VISIBLE);
		}
	}

	private class SuperConvertTask extends GalroroTask<String, Void, String> {
		private int sutime = 0;

		private int creditConsumed = 0;

		@Override
		protected String doInBackground(String... params) {

			// Runs off the UI thread; params[0] is the tapped button's tag.
			String respJson = loader.getHttpDataString("/getPremium.php?interval=" + params[0]);
			Log.d("dx", "Going super returns " + respJson);

			try 
			{
				// If parsing fails, the value stays 0, which no case below matches.
				creditConsumed = Integer.parseInt(params[0]);
			} 
			catch (NumberFormatException e) {
				// ignore
			}

			// Example: "2" parses to 2 and adds 30 to sutime; "3" adds 60.
			switch (creditConsumed) {
			case 1:
				sutime = sutime + 10;
				break;
			case 2:
				sutime = sutime + 30;
				break;
			case 3:
				sutime = sutime + 60;
				break;
			}

			// The result is treated as a failure message, and onPostExecute counts an empty string
			// as success.
			return Utils.checkResponseError(context, respJson);
		}

		@Override
		protected void onPostExecute(String result) {

			// On success, the callback gets a Message whose bundle carries the empty result under
			// "result"; any other text is shown as a long toast.
			if (result.equals("")) {
				if (getCallback() != null) {
					Bundle bundle = new Bundle();
					bundle.putString("result", result);
					Message msg = new Message();
					msg.setData(bundle);
					getCallback().handleMessage(msg);
				}
			} else {
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Get super credit value text view
	 * @return
	 */
	public TextView getSuperCreditValueTextView() {
		return superCreditValueTextView;
	}

	/**
	 * Get callback
	 * @return
	 */
	public Handler.Callback getCallback() {
		return callback;
	}

	/**
	 * Handler for market purchase
	 */
	public interface MarketPurchaseHandler {

		/**
		 * Buy credits with productId
		 * @param productId
		 */
		void buyCredits(String productId);

	}

	/**
	 * Set purchase mode
	 * @param purchaseMode
	 */
	public void setPurchaseMode(boolean purchaseMode) {
		// The views change only at the next updateViewsAccordingCredits, for example on showPopup.
		this.purchaseMode = purchaseMode;

	}

}
