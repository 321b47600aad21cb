/*
 * Shows a dialog with a seek bar for picking one integer between min and max. On OK it hands the
 * value and key to the host activity, and a ProfileEditActivity host also saves the profile.
 * Before showing, the caller must call setExtraTag with a TextView whose tag is a FieldData;
 * without it the dialog only shows an error. The seek bar runs from 0 to max - min, so min is
 * subtracted on the way in and added back on the way out.
 */
package com.galroro.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galroro.ProfileEditActivity;
import com.galroro.classes.FieldData;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.yalantis.ucrop.R;

public class SliderDialogFragment extends DialogFragment {
    
    /**
     * Create a new instance of SliderDialogFragment with the given key, title,
     * range and initial progress as arguments.
     */
    public static SliderDialogFragment newInstance(String key, String title, int min, int max, int progress) {
    	SliderDialogFragment f = new SliderDialogFragment(); 

        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("title", title);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putInt("progress", progress);
        f.setArguments(args);

        return f;
    }
    
    /**
     * Expected to be a TextView whose tag is a FieldData; onCreateDialog reads the field name from
     * it.
     */
    private Object extraTag;
    private String key;
    
    public interface OnSliderValueSelected {
        public void onSliderValueSelected(SliderDialogFragment dialogFragment, String key, int val);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final String title = getArguments().getString("title");
    	// Kept in a field so the OK handler can pass it to the listener.
    	key = getArguments().getString("key");
        int progress = getArguments().getInt("progress");
        final int max = getArguments().getInt("max");
        final int min = getArguments().getInt("min");

    	LayoutInflater layoutInflater = getActivity().getLayoutInflater();
    	final View contentView = layoutInflater.inflate(R.layout.inc_seekbar, null, false);
    	final TextView textView = (TextView) contentView.findViewById(R.id.text);
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	int paddingPX = Utils.dipToPx(getContext(), 16);
    	layoutParams.setMargins(paddingPX, 0, paddingPX, 0);
    	textView.setLayoutParams(layoutParams);

    	final SeekBar bar = (SeekBar) contentView.findViewById(R.id.seekbar_seekbar);
    	// The seek bar starts at 0, so its range is max - min; for example min 140 and max 220
    	// give 0..80, where position 20 means 160.
    	bar.setMax(max - min);
    	bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textView.setText(SliderDialogFragment.this.getString(R.string.profile_edit_popup_value) + ": "+ (min + progress));
			}
		});

    	TextView fieldValueView = (TextView) getExtraTag();
    	// Without the extra tag there is no field to edit, so only an error dialog is built.
    	if (fieldValueView == null) {
    		return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.error)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    	}
    	
    	FieldData fieldData = (FieldData)fieldValueView.getTag();

        // Zero counts as no value. Height then defaults to 160 and weight to 60; other fields take
        // the integer midpoint, for example min 18 and max 99 give 58.
        if (progress == 0) {
            if ("height".equals(fieldData.fieldName))
            	progress = 160;
            else if ("weight".equals(fieldData.fieldName))
            	progress = 60;
            else
            	progress = (max + min) / 2;
        }
        
        // Converts to the bar's zero-based position. The text is set directly because the change
        // listener may not fire, for example when the position is already 0.
        bar.setProgress(progress - min);
        textView.setText(getString(R.string.profile_edit_popup_value) + ": "+ progress);

        Resources res = getActivity().getResources();
        float density = res.getDisplayMetrics().density;

        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(title)
                .setView(contentView, (int)(16 * density), (int)(8 * density),(int)(16 * density),(int)(8 * density))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clicks after the fragment is detached do nothing.
                        if (isAdded()) {
	                    	if (getActivity() instanceof OnSliderValueSelected) {
		                    	OnSliderValueSelected listener = (OnSliderValueSelected) getActivity();
		                    	// Converts the bar position back to the real value by adding min.
		                    	listener.onSliderValueSelected(SliderDialogFragment.this, key, bar.getProgress() + min);
		                    	if (getActivity() instanceof ProfileEditActivity)
		                    	{
		                    		((ProfileEditActivity) getActivity()).saveProfile();
		                    	}
	                    	}
	                    	else
	                    	{
	                    		Log.e("SLIDER", "Owner activity must implement OnSliderValueSelected");
	                    	}
	                    	dismiss();
                        }
                    }
                })
                .create();
    }

	public Object getExtraTag() {
		return extraTag;
	}

	public void setExtraTag(Object extraTag) {
		this.extraTag = extraTag;
	}
}
