/*
 * Shows one category of smiley images as a scrollable, wrapping grid, with the category id given
 * through newInstance. onCreateView returns an empty ScrollView at once, and an AsyncTask builds
 * the FlowLayout of images, which onPostExecute adds to the scroll view. Each image carries its
 * smiley code as a tag, and a tap passes that code to the listener set through
 * setOnSmileyClickListener.
 */
package com.galroro.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.galroro.util.SmileyParser;
import com.galroro.util.Utils;
import com.galroro.widget.FlowLayout;

public class SmileyPageFragment extends Fragment
{
	public interface OnSmileyClickListener
	{
		public void onSmileyClick(String smTag);
	}
	
	private ScrollView scroll;
	/**
	 * May be null, in which case taps are ignored.
	 */
	private OnSmileyClickListener onSmileyClickListener;
	
	public static final SmileyPageFragment newInstance(int catId)
    {
        SmileyPageFragment f = new SmileyPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("catId", catId);
        f.setArguments(bundle);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int catId = getArguments().getInt("catId");
		return createSmileyTable(catId, true); 
	}
	
	private ViewGroup createSmileyTable(final int catId, final boolean isVisible)
	{
		// total smile's count
		final int catImageCount = SmileyParser.getInstance().getSmileyInCategoryCount(catId);
		
		// setup scroll
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final FragmentActivity activity = getActivity();
		// If creating the ScrollView throws, one is inflated from a layout resource instead.
		try
		{			
			scroll = new ScrollView(activity);
		} catch (Exception e)
		{
			scroll = (ScrollView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130903112, null);
		}
		scroll.setLayoutParams(lp);
		scroll.setFadingEdgeLength(0);

		//setup content to scroll view in background
		new AsyncTask<String, Void, FlowLayout>()
		{
			@Override
			protected FlowLayout doInBackground(String... params)
			{
				FlowLayout smileyTable = null;
				FragmentActivity act = getActivity();
				// Returning null when detached makes onPostExecute skip adding anything.
				if (!isAdded() || act == null)
					return smileyTable;
				
				smileyTable = new FlowLayout(act);
				smileyTable.setGravity(Gravity.CENTER_HORIZONTAL);
				for (int i = 0; i < catImageCount; i++)
				{
					ImageView smileyImage = createSmileyImageView(activity, catId, i);
					if (smileyImage != null)
						smileyTable.addView(smileyImage);
				}
				// Always visible from onCreateView, which passes true.
				if (!isVisible)
					smileyTable.setVisibility(View.GONE);
				return smileyTable;
			}
			
			@Override
			protected void onPostExecute(FlowLayout result)
			{
				if (result != null)
				{
					scroll.addView(result);
				}
			}
		}.execute();
		
		return scroll;
	}
	
	/** create a smile image view */
	private ImageView createSmileyImageView(final FragmentActivity activity, int catId, int imgId)
	{
		if (!isAdded())
			return null;
		
		ImageView imgView = new ImageView(activity);
		
		int id = SmileyParser.getInstance().getSmiley(catId, imgId).getResId();
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setAdjustViewBounds(false);
		imgView.setImageResource(id);
		int pad = Utils.dipToPx(activity, 8);
		// Width and height are both 8 dp in pixels.
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(pad, pad);
		imgView.setLayoutParams(lp);

		// The smiley code is stored as the tag so the shared click handler can read it back from
		// the tapped view.
		imgView.setTag(SmileyParser.getInstance().getSmiley(catId, imgId).getCode() );
		imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ImageView curImgView = (ImageView) v;

                if (onSmileyClickListener != null) {
                    onSmileyClickListener.onSmileyClick((String) curImgView.getTag());
                }
            }
        });
		
		return imgView;		
	}

	public void setOnSmileyClickListener(OnSmileyClickListener onSmileyClickListener) {
		this.onSmileyClickListener = onSmileyClickListener;
	}
}
