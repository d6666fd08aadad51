/*
 * Clickable text range that, when tapped, opens a text dialog built from two string resource ids
 * and logs a page view.
 */
package com.bralelix.hpc.ui;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bralelix.hpc.common.Flurry;

/**
 * A custom span clickable (used in the Disclaimer)
 *
 */
public class CustomClickableSpan extends ClickableSpan
{
	Context context;
	int dialog_content; 
	int dialog_title; 

	public CustomClickableSpan(Context context, int content, int title) 
	{
		this.context = context;
		this.dialog_content = content;
		this.dialog_title = title;
	}

	@Override  
	public void onClick(View widget)   
	{
		// The argument order differs from the constructor's: title id first, then content id.
		DialogHelper.showSimpleTextDialog(context, dialog_title, dialog_content);  
		Flurry.onPageView();
	} 
}
