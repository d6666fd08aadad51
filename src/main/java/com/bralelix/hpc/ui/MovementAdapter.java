/*
 * Supplies one tile per movement preset: names are loaded once from the injected Factory's
 * movements library, and each tile shows the name, an icon and a tinted background looked up
 * through MovementResources. Tapping a tile's info icon forwards that movement name to the
 * activity given by setActivity. That activity must be a SelectMovementActivity and must be set
 * before any tile is bound.
 */
package com.bralelix.hpc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.bralelix.hpc.R;
import com.bralelix.hpc.SelectMovementActivity;
import com.bralelix.hpc.link.Factory;

import roboguice.RoboGuice;

public class MovementAdapter extends BaseAdapter {

	@Inject
	private Context context;
	private Activity activity;
	@Inject
	private Factory factory;

	/**
	 * Stays null until getCount first runs; getItem and getView index it, so they rely on getCount
	 * having been called.
	 */
	private String[] movementNames;

	private class OnDescriptionClick implements View.OnClickListener {
		private String movement;

		public OnDescriptionClick(String movement) {
			this.movement = movement;
		}

		@Override
		public void onClick(View v) {
			((SelectMovementActivity)activity).onMovementDescription(movement);
		}
	}

	private static class ViewHolder {
		public ImageView back;
		public ImageView pict;
		public TextView name;
		public ImageView info;
	}

	@Inject
	public MovementAdapter(Context context) {
		// Fills the @Inject fields context and factory; the constructor argument is only used to
		// find the injector.
		RoboGuice.getInjector(context).injectMembers(this);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		readMovementsNames();
		return movementNames.length;
	}

	@Override
	public Object getItem(int position) {
		return movementNames[position];
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// Only a new tile is inflated and has its child views cached in a ViewHolder tag; a
		// recycled tile reuses the cached views.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.movement_tile, null);
			holder = new ViewHolder();
			holder.back = (ImageView)v.findViewById(R.id.movement_tile_image_background);
			holder.pict = (ImageView)v.findViewById(R.id.movement_tile_image);
			holder.name = (TextView)v.findViewById(R.id.movement_tile_name);
			holder.info = (ImageView)v.findViewById(R.id.movement_tile_info);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		String movementName = movementNames[position];
		holder.name.setText(movementName);
		holder.pict.setImageResource(MovementResources.idForMovement(activity.getResources(), movementName));
		holder.back.setColorFilter(MovementResources.colorForMovement(activity.getResources(), movementName));
		// A new listener on each bind keeps a recycled tile's info icon pointing at its current
		// movement.
		holder.info.setOnClickListener(new OnDescriptionClick(movementName));

		return v;
	}

	private void readMovementsNames() {
		if (movementNames == null) {
			movementNames = factory.getMovementsLibrary().presetsNames();
		}
	}
}
