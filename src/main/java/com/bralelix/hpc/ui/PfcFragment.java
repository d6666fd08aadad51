/*
 * Base for the preflight check screens. It turns one check result into an icon, a details line and
 * a title, and registers or removes listeners with the injected preflight checks handler.
 */
package com.bralelix.hpc.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.bralelix.hpc.R;
import com.bralelix.hpc.link.PreflightChecks;
import com.bralelix.hpc.link.PreflightChecksHandlerInterface;
import com.bralelix.hpc.link.UiReceiver;

import roboguice.fragment.RoboFragment;

public class PfcFragment extends RoboFragment {
    @Inject
    private PreflightChecksHandlerInterface preflightChecksHandlerInterface;

    /**
     * Reads the check's pass state and detail text once, then hands them on to the icon, details
     * and title helpers.
     */
    protected void setIconAndDetails(ImageView icon,
                                     TextView details,
                                     TextView title,
                                     PreflightChecks checks ,
                                     String category,
                                     String pfcName) {
        boolean isCheckOk = checks.isReadyToFly(category, pfcName);
        String coreDetails = checks.details(category, pfcName);

        statusIcon(icon, isCheckOk);
        details(details, isCheckOk);
        title(title, coreDetails, category, pfcName);
    }

    protected void statusIcon(ImageView imageView, boolean status) {
        // A passed check gets the check icon; anything else gets the error icon.
        imageView.setImageResource(status ? R.drawable.pfc_ic_check : R.drawable.pfc_ic_error);
    }

    protected void details(TextView textView, boolean isCheckOk) {
        // Hidden only when the check passed and the view already has text; otherwise it stays
        // visible, even when it is empty.
        textView.setVisibility(isCheckOk && !textView.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void title(TextView textView, String coreDetails, String category, String pfcName) {
        // Get the details from the resource id
        int id = getResources().getIdentifier("pfc_" + category + "_" + pfcName, "string", "com.bralelix.hpc");
        if (id == 0) {
            // In case the check doesn't have a text description
            textView.setText(pfcName);
        } else {
            String completeDetail = getResources().getString(id);
            // If no core detail is provided, leave the resource string unchanged
            if (!coreDetails.isEmpty() && !coreDetails.equals("NA")) {
                // The resource string is used as a format pattern, with the detail text as its
                // argument.
                completeDetail = String.format(completeDetail, coreDetails);
            }
            textView.setText(completeDetail);
        }
    }

    protected void details(TextView textView, String desc, boolean isCheckOk) {
        textView.setText(desc);
        // Sets the text and shows it only for a failed check whose description is neither empty
        // nor "NA".
        textView.setVisibility(!isCheckOk && !desc.isEmpty() && !desc.equals("NA") ? View.VISIBLE : View.GONE);
    }

    /**
     * Subclasses call this from onResume and removePfcListener from onPause with the same
     * listener.
     */
    protected void setPfcListener(UiReceiver.PreflightChecksListener pfcListener) {
        this.preflightChecksHandlerInterface.addAndSendPreflightChecksListener(pfcListener);
    }

    protected void removePfcListener(UiReceiver.PreflightChecksListener pfcListener) {
        this.preflightChecksHandlerInterface.removePreflightChecksListener(pfcListener);
    }
}
