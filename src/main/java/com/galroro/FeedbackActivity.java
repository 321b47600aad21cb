/*
 * Shows the feedback layout in a floating window that dims what is behind it and is three quarters
 * of the screen wide, and reports session start, end and destroy to Utils along the lifecycle.
 */
package com.galroro;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.galroro.util.Utils;

public class FeedbackActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Integer math, e.g. a 1080 px wide screen gives 810 px.
		params.width = (Utils.getScreenWidth(this)*3)/4;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		setContentView(R.layout.activity_feedback);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Utils.processSessionDestroy(this);
	}
	
	@Override
    public void onStart(){
    	// Session start is reported before super.onStart, while the end is reported after
    	// super.onStop.
    	Utils.processSessionStart(this);
    	super.onStart();
    }
    
    @Override
	public void onStop(){
		super.onStop();
		Utils.processSessionEnd(this);
	}

}
