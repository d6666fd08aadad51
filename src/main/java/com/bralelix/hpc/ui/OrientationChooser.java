/*
 * Lets the user pick which of eight directions, in 45-degree steps, a movement preset should use,
 * and shows a field-of-view marker turned toward that direction. The preset comes from the
 * fragment arguments and fills the name, image and colour in onViewCreated. A touch on the
 * selector is turned into a button index, and the matching toggle button is checked and clicked.
 * That button's listener sets the shared orientation, places the marker, unchecks the other
 * buttons and may show a space warning. The OK button then selects the preset in the movements
 * library and passes the preset and the orientation to the hosting SelectMovementActivity.
 */
package com.bralelix.hpc.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.software.shell.fab.ActionButton;
import com.bralelix.hpc.L;
import com.bralelix.hpc.R;
import com.bralelix.hpc.SelectMovementActivity;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.widgets.CustomDialogFragment;
import com.bralelix.hpc.widgets.DialogManager;
import com.bralelix.hpc.widgets.FovView;

import java.util.LinkedList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class OrientationChooser extends RoboFragment {
    private static final String MOVEMENT_KEY = "movement";

    @Inject
    private Factory factory;

    @Inject
    DialogManager dialogManager;

    /**
     * Unit: Degrees (0 - 360)
     */
    private double orientation;
    /**
     * Read from the fragment arguments in onCreate
     */
    private String movementPreset;
    @InjectView(R.id.orientation_F)
    private ToggleButton buttonF;
    @InjectView(R.id.orientation_FR)
    private ToggleButton buttonFR;
    @InjectView(R.id.orientation_R)
    private ToggleButton buttonR;
    @InjectView(R.id.orientation_BR)
    private ToggleButton buttonBR;
    @InjectView(R.id.orientation_B)
    private ToggleButton buttonB;
    @InjectView(R.id.orientation_BL)
    private ToggleButton buttonBL;
    @InjectView(R.id.orientation_L)
    private ToggleButton buttonL;
    @InjectView(R.id.orientation_FL)
    private ToggleButton buttonFL;

    @InjectView(R.id.orientation_selector)
    private RelativeLayout orientationSelector;
    @InjectView(R.id.movement_image_background)
    private ImageView imageBackground;
    @InjectView(R.id.movement_image)
    private ImageView image;
    @InjectView(R.id.movement_name)
    private TextView name;
    @InjectView(R.id.select_movement_gopro_warning)
    private TextView gopro;
    @InjectView(R.id.select_movement_orientation_ok)
    private ActionButton okButton;
    @InjectView(R.id.fov_view)
    private FovView fieldOfView;

    @InjectView(R.id.orientation_user)
    private ImageView user;

    /**
     * The position of a button in this list is its orientation index: F is 0, FR is 1, and so on
     * clockwise to FL at 7; onViewCreated fills the list in that order.
     */
    private List<ToggleButton> orientationButtonList = new LinkedList<>();
    /**
     * Selects the preset in the movements library before the host activity hears of it. The cast
     * fails with a ClassCastException if the fragment is hosted by any other activity.
     */
    private View.OnClickListener orientationOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            L.i("Selection of <" + movementPreset + ">");
            OrientationChooser.this.factory.getMovementsLibrary().selectNewCameraMovement(movementPreset);

            //Attribute an orientation
            SelectMovementActivity activity = (SelectMovementActivity) OrientationChooser.this.getActivity();
            activity.onMovementSelected(movementPreset, OrientationChooser.this.orientation);
        }
    };
    /**
     * Shared by all eight toggle buttons and also called from the touch listener through
     * callOnClick, so the orientation is derived from the clicked view's place in the list.
     */
    private View.OnClickListener orientationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With clicking off, a second tap cannot toggle the chosen button back to unchecked;
            // the loop below turns clicking back on for every other button.
            v.setClickable(false);
            int index = orientationButtonList.indexOf(v);
            // Each index step is 45 degrees, e.g. buttonR at index 2 gives 2 * 360 / 8 = 90.
            orientation = index * 360.0 / 8.0;
            okButton.setVisibility(View.VISIBLE);
            gopro.setVisibility(View.VISIBLE);
            fieldOfView.setVisibility(View.VISIBLE);

            fieldOfView.setRotation((float) orientation);
            // 28 dp converted to pixels for this screen, e.g. 56 px when the display density is 2.
            float radiusbutton = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    28,
                    getResources().getDisplayMetrics()
            );
            // The marker is moved along a circle whose radius is buttonF's top offset inside its
            // parent plus that 28 dp.
            float margin = buttonF.getTop() + radiusbutton;
            double offsetBecauseMyopia = Math.PI / 2;
            // The quarter-turn offset puts 0 degrees at (0, +margin), which is straight down on
            // screen, and 90 degrees at (-margin, 0).
            fieldOfView.setTranslationX((float) Math.cos(Math.toRadians(orientation) + offsetBecauseMyopia) * margin);
            fieldOfView.setTranslationY((float) Math.sin(Math.toRadians(orientation) + offsetBecauseMyopia) * margin);

            // Every button except the clicked one is unchecked and made clickable again, so only
            // one stays selected.
            for (ToggleButton button: orientationButtonList) {
                if (button != v) {
                    button.setChecked(false);
                    button.setClickable(true);
                }
            }

            // Called on every selection; the method itself limits the warning to once per resume.
            displaySpaceNeededDialogIfNeeded();

            L.i("Orientation for movement: " + orientation);
        }
    };

    /**
     * Reset on each onResume, so the space warning can show once each time the fragment comes back
     * to the foreground.
     */
    private boolean spaceNeedePopupShownOnce;

    @Override
    public void onResume() {
        super.onResume();
        spaceNeedePopupShownOnce = false;
    }

    public static OrientationChooser newInstance(String movement) {
        OrientationChooser f = new OrientationChooser();
        Bundle args = new Bundle();
        args.putString(MOVEMENT_KEY, movement);
        f.setArguments(args);
        return f;
    }

    public OrientationChooser() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty preset name when the fragment has no arguments.
        movementPreset = (getArguments() != null) ? getArguments().getString(MOVEMENT_KEY, "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_select_movement_orientation,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view brings new buttons; the old ones must not keep the first indexes.
        orientationButtonList.clear();
        buttonF.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonF);
        buttonFR.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonFR);
        buttonR.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonR);
        buttonBR.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonBR);
        buttonB.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonB);
        buttonBL.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonBL);
        buttonL.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonL);
        buttonFL.setOnClickListener(orientationButtonListener);
        orientationButtonList.add(buttonFL);

        // No button is checked yet and OK and the warning stay hidden until one is picked, so this
        // 0 is never reported before a choice.
        orientation = 0;

        okButton.setOnClickListener(orientationOkClickListener);
        okButton.setVisibility(View.INVISIBLE);
        gopro.setVisibility(View.INVISIBLE);
        name.setText(movementPreset);
        int imageId = MovementResources.idForMovement(getResources(), movementPreset);
        image.setImageResource(imageId);
        // The int returned here is passed to setColorFilter as the colour to tint the background
        // image.
        int colorId = MovementResources.colorForMovement(getActivity().getResources(), movementPreset);
        imageBackground.setColorFilter(colorId);

        // No action filter is applied, so down, move and up events all select a button and
        // dragging a finger keeps updating the choice.
        orientationSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int orientationIndex = computeOrientationIndexFromTouchLocation(event);
                switch (orientationIndex) {
                    case 0:
                        buttonF.setChecked(true);
                        buttonF.callOnClick();
                        break;
                    case 1:
                        buttonFR.setChecked(true);
                        buttonFR.callOnClick();
                        break;
                    case 2:
                        buttonR.setChecked(true);
                        buttonR.callOnClick();
                        break;
                    case 3:
                        buttonBR.setChecked(true);
                        buttonBR.callOnClick();
                        break;
                    case 4:
                        buttonB.setChecked(true);
                        buttonB.callOnClick();
                        break;
                    case 5:
                        buttonBL.setChecked(true);
                        buttonBL.callOnClick();
                        break;
                    case 6:
                        buttonL.setChecked(true);
                        buttonL.callOnClick();
                        break;
                    case 7:
                        buttonFL.setChecked(true);
                        buttonFL.callOnClick();
                        break;
                    // Rounding maps angles just under 360 to 8, which is the front again, so it
                    // fires buttonF like case 0.
                    case 8:
                        buttonF.setChecked(true);
                        buttonF.callOnClick();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the selector's own touch
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Computes the orientation index from the touch location.
     * @param event The MotionEvent we want the orientation of.
     * @return The index going from 0 to 8 (8 being the front again) for a button and -1 outside the selector.
     */
    private int computeOrientationIndexFromTouchLocation(MotionEvent event) {
        int index;
        // Touches above the bottom of the name label or below the top of the OK button give -1.
        // The OK button's position counts even while it is invisible.
        if (event.getY() < name.getY() + name.getHeight() || event.getY() > okButton.getY()) {
            index = -1;
        } else {
            double offsetx = event.getX() - ((double) orientationSelector.getWidth() / 2);
            // Screen y grows downward, so it is negated to make up positive around the selector's
            // centre.
            double offsety = -(event.getY() - ((double) orientationSelector.getHeight() / 2));
            // Converts the counter-clockwise angle from the x axis into a clockwise angle from
            // straight up. A touch to the right gives atan2 0 and theta 90; a touch up and to the
            // left gives atan2 135 and theta -45, which the next step turns into 315.
            double theta = 90 - ((180 / Math.PI) * Math.atan2(offsety, offsetx));
            if (theta < 0) {
                theta += 360.;
            }
            double radiansOverTwoPi = theta / 360.;
            // Theta lies in [0, 360), so the index is 0 to 8, e.g. 90 / 360 * 8 = 2 (R), 315 gives
            // 7 (FL), 355 gives 7.89, which rounds to 8.
            index = (int) Math.round(radiansOverTwoPi * 8);
        }
        return index;
    }

    private void displaySpaceNeededDialogIfNeeded() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext()
        );
        // The preference defaults to true when it has never been set, so the warning is shown
        // until the user turns it off.
        if (settings.getBoolean(
                getResources().getString(R.string.show_space_needed_dialog_key),
                true
        ) && !spaceNeedePopupShownOnce && droneIsOnTheGround()) {
            dialogManager.requestDialog(
                    CustomDialogFragment.DialogType.WARNING_SPACE_NEEDED,
                    false,
                    getFragmentManager()
            );
            spaceNeedePopupShownOnce = true;
        }
    }

    private boolean droneIsOnTheGround() {
        // Only these two flight states count as on the ground; in any other state the space
        // warning is skipped.
        return factory.getFlightStateHandler().getState() == FlightStateHandlerInterface.State.GETTING_READY_TO_FLY ||
                factory.getFlightStateHandler().getState() == FlightStateHandlerInterface.State.LANDED_AND_READY;
    }
}
