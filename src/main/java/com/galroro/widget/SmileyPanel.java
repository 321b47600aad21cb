/*
 * Turns this LinearLayout into a smiley picker with one swipeable page per smiley category and a
 * row of dots that marks the current page. A tapped smiley's code is inserted at the cursor of the
 * EditText bound in setupView. setupView must run first, because it inflates the content, binds
 * the field and builds the pages and dots. Focus changes or taps on the bound field hide a visible
 * panel, and showPanel, dismissPanel and togglePanel switch its visibility.
 */
package com.galroro.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galroro.R;
import com.galroro.fragment.SmileyPageFragment;
import com.galroro.util.Log;
import com.galroro.util.SmileyParser;

public class SmileyPanel  extends LinearLayout implements SmileyPageFragment.OnSmileyClickListener {

	/**
	 * Context
	 */
	private Context context;

	/**
	 * Input text
	 */
	private EditText inputText;

	/**
	 * Read by onSmileyClick to pick the soft input mode after an insert; it starts false, so the
	 * keyboard is hidden after each insert unless it is set.
	 */
	protected boolean inputStateActive = false;

	protected boolean inputStateCurr = false;

	private ViewPager smileyTablePager;

	private SmileyPagerAdapter smileyTableAdapter;

	private int preferredHeight = 0;

	public SmileyPanel(Context context) {
		super(context);

		this.context = context;
	}

	/**
	 * Constructor for xml
	 * @param context
	 * @param attrs
	 */
	public SmileyPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

	}

	/**
	 * Call once before any smiley can be clicked, since onSmileyClick reads inputText; the context
	 * must be a FragmentActivity because onSmileyClick casts it to one.
	 */
	public void setupView(FragmentActivity activity, EditText inputText) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this panel as root attaches the layout's children to the panel, so the
		// returned view is the panel itself.
		final View smileyDialogView = inflater.inflate(R.layout.smiley_dialog, this);
		this.inputText = inputText;

		// A gain or a loss of focus both hide the panel if it is visible.
		inputText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(getVisibility() == VISIBLE) {
					dismissPanel();
				}
			}
		});

		inputText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getVisibility() == VISIBLE) {
					dismissPanel();
				}
			}
		});

		// The one category count sets both the number of pages and the number of dots, so dot i
		// stays matched to page i.
		final int catCount = SmileyParser.getInstance().getSmileyCategoryCount();
		final LinearLayout smileyTitleContainer = (LinearLayout)smileyDialogView.findViewById(R.id.smiley_title_container);
		smileyTableAdapter = new SmileyPagerAdapter(activity.getSupportFragmentManager(), catCount);
		smileyTablePager = (ViewPager) smileyDialogView.findViewById(R.id.pager);
		smileyTablePager.setAdapter(smileyTableAdapter);
		smileyTablePager.setOffscreenPageLimit(1);
		smileyTablePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Compares each child's index with the page position, which assumes the dots start
				// at index 0 of the container.
				for(int i = 0; i < smileyTitleContainer.getChildCount(); i++) {
					View v = smileyTitleContainer.getChildAt(i);
					if(v instanceof ImageView) {
						ImageView iv = (ImageView) v;
						iv.setImageResource(i == position ? R.drawable.move_dot_on : R.drawable.move_dot_off);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Each dot is added while the container holds only earlier dots, so only the first gets
		// the "on" image, matching page 0 being selected at start.
		for(int catId = 0; catId < catCount; catId++) {
			createSmileyDotIndicator(smileyTitleContainer);
		}

		setBackgroundColor(getResources().getColor(R.color.splash_color));
	}

	private void createSmileyDotIndicator(LinearLayout titleContainer) {
		ImageView titleDot = new ImageView(context);
		// Example: with three categories, the container has 0, 1 and 2 children as the dots are
		// added, giving on, off, off.
		titleDot.setImageResource(titleContainer.getChildCount() == 0 ? R.drawable.move_dot_on : R.drawable.move_dot_off);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		// These margins are raw pixels, not density-scaled units.
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		titleDot.setLayoutParams(lp);
		titleContainer.addView(titleDot);
	}

	/**
	 * Serves one SmileyPageFragment per category, and the adapter may destroy and rebuild
	 * off-screen fragments.
	 */
	public class SmileyPagerAdapter extends FragmentStatePagerAdapter {

		private final int mSize;

		public SmileyPagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			SmileyPageFragment spf =  SmileyPageFragment.newInstance(position);
			// The listener is attached each time a fragment is created here, so a rebuilt page
			// still reports clicks to this panel.
			spf.setOnSmileyClickListener(SmileyPanel.this);
			return spf;
		}

	}

	@Override
	public void onSmileyClick(String smileyCode) {

		Editable text=inputText.getText();
		// With a text selection, the code goes in before the selection and the selected text is
		// kept.
		int offset = inputText.getSelectionStart();
		text.insert(offset, smileyCode);

		if (inputStateActive) {

			((FragmentActivity) context).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		} else {

			((FragmentActivity) context).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		}
	}

	@Override
	public String toString() {
		return "SmileyPanel [inputText=" + inputText + "]";
	}

	public void dismissPanel() {
		setVisibility(GONE);
	}

	/**
	 * Resets the height to WRAP_CONTENT before showing, which undoes any fixed height set in the
	 * layout params.
	 */
	public void showPanel() {
		// Re-show the view
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		setLayoutParams(lp);
		setVisibility(VISIBLE);
	}

	public void togglePanel() {
		// Hides only when visible and taller than 20 px. A visible panel of height 0, such as one
		// not yet laid out, is shown again instead.
		if(getVisibility() == VISIBLE && getHeight() > 20) {
			// Just hide it
			dismissPanel();
		} else {
			showPanel();
		}
	}

	public void setPreferredHeight(int preferredHeight) {
		// Logs the value and then stores it.
		Log.i("Smiley", "Settings preferred height for smiley panel as " + preferredHeight);
		this.preferredHeight = preferredHeight;
	}

}
