/*
 * Builds and shows one modal alert for each DialogType, reading the type from the fragment
 * arguments so that a recreated fragment rebuilds the same dialog. onCreateDialog makes an
 * AlertDialog.Builder and inflates a shared vertical layout into dialogView. It then calls one
 * build method, which fills the title, message and icon and adds either builder buttons or
 * inflated vertical buttons through the addButtonToDialog overloads. Vertical button handlers log
 * the seconds since the dialog was built, then press a control on the injected factory's UI or
 * exit the host activity, and close the dialog themselves. onStart recolors the builder buttons
 * once the dialog exists, and onDismiss forwards to an optional listener.
 */
package com.bralelix.hpc.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.bralelix.hpc.FlightActivity;
import com.bralelix.hpc.HpcApplication;
import com.bralelix.hpc.L;
import com.bralelix.hpc.R;
import com.bralelix.hpc.SelectMovementActivity;
import com.bralelix.hpc.UpdateActivity;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.common.Profile;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FsGcsManager;

import java.util.ArrayList;

import roboguice.fragment.RoboDialogFragment;

/**
 * Every build method and helper below writes to the fields that onCreateDialog sets, so none of
 * them may run before it.
 */
public class CustomDialogFragment extends RoboDialogFragment  {

    /**
     * Filled by injection. The string form of its getValue() result picks the connexion-lost
     * message resources.
     */
    @Inject
    FsGcsManager fsGcsManager;
    /**
     * Filled by injection. Click handlers go through its getUi() to press the land, come-to-me,
     * kill and emergency-acknowledge controls.
     */
    @Inject
    Factory factory;

    /**
     * Groups the types: several types share a family, for example PHONE_GPS_LOST and PHONE_GPS_BAD
     * are both PHONE_GPS.
     */
    public enum DialogFamily { TELEMETRY, PHONE_GPS, DRONE_GPS, DRONE_BATTERY, PHONE_BATTERY, DRONE, KILL, RTFC, END_FLY, FIRMWARE_CONSISTENCY, FAILSAFE_CLEARED, WARNING }
    /**
     * Each constant carries a priority, a family and a tag string. In this list priority is 0 or
     * 1, with 1 only on PHONE_GPS_BAD, DRONE_GPS_BAD, DRONE_LOW_BATTERY and PHONE_LOW_BATTERY.
     * onCreateDialog has one case for every constant, so a new constant needs its own case there
     * as well.
     */
    public enum DialogType {
        CONNEXION_LOST(0, DialogFamily.TELEMETRY, "connexion lost"),
        CONNEXION_LOST_FOREVER(0, DialogFamily.TELEMETRY, "connexion lost forever"),
        PHONE_GPS_LOST(0, DialogFamily.PHONE_GPS, "phone gps lost"),
        PHONE_GPS_BAD(1, DialogFamily.PHONE_GPS, "phone gps bad"),
        DRONE_GPS_LOST(0, DialogFamily.DRONE_GPS, "drone gps lost"),
        DRONE_GPS_BAD(1, DialogFamily.DRONE_GPS, "drone gps bad"),
        DRONE_LOW_BATTERY(1, DialogFamily.DRONE_BATTERY, "drone low battery"),
        DRONE_CRITICAL_BATTERY(0, DialogFamily.DRONE_BATTERY, "drone critical battery"),
        PHONE_LOW_BATTERY(1, DialogFamily.PHONE_BATTERY, "phone low battery"),
        PHONE_CRITICAL_BATTERY(0, DialogFamily.PHONE_BATTERY, "phone critical battery"),
        DRONE_COMPASS(0, DialogFamily.DRONE, "drone compass failsafe"),
        DRONE_BAROMETER(0, DialogFamily.DRONE, "drone barometer failsafe"),
        KILL_MOTORS(0, DialogFamily.KILL, "kill motors"),
        AFTER_KILL(0, DialogFamily.KILL, "after kill"),
        DRONE_KO(0, DialogFamily.DRONE,"drone ko"),
        LANDED(0, DialogFamily.END_FLY, "landed after a movement"),
        DRONE_GEO_FENCE(0, DialogFamily.DRONE,"drone_geo_fence"),
        UPDATE_DRONE(0, DialogFamily.FIRMWARE_CONSISTENCY, "update_drone"),
        UPDATE_PHONE(0, DialogFamily.FIRMWARE_CONSISTENCY, "update_phone"),
        FINALISE_DRONE_UPDATE(0, DialogFamily.FIRMWARE_CONSISTENCY, "finalise_drone_update"),
        INTERNAL_ERROR(0, DialogFamily.FIRMWARE_CONSISTENCY, "internal_error"),
        FAILSAFE_CLEARED_ACTION(0, DialogFamily.FAILSAFE_CLEARED, "Failsafe cleared action"),
        FAILSAFE_CLEARED(0, DialogFamily.FAILSAFE_CLEARED, "Failsafe cleared"),
        LAND_DRONE_COMPASS(0, DialogFamily.END_FLY, "landed after drone compass failsafe"),
        LAND_DRONE_BATTERY(0, DialogFamily.END_FLY, "landed after drone battery failsafe"),
        LAND_DRONE_BAROMETER(0, DialogFamily.END_FLY, "landed after drone barometer failsafe"),
        LAND_DRONE_GPS(0, DialogFamily.END_FLY, "landed after drone gps failsafe"),
        LAND_PHONE_BATTERY(0, DialogFamily.END_FLY, "landed after phone battery failsafe"),
        WARNING_SPACE_NEEDED(0, DialogFamily.WARNING, "warning space needed");

        private int priority;
        private DialogFamily family;
        private String tag;
        /**
         * The three values are fixed for each constant and are read only through the accessors
         * below.
         */
        DialogType(int priority, DialogFamily family, String tag) {
            this.priority = priority;
            this.family  = family;
            this.tag = tag;
        }

        public DialogFamily family() {
            return this.family;
        }
        public int priority() {
            return priority;
        }
        public String tag() {
            return this.tag;
        }
    }

    /**
     * Set by the typed constructor and set again from the arguments in onCreateDialog, which is
     * its only source on a recreated instance. It drives both the switch in onCreateDialog and the
     * button colors in onStart.
     */
    private DialogType dialogType;
    private LayoutInflater inflater;
    /**
     * Root of dialog_vertical_buttons. Code casts it to LinearLayout and ViewGroup and removes the
     * message from it directly, so the layout's root must be a LinearLayout with the message as a
     * direct child.
     */
    private View dialogView;
    /**
     * A new builder is made on each onCreateDialog. Build methods add their positive and negative
     * buttons to it before create() runs.
     */
    private AlertDialog.Builder builder;
    private TextView title;
    private TextView message;
    /**
     * Hidden by default in the layout; only buildKillMotorsDialog sets an image and makes it
     * visible.
     */
    private ImageView topIcon;
    /**
     * Null unless setListener was called.
     */
    private CustomDialogListener listener;

    /**
     * For the system, which recreates a shown dialog from its arguments.
     */
    public CustomDialogFragment() {
    }

    /**
     * The type is fixed at construction, kept in the arguments, and selects which build method
     * runs in onCreateDialog.
     */
    public CustomDialogFragment(DialogType type) {
        // Also kept in the field so type() answers before onCreateDialog runs; the Bundle copy is
        // what survives recreation.
        this.dialogType = type;
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        setArguments(args);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read back from the arguments so the system-recreated path gets its type. getArguments()
        // is null for an instance made with the no-arg constructor and never given arguments, and
        // such an instance would throw here.
        dialogType = (DialogType) getArguments().getSerializable("type");
        // The themed builder; every build method adds to this same instance.
        builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        inflater = getActivity().getLayoutInflater();

        // Must run before the switch, because it sets dialogView, title, message and topIcon,
        // which every build method writes to.
        createVerticalButtonsDialog();

        // Exactly one build method runs. For example, PHONE_GPS_BAD sets its title and message and
        // adds a plain OK builder button with no handler.
        switch(this.dialogType) {

            case CONNEXION_LOST:
                buildConnexionLostDialog();
                break;
            case CONNEXION_LOST_FOREVER:
                buildConnexionLostForeverDialog();
                break;
            case PHONE_GPS_LOST:
                buildPhoneGpsLostDialog();
                break;
            case PHONE_GPS_BAD:
                buildPhoneGpsBadDialog();
                break;
            case DRONE_GPS_LOST:
                buildDroneGpsLostDialog();
                break;
            case DRONE_GPS_BAD:
                buildDroneGpsBadDialog();
                break;
            case DRONE_LOW_BATTERY:
                buildDroneLowBatteryDialog();
                break;
            case DRONE_CRITICAL_BATTERY:
                buildDroneCriticalBatteryDialog();
                break;
            case PHONE_LOW_BATTERY:
                buildPhoneLowBatteryDialog();
                break;
            case PHONE_CRITICAL_BATTERY:
                buildPhoneCriticalBatteryDialog();
                break;
            case DRONE_KO:
                buildDroneKoDialog();
                break;
            case KILL_MOTORS:
                buildKillMotorsDialog();
                break;
            case AFTER_KILL:
                buildAfterKillDialog();
                break;
            case LANDED:
                buildLandedDialog();
                break;
            case DRONE_GEO_FENCE:
                buildGeoFenceDialog();
                break;
            case UPDATE_DRONE:
                buildUpdateDroneDialog();
                break;
            case UPDATE_PHONE:
                buildUpdatePhoneDialog();
                break;
            case FAILSAFE_CLEARED_ACTION:
                buildFailsafeClearedActionDialog();
                break;
            case FAILSAFE_CLEARED:
                buildFailsafeClearedDialog();
                break;
            case FINALISE_DRONE_UPDATE:
                buildFinaliseDroneUpdateDialog();
                break;
            case INTERNAL_ERROR:
                buildInternalErrorDialog();
                break;
            case DRONE_COMPASS:
                buildDroneCompassDialog();
                break;
            case DRONE_BAROMETER:
                buildDroneBarometerDialog();
                break;
            case LAND_DRONE_COMPASS:
                buildLandDueToDroneCompass();
                break;
            case LAND_DRONE_BATTERY:
                buildLandDueToDroneBattery();
                break;
            case LAND_DRONE_BAROMETER:
                buildLandDueToDroneBarometer();
                break;
            case LAND_DRONE_GPS:
                buildLandDueToDroneGps();
                break;
            case LAND_PHONE_BATTERY:
                buildLandDueToPhoneBattery();
                break;
            case WARNING_SPACE_NEEDED:
                buildSpaceNeededDialog();
                break;
        }

        // The custom layout, with any views the build method appended, becomes the dialog body;
        // builder buttons are placed below it by AlertDialog.
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        // Before Lollipop the window background is made transparent, so only the inflated layout's
        // own background shows.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @SuppressLint("InflateParams")
    private void createVerticalButtonsDialog() {
        // Inflated without a parent, so dialogView stands alone until setView attaches it to the
        // dialog.
        dialogView =  inflater.inflate(R.layout.dialog_vertical_buttons, null);
        title = (TextView) dialogView.findViewById(R.id.dialog_title);
        message = (TextView) dialogView.findViewById(R.id.dialog_message);
        topIcon = (ImageView) dialogView.findViewById(R.id.dialog_top_icon);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dialog the system recreated has no listener. The listener is told before the base
        // class handles the dismissal.
        if (listener != null)
            listener.onDismiss(this);
        super.onDismiss(dialog);
    }

    /**
     * Replaces any earlier listener. The listener lives only in this field, not in the arguments.
     */
    public void setListener(CustomDialogListener listener) {
        this.listener = listener;
    }

    private void buildConnexionLostDialog() {
        title.setText(R.string.dialog_connexion_lost_title);
        // Passing dialogView as the root attaches the progress layout as its last child, after the
        // message.
        inflater.inflate(R.layout.dialog_progress_circle, (ViewGroup) dialogView);

        // The resource name is a fixed prefix plus fsGcsManager.getValue().toString(). For a value
        // whose string is X, the lookup is dialog_connexion_lost_message_X in the com.bralelix.hpc
        // package.
        String textIdStr = "dialog_connexion_lost_message_" + fsGcsManager.getValue().toString();
        int textId = getResources().getIdentifier(textIdStr, "string", "com.bralelix.hpc");
        // getIdentifier returns 0 when no such string exists; the message view is then removed
        // instead of being left with its layout text.
        if (textId != 0) {
            message.setText(getResources().getString(textId));
        }
        else {
            ((LinearLayout) dialogView).removeView(message);
        }
    }
    /**
     * Same name-based lookup as buildConnexionLostDialog with the forever prefix, but no progress
     * circle is added.
     */
    private void buildConnexionLostForeverDialog() {
        title.setText(R.string.dialog_connexion_lost_forever_title);

        String textIdStr = "dialog_connexion_lost_forever_message_" + fsGcsManager.getValue().toString();
        int textId = getResources().getIdentifier(textIdStr, "string", "com.bralelix.hpc");
        if (textId != 0) {
            message.setText(getResources().getString(textId));
        }
        else {
            ((LinearLayout) dialogView).removeView(message);
        }
    }
    private void buildPhoneGpsLostDialog() {
        // Taken when the dialog is built, not when it is first shown; it is final so the click
        // handler can read it.
        final long popupDisplayTime = System.currentTimeMillis();
        title.setText(R.string.dialog_phone_gps_lost_title);
        message.setText(R.string.dialog_phone_gps_lost_message);

        // Vertical buttons do not close the dialog on their own, so the handler dismisses it after
        // pressing land.
        addButtonToDialog(R.string.dialog_button_land_here, R.drawable.end_btn_land, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whole seconds, truncated by integer division: a press 2,900 ms after building
                // logs a delay of 2.
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Failsafe_Action").add("Failsafe_Name", "Phone_Gps_Lost").add("Delay", delay).add("Action", "LAND").log();
                factory.getUi().setLandButtonIsPressed();
                getDialog().dismiss();
            }
        });
    }
    private void buildPhoneGpsBadDialog() {
        title.setText(R.string.dialog_phone_gps_bad_title);
        message.setText(R.string.dialog_phone_gps_bad_message);
        // A builder button with a null listener; AlertDialog still closes the dialog when it is
        // tapped.
        builder.setPositiveButton("OK", null);
    }
    private void buildDroneGpsLostDialog() {
        title.setText(R.string.dialog_drone_gps_lost_title);
        message.setText(R.string.dialog_drone_gps_lost_message);
        // The progress circle is appended after the message; no button is added.
        inflater.inflate(R.layout.dialog_progress_circle, (ViewGroup) dialogView);
    }
    private void buildDroneGpsBadDialog() {
        title.setText(R.string.dialog_drone_gps_bad_title);
        message.setText(R.string.dialog_drone_gps_bad_message);
        builder.setPositiveButton("OK", null);
    }
    /**
     * Adds two vertical buttons in this order: come to me, then land. Both log the same failsafe
     * name with different actions.
     */
    private void buildDroneLowBatteryDialog() {
        final long popupDisplayTime = System.currentTimeMillis();
        title.setText(R.string.dialog_drone_low_battery_title);
        message.setText(R.string.dialog_drone_low_battery_message);

        addButtonToDialog(R.string.dialog_button_come_to_me, R.drawable.end_btn_cam, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Failsafe_Action").add("Failsafe_Name", "Battery_20_percent").add("Delay", delay).add("Action", "CTM").log();
                factory.getUi().setComeToMeButtonIsPressed();
                getDialog().dismiss();
            }
        });

        addButtonToDialog(R.string.dialog_button_land_here, R.drawable.end_btn_land, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Failsafe_Action").add("Failsafe_Name", "Battery_20_percent").add("Delay", delay).add("Action", "LAND").log();
                factory.getUi().setLandButtonIsPressed();
                getDialog().dismiss();
            }
        });
    }
    /**
     * No buttons are added; only the title and message are set.
     */
    private void buildDroneCriticalBatteryDialog() {
        title.setText(R.string.dialog_drone_critical_battery_title);
        message.setText(R.string.dialog_drone_critical_battery_message);
    }
    private void buildPhoneLowBatteryDialog() {
        title.setText(R.string.dialog_phone_low_battery_title);
        message.setText(R.string.dialog_phone_low_battery_message);
        builder.setPositiveButton("OK", null);
    }
    private void buildPhoneCriticalBatteryDialog() {
        title.setText(R.string.dialog_phone_critical_battery_title);
        message.setText(R.string.dialog_phone_critical_battery_message);
    }
    /**
     * Adds the dev-only share button first and the exit button after it. The exit handler casts
     * the host to FlightActivity, so the dialog must be shown from one, and the handler does not
     * dismiss the dialog.
     */
    private void buildDroneKoDialog() {
        title.setText(R.string.dialog_drone_ko_title);
        message.setText(R.string.dialog_drone_ko_message);
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_button_failsafe_exit_app_, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }
    /**
     * KILL_MOTORS is the only type that shows topIcon. Its confirm and cancel actions are builder
     * buttons, which onStart colors apart.
     */
    private void buildKillMotorsDialog() {
        final long popupDisplayTime = System.currentTimeMillis();
        title.setText(R.string.dialog_kill_motors_title);
        message.setText(R.string.dialog_kill_motors_message);
        topIcon.setImageResource(R.drawable.ic_warning_white_48dp);
        topIcon.setVisibility(View.VISIBLE);


        // Confirm logs the delay and presses kill; AlertDialog closes the dialog after a builder
        // button's handler runs.
        builder.setPositiveButton(getResources().getString(R.string.dialog_kill_motors_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Kill_Confirmed").add("Delay", delay).log();
                factory.getUi().setKillButtonIsPressed();
            }
        });
        // Cancel only logs the delay and closes the dialog; nothing is pressed on the UI.
        builder.setNegativeButton(getResources().getString(R.string.dialog_kill_motors_negative_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Kill_Cancelled").add("Delay", delay).log();
                getDialog().dismiss();
            }
        });
    }
    /**
     * The dialog shows no message, because the view is removed from dialogView, which requires it
     * to be a direct child of the root.
     */
    private void buildAfterKillDialog() {
        title.setText(R.string.dialog_after_kill_title);
        ((LinearLayout) dialogView).removeView(message);
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_button_failsafe_exit_app_, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }
    /**
     * Buttons appear in call order: the optional app button, then the dev-only share button, then
     * close.
     */
    private void buildLandedDialog() {
        title.setText(R.string.dialog_landed_title);
        message.setText(R.string.dialog_landed_message);

        // The first button is added only when the application reports that app installed. Its
        // handler opens that app and then exits this activity.
        if (((HpcApplication)getActivity().getApplication()).is10appInstalled()) {
            addButtonToDialog(R.string.dialog_landed_10app, R.drawable.end_btn_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FlightActivity)getActivity()).open10app();
                    ((FlightActivity)getActivity()).exit();
                }
            });
        }
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_landed_close, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }
    /**
     * Same two-button pattern as the drone low-battery dialog, logged under the Geo_Fence name.
     */
    private void buildGeoFenceDialog() {
        final long popupDisplayTime = System.currentTimeMillis();
        title.setText(R.string.dialog_geo_fence_title);
        message.setText(R.string.dialog_geo_fence_message);

        addButtonToDialog(R.string.dialog_button_come_to_me, R.drawable.end_btn_cam, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Failsafe_Action").add("Failsafe_Name", "Geo_Fence").add("Delay", delay).add("Action", "CTM").log();
                factory.getUi().setComeToMeButtonIsPressed();
                getDialog().dismiss();
            }
        });

        addButtonToDialog(R.string.dialog_button_land_here, R.drawable.end_btn_land, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                Flurry.event("Failsafe_Action").add("Failsafe_Name", "Geo_Fence").add("Delay", delay).add("Action", "LAND").log();
                factory.getUi().setLandButtonIsPressed();
                getDialog().dismiss();
            }
        });
    }
    /**
     * Three choices, each of which first acknowledges the emergency and then acts: come to me,
     * land, or pick a new movement.
     */
    private void buildFailsafeClearedActionDialog() {
        final long popupDisplayTime = System.currentTimeMillis();
        title.setText(R.string.dialog_failsafe_cleared_title);
        message.setText(R.string.dialog_failsafe_cleared_action_message);

        addButtonToDialog(R.string.dialog_button_come_to_me, R.drawable.end_btn_cam, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                logFlurryBackToNormal(delay, "CTM");
                // Acknowledge is pressed before the action in both the come-to-me and the land
                // handler.
                factory.getUi().setEmergencyAckButtonIsPressed();
                factory.getUi().setComeToMeButtonIsPressed();
                getDialog().dismiss();
            }
        });
        addButtonToDialog(R.string.dialog_button_land_here, R.drawable.end_btn_land, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                logFlurryBackToNormal(delay, "LAND");
                factory.getUi().setEmergencyAckButtonIsPressed();
                factory.getUi().setLandButtonIsPressed();
                getDialog().dismiss();
            }
        });
        addButtonToDialog(R.string.dialog_button_moves, R.drawable.end_btn_new_mov, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                logFlurryBackToNormal(delay, "MOVES");
                factory.getUi().setEmergencyAckButtonIsPressed();
                // The movement picker starts after the acknowledgement and the dismiss.
                getDialog().dismiss();
                Intent intent = new Intent(getActivity(), SelectMovementActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Same acknowledgement as the action variant, but with a single OK builder button and no
     * follow-up action.
     */
    private void buildFailsafeClearedDialog() {
        final long popupDisplayTime = System.currentTimeMillis();
        title.setText(R.string.dialog_failsafe_cleared_title);
        message.setText(R.string.dialog_failsafe_cleared_ack_message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long delay = (System.currentTimeMillis() - popupDisplayTime) / 1000;
                logFlurryBackToNormal(delay, "acknowledge_emergency_cleared");
                factory.getUi().setEmergencyAckButtonIsPressed();
                getDialog().dismiss();
            }
        });

    }
    /**
     * No buttons are added; only the title and message are set.
     */
    private void buildDroneCompassDialog() {
        title.setText(R.string.dialog_drone_compass_title);
        message.setText(R.string.dialog_drone_compass_message);
    }
    private void buildDroneBarometerDialog() {
        title.setText(R.string.dialog_drone_barometer_title);
        message.setText(R.string.dialog_drone_barometer_message);
    }

    /**
     * Shared by both failsafe-cleared dialogs so their events carry the name Back_to_normal. The
     * callers pass CTM, LAND, MOVES or acknowledge_emergency_cleared as the action.
     */
    private void logFlurryBackToNormal(long delay, String action) {
        Flurry.event("Failsafe_Action").add("Failsafe_Name", "Back_to_normal").add("Delay", delay).add("Action", action).log();
    }

    /**
     * The positive button dismisses and opens UpdateActivity; the negative button only dismisses.
     */
    private void buildUpdateDroneDialog() {
        title.setText(R.string.dialog_update_drone_title);
        message.setText(R.string.dialog_update_drone_message);

        builder.setPositiveButton( getResources().getString(R.string.dialog_update_drone_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
                Intent intent = new Intent(getActivity(), UpdateActivity.class);
                startActivity(intent);
            }
        });

        builder.setNegativeButton( getResources().getString(R.string.dialog_update_drone_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getDialog().dismiss();
            }
        });
    }
    /**
     * The positive button dismisses and opens the store listing for this app's package through
     * openGooglePlayStore; the negative button only dismisses.
     */
    private void buildUpdatePhoneDialog() {
        title.setText(R.string.dialog_update_phone_title);
        message.setText(R.string.dialog_update_phone_message);

        builder.setPositiveButton( getResources().getString(R.string.dialog_update_phone_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
                openGooglePlayStore();
            }
        });

        builder.setNegativeButton( getResources().getString(R.string.dialog_update_phone_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getDialog().dismiss();
            }
        });
    }
    /**
     * Same two actions as buildUpdateDroneDialog, with the finalise strings.
     */
    private void buildFinaliseDroneUpdateDialog() {
        title.setText(R.string.dialog_finalise_update_drone_title);
        message.setText(R.string.dialog_finalise_update_drone_message);

        builder.setPositiveButton( getResources().getString(R.string.dialog_finalise_update_drone_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
                Intent intent = new Intent(getActivity(), UpdateActivity.class);
                startActivity(intent);
            }
        });

        builder.setNegativeButton( getResources().getString(R.string.dialog_finalise_update_drone_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getDialog().dismiss();
            }
        });
    }
    /**
     * A single builder button that only closes the dialog.
     */
    private void buildInternalErrorDialog() {
        title.setText(R.string.dialog_internal_error_title);
        message.setText(R.string.dialog_internal_error_message);

        builder.setPositiveButton( getResources().getString(R.string.dialog_internal_error_positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
            }
        });
    }
    private void buildLandDueToDroneCompass() {
        title.setText(R.string.dialog_drone_compass_land_title);
        message.setText(R.string.dialog_drone_compass_land_message);
        // LinkMovementMethod makes any links in the message text respond to taps; this is the only
        // build method that sets it.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_button_failsafe_exit_app_, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }
    /**
     * Uses the close label rather than the exit label, but the handler still exits the activity.
     */
    private void buildLandDueToDroneBattery() {
        title.setText(R.string.dialog_drone_critical_battery_land_title);
        message.setText(R.string.dialog_drone_critical_battery_land_message);
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_landed_close, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }

    /**
     * Same layout and exit button as the compass landing dialog, without the link handling.
     */
    private void buildLandDueToDroneBarometer() {
        title.setText(R.string.dialog_drone_barometer_land_title);
        message.setText(R.string.dialog_drone_barometer_land_message);
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_button_failsafe_exit_app_, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }

    /**
     * Same layout and exit button as the compass landing dialog, with the drone-GPS strings.
     */
    private void buildLandDueToDroneGps() {
        title.setText(R.string.dialog_drone_gps_lost_land_title);
        message.setText(R.string.dialog_drone_gps_lost_land_message);
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_button_failsafe_exit_app_, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }
    /**
     * Same as the drone-battery landing dialog, with the phone-battery strings and the close
     * label.
     */
    private void buildLandDueToPhoneBattery() {
        title.setText(R.string.dialog_phone_critical_battery_land_title);
        message.setText(R.string.dialog_phone_critical_battery_land_message);
        addShareLogsButtonIfDebug();
        addButtonToDialog(R.string.dialog_landed_close, R.drawable.end_btn_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlightActivity)getActivity()).exit();
            }
        });
    }

    /**
     * The body reads top to bottom as the message, then the illustration, the second text and the
     * checkbox appended to dialog_layout, with a builder button below.
     */
    private void buildSpaceNeededDialog() {
        title.setText(R.string.dialog_warning_space_needed_title);
        message.setText(R.string.dialog_warning_space_needed_message_1);

        builder.setPositiveButton(R.string.dialog_warning_space_needed_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
            }
        });

        addImageToDialog(R.drawable.warning_illustr_mov_amplitude);
        addTextToDialog(R.string.dialog_warning_space_needed_message_2);
        addCheckboxToDialog(R.string.dialog_warning_space_needed_checkbox, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The value is stored inverted: checking the box writes false under the
                // show-space-needed key and unchecking writes true. apply() saves without blocking
                // the click.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(getResources().getString(R.string.show_space_needed_dialog_key), !isChecked);
                editor.apply();

            }
        });


    }

    /**
     * Appends to dialog_layout after anything already in it, so the order of the add calls sets
     * the display order.
     */
    private void addImageToDialog(int resource) {
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_layout);
        // The image view is built on the application context rather than the activity.
        ImageView image = new ImageView(getActivity().getApplicationContext());
        image.setImageResource(resource);
        layout.addView(image);
    }

    private void addTextToDialog(int text) {
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_layout);
        TextView tv = new TextView(getActivity().getApplicationContext());
        tv.setText(text);
        // The text is grey and 16 scaled pixels high.
        tv.setTextColor(Color.parseColor("#777777"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 10dp converted to pixels for this screen and truncated by intValue; at density 2.0 it
        // gives a 20px top and bottom margin.
        Float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        lp.setMargins(0, px.intValue(), 0, px.intValue());
        tv.setLayoutParams(lp);
        layout.addView(tv);
    }

    private void addCheckboxToDialog(int text, CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_layout);
        // The template's root view must be an AppCompatCheckBox for this cast to succeed.
        AppCompatCheckBox checkBox = (AppCompatCheckBox) inflater.inflate(R.layout.hexo_checkbox_template, null);
        checkBox.setText(text);
        // The listener fires on every toggle, so the preference is rewritten each time.
        checkBox.setOnCheckedChangeListener(listener);
        layout.addView(checkBox);
    }

    /**
     * Base of the overload chain; the overloads below add text, then an icon, then a click
     * listener.
     */
    @SuppressLint("InflateParams")
    private Button addButtonToDialog() {
        // Inflated without a parent, so the button has no layout params yet.
        Button button = (Button) inflater.inflate(R.layout.dialog_button, null);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_layout);
        // addView gives the button default LinearLayout params, which are margin params; reading
        // them before this line would return null and the cast below would fail.
        layout.addView(button);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
        // 8dp bottom margin between stacked buttons; at density 3.0 that is 24px.
        Float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        params.setMargins(0, 0, 0, margin.intValue());
        button.setLayoutParams(params);

        return button;
    }
    private Button addButtonToDialog(int buttonTextId) {
        Button button = addButtonToDialog();
        button.setText(buttonTextId);
        return button;
    }

    @SuppressLint("InflateParams")
    private Button addButtonToDialog(int buttonTextId, int resourceDrawableId) {
        Button button = addButtonToDialog(buttonTextId);

        // The icon goes on the start side, left in left-to-right layouts, at its intrinsic size.
        Drawable iconed = getResources().getDrawable(resourceDrawableId);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconed, null, null, null);

        // 20dp gap between the icon and the text.
        Float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        button.setCompoundDrawablePadding(padding.intValue());

        return  button;
    }

    /**
     * The form the build methods use; a listener passed here must dismiss the dialog or leave the
     * activity itself.
     */
    private Button addButtonToDialog(int buttonTextId, int resourceDrawableId, View.OnClickListener listener) {
        Button button = addButtonToDialog(buttonTextId, resourceDrawableId);
        button.setOnClickListener(listener);
        return  button;
    }

    /**
     * Null on a recreated instance until onCreateDialog has read the arguments.
     */
    public DialogType type() {
        return this.dialogType;
    }

    @Override
    public void onStart(){
        // Runs after super.onStart, once the dialog window exists, so getButton can find the
        // buttons.
        super.onStart();

        int color = getResources().getColor(R.color.hexo_primary_500);

        // KILL_MOTORS leaves the neutral button as it is; every other type also gives the neutral
        // button the primary color.
        if (dialogType == DialogType.KILL_MOTORS) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
        } else {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(color);
        }
    }

    private void openGooglePlayStore() {
        // Tries the market: URI first. If no activity handles it, startActivity throws
        // ActivityNotFoundException and the web page for the same package opens instead. A failure
        // of the second call is not caught.
        final String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The share button is added only when Profile.isDev() is true. The button sends log files to
     * any app that accepts several plain-text streams.
     */
    private void addShareLogsButtonIfDebug() {
        if (Profile.isDev()) {
            addButtonToDialog(R.string.dialog_landed_share_flight, R.drawable.ic_new_mov_pastille, new View.OnClickListener(){
                @Override
                public void onClick(final View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Last logs shared from Hexo+ app");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Theses are the last log files");
                    sendIntent.setType("text/plain");
                    ArrayList<String> logNames = L.retrieveLastLogs();
                    ArrayList<Uri> logs = new ArrayList<>();

                    for (String log: logNames) {
                        logs.add(Uri.parse("file://" + log));
                    }
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs);
                    startActivity(sendIntent);
                }
            });
        }
    }

    /**
     * Told when the dialog is dismissed and given the fragment, so the caller can read its type().
     */
    public interface CustomDialogListener {
        void onDismiss(CustomDialogFragment fragment);
    }

}
