package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.software.shell.fab.ActionButton;
import com.bralelix.hpc.R;
import com.bralelix.hpc.SelectMovementActivity;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.widgets.AspectRatioImageView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Fragment describing a movement. Use the
 * {@link MovementDescription#newInstance} factory method to create an instance
 * of this fragment.
 * 
 */
public class MovementDescription extends RoboFragment {
	/**
	 * Argument keys, which let the fragment manager restore the fragment with its arguments.
	 */
	private static final String MOVEMENT_KEY_ARG = "movement";
	private static final String ORIENTATION_KEY_ARG = "orientation";

	private String movement;
	/**
	 * Must not be null when passed to newInstance, since putBoolean unboxes it.
	 */
	private Boolean hasOrientation;

	@InjectView(R.id.movement_description_pict)
	private ImageView pict;
	@InjectView(R.id.movement_description_pict_background)
	private ImageView pictBackground;
	@InjectView(R.id.movement_description_content)
	private TextView description;
	@InjectView(R.id.movement_description_name)
	private TextView name;
	@InjectView(R.id.movement_description_action)
	private ActionButton actionButton;
	@InjectView(R.id.movement_description_image)
	private AspectRatioImageView image;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param movement
	 *            The name of the movement to describe
	 * @param hasOrientation
	 *            Whether the action button shows the position icon
	 * @return A new instance of {@link MovementDescription}.
	 */
	public static MovementDescription newInstance(String movement, Boolean hasOrientation) {
		MovementDescription movementDescription = new MovementDescription();
		Bundle args = new Bundle();
		args.putString(MOVEMENT_KEY_ARG, movement);
		args.putBoolean(ORIENTATION_KEY_ARG, hasOrientation);
		// Arguments survive recreation by the fragment manager; fields set on the instance would
		// not.
		movementDescription.setArguments(args);
		return movementDescription;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MovementDescription() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the movement is empty and the button shows the go icon.
		if (getArguments() != null) {
			movement = getArguments().getString(MOVEMENT_KEY_ARG, "");
			hasOrientation = getArguments().getBoolean(ORIENTATION_KEY_ARG, false);
		} else {
			movement = "";
			hasOrientation = false;
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_movement_description, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Must come first: the @InjectView fields are filled here and are null before it.
		super.onViewCreated(view, savedInstanceState);
		// Logged every time the view is created, including after recreation.
		Flurry.event("Display_Movement_Description").add("Name", movement).log();
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SelectMovementActivity) getActivity()).onMovementSelectedFromDescription(movement);
			}
		});
		pict.setImageResource(MovementResources.idForMovement(getActivity().getResources(), movement));
		int color = MovementResources.colorForMovement(getActivity().getResources(), movement);
		pictBackground.setColorFilter(color);
		description.setText(MovementResources.descriptionForMovement(getActivity().getResources(), movement));
		name.setText(movement);

		// Looked up by name; getIdentifier returns 0 if the drawable does not exist in the
		// package.
		String iconName = hasOrientation ? "ic_position" : "ic_go";
		actionButton.setImageResource(getActivity().getResources().getIdentifier(
				iconName, "drawable", "com.bralelix.hpc"));

		image.setImageResource(MovementResources.idDescImageForMovement(getActivity().getResources(), movement));
	}
}
