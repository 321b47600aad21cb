/*
 * Holds a dialog title plus optional captions and DialogInterface click listeners for the positive
 * and negative buttons, each null until its setter runs.
 */
package com.galroro.widget;

import android.content.DialogInterface;

public class AlertMessageParcel{
	private String title;
	private String posCapt = null;
	private String negCapt = null;
	
	private String neutCapt = null;	

	private DialogInterface.OnClickListener posListener = null;
	private DialogInterface.OnClickListener negListener = null;
	
	private DialogInterface.OnClickListener neutListener = null;	
	
	public AlertMessageParcel(String title){
		this.title = title;
	}
	
	/**
	 * Caption and listener are stored as a pair, so a later call replaces both.
	 */
	public void setPositiveButton(String capt, DialogInterface.OnClickListener ls){
		this.posCapt = capt;
		this.posListener = ls;
	}
	
	public void setNegativeButton(String capt, DialogInterface.OnClickListener ls){
		this.negCapt = capt;
		this.negListener = ls;
	}	
	
}
