package com.bralelix.hpc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bralelix.hpc.R;

/**
 * Class to build and show dialogs
 * (used in the Disclaimer)
 *
 * 
 */
public class DialogHelper {

	private DialogHelper() {}
	
	
	/**
	 * Show a dialog containing only a text
	 * 
	 * @param context 
	 * 			the context
	 * @param titleId
	 * 			the ressource id of the title string
	 * @param contentId
	 * 			the ressource id of the content string
	 */
	public static void showSimpleTextDialog(Context context, int titleId, 
			int contentId) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		// Inflated with no parent, so layout parameters on the layout's root element are dropped.
		View container = View.inflate(context, R.layout.dialog_simple_text, null);
		TextView txtView = (TextView) container.findViewById(R.id.disclaimer_text);

		builder.setView(container);
		builder.setTitle(titleId); 	
		// The text can be set after setView because the builder holds this same view.
		txtView.setText(contentId);
		// A null listener makes the button just dismiss the dialog.
		builder.setPositiveButton(R.string.dialog_button_close, null);
		builder.show();
		
	}
}
