/*
 * Builds a search filter screen in which basic criteria (gender, age range, country, language,
 * intention and online status) live in filterParams and are edited with spinners and gender
 * buttons. Extra profile-field criteria live in the static searchData map and are edited through
 * per-row dialogs. initAttributes restores the previous query string from the "last_search"
 * preference into filterParams, and initControls wires the widgets and applies the restored
 * values. Two background tasks then load the country and language lists and the user's own profile
 * field definitions, which become the extra rows. On save, onSaveClicked joins both maps into one
 * query string, stores it with the search script to call, and returns it to the calling activity.
 */
package com.galroro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.classes.FieldData;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;
import com.galroro.widget.RangeSeekBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchFilterFragment extends GalroroAbstractFragment {

    private TextView maleTextView;
    private TextView femaleTextView;
    private TextView bothTextView;
    private Spinner countrySelector;
    private Spinner languageSelector;
    private Spinner intentionSelector;
    private Spinner statusSelector;
    private Spinner ageMinSelector;
    private Spinner ageMaxSelector;
    private TextView genderSummaryTextView;
    /**
     * Basic filter values keyed by query parameter name; also holds every other key=value pair
     * restored from the last search (such as "heightMin"), which only seeds the profile rows.
     */
    private HashMap<String, String> filterParams;
    /**
     * Country names for the spinner; index 0 is always the "any" entry, so spinner positions are
     * offset by one from the server list.
     */
    private ArrayList<String> countries;
    /**
     * Age strings from R.array.ages; both age spinners use positions in this list, and every entry
     * must parse as an int for the age listeners.
     */
    private ArrayList<String> ages;
    /**
     * Language option captions with "any" prepended at index 0, so spinner position p means option
     * index p-1.
     */
    private ArrayList<String> languages;
    /**
     * Only these keys are emitted by composeFilterParams; any other restored key is ignored there.
     */
    private String[] normalParamArr = new String[]{"gender","ageMin","ageMax","country","lang","intention","online"};
    private ArrayList<String> normalParams;
    /**
     * Profile field names grouped by category; the outer index i selects categoryCaptions.get(i),
     * so category_captions needs at least as many entries as there are groups, and row order
     * inside a category follows these arrays.
     */
    private String[][] fields = new String[][] {
            new String[] { "height", "weight", "bodytype", "haircolor", "eyecolor" },
            new String[] { "relstatus", "education", "religion", "smoking", "drinking", "ethnicity" },
            new String[] { "children", "pets", "income", "sexorient" }
    };
    private ArrayList<String> categoryCaptions;

    private LinearLayout categoryContainer;
    /**
     * Category view per caption, created on first use by getProfileCategory and reused for later
     * rows of that caption.
     */
    private HashMap<String, LinearLayout> searchCategories = new HashMap<String, LinearLayout>();
    /**
     * Static so the static nested dialog classes can update it; maps field name to value:
     * "min-max" for sliders, option index for select and checkbox, formatted date for dates, raw
     * text otherwise.
     */
    private static HashMap<String, String> searchData = new HashMap<String, String>();
    /**
     * Static for the same reason as searchData; maps field name to its FieldData and is looked up
     * through the tag of a row's value view.
     */
    private static HashMap<String, FieldData> fieldData = new HashMap<String, FieldData>();



    @Override
    protected int getViewLayoutId() {
        return R.layout.search_filter;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // With no stored search the empty string splits into one empty element, which fails the
        // two-part check below, so the defaults stay.
        String lastSearchParam = Prefs.getPrefString(getContext(), "last_search", "");
        Log.d("SearchFilter", "Parsing params from last call:"+lastSearchParam);

        filterParams = new HashMap<String, String>();
        // The static maps outlive this fragment instance; clearing them keeps entries from an
        // earlier screen out of the next composed query.
        searchData.clear();
        fieldData.clear();
        String []ageArr = getResources().getStringArray(R.array.ages);
        ages = new ArrayList<String>(Arrays.asList(ageArr));
        // Set default age range
        filterParams.put("ageMin", String.valueOf(18));
        filterParams.put("ageMax", String.valueOf(99));
        // Defaults to the opposite of the user's own gender; if that is unknown no gender key is
        // set, and selectGender later ignores the resulting null.
        if (um.getSelf()!=null && um.getSelf().getGender()!=null) {
            if (um.getSelf().getGender().equals("female"))
                filterParams.put("gender", "male");
            else
                filterParams.put("gender", "female");
        }

        normalParams = new ArrayList<>(Arrays.asList(normalParamArr));

		// Parse previous filter values from search parameter
		String []paramArr = lastSearchParam.split("&");
		for (String s : paramArr) {
			// Fragments such as "a" or "a=b=c" are skipped; values are kept exactly as stored, so
			// country stays URL-encoded, which setServerSpinnerValues relies on.
			String []kv = s.split("=");
			if (kv.length==2) {
                filterParams.put(kv[0], kv[1]);
			}
		}

		// Category captions for each profile category
        categoryCaptions = new ArrayList<String>();
        // The TypedArray is recycled after reading, as the framework requires.
        TypedArray categoryValueArray = getResources().obtainTypedArray(R.array.category_captions);
        for (int i = 0; i < categoryValueArray.length(); i++) {
            String value = categoryValueArray.getString(i);
            this.categoryCaptions.add(value);
        }
        categoryValueArray.recycle();
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);

        maleTextView = (TextView) v.findViewById(R.id.iam_male);
        femaleTextView = (TextView) v.findViewById(R.id.iam_female);
        bothTextView = (TextView) v.findViewById(R.id.iam_both);
        bothTextView = (TextView) v.findViewById(R.id.iam_both);
        genderSummaryTextView = (TextView) v.findViewById(R.id.gender_summary);
        categoryContainer = (LinearLayout) v.findViewById(R.id.list);

        // The clicked view's tag string is passed on; selectGender only highlights for "male",
        // "female" or "both".
        View.OnClickListener genderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               selectGender(view.getTag().toString());
            }
        };
        maleTextView.setOnClickListener(genderClickListener);
        femaleTextView.setOnClickListener(genderClickListener);
        bothTextView.setOnClickListener(genderClickListener);
        // Applies the restored or default gender before the spinners are set up.
        selectGender(filterParams.get("gender"));

        countrySelector = (Spinner) v.findViewById(R.id.filter_country);
        countrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos,long id) {
                // The listener can fire before FetchSelectorDataTask has filled countries, so the
                // list is checked first.
                if (countries != null && countries.size() > pos) {
                    Log.d("SearchFilter", "Selected country index: " + pos + ", text: " + countries.get(pos));
                    // Position 0 is "any" and drops the filter; other names are stored URL-encoded
                    // so they can be appended to the query as is, e.g. "New Zealand" becomes
                    // "New+Zealand".
                    if (pos>0) {
                        try {
                            filterParams.put("country", URLEncoder.encode(countries.get(pos),"UTF-8") );
                        }catch (UnsupportedEncodingException ex) {
                            // If encoding fails the country filter is dropped rather than sent
                            // unencoded.
                            filterParams.remove("country");
                        }
                    } else
                        filterParams.remove("country");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        languageSelector = (Spinner) v.findViewById(R.id.filter_languages);
        languageSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (languages != null && languages.size() > pos) {
                    Log.d("SearchFilter", "Selected language index: " + pos + ", text: " + languages.get(pos));
                    // Stores the index into the option list without the "any" entry: position 3
                    // gives lang=2.
                    if (pos>0)
                        filterParams.put("lang",String.valueOf(pos-1));
                    else
                        filterParams.remove("lang");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        intentionSelector = (Spinner) v.findViewById(R.id.filter_intention);
        intentionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                Log.d("SearchFilter", "Selected intention index: " + pos);
                // Same offset as language: position 1 gives intention=0, position 0 removes the
                // filter.
                if (pos>0)
                    filterParams.put("intention",String.valueOf(pos-1));
                else
                    filterParams.remove("intention");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        statusSelector = (Spinner) v.findViewById(R.id.filter_status);
        statusSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (countries != null) {
                    Log.d("SearchFilter", "Selected filter index: " + pos);
                    // Only position 1 sets online=true; every other position removes the key.
                    if (pos == 1)
                        filterParams.put("online","true");
                    else
                        filterParams.remove("online");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ageMinSelector = (Spinner) v.findViewById(R.id.filter_ageMin);
        ageMinSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Stores the chosen age, then keeps min no greater than max: with ageMax 30 and a
                // pick of 40, ageMax becomes "40" and the max spinner is moved to "40"; when that
                // spinner's listener then fires it finds min equal to max and changes nothing
                // more.
                if (ages != null) {
                    Log.d("SearchFilter", "Selected ageMin index: " + pos + ", text: " + ages.get(pos));
                    if (pos>=0) {
                        filterParams.put("ageMin",ages.get(pos));
                        int ageMin = Integer.parseInt(filterParams.get("ageMin"));
                        int ageMax = Integer.parseInt(filterParams.get("ageMax"));
                        if (ageMin>ageMax) { // Change max selection
                            filterParams.put("ageMax", String.valueOf(ageMin));
                            ageMaxSelector.setSelection(ages.indexOf(String.valueOf(ageMin)));
                        }
                    } else
                        filterParams.remove("ageMin");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ageMaxSelector = (Spinner) v.findViewById(R.id.filter_ageMax);
        ageMaxSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Mirror of the ageMin listener: lowering max below min pulls min down to the same
                // age.
                if (ages != null) {
                    Log.d("SearchFilter", "Selected ageMax index: " + pos + ", text: " + ages.get(pos));
                    if (pos>=0) {
                        filterParams.put("ageMax",ages.get(pos));
                        int ageMin = Integer.parseInt(filterParams.get("ageMin"));
                        int ageMax = Integer.parseInt(filterParams.get("ageMax"));
                        if (ageMin>ageMax) {  // Change min selection
                            filterParams.put("ageMin",String.valueOf(ageMax));
                            ageMinSelector.setSelection(ages.indexOf(String.valueOf(ageMax)));
                        }
                    } else
                        filterParams.remove("ageMax");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores widgets whose contents do not depend on downloaded lists; country and language
        // wait for setServerSpinnerValues.
        setOfflineSpinnerValues();

        // Loads the user's own profile definition in the background to build the extra filter
        // rows.
        new CreateProfileTask().execute();
    }

    private class CreateProfileTask extends GalroroTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String json = "";
            try {
                // On failure the empty string is passed on to onPostExecute.
                json = um.queryProfile(UserManager.MY_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            try {
                // Passes this screen's layout ids and a separator margin of 0 to the generic row
                // builder.
                createProfileRows(json,categoryContainer,searchCategories,R.layout.search_category,
                        R.id.category_title,R.id.category_rows,R.layout.search_category_row,
                        R.id.profile_info_field,R.id.profile_info_value,0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    protected void initData() {
        super.initData();
        // Starts loading the country and language lists that the country and language spinners
        // need.
        FetchSelectorDataTask fsdt = new FetchSelectorDataTask();
        fsdt.execute();
    }

    public class FetchSelectorDataTask extends AsyncTask<Void, Void, Void> {
        private Context ctx;

        @Override
        protected void onPreExecute() {
            // Application context is taken on the UI thread before the background work starts and
            // is used for caching and string lookups.
            ctx = getContext().getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fetches the country list; an empty response falls back to the cached copy, a
            // non-empty one refreshes the cache under id "0". The response is expected to be a
            // JSON array of strings.
            String uri = "/search/getCountries.php";
            String resp = loader.getHttpDataString(uri);
            loader.setTimeOutMs(3000);
            String allIds = "0";
            if (TextUtils.isEmpty(resp)) {
                resp = CacheManager.getInstance().getCachedData(ctx, uri, allIds);
            } else {
                CacheManager.getInstance().setCachedData(ctx, uri, resp, allIds);
            }

            // A parse error leaves whatever was read so far; "any" is then always inserted at
            // index 0.
            countries = new ArrayList<String>();
            if (!TextUtils.isEmpty(resp)) {
                try {
                    JSONArray arr = new JSONArray(resp);
                    for (int k = 0; k < arr.length(); k++) {
                        countries.add(arr.getString(k));
                    }
                } catch (JSONException e) {
                    // NOP
                }

            }
            countries.add(0, ctx.getString(R.string.any));

            try {
                um.initCacheProfileData(getContext());
                languages = new ArrayList<String>();
                ArrayList<String> laguagesOptions = um.getProfileFieldOptions("languages");
                // An empty option list means no profile is cached yet, so the own profile is
                // queried and the cache rebuilt before reading again.
                if (laguagesOptions.size()==0) { // No local profile cached yet
                    um.queryProfile(HttpLoader.getMyId(getContext()));   // Get myself from server
                    um.initCacheProfileData(getContext());
                    laguagesOptions = um.getProfileFieldOptions("languages");
                }
                languages.addAll(laguagesOptions);
                // Errors are swallowed here. On failure languages is left with only the "any"
                // entry.
                languages.add(0, getString(R.string.any));
            } catch (Exception e) {
                // Any failure leaves only the "any" entry so the spinner still has something to
                // show.
                languages = new ArrayList<String>();
                languages.add(0, ctx.getString(R.string.any));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The fragment may have been detached while loading; widgets are only touched while it
            // is added.
            if (isAdded()) {
                ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getContext(), R.layout.row_country, countries);
                countryAdapter.setDropDownViewResource(R.layout.row_country_dropdown);
                countrySelector.setAdapter(countryAdapter);

                ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getContext(), R.layout.row_country, languages);
                languageAdapter.setDropDownViewResource(R.layout.row_country_dropdown);
                languageSelector.setAdapter(languageAdapter);

                // Runs after the adapters are set, because setSelection needs the items in place.
                setServerSpinnerValues();
            }

        }
    }

    /**
     * Null or empty values are ignored; any other string is stored, but only the three known
     * values change the highlight and summary.
     */
    private void selectGender(String gender) {

        if (!TextUtils.isEmpty(gender)) {
            filterParams.put("gender", gender);

            // All three are reset first so only the chosen one ends up highlighted.
            maleTextView.setBackgroundResource(R.drawable.rectangle_shape_white);
            femaleTextView.setBackgroundResource(R.drawable.rectangle_shape_white);
            bothTextView.setBackgroundResource(R.drawable.rectangle_shape_white);
            if (gender.equals("male")) {
                maleTextView.setBackgroundResource(R.drawable.rectangle_shape_pink);
                genderSummaryTextView.setText(R.string.filter_male);
            }
            else if (gender.equals("female")) {
                femaleTextView.setBackgroundResource(R.drawable.rectangle_shape_pink);
                genderSummaryTextView.setText(R.string.filter_female);
            }
            else if (gender.equals("both")) {
                bothTextView.setBackgroundResource(R.drawable.rectangle_shape_pink);
                genderSummaryTextView.setText(getContext().getString(R.string.filter_male)+" & "+getContext().getString(R.string.filter_female));
            }
        }
    }

    /**
     * Joins the basic and extra parts with "&" only when both are non-empty, e.g.
     * "gender=female&ageMin=18" and "heightMin=150&heightMax=180" give one combined string.
     */
    public void onSaveClicked() {


        Log.d("SearchFilter", "Composing search filter params");
        String filterParam = composeFilterParams();
        String superParam = composeSuperParams();
        String fullParams;
        if (filterParam.length()>0 && superParam.length()>0)
            fullParams = filterParam+"&"+superParam;
        else
            fullParams = filterParam+superParam;
        Log.d("SearchFilter", "Filter param = " + filterParam);
        Log.d("SearchFilter", "Super param = " + superParam);
        Log.d("SearchFilter", "Full param = " + fullParams);
        // Any extra profile criteria route the next search to the super-search script instead of
        // the advanced one.
        if (superParam.length()>0)
            Prefs.storePrefString(getContext(), "last_search_script","/search/superSearch.php?limit=24");
        else
            Prefs.storePrefString(getContext(), "last_search_script","/search/mobileAdvSearchNew.php?limit=24");
        // Stored so initAttributes can restore exactly this filter next time.
        Prefs.storePrefString(getContext(),"last_search",fullParams);
        Intent intent = new Intent();
        intent.putExtra("params", fullParams);
        // The query string goes back in the "params" extra and the activity closes.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * HashMap iteration order is unspecified, so parameter order in the result can vary; only keys
     * listed in normalParams are emitted.
     */
    private String composeFilterParams() {
        String ret = "";
        for (String key : filterParams.keySet()) {
            if (normalParams.contains(key)) {
                Log.d("SearchFilter", key + " = " + filterParams.get(key));
                if (!TextUtils.isEmpty(ret))
                   ret+="&";
               ret+=key + "=" + filterParams.get(key);
            }
        }
        return ret;
    }

    /**
     * Sliders expand into a Min/Max pair: "150-180" for height gives
     * "heightMin=150&heightMax=180", which initAttributes later reads back into filterParams.
     * Every searchData key has a fieldData entry because createProfileRows registers both for the
     * same field.
     */
    private String composeSuperParams() {
        String fieldType;
        String value;
        String ret = "";
        for (String key : searchData.keySet()) {
            fieldType = fieldData.get(key).fieldType;
            value = searchData.get(key);
            Log.d("SearchFilter"," - "+key+"["+fieldType+"]="+value);
            if (ret.length()>0)
                ret+="&";
            if (fieldType.equals("slider")) {
                String []minMax = value.split("-");
                ret+=String.format(Locale.US,"%sMin=%s&%sMax=%s",key,minMax[0],key,minMax[1]);
            } else {
                ret += key + "=" + value;
            }
        }
        return ret;
    }

    /**
     * Restores only widgets with fixed contents; an intention value that is not a number is logged
     * and ignored.
     */
    private void setOfflineSpinnerValues() {
        for (String key : filterParams.keySet()) {
            String value = filterParams.get(key);
            if (key.equals("gender")) {
                selectGender(value);
            } else if (key.equals("intention")) {
                try {
                    intentionSelector.setSelection(Integer.parseInt(value) + 1);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (key.equals("online")) {
                // Any stored online value selects position 1.
                statusSelector.setSelection(1);
            } else if (key.equals("ageMin")) {
                // Selects the age entry that equals the stored string; an age not in the list
                // leaves the spinner unchanged.
                for (String age : ages) {
                    if (value.equals(age)) {
                        ageMinSelector.setSelection(ages.indexOf(age));
                        break;
                    }
                }
            } else if (key.equals("ageMax")) {
                for (String age : ages) {
                    if (value.equals(age)) {
                        ageMaxSelector.setSelection(ages.indexOf(age));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Restores the spinners whose contents come from FetchSelectorDataTask.
     */
    private void setServerSpinnerValues() {
        for (String key : filterParams.keySet()) {
            String value = filterParams.get(key);
            if (key.equals("country")) {
                for (String country : countries) {
                    try {
                        // Stored countries are URL-encoded, so each name is encoded the same way
                        // before comparing.
                        String encodedCountry = URLEncoder.encode(country,"UTF-8");
                        if (value.equals(encodedCountry)) {
                            countrySelector.setSelection(countries.indexOf(country));
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            } else if (key.equals("lang")) {
                try {
                    // Stored index plus one skips the "any" entry; out-of-range values are
                    // ignored.
                    int pos = Integer.parseInt(value) + 1;
                    if (pos < languages.size())
                        languageSelector.setSelection(pos);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if (key.equals("online")) {
                statusSelector.setSelection(1);
            } else if (key.equals("ageMin")) {
                for (String age : ages) {
                    if (value.equals(age)) {
                        ageMinSelector.setSelection(ages.indexOf(age));
                        break;
                    }
                }
            } else if (key.equals("ageMax")) {
                for (String age : ages) {
                    if (value.equals(age)) {
                        ageMaxSelector.setSelection(ages.indexOf(age));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds one row per visible profile field the filter supports, grouped into category views
     * inside categoryContainer; the ids and margin let the caller choose layouts. Does nothing if
     * the fragment is not attached.
     */
    public void createProfileRows(String json, ViewGroup categoryContainer,
			HashMap<String, LinearLayout> profileCategories,
			int categoryLayoutId, int categoryNameId,
			int rowContainerId,int rowLayoutId, int rowNameId, int rowValueId, int separatorMargin) throws JSONException {
        if (!isAdded())
            return;
		// JSON is array or string
		JSONArray profileArray = null;
		String rawValue = null;
        // Cleared so searchData is rebuilt only from the values restored into filterParams.
        searchData.clear();
		try {
			// nextValue can return an object, string or other value; anything other than an array
			// throws ClassCastException and is handled as an error response.
			profileArray = (JSONArray) new JSONTokener(json).nextValue();
		} catch (ClassCastException e) {
			rawValue = json;
		}

		if (rawValue != null) { // not an array
			Log.e("DEBUG",String.format(Locale.US, "Invalid json response: [%s]", json));
			String err = loader.getJsonValue(rawValue, "error");
			String msg;
			// A "log in first" error gets its own message; any other response is shown raw with a
			// suffix.
			if ("log in first".equals(err))
				msg = getString(R.string.wrong_login_first);
			else
				msg = rawValue + getString(R.string.scrap_msg);

			try {
				new AlertDialog.Builder(getActivity())
						.setTitle("Problem reading profile:").setMessage(msg)
						.setPositiveButton(R.string.ok, null)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming the error closes the activity.
										getActivity().finish();
									}
								}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (profileArray != null) {

			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Main categories
			for (int i = 0; i < fields.length; i++) {
				for (String field : fields[i]) {

					for (int k = 0; k < profileArray.length(); k++) {
						JSONObject profileInfo = (JSONObject) profileArray.get(k);
						String fieldName = profileInfo.getString("field_name");
						if (fieldName.equals(field)
								&& !profileInfo.getString("field_category").equals("hidden")) {

							String categoryName = categoryCaptions.get(i);
							String fieldType = "";
                            // A missing field_type stays "", which bindEditableView treats as a
                            // free-text field.
                            if (profileInfo.has("field_type"))
							    fieldType = profileInfo.getString("field_type");
							if (fieldType.equals("hidden"))
								continue;

							LinearLayout categoryView = getProfileCategory(categoryContainer, profileCategories,
									categoryLayoutId, categoryNameId, li, categoryName);
							LinearLayout categoryRowContainer = (LinearLayout) categoryView.findViewById(rowContainerId);
							int catNumRows = categoryRowContainer.getChildCount();
							// A divider goes before every row except the first in a category.
							if (catNumRows > 0) { // add separator
								ImageView img = new ImageView(getContext());
								img.setImageResource(R.drawable.category_divider);
								img.setScaleType(ImageView.ScaleType.FIT_XY);
								img.setAlpha(0x90);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0,separatorMargin,0,separatorMargin);
								img.setLayoutParams(lp);
								categoryRowContainer.addView(img);
							}

							LinearLayout row = (LinearLayout) li.inflate(rowLayoutId, null);
							TextView rowName = (TextView) row.findViewById(rowNameId);
							TextView rowValue = (TextView) row.findViewById(rowValueId);
							String fieldCaption = profileInfo.getString("field_caption");
							rowName.setText(fieldCaption);

							// "any" is shown unless a restored value replaces it.
							String fieldValue = getString(R.string.any);

                            if(android.os.Debug.isDebuggerConnected())    android.os.Debug.waitForDebugger();
							if (fieldType.equals("slider")) {
								// Both bounds must have been restored: heightMin=150 and
								// heightMax=180 show "150-180" and put that pair back into
								// searchData.
								if ( filterParams.containsKey(fieldName+"Min") && filterParams.containsKey(fieldName+"Max") ) {
                                    fieldValue=filterParams.get(fieldName+"Min")  + "-" + filterParams.get(fieldName+"Max");
                                    rowValue.setTextColor(getResources().getColor(R.color.dark_rose));
                                    searchData.put(fieldName,fieldValue);
                                }
                            }
							else {
                                // Set single selection values
								if ( filterParams.containsKey(fieldName))  {
									fieldValue =  filterParams.get(fieldName);
                                    rowValue.setTextColor(getResources().getColor(R.color.dark_rose));
									// The stored value is an option index; the row shows the
									// option text while searchData keeps the index. A non-numeric
									// value is shown as is.
									if (fieldType.equals("select") || fieldType.equals("checkbox")) {
										ArrayList<String> fieldOptions = um.getProfileFieldOptions(fieldName);
                                        searchData.put(fieldName,fieldValue);
										if (fieldOptions != null) {
											try{
												int index = Integer.parseInt(fieldValue);
												fieldValue = fieldOptions.get(index);
											} catch (NumberFormatException e) {}
										}
									} else {
                                        searchData.put(fieldName,fieldValue);
                                    }
								}
							}

							rowValue.setText(fieldValue);

							FieldData fd = new FieldData();
							fd.fieldCaption = fieldCaption;
							fd.fieldName = fieldName;
							fd.fieldType = fieldType;
							fd.profileJson = profileInfo;

							// The tag links this value view to its FieldData; dialogs and
							// getTargetView find the field through it.
							rowValue.setTag(fieldName);
							fieldData.put(fieldName, fd);
							bindEditableView(row, fieldType, profileInfo, rowValue);

							categoryRowContainer.addView(row);
						}
					}
				}
			}
		}
	}

    /**
     * Picks the click handler by field type; unknown or empty types get the free-text listener.
     */
    private void bindEditableView(View v, String field_type, JSONObject profileInfo, TextView rowValue) {
        v.setClickable(true);
        if (field_type.equals("select") || field_type.equals("checkbox")) {
            v.setOnClickListener(new ProfileSingleChoiceClickListener(profileInfo, rowValue));
        } else if (field_type.equals("date")) {
            v.setOnClickListener(new ProfileDateClickListener(profileInfo, rowValue));
        } else if (field_type.equals("slider")) {
            v.setOnClickListener(new ProfileSliderClickListener(profileInfo, rowValue));
        } else {  // all others
            v.setOnClickListener(new ProfileEditClickListener(profileInfo, rowValue));
        }
    }

    /**
     * Returns the category view for a caption, inflating, titling, caching and attaching it only
     * on first use.
     */
    private LinearLayout getProfileCategory(ViewGroup categoryContainer,
										HashMap<String, LinearLayout> profileCategories,
										int categoryLayoutId, int categoryNameId,
										LayoutInflater li, String categoryName) {
		LinearLayout cat = profileCategories.get(categoryName);

		if (cat == null) { // new category
			cat = (LinearLayout) li.inflate(categoryLayoutId, null);
			TextView name = (TextView) cat.findViewById(categoryNameId);
			name.setText(categoryName);
			profileCategories.put(categoryName, cat);
			categoryContainer.addView(cat);
		}

		return cat;
	}


	private class ProfileEditClickListener implements View.OnClickListener {
		private TextView tv;

        public ProfileEditClickListener(JSONObject profileInfo, TextView tv) {
			this.tv = tv;
		}

		@Override
		public void onClick(View v) {
		}

	};



    private class ProfileSliderClickListener implements View.OnClickListener {
        private TextView tv;
       private JSONObject profileInfo;

        public ProfileSliderClickListener(JSONObject profileInfo, TextView tv) {
            this.tv = tv;
            this.profileInfo = profileInfo;
        }

        @Override
        public void onClick(View v) {

            // Create range seek bar dialog and open it
            int min = 140;  // default for height
            int max = 220;
            try {
                if (profileInfo.has("field_range_min"))
                    min = Integer.parseInt(profileInfo.getString("field_range_min"));
                if (profileInfo.has("field_range_max"))
                    max = Integer.parseInt(profileInfo.getString("field_range_max"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(android.os.Debug.isDebuggerConnected())  android.os.Debug.waitForDebugger();
            try {
                RangeSeekDialog rsd = RangeSeekDialog.newInstance(profileInfo.getString("field_caption"), min, max);
                // The value view is handed to the dialog so it can write the result back; its tag
                // is also saved in the dialog arguments.
                rsd.setDialogTag(tv);
                rsd.show(getActivity().getSupportFragmentManager(), "rangeslider");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    private class ProfileDateClickListener implements View.OnClickListener {
        private TextView tv;

        public ProfileDateClickListener(JSONObject profileInfo, TextView tv) {
            this.tv = tv;
        }

        @Override
        public void onClick(View v) {
            // Create new date picker dialog and open it
            String dateStr = tv.getText().toString();
            Date d = Utils.parseDate(dateStr);  // Create date from string in tv or today if error
            // Text that does not parse, such as "any", opens the picker on today's date.
            if (d==null)
                d = new Date();
            final Calendar initTime = Calendar.getInstance();
            initTime.setTime(d);
            DatePickerFragment datePicker = new DatePickerFragment(initTime);
            datePicker.show(getActivity().getSupportFragmentManager(), "selectDate");
            // Set after show; the view is only read later when the user picks a date.
            datePicker.setTagView(tv);
        }

    };


    private class ProfileSingleChoiceClickListener implements View.OnClickListener {
        private TextView tv;
        private JSONObject profileInfo;

        public ProfileSingleChoiceClickListener(JSONObject profileInfo, TextView tv) {
            this.profileInfo = profileInfo;
            this.tv = tv;
        }

        private int selectedIndex; // Dialog selection index

        @Override
        public void onClick(View view) {
            // Finds the field through the value view's tag set by createProfileRows.
            FieldData fd = fieldData.get(tv.getTag().toString());

            ArrayList<String> fieldOptions = um.getProfileFieldOptions(fd.fieldName);
            // Choices are "any" followed by the field options, so choice k is option k-1.
            final String[] items = new String[fieldOptions.size() + 1];
            items[0] = getString(R.string.any);
            for (int i = 0; i < fieldOptions.size(); i++) {
                items[i + 1] = fieldOptions.get(i);
            }

            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle(fd.fieldCaption);
            int selected = 0;

            // Preselects the choice whose text matches the row; no match, including "any", selects
            // 0.
            String currentValue = tv.getText().toString();
            for (int k = 0; k < items.length; k++) {
                if (items[k].equals(currentValue)) {
                    selected = k;
                    break;
                }
            }
            // The listener object is reused across clicks, so the index is reset to the shown
            // choice each time.
            selectedIndex = selected;

            ab.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    selectedIndex = whichButton;
                }
            })
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            FieldData fd = fieldData.get(tv.getTag().toString());
                            String value = items[selectedIndex];
                            // Only the search data is filled in, the profile stays unchanged
                            if (value.equals(getString(R.string.any))) {
                                tv.setTextColor(getResources().getColor(R.color.medium_gray));
                                searchData.remove(fd.fieldName);
                            } else {
                                tv.setTextColor(getResources().getColor(R.color.dark_rose));
                                // Stores the option's index without the "any" entry, matching how
                                // createProfileRows maps a restored index back to text: options
                                // [A,B,C] and choice B (item 2) store "1".
                                searchData.put(fd.fieldName, String.valueOf(selectedIndex - 1));
                            }
                            tv.setText(items[selectedIndex]);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            ab.show();

        }
    };

    /**
     * Static so the fragment manager can recreate it; title and range are kept in the arguments,
     * and the target view is found again through the "field" argument.
     */
    public static class RangeSeekDialog extends DialogFragment {

        private int min;
        private int max;
        private String title;
        private RangeSeekBar<Integer> slider;
        private Object dialogTag;


        /**
         * Packs title and range into arguments so onCreate can read them back, including after
         * recreation.
         */
        public static RangeSeekDialog newInstance(String title, int min, int max) {

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("min", min);
            args.putInt("max", max);
            RangeSeekDialog rsd = new RangeSeekDialog();
            rsd.setArguments(args);
            return rsd;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            title = getArguments().getString("title");
            min = getArguments().getInt("min");
            max = getArguments().getInt("max");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            View view = getActivity().getLayoutInflater().inflate(R.layout.rangeslider,null,false);
            // The slider covers the whole field range passed in.
            slider = new RangeSeekBar<Integer>(min,max,getActivity());
            int pageMargin = (int) getResources().getDimension(R.dimen.page_margin);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = pageMargin;
            lp.rightMargin = pageMargin;
            lp.bottomMargin = pageMargin;
            lp.leftMargin = pageMargin;
            slider.setLayoutParams(lp);

            // Set additional listener to update the dialog title
            slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    // Each slider move shows the current pair in the dialog title.
                    TextView tv = (TextView) getDialogTag();
                    getDialog().setTitle(title + ": " + minValue + "-" + maxValue);
                }
            });

            ((ViewGroup)view).addView(slider);

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(title + ": "+min+"-"+max)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                              // Take over result to found profile field
                            TextView tv = getTargetView();
                            if (tv == null)
                                return;
                            String value = String.valueOf(slider.getSelectedMinValue()) + "-" + String.valueOf(slider.getSelectedMaxValue());
                            FieldData fd = fieldData.get(tv.getTag().toString());
                            // Same default range logic as ProfileSliderClickListener, used to tell
                            // whether the whole range was chosen.
                            int min = 140;  // default for height
                            int max = 220;
                            JSONObject profileInfo = fd.profileJson;
                            try {
                                if (profileInfo.has("field_range_min"))
                                    min = Integer.parseInt(profileInfo.getString("field_range_min"));
                                if (profileInfo.has("field_range_max"))
                                    max = Integer.parseInt(profileInfo.getString("field_range_max"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Choosing the full range means no filter: with range 140-220,
                            // "140-220" resets to "any", while "150-220" is stored.
                            if(!value.equals(min+"-"+max)) {
                                tv.setText(value);
                                tv.setTextColor(getResources().getColor(R.color.dark_rose));
                                searchData.put(fd.fieldName,value);
                            } else {   // Full range selected, no filter
                                tv.setText(getString(R.string.any));
                                tv.setTextColor(getResources().getColor(R.color.medium_gray));
                                searchData.remove(fd.fieldName);
                            }
                         }
                    })
                    .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                           // Clears this field's filter without reading the slider.
                           public void onClick(DialogInterface dialog, int whichButton) {
                               // Reset the field to no filter
                               TextView tv = getTargetView();
                               if (tv == null)
                                   return;
                               FieldData fd = fieldData.get(tv.getTag().toString());
                                tv.setText(getString(R.string.any));
                                tv.setTextColor(getResources().getColor(R.color.medium_gray));
                                searchData.remove(fd.fieldName);
                           }
                         })

                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // User cancelled the dialog
                                }
                            }).create();
        }

        public Object getDialogTag() {
            return dialogTag;
        }

        /**
         * Also records the view's tag as the "field" argument, so a recreated dialog whose
         * dialogTag is null can find the view again.
         */
        public void setDialogTag(Object dialogTag) {
            this.dialogTag = dialogTag;
            if (dialogTag instanceof View && getArguments() != null)
                getArguments().putString("field", String.valueOf(((View) dialogTag).getTag()));
        }

        /**
         * When dialogTag is missing, searches the activity window for a view whose tag equals the
         * saved field name; the row value views carry that tag.
         */
        private TextView getTargetView() {
            if (dialogTag == null && getActivity() != null && getArguments() != null)
                dialogTag = getActivity().getWindow().getDecorView().findViewWithTag(getArguments().getString("field"));
            return (TextView) dialogTag;
        }

    };


    /**
     * Date picker that writes the chosen date into the row value view set through setTagView.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment  implements DatePickerDialog.OnDateSetListener {
        private DatePickerDialog dpd;
        private Calendar c;
        private Object tagView;

        public void setTagView(Object tagView) {
            this.tagView = tagView;
        }

        public DatePickerFragment() {}

        /**
         * The calendar is also put into the arguments so an instance created through the empty
         * constructor can read it in onCreateDialog.
         */
        public DatePickerFragment(Calendar c) {
            this.c = c;
            Bundle args = new Bundle();
            args.putSerializable("date", c);
            setArguments(args);
        }

        @Override
        // Set the initial value to the date given on creation
        public Dialog onCreateDialog(Bundle savedInstanceState) {
              if (c == null)
                  c = (Calendar) getArguments().getSerializable("date");
              int year = c.get(Calendar.YEAR);
              int month = c.get(Calendar.MONTH);
              int day = c.get(Calendar.DAY_OF_MONTH);

                  // API 11 and later get the Holo dialog theme without action bar.
                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                      dpd = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar, this, year, month, day);
                 else
                      dpd = new DatePickerDialog(getActivity(), this, year, month, day);
            return dpd;
        }


        /**
         * Month is zero-based in both DatePicker and Calendar, so it is passed through unchanged.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar c = Calendar.getInstance();
            c.set(year, month, day);
            final Date d = c.getTime();

            // Take over result to found date field
            if (tagView != null) {
                 TextView tv = (TextView) tagView;
                FieldData fd = fieldData.get(tv.getTag().toString());
                String dateStr = Utils.formatSimpleDateOnly(d);
                tv.setText(dateStr);
                tv.setTextColor(getResources().getColor(R.color.dark_rose));
                // Dates go into searchData as the formatted string and are emitted as key=value by
                // composeSuperParams.
                searchData.put(fd.fieldName, dateStr);
            }
       }

    }

}
