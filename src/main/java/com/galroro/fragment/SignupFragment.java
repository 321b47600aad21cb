/*
 * Collects username, email, password, gender and birthday for a new account, checks them locally,
 * then registers on a background task and reports the outcome to the host activity. A tap runs
 * signupClicked, then doSignup for validation, then resumeSignUp, which shows a progress dialog
 * and starts SignupTask. The task returns an empty string on success, which leads to signupDone,
 * or a message otherwise. When that message is the connection-error string, onPostExecute calls
 * doSignup again, up to three attempts per tap. The host activity must implement OnSignupListener,
 * which onAttach enforces.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.R;
import com.rey.material.app.DatePickerDialog;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.SharedPreferencesCompat;
import com.galroro.util.Utils;

import java.util.Date;

public class SignupFragment extends GalroroAbstractFragment {
	
	public interface OnSignupListener {
		public void onSignupCancel();
		public void showLoginLight();
		public void onSignupFinish(String login, String password);
	}
	
	private OnSignupListener callback;
	/**
	 * Filled from Utils.getDeviceIdHash in doSignup just before each request is started.
	 */
	public static String DEVICE_ID = "";
	private EditText usernameInput;
	private EditText emailInput;
	private EditText passwordInput;
	private TextView signupButton;
	private AppCompatButton cancel;
	private RadioButton maleTextView;
	private RadioButton femaleTextView;
	private TextView birthday;
	private String gender;
	String login;
	String password;
	String email;
	String birthdayStr;
	private ProgressDialog progressDialog;
	private SharedPreferences startPrefs;
	/**
	 * Counts failed requests since the last tap: signupClicked resets it, onPostExecute increments
	 * it, and SignupTask uses zero to mean the first attempt.
	 */
	private int signupAttempts;
	static SignupFragment instance;
	/**
	 * Set only by the date picker's accept button; signupClicked refuses to proceed until it is
	 * true.
	 */
	private boolean isSetBirthday = false;
		
	public static SignupFragment newInstance() {
		SignupFragment f = new SignupFragment();
		return f;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.signup_layout;
	}

	@Override
	protected void initControls(View v) {
		super.initControls(v);
		instance = this;

		TextView signupTerms = (TextView) v.findViewById(R.id.signup_terms);
		String text = signupTerms.getText().toString();
		// The terms text from the layout is parsed as HTML, and LinkMovementMethod on the next
		// line makes its links tappable.
		signupTerms.setText(Html.fromHtml(text));
		signupTerms.setMovementMethod(LinkMovementMethod.getInstance());
		
		//UI
		emailInput = (EditText) v.findViewById(R.id.email_input);
		passwordInput = (EditText) v.findViewById(R.id.pass_input);
		passwordInput.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Enter on key-down hides the keyboard and consumes the event by returning true;
		        // every other key returns false and is handled normally.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&  (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	Utils.hideSoftKeyboard(getActivity(), passwordInput);
		            return true;
		        }
		        return false;
		    }
		});
		
		usernameInput = (EditText) v.findViewById(R.id.username_input);
		
		signupButton = (TextView) v.findViewById(R.id.signup_button);
		signupButton.setText(signupButton.getText().toString().toUpperCase());

		signupButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				signupClicked();

			}
		});
		signupButton.setClickable(true);
		
		cancel = (AppCompatButton) v.findViewById(R.id.close);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (callback != null)
					callback.onSignupCancel();
			}
		});
		

		// gender
		maleTextView = (RadioButton) v.findViewById(R.id.male_txtview);
		maleTextView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					gender = "male";
			}
		});
		
		femaleTextView = (RadioButton) v.findViewById(R.id.female_txtview);
		femaleTextView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					gender="female";
			}
		});
		// Defaults the choice to female; gender itself changes only through the two checked
		// listeners above.
		femaleTextView.setChecked(true);
		
		//datePicker
		v.findViewById(R.id.date_clickable).setOnClickListener(onBirthday);
		birthday = (TextView) v.findViewById(R.id.date);
		
		// Not focusable, so a tap opens the date picker instead of the keyboard.
		birthday.setFocusable(false);
		birthday.setOnClickListener(onBirthday);

	}

	/**
	 * Shared by the date_clickable area and the date text view, so both open the same picker.
	 */
	View.OnClickListener onBirthday = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utils.hideSoftKeyboard(getActivity(), usernameInput);
			Utils.hideSoftKeyboard(getActivity(), emailInput);
			Utils.hideSoftKeyboard(getActivity(), passwordInput);

			final DatePickerDialog dialog = new DatePickerDialog(SignupFragment.this.getActivity());
			dialog.positiveAction(R.string.accept);
			dialog.negativeAction(R.string.cancel);

			// Arguments are (day, month, year) for the earliest, then the latest, selectable date;
			// month is zero-based, matching the GregorianCalendar call below.
			dialog.dateRange(1, 8, 1916, 31, 11, 1999);
			dialog.date(1, 0, 1996);
			dialog.positiveActionClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int y = dialog.getYear();
					int m = dialog.getMonth();
					int d = dialog.getDay();
					java.util.GregorianCalendar c = new java.util.GregorianCalendar(y, m, d);
					java.util.Date date = c.getTime();
					// Locale.US keeps ASCII digits; for example y=1996, m=0, d=1 gives
					// "1996-01-01", the form isValidBirthday later parses.
					String dateStr = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(date);
					birthday.setText(dateStr);
					isSetBirthday = true;
					dialog.dismiss();
				}
			});
			dialog.negativeActionClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a ClassCastException naming
		// the activity.
		try {
			callback = (OnSignupListener) activity;
			Log.d("dx", "Set callback for OnSignupListener from " + activity.toString());
		}
		catch (Exception e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnSignupListener");
		}
	}

	/**
	 * Entered both from signupClicked and from SignupTask's retry, so validation runs again on
	 * every attempt; all arguments must be non-null.
	 */
	public void doSignup(String login, String password, String email,
			String birthday, String gender) {

		// The rest needs the activity and views, so a detached fragment stops here.
		if (!isAdded())
			return;

		boolean isValidPass = password.length() > 0 && Utils.isValidPassword(password);

		// Email is only checked for being non-empty here; its format is checked on the background
		// task.
		if (login.length() > 0 && isValidPass && email.length() > 0 && birthday.length() > 0) {

			// Checks the text shown in the birthday view, not the birthday argument.
			if (!isValidBirthday()) {
				// signupClicked disabled the button, so each failure path must re-enable it.
				signupButton.setClickable(true);
				Utils.showAlert(getActivity(), R.string.invalid_input, R.string.invalid_birthday);
				return;
			}
			
			// Only login is trimmed; signupClicked has already stripped all spaces from email.
			this.login = login.trim();
			this.password = password;
			this.email = email;
			this.birthdayStr = birthday;
			this.gender = gender;

			DEVICE_ID = Utils.getDeviceIdHash(getActivity());
			
			resumeSignUp();
		}
		else {

			signupButton.setClickable(true);
			showInvalidFields();
		}
	}

	private void resumeSignUp() {
		if (!isAdded())
			return;

		// The indeterminate dialog stays up until onPostExecute dismisses it.
		progressDialog = ProgressDialog
				.show(getActivity(), getContext().getString(R.string.signingup_title) + "...",
						getContext().getString(R.string.signingup_message) + "...", true);
		// The order here must match the indexes doInBackground reads: login, password, email,
		// birthday, gender.
		new SignupTask().execute(login, password, email, birthdayStr, gender);
	}

	private class SignupTask extends AsyncTask<String, Void, String> {
		private String login, password, email, birthday, gender;
        
		private boolean needRetry = true;
		/**
		 * Captured when the task is constructed on the UI thread, so the background thread does
		 * not call getActivity itself.
		 */
		private final Activity activity = getActivity();
		
		@Override
		protected String doInBackground(String... loginAndPass) {
			HttpLoader loader = new HttpLoader();
			login = loginAndPass[0];
			password = loginAndPass[1];
			email = loginAndPass[2];
			birthday = loginAndPass[3];
			gender = loginAndPass[4];
			// 15000 ms, i.e. 15 seconds, per request.
			loader.setTimeOutMs(15000);

			String ret = "";
			if (Utils.isValidEmail(email)) {
				needRetry = true;
				// Only the first request after a tap counts as the first sign-up; retries pass
				// false.
				boolean isFirstSignUp = signupAttempts == 0;
				ret = loader.doSignup(activity, login, password, email, birthday, gender, isFirstSignUp, null, null, false);
			}
			else {
				//report the invalid e-mail
				needRetry = false;
				// An email that fails the format check is sent without credentials to the
				// failedEmail endpoint. The invalid-credentials text is then returned, so
				// onPostExecute shows it instead of retrying.
				String url = "/failedEmail.php?";
				HttpLoader l = new HttpLoader();
				l.setNoCredentials(true);
				url += HttpLoader.addUrlEcnodedParameter("email", email, false);
				l.getHttpDataString(url);
				ret = activity.getString(R.string.signup_invalid_credentials);
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String res) {
			if (!isAdded())
				return;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			signupButton.setClickable(true);

			// Empty means the server accepted the sign-up.
			if (res.equals("")) {
				signupDone();
			}
			else {
				// Only an exact match with the connection-error string is treated as retryable.
				boolean isInternetException = getContext().getString(R.string.internet_exception).equals(res);
				signupAttempts++;
				//too many retries, or not a connection error
				if (signupAttempts >= 3 || !isInternetException) {
					// The activity may be gone by now, so dialog failures are only logged.
					try {
						android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity())
								.setIcon(2130838668)
								.setTitle(R.string.app_name)
								.setPositiveButton(R.string.ok, null);
						dialog.setMessage(res).show();
					}
					catch (Exception e) {
						Log.e("SIGNUP", "Can't show message dialog, activity does not exist anymore, error:" + e.toString());
					}
				}
				else {
					// Retries with this task's own copies, which shows a new progress dialog and
					// starts a new task.
					doSignup(login, password, email, birthday, gender);
				}
			}
		}

	}

	/**
	 * Saves the spaces-stripped email, not the username, as the stored login together with the raw
	 * password. It then resets the stored user id and the quit flag, and notifies the host in
	 * order: close sign-up, show the login screen, then pass the credentials.
	 */
	public void signupDone() {
		final String login = emailInput.getText().toString().replace(" ", "");
		final String password = passwordInput.getText().toString();

		startPrefs = getActivity().getSharedPreferences("com.galroro.holo_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = startPrefs.edit();
		edit.putString(Prefs.SAVED_LOGIN, login);
		edit.putString(Prefs.SAVED_PASS, password);
		SharedPreferencesCompat.apply(edit);
		Prefs.storePrefBoolean(getContext(), "is_first_reg", true);

		Toast.makeText(getActivity(), getContext().getString(R.string.success), Toast.LENGTH_SHORT).show();

		UserManager.MY_ID = null;
		MainActivity.isQuitted = false;

		if (callback != null) {
			callback.onSignupCancel();
			callback.showLoginLight();
			callback.onSignupFinish(login, password);
		}
	}

	/**
	 * Sets an error on each field that fails, or null to clear an earlier one. The username is
	 * only checked for emptiness, while email and password also get the format checks used
	 * elsewhere.
	 */
	private void showInvalidFields() {

		String loginStr = usernameInput.getText().length() == 0 ? getString(R.string.invalid_input) : null;
		TextInputLayout loginLayout = (TextInputLayout) getView().findViewById(R.id.username_input_layout);
		loginLayout.setError(loginStr);

		String emailStr = emailInput.getText().toString().replace(" ", "");
		emailStr = emailStr.length() == 0 || !Utils.isValidEmail(emailStr)  ? getString(R.string.invalid_input) : null;
		TextInputLayout emailLayout = (TextInputLayout) getView().findViewById(R.id.email_input_layout);
		emailLayout.setError(emailStr);

		String passStr = passwordInput.getText().toString();
		passStr = passStr.length() == 0 || !Utils.isValidPassword(passStr)  ? getString(R.string.invalid_input) : null;
		TextInputLayout passLayout = (TextInputLayout) getView().findViewById(R.id.pass_input_layout);
		passLayout.setError(passStr);
		  
	}
	
	/**
	 * Empty text yields false; otherwise the yyyy-MM-dd text gets a midnight time appended and
	 * passes when Utils.getYearDiff to now is 16 or more.
	 */
	private boolean isValidBirthday() {
		String birthdayStr = birthday.getText().toString();
		if(birthdayStr.length() != 0) {
	        Date date = Utils.parseDate(birthdayStr + " 00:00:00");
	        Date now = new Date();
	        if (Utils.getYearDiff(date, now) >= 16) {
	        	return true;
	        }
		}
        return false;
	}

	public void signupClicked()
	{
		// Disabled to block repeated taps; every failure path, and onPostExecute, turns it back
		// on.
		signupButton.setClickable(false);
		
		if(!isSetBirthday) {
			signupButton.setClickable(true);
			new AlertDialog.Builder(getActivity())
				.setTitle("Galroro")
				.setMessage("Please set birthday.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                   dialog.dismiss();
	                } 
				})
				.show();
		} else {
			String email = this.emailInput.getText().toString().replace(" ", "");
			// Each tap gets a fresh budget of three attempts.
			signupAttempts = 0;
			doSignup(usernameInput.getText().toString(), passwordInput.getText()
					.toString(), email, birthday
					.getText().toString(), gender);
		}
	}
	
}
