package com.bralelix.hpc.ui;

import android.support.v4.app.Fragment;

/**
 * A disclaimer item for the disclaimer page.
 * Subclass this class to create a disclaimer item.
 * 
 */
public abstract class DisclaimerFragment extends Fragment {
	
	/**
	 * @return
	 *  	 the text that will be displayed in the button nearby the item when displayed
	 *  	 in the pager
	 */
	abstract public String getButtonText();

}
