/*
 * Shows the injected movement adapter in a grid and passes the tapped tile's item, as a String, to
 * the hosting activity. The layout is inflated in onCreateView and wired in onViewCreated. The
 * host must be a SelectMovementActivity, or a tap throws ClassCastException.
 */
package com.bralelix.hpc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.inject.Inject;
import com.bralelix.hpc.R;
import com.bralelix.hpc.SelectMovementActivity;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The list step of the movement selection: one tile per preset of the library.
 */
public class MovementChooser extends RoboFragment {
	@Inject
	private MovementAdapter adapter;
	@InjectView(R.id.movement_grid)
	private GridView grid;

	public static MovementChooser newInstance() {
		return new MovementChooser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_movement_chooser, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super.onViewCreated fills the @InjectView grid field, so the grid can be used only after
		// this call.
		super.onViewCreated(view, savedInstanceState);
		// The adapter gets the activity before the grid asks it for any views.
		adapter.setActivity(getActivity());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				((SelectMovementActivity) getActivity()).onMovementSelected((String) adapter.getItem(position));
			}
		});
	}
}
