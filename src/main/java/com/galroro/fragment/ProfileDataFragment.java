/*
 * Turns a JSON array of profile field descriptors into labelled rows grouped under category
 * sections, in either a read-only or an editable form. Both row builders clean and convert each
 * stored value: a select index becomes its option text, a checkbox index list becomes comma-joined
 * text, and a date becomes dd/MM/yyyy. Each value TextView is tagged with a FieldData. The click
 * listeners read that tag to open a text, choice, multi-choice, slider, date or intention dialog.
 * On confirm, each listener updates the TextView and profileData, then calls saveProfile on the
 * hosting ProfileEditActivity.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.materialize.R;
import com.rey.material.app.DatePickerDialog;
import com.galroro.ProfileEditActivity;
import com.galroro.GalroroActionBarActivity;
import com.galroro.classes.FieldData;
import com.galroro.manager.MoodIntentionManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileDataFragment extends GalroroAbstractFragment {
	/**
	 * Keeps the most recently shown slider dialog. It is replaced on each slider click.
	 */
	private SliderDialogFragment sliderDialog;
	public LinearLayout categoryContainer;
	/**
	 * Maps a category name to the row container inside that category's section. Each row builder
	 * replaces this field with the map its caller passes in.
	 */
	public HashMap<String, LinearLayout> profileCategories = new HashMap<String, LinearLayout>();
	/**
	 * Field name to current value. The builders fill it with the converted display values. The
	 * edit listeners then overwrite entries with what the user confirms: text, option indexes, or
	 * dates in Utils.formatSimpleDateOnly form.
	 */
	public HashMap<String, String> profileData = new HashMap<String, String>();
	public HashMap<String, String> initialData = new HashMap<String, String>();

	/**
	 * Per-field option lists in display order. Nothing here assigns it, so it must be set before a
	 * select or checkbox row is clicked, because both listeners call get on it.
	 */
	public HashMap<String, ArrayList<String>> sortedProfileFieldOptions;
	/**
	 * JSON key that holds a field's stored value in each descriptor.
	 */
	public static String VALUE_FIELD = "dbvalue";
	String userId;
	/**
	 * Field names that never get a row. The match is exact and case-sensitive, as isSkip shows.
	 */
	public static final String[] skipFields = new String[] { "statusmsg",
			"state", "percent_complete", "age", "horoscope" };

	@Override
	public void onResume() {
		super.onResume();
		// Starts each resume with an empty category map. The row builders then swap in the
		// caller's map.
		profileCategories = new HashMap<String, LinearLayout>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(2130903195, container,
				false);
		categoryContainer = (LinearLayout) v
				.findViewById(2131690015);
		// Shows another user's profile when the launching intent carries extras. If the extras
		// lack "userId", Bundle.getString returns null and userId is null.
		if (getActivity().getIntent().getExtras() != null)
			userId = getActivity().getIntent().getExtras().getString("userId");
		else
			userId = UserManager.MY_ID;
		// The UserManager singleton assigned here is what createEditProfileRows and the listeners
		// query for field descriptions and options.
		um = UserManager.getInstance();
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		try {
			// Clears the support Fragment's private mChildFragmentManager field through reflection
			// on every detach. If that field does not exist or cannot be set, detaching throws a
			// RuntimeException.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the read-only view. Rows with empty values are dropped here, and no click handlers
	 * are attached.
	 */
	public void createProfileRows(String json,
			HashMap<String, LinearLayout> profileCategories, int categoryLayoutId,
			int categoryNameId, int rowContainerId, int rowLayoutId, int rowNameId,
			int rowValueId, int shadowMargin) throws JSONException {
		JSONArray profileArray = null;
		String fullName = "";
		String age = "";
		profileData.clear();
		this.profileCategories = profileCategories;
		try {
			JSONTokener jt = new JSONTokener(json);
			Object val = jt.nextValue();
			// Non-array JSON throws ClassCastException, which is swallowed. profileArray then
			// stays null and nothing is built or changed apart from clearing profileData.
			profileArray = (JSONArray) val;
		} catch (ClassCastException e) {

		}
		if (profileArray != null) {
			JSONObject idInfo = new JSONObject();
			// The synthetic ID row borrows the category of entry 1. The array must hold at least
			// two entries, or get(1) throws JSONException.
			idInfo.put("field_category",
					((JSONObject) profileArray.get(1)).getString("field_category"));
			idInfo.put("field_caption", "ID");
			idInfo.put("field_name", "id");
			idInfo.put("field_type", "text");
			idInfo.put(VALUE_FIELD, userId);
			// Appended last, so the ID row comes after every server-supplied field within its
			// category.
			profileArray.put(profileArray.length(), idInfo);
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			for (int k = 0; k < profileArray.length(); k++) {
				JSONObject profileInfo = (JSONObject) profileArray.get(k);
				String field_category = profileInfo.getString("field_category");
				if (field_category.equals("hidden"))
					continue;
				String field_name = profileInfo.getString("field_name");
				String field_type = "";
				if (profileInfo.has("field_type"))
					field_type = profileInfo.getString("field_type");

				if (field_type.equals("hidden"))
					continue;

				String dbvalue = "";
				if (profileInfo.has(VALUE_FIELD)) {
					dbvalue = profileInfo.getString(VALUE_FIELD);
					// The literal text "null" is how a JSON null arrives through getString, so it
					// is treated as empty.
					if (dbvalue.equals("null"))
						dbvalue = "";
				}
				// Name, age and birthday are captured before the skip check, so "age" feeds the
				// header even though it is in skipFields. A birthday entry later in the array
				// overrides any plain age value.
				if (field_name.equalsIgnoreCase("name")) {
					fullName = dbvalue;
				}
				if (field_name.equalsIgnoreCase("age")) {
					age = dbvalue;
				}
				if (field_name.equalsIgnoreCase("birthday")) {
					age = Utils.getAgeFromBirthday(dbvalue);
				}

				if (isSkip(field_name))
					continue;

				// Empty values are not shown in the read-only profile
				if (TextUtils.isEmpty(dbvalue))
					continue;

				// Creates the category section the first time one of its rows is shown. Categories
				// whose fields are all empty or skipped therefore get no section.
				LinearLayout categoryView = getProfileCategory(
						categoryContainer, profileCategories, categoryLayoutId,
						categoryNameId, li, field_category);

				LinearLayout categoryRowContainer = (LinearLayout) categoryView
						.findViewById(rowContainerId);
				LinearLayout row = (LinearLayout) li.inflate(rowLayoutId, null);
				TextView field_nameTV = (TextView) row.findViewById(rowNameId);
				TextView field_valueTV = (TextView) row.findViewById(rowValueId);
				field_valueTV.setCompoundDrawables(null, null, null, null);
				String field_caption = profileInfo.getString("field_caption");
				String field_desc = ((GalroroActionBarActivity) getActivity())
						.getUserManager().getProfileFieldDesc(field_name);
				field_nameTV.setText(field_caption);
				if (profileInfo.has(VALUE_FIELD)) {
					if (dbvalue.equals("null"))
						dbvalue = "";
					// A select value is an option index, for example "2" becomes the third option
					// text. If parsing or lookup fails, the raw value is kept.
					if (field_type.equals("select")) {
						try {
							int index = Integer.valueOf(dbvalue);
							dbvalue = (String) ((GalroroActionBarActivity) getActivity())
									.getUserManager().getProfileFieldOptions(field_name)
									.get(index);
						} catch (Exception e) {
						}

					}
					// A checkbox value is a JSON index array, for example "[0,2]" with options A,
					// B, C becomes "A, C". On a parse failure, dbvalue keeps whatever was built
					// before the exception.
					if (field_type.equals("checkbox")) {
						try {
							JSONArray checked = new JSONArray(dbvalue);
							dbvalue = "";
							if (checked != null) {
								for (int i = 0; i < checked.length(); i++) {
									int index = checked.getInt(i);
									if (dbvalue.length() > 0)
										dbvalue += ", ";
									dbvalue += (String) ((GalroroActionBarActivity) getActivity())
											.getUserManager()
											.getProfileFieldOptions(field_name).get(index);
								}
							}
						} catch (Exception e) {
						}
					}
					if (field_type.equals("date")) {
						// Dates are stored without a time, so midnight is appended for
						// Utils.parseDate. If parsing yields null, the value TextView gets no text
						// at all.
						Date d = Utils.parseDate(dbvalue + " 00:00:00");
						if (d != null) {
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
							field_valueTV.setText(sdf.format(d));
						}
					} else {
						field_valueTV.setText(dbvalue);
					}
					if (!dbvalue.equals("")) {
						// profileData records the converted display text, not the raw index. A
						// value that became empty shows the placeholder string resource instead.
						profileData.put(field_name, dbvalue);
					} else {
						field_valueTV.setText(2131230958);
					}
				}

				FieldData fd = new FieldData();
				fd.fieldCaption = field_caption;
				fd.fieldDesc = field_desc;
				fd.fieldName = field_name;
				fd.fieldType = field_type;
				// The tag carries everything the click listeners need later, including the
				// original descriptor.
				fd.profileJson = profileInfo;
				field_valueTV.setTag(fd);

				Log.d("dx", "Adding row for " + field_name + "=" + dbvalue);
				categoryRowContainer.addView(row);
			}

			// Header text is the age, then the name, separated by ", ". For example, age "29" with
			// an empty name gives "29". When both are present, it gives "29, " followed by the
			// name.
			String ageName = "";
			if (age.length() > 0) {
				ageName += age;
			}
			if (fullName.length() > 0) {
				if (ageName.length() > 0)
					ageName += ", ";
				ageName += fullName;
			}
			((TextView) getActivity().findViewById(2131689714))
					.setText(ageName);

		}
	}

	/**
	 * Returns the cached row container for a category, or inflates a new section and adds it to
	 * the outer container. The cache holds the inner LinearLayout found by id, while the inflated
	 * root is what gets added to the screen.
	 */
	private LinearLayout getProfileCategory(ViewGroup categoryContainer,
			HashMap<String, LinearLayout> profileCategories, int categoryLayoutId,
			int categoryNameId, LayoutInflater li, String field_category) {
		LinearLayout cat = profileCategories.get(field_category);
		if (cat == null) {
			View v = li.inflate(categoryLayoutId, null, false);
			cat = (LinearLayout) v.findViewById(2131689715);
			TextView name = (TextView) cat.findViewById(categoryNameId);
			Log.d("dx", "Creating category " + field_category);
			name.setText(field_category);
			profileCategories.put(field_category, cat);
			categoryContainer.addView(v);
		}
		return cat;
	}

	/**
	 * Builds the editable view. Unlike the read-only form, it keeps rows with empty values so they
	 * can be filled in. It also appends intention and ID rows and binds a click handler to every
	 * row.
	 */
	public void createEditProfileRows(String json,
			HashMap<String, LinearLayout> profileCategories, int categoryLayoutId,
			int categoryNameId, int rowContainerId, int rowLayoutId, int rowNameId,
			int rowValueId, int shadowMargin) throws JSONException {
		JSONArray profileArray = null;
		String fullName = "";
		String age = "";
		profileData.clear();
		this.profileCategories = profileCategories;
		try {
			JSONTokener jt = new JSONTokener(json);
			Object val = jt.nextValue();
			profileArray = (JSONArray) val;
		} catch (ClassCastException e) {
		}

		// An empty or non-array payload leaves the screen untouched. A one-element array still
		// fails later at get(1).
		if (profileArray == null || profileArray.length() == 0) {
			return;
		}
		// The intention shows the placeholder string resource unless the current self user has a
		// positive intention id. In that case it shows the intention's display text from
		// MoodIntentionManager.
		String currIntention = getContext().getString(2131230958);
		if (um.getSelf() != null && um.getSelf().getIntention() > 0) {
			currIntention = MoodIntentionManager.getInstance(getContext())
					.getIntentionString(um.getSelf().getIntention());
		}
		//Inject mood/intention data
		{
			JSONObject intentionInfo = new JSONObject();
			intentionInfo.put(
					"field_category",
					((JSONObject) profileArray.get(1)).getString("field_category"));
			intentionInfo.put("field_caption", getString(2131230914));
			intentionInfo.put("field_name", "intention");
			intentionInfo.put("field_type", "intention");
			intentionInfo.put(VALUE_FIELD, currIntention);
			// Added before the ID row, so within the shared category the order is server fields,
			// then intention, then ID.
			profileArray.put(intentionInfo);
		}
		
		JSONObject idInfo = new JSONObject();
		idInfo.put("field_category",
				((JSONObject) profileArray.get(1)).getString("field_category"));
		idInfo.put("field_caption", "ID");
		idInfo.put("field_name", "id");
		// Type "id" makes bindEditableView leave this row without a click listener. The value is
		// always the current user's own id.
		idInfo.put("field_type", "id");
		idInfo.put(VALUE_FIELD, UserManager.MY_ID);
		profileArray.put(profileArray.length(), idInfo);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		for (int k = 0; k < profileArray.length(); k++) {
			JSONObject profileInfo = (JSONObject) profileArray.get(k);
			String field_category = profileInfo.getString("field_category");
			if (field_category.equals("hidden"))
				continue;
			String field_name = profileInfo.getString("field_name");
			String field_type = "";
			if (profileInfo.has("field_type"))
				field_type = profileInfo.getString("field_type");

			if (field_type.equals("hidden"))
				continue;

			String dbvalue = "";
			if (profileInfo.has(VALUE_FIELD)) {
				dbvalue = profileInfo.getString(VALUE_FIELD);
				if (dbvalue.equals("null"))
					dbvalue = "";
			}
			if (field_name.equalsIgnoreCase("name")) {
				fullName = dbvalue;
			}
			if (field_name.equalsIgnoreCase("age")) {
				age = dbvalue;
			}
			if (field_name.equalsIgnoreCase("birthday")) {
				age = Utils.getAgeFromBirthday(dbvalue);
			}

			if (isSkip(field_name))
				continue;

			LinearLayout categoryView = getProfileCategory(categoryContainer,
					profileCategories, categoryLayoutId, categoryNameId, li,
					field_category);

			LinearLayout categoryRowContainer = (LinearLayout) categoryView
					.findViewById(rowContainerId);
			LinearLayout row = (LinearLayout) li.inflate(rowLayoutId, null);
			TextView field_nameTV = (TextView) row.findViewById(rowNameId);
			TextView field_valueTV = (TextView) row.findViewById(rowValueId);
			String field_caption = profileInfo.getString("field_caption");
			// Unlike the read-only builder, the field description comes from the UserManager
			// instance assigned in onCreateView.
			String field_desc = um.getProfileFieldDesc(field_name);
			field_nameTV.setText(field_caption);
			if (profileInfo.has(VALUE_FIELD)) {
				if (dbvalue.equals("null"))
					dbvalue = "";
				if (field_type.equals("select")) {
					try {
						int index = Integer.valueOf(dbvalue);
						dbvalue = um.getProfileFieldOptions(field_name).get(
								index);
					} catch (Exception e) {
					}

				}
				if (field_type.equals("checkbox")) {
					try {
						JSONArray checked = new JSONArray(dbvalue);
						dbvalue = "";
						if (checked != null) {
							for (int i = 0; i < checked.length(); i++) {
								int index = checked.getInt(i);
								if (dbvalue.length() > 0)
									dbvalue += ", ";
								dbvalue += um.getProfileFieldOptions(field_name)
										.get(index);
							}
						}
					} catch (Exception e) {
					}
				}
				if (field_type.equals("date")) {
					Date d = Utils.parseDate(dbvalue + " 00:00:00");
					if (d != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
						field_valueTV.setText(sdf.format(d));
					}
				} else {
					field_valueTV.setText(dbvalue);
				}
				if (!dbvalue.equals("")) {
					profileData.put(field_name, dbvalue);
				} else {
					field_valueTV.setText(2131230958);
				}
			}
			FieldData fd = new FieldData();
			fd.fieldCaption = field_caption;
			fd.fieldDesc = field_desc;
			fd.fieldName = field_name;
			fd.fieldType = field_type;
			fd.profileJson = profileInfo;
			field_valueTV.setTag(fd);

			// Binding happens after the tag is set because every listener reads the FieldData from
			// the value TextView at click time.
			bindEditableView(row, field_type, profileInfo, field_valueTV);

			Log.d("dx", "Adding row for " + field_name + "=" + dbvalue);
			categoryRowContainer.addView(row);
		}

		String ageName = "";
		if (age.length() > 0) {
			ageName += age;
		}
		if (fullName.length() > 0) {
			if (ageName.length() > 0)
				ageName += ", ";
			ageName += fullName;
		}
		((TextView) getActivity().findViewById(2131689714))
				.setText(ageName);

	}

	/**
	 * Picks the edit dialog for a row by its field type. Any type not listed falls through to the
	 * free-text popup.
	 */
	private void bindEditableView(View v, String field_type,
			JSONObject profileInfo, TextView field_valueTV) {
		v.setClickable(true);
		if (field_type.equals("select")) {
			v.setOnClickListener(new ProfileChoiceClickListener(profileInfo,
					field_valueTV));
		}
		else if (field_type.equals("date")) {
			v.setOnClickListener(new ProfileDateClickListener(profileInfo,
					field_valueTV));
		}
		else if (field_type.equals("checkbox")) {
			v.setOnClickListener(new ProfileMultipleChoiceClickListener(
					profileInfo, field_valueTV));
		}
		else if (field_type.equals("slider")) {
			v.setOnClickListener(new ProfileSliderClickListener(profileInfo,
					field_valueTV));
		}
		else if (field_type.equals("id")) {
			v.setOnClickListener(null);
		} else if (field_type.equals("intention")) {
			v.setOnClickListener(new ProfileIntentionClickListener(profileInfo, field_valueTV));
		} else {
			v.setOnClickListener(new DefaultProfileEditClickListener(profileInfo, field_valueTV));
		}
	}

	/**
	 * Opens the text popup prefilled with the row's current displayed text.
	 */
	private class DefaultProfileEditClickListener implements android.view.View.OnClickListener {
		private TextView tv;

		public DefaultProfileEditClickListener(JSONObject profileInfo, TextView field_valueTV) {
			tv = field_valueTV;
		}

		@Override
		public void onClick(View v) {
			FieldData fd = (FieldData) tv.getTag();
			String value = tv.getText().toString();
			boolean isNumeric = "slider".equals(fd.fieldType);
			showEditTextPopup(fd.fieldCaption, value, tv, isNumeric, fd.fieldName);
		}
	}

	private class ProfileSliderClickListener implements
			android.view.View.OnClickListener {
		private JSONObject profileInfo;
		private TextView tv;

		public ProfileSliderClickListener(JSONObject profileInfo,
				TextView field_valueTV) {
			tv = field_valueTV;
			this.profileInfo = profileInfo;
		}

		@Override
		public void onClick(View v) {
			// Defaults to a range of 18 to 99 when the descriptor gives none. If one bound parses
			// and the other throws, the parsed bound is kept and the other keeps its default.
			int min = 18;
			int max = 99;
			try {
				if (this.profileInfo.has("field_range_min")) {
					min = Integer.parseInt(this.profileInfo
							.getString("field_range_min"));
				}
				if (this.profileInfo.has("field_range_max")) {
					max = Integer.parseInt(this.profileInfo
							.getString("field_range_max"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			FieldData fd = (FieldData) tv.getTag();
			String val = profileData.get(fd.fieldName);
			// With no stored value, height starts at 160 and weight at 60. Any other field gets
			// "", which fails parsing and falls back to the midpoint. For example, (99 + 18) / 2 =
			// 58.
			if (val == null || val.length() == 0) {
				if ("height".equals(fd.fieldName)) {
					val = "160";
				} else if ("weight".equals(fd.fieldName)) {
					val = "60";
				} else {
					val = "";
				}
			}
			int parsedInt = (max + min) / 2;
			try {
				parsedInt = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				Log.e("PROFILE", "Error for editting field:" + fd.fieldName, e);
			}
			sliderDialog = SliderDialogFragment.newInstance(fd.fieldName,
					fd.fieldCaption, min, max, parsedInt);
			// The dialog gets the value TextView as its extra tag, so the slider result can be
			// written back to this row.
			sliderDialog.setExtraTag(tv);
			sliderDialog.setStyle(0,
					2131427519);
			sliderDialog.show(getFragmentManager(), "slider");
		}

	}

	private class ProfileDateClickListener implements
			android.view.View.OnClickListener {
		private TextView tv;

		public ProfileDateClickListener(JSONObject profileInfo,
				TextView tv) {
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
			FieldData fd = (FieldData) tv.getTag();
			// A missing entry makes this string "null 00:00:00". When Utils.parseDate returns
			// null, the picker opens on today's date.
			String dateStr = profileData.get(fd.fieldName) + " 00:00:00";
			Date d = Utils.parseDate(dateStr);
			if (d == null) {
				d = new Date();
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(d);
			int year = calendar.get(Calendar.YEAR);
			int monthOfYear = calendar.get(Calendar.MONTH);
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

			final DatePickerDialog dialog = new DatePickerDialog(getActivity());
			dialog.positiveAction(2131230998);
			dialog.negativeAction(2131230827);
			// Range bounds are given in the same day, month, year order as date(), with months
			// zero-based as in Calendar.
			dialog.dateRange(1, 8, 1916, 31, 11, 1999);
			dialog.date(dayOfMonth, monthOfYear, year);
			dialog.positiveActionClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int y = dialog.getYear();
					int m = dialog.getMonth();
					int d = dialog.getDay();
					GregorianCalendar c = new GregorianCalendar(y, m, d);
					Date date = c.getTime();
					FieldData fd = (FieldData) tv.getTag();
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
					// The row shows dd/MM/yyyy, but profileData gets Utils.formatSimpleDateOnly's
					// form, so display and stored formats differ.
					String dateStr = sdf.format(date);
					tv.setText(dateStr);

					String newDate = com.galroro.util.Utils.formatSimpleDateOnly(date);
					profileData.put(fd.fieldName, newDate);
					((ProfileEditActivity) getActivity()).saveProfile();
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

	}
	/**
	 * Shows a single-line text dialog for one field. Confirming an empty string removes the field
	 * from profileData and shows the placeholder. Any other text is stored as typed. Both outcomes
	 * then call saveProfile.
	 */
	private void showEditTextPopup(String caption, String initialValue, final TextView tv, boolean isNumeric, final String fieldName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), 2131427519);
		alert = alert.setTitle(caption);
		final EditText input = new EditText(getActivity());
		Utils.dipToPx(getActivity(), 32.0F);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		input.setLayoutParams(llp);
		// The placeholder text is not real content, so the input starts blank when the row shows
		// it.
		input.setText(initialValue.equals(getString(2131230958)) ? "" : initialValue);
		input.setSingleLine();
		if (isNumeric) {
		    input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		    input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		float dpi = getActivity().getResources().getDisplayMetrics().density;
		// Padding is converted from dp with the screen density. For example, density 2.0 gives 32
		// px horizontal and 16 px vertical.
		alert = alert.setView(input, (int) (16 * dpi), (int) (8 * dpi), (int) (16 * dpi), (int) (8 * dpi));
		alert = alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String changedVal = input.getText().toString();
				if (changedVal.equals("")) {
					tv.setText(2131230958);
					profileData.remove(fieldName);
				} else {
					tv.setText(changedVal);
					profileData.put(fieldName, changedVal);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
				((ProfileEditActivity) getActivity()).saveProfile();
			}
		});
		AlertDialog dialog = alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//Remove keyboard
				InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		}).show();
		// Index -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Their colours can
		// only be set after show(), once the buttons exist.
		dialog.getButton(-1).setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
		dialog.getButton(-2).setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
		input.setSelection(input.getText().length());
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the focused input can be typed into at once. Both
		// buttons hide it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Multi-select editor. It shows the options in sorted order and pre-ticks those already in the
	 * row text. It stores the ticked options as their unsorted indexes.
	 */
	private class ProfileMultipleChoiceClickListener implements android.view.View.OnClickListener {

		private TextView tv;
		private boolean[] checked;

		public ProfileMultipleChoiceClickListener(JSONObject profileInfo, TextView tv) {
			this.tv = tv;
		}

		@Override
		public void onClick(View arg0) {
			FieldData fd = (FieldData) tv.getTag();
			if (fd != null) {
				ArrayList<String> fieldOptions = um.getProfileFieldOptions(fd.fieldName);
				ArrayList<String> sortedOptions = sortedProfileFieldOptions.get(fd.fieldName);
				// The items array is sized from the unsorted list but filled from the sorted one,
				// so both lists must have the same length.
				String[] items = new String[fieldOptions.size()];
				if (sortedOptions == null)
					sortedOptions = fieldOptions;
				if (sortedOptions.size() == 0)
					return;
				for (int i = 0; i < sortedOptions.size(); i++) {
					items[i] = sortedOptions.get(i);
				}
				checked = new boolean[items.length];
				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), 2131427519);
				ab = ab.setTitle(fd.fieldCaption);
				// Pre-ticks options by splitting the displayed text on ", ". This assumes no
				// option text itself contains ", ".
				String[] previousChecked = tv.getText().toString().split(", ");
				for (int i = 0; i < previousChecked.length; i++) {
					String currentValue = previousChecked[i];
					for (int k = 0; k < items.length; k++) {
						if (items[k].equals(currentValue)) {
							checked[k] = true;
							break;
						}
					}
				}
				ab = ab.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which, boolean isChecked) {
										checked[which] = isChecked;
									}
								});
				AlertDialog dialog = ab.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										FieldData fd = (FieldData) tv.getTag();
										String textValue = "";
										String sendData = "";
										for (int i = 0; i < checked.length; i++) {
											if (checked[i]) {
												String sortedText = items[i];
												int selectedUnsortedIndex = i;
												// Maps each ticked sorted entry back to its index in
												// the unsorted list. For example, options [A, B, C]
												// sorted as [C, A, B], with C and B ticked, store
												// "2, 1" and display "C, B".
												for (int j = 0; j < fieldOptions.size(); j++) {
													if (fieldOptions.get(j).equals(sortedText)) {
														selectedUnsortedIndex = j;
														break;
													}
												}
												if (textValue.length() > 0)
													textValue += ", ";

												if (sendData.length() > 0)
													sendData += ", ";
												textValue += sortedText;
												sendData += selectedUnsortedIndex;

											}

										}
										// Stored as a comma-separated index list, not the JSON
										// array form the builders read.
										profileData.put(fd.fieldName, sendData);
										tv.setText(textValue);
										((ProfileEditActivity) getActivity()).saveProfile();
										dialog.dismiss();
									}
								}).setNegativeButton(getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
				dialog.getButton(-1).setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
				dialog.getButton(-2).setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
			}
		}

	}

	private class ProfileIntentionClickListener implements View.OnClickListener {
		private TextView tv;
		private JSONObject profileInfo;
		private int selectedIndex;

		public ProfileIntentionClickListener(JSONObject profileInfo,
				TextView tv) {
			this.profileInfo = profileInfo;
			this.tv = tv;
		}

		@Override
		public void onClick(View arg0) {
			FieldData tag = (FieldData) tv.getTag();
			// Position 0 of the intention list is replaced by the placeholder string, so
			// intentions[0].text is never offered. Indexes 1 and up line up with
			// MoodIntentionManager's array.
			MoodIntentionManager.IconTextItem[] intentions = MoodIntentionManager.getInstance(getContext()).getIntentions();
			int size = intentions.length;
			if (size == 0) {
				return;
			}
			final String[] items = new String[size];
            final String resetValueStr = getContext().getString(2131230958);
            items[0] = resetValueStr;
			for (int i = 1; i < size; i++) {
				items[i] = intentions[i].text;
			}
			AlertDialog.Builder ab = new AlertDialog.Builder(
					ProfileDataFragment.this.getActivity(),
					2131427519);

			String title = "";
			try {
				title = profileInfo.getString("field_caption");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			ab.setTitle(title);
			String currentValue = tv.getText().toString();
			// Preselects by matching the row text. When the edit builder showed the placeholder or
			// an unmatched text, the selection stays at 0.
			int selected = 0;
			for (int k = 0; k < size; k++) {
				if (items[k].equals(currentValue)) {
					selected = k;
					break;
				}
			}
			selectedIndex = selected;
			ab.setSingleChoiceItems(items, selected,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							selectedIndex = whichButton;
						}
					})
					.setPositiveButton(
							getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FieldData fd = (FieldData) tv.getTag();
									String selectedVal = items[selectedIndex];
									// Choosing the placeholder clears the row text and stores
									// "NULL". Any other choice stores its index, for example item
									// 3 stores "3".
									tv.setText(resetValueStr.equals(selectedVal) ? "" : selectedVal);
									int selectedUnsortedIndex = selectedIndex;
									profileData.put(fd.fieldName,
                                            resetValueStr.equals(selectedVal) ? "NULL" : ("" + selectedUnsortedIndex));
									Log.d("ProfileView", "Setting Intention as "+selectedIndex);
									((ProfileEditActivity) getActivity())
											.saveProfile();
									dialog.dismiss();
								}
							}).setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			ab.show();
		}
	}
	
	/**
	 * Single-select editor. Non-gender fields get the placeholder as an extra first item so the
	 * value can be cleared. Gender lists only its real options.
	 */
	private class ProfileChoiceClickListener implements View.OnClickListener {

		private JSONObject profileInfo;
		private TextView tv;
		private String[] items;
		private int selectedIndex;

		public ProfileChoiceClickListener(JSONObject profileInfo,
				TextView tv) {
			this.profileInfo = profileInfo;
			this.tv = tv;
		}

		@Override
		public void onClick(View arg0) {
			FieldData fd = (FieldData) tv.getTag();
			final ArrayList<String> fieldOptions = um
					.getProfileFieldOptions(fd.fieldName);
			ArrayList<String> sortedOptions = sortedProfileFieldOptions
					.get(fd.fieldName);
			if (sortedOptions == null)
				sortedOptions = fieldOptions;
			int size = fieldOptions.size();
			if (size == 0)
				return;

            final String resetValueStr = getContext().getString(2131230958);
			String title = "";

		    if (!fd.fieldName.equals("gender")) {
				// Sorted options are shifted up by one to make room for the placeholder at index
				// 0.
				items = new String[size+1];
                items[0] = resetValueStr;
				for (int i = 1; i < size+1; i++) {
					items[i] = sortedOptions.get(i - 1);
				}
				try {
					title = profileInfo.getString("field_caption");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String currentValue = tv.getText().toString();
				int selected = 0;
				for (int k = 0; k < size+1; k++) {
					if (items[k].equals(currentValue)) {
						selected = k;
						break;
					}
				}
				selectedIndex = selected;
			} else {
				// special case for GENDER
				items = new String[size];
				for (int i = 0; i < size; i++) {
					items[i] = sortedOptions.get(i);
				}
				try {
					title = profileInfo.getString("field_caption");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String currentValue = tv.getText().toString();
				int selected = 0;
				for (int k = 0; k < size; k++) {
					if (items[k].equals(currentValue)) {
						selected = k;
						break;
					}
				}
				selectedIndex = selected;
			}

			AlertDialog.Builder ab = new AlertDialog.Builder(
					ProfileDataFragment.this.getActivity(),
					2131427519);
			ab.setTitle(title);
			ab.setSingleChoiceItems(items, selectedIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							selectedIndex = whichButton;
						}
					})
					.setPositiveButton(
							getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FieldData fd = (FieldData) tv.getTag();
									String selectedVal = items[selectedIndex];
									tv.setText(resetValueStr.equals(selectedVal) ? "" : selectedVal);
									int selectedUnsortedIndex = selectedIndex;
									// Converts the chosen text back to its index in the unsorted
									// list. For example, options ["b", "a"] sorted as ["a", "b"]
									// show [placeholder, "a", "b"], and picking "a" at position 1
									// stores "1". If no text matches, the dialog position itself
									// is stored.
									for (int i = 0; i < fieldOptions.size(); i++) {
										if (fieldOptions.get(i).equals(
												selectedVal)) {
											selectedUnsortedIndex = i;
											break;
										}
									}
									profileData.put(fd.fieldName, resetValueStr.equals(selectedVal) ? "NULL" : ("" + selectedUnsortedIndex));
									((ProfileEditActivity) getActivity()).saveProfile();
									dialog.dismiss();
								}
							}).setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			ab.show();
		}
	}


	/**
	 * Linear scan of skipFields. It returns true only for an exact, case-sensitive match.
	 */
	private boolean isSkip(String field_name) {
		boolean skip = false;
		for (String field : skipFields) {
			if (field.equals(field_name)) {
				skip = true;
				break;
			}
		}
		return skip;
	}
}
