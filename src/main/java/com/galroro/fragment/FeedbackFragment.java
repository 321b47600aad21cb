/*
 * Collects a feedback message and a category picked in a spinner, and turns them into a relative
 * feedback URL that also carries the app version, OS release, location and user id. That URL is
 * wrapped in a FeedbackSendTask and handed to the RetryManager singleton. The send button queues
 * the request and then closes the activity, while cancel only closes it. initControls must run
 * before sendFeedback, because that is where the spinner and text fields are set.
 */
package com.galroro.fragment;

import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.galroro.manager.HttpLoader;
import com.galroro.manager.RetryManager;
import com.galroro.manager.UserManager;
import com.galroro.util.Base64;
import com.galroro.util.Utils;
import com.galroro.web.retry.FeedbackSendTask;
import com.yalantis.ucrop.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class FeedbackFragment extends GalroroAbstractFragment {

    private Spinner spinner;
    private EditText text;
    private FeedbackSendTask sendTask;

    @Override
    protected int getViewLayoutId() {
        return R.layout.feedback;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initControls(View v) {
        super.initControls(v);
        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        v.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendFeedback(text.getText().toString());
                // The activity is closed even when URL building failed and an error alert was
                // shown.
                getActivity().finish();
            }
        });

        spinner = (Spinner) v.findViewById(R.id.spinner);
        text = (EditText) v.findViewById(R.id.text);

    }

    protected void sendFeedback(String feedbackValue) {

        String url;
        try {
            url = generateSendFeedbackUrl(feedbackValue);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Utils.showAlert(getContext(), "", getContext().getString(R.string.feedback_error));
            return;
        }
        sendTask = new FeedbackSendTask(getContext(), url);
        RetryManager.getInstance().sendOrRetry(sendTask);
    }

    private String generateSendFeedbackUrl(String feedbackValue) throws UnsupportedEncodingException {

        // The message is Base64-encoded first, then URL-encoded for the query string
        String feedbackEncoded = URLEncoder.encode(new String(Base64.encodeBytes(feedbackValue.getBytes("utf-8"))), "UTF-8");

        // The spinner's selected position is used as an index into this list, so its entries must
        // line up with the spinner's items, or get throws.
        ArrayList<String> feedbackValues = new ArrayList<String>();
        TypedArray feedbackValueArray = getResources().obtainTypedArray(R.array.feedback_values);
        for (int i = 0; i < feedbackValueArray.length(); i++) {
            String value = feedbackValueArray.getString(i);
            feedbackValues.add(value);
        }
        // The TypedArray is recycled only after every string has been copied out.
        feedbackValueArray.recycle();

        String fmt = "/appFeedback.php?message=%s&app_ver=%s&os_ver=%s&lat=%s&lon=%s&userid=%s&type=%s";
        // Locale.US keeps the formatted query independent of the device locale. For example, the
        // message "hi" is sent as aGk%3D: its Base64 form is aGk=, and URL encoding turns = into
        // %3D.
        String url = String.format(Locale.US, fmt, feedbackEncoded, Utils.getVersionCode(getContext()), Build.VERSION.RELEASE,
                Utils.getLatLonStr(HttpLoader.getLatitude()),
                Utils.getLatLonStr(HttpLoader.getLongitude()),
                UserManager.MY_ID, feedbackValues.get(spinner.getSelectedItemPosition()));
        return url;
    }

}
