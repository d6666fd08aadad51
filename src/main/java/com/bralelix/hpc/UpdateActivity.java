/*
 * Shows the connected device's firmware version and runs firmware and parameter uploads from one
 * screen. refreshDisplay picks one of four layouts: not connected, custom firmware available,
 * firmware version known (then a switch on the version manager's consistency result), or version
 * not yet known. showButton then reveals at most one action button. Between onResume and onPause
 * the activity is the listener of both injected uploaders, so their progress arrives through the
 * two onUpdate overloads. A firmware upload ends in an exit dialog, and back navigation is refused
 * while isBackAllowed reports an upload in progress.
 */
package com.bralelix.hpc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.bralelix.hpc.link.BluetoothManager;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.ParametersUpdateState;
import com.bralelix.hpc.link.UpdateFirmware;
import com.bralelix.hpc.link.UpdateParameters;
import com.bralelix.hpc.link.VersionManager;
import com.bralelix.hpc.widgets.ExitHelper;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

/**
 * Implements both listener interfaces so that one screen receives progress from the firmware
 * uploader and from the parameter uploader.
 */
public class UpdateActivity extends HexoPlusActionBarActivity implements UpdateFirmware.UpdateFirmwareListener, UpdateParameters.UpdateParametersListener {

	@Inject BluetoothManager bluetoothManager;
	@Inject Factory factory;
	@Inject UpdateFirmware updateFirmware;
	@Inject UpdateParameters updateParameters;
	@Inject VersionManager versionManager;
	/**
	 * Built in onCreate from the injected factory and used by both exit dialogs to close the
	 * application.
	 */
	private ExitHelper exitHelper;

	@InjectView(R.id.firmware_update_info) private TextView info;
	@InjectView(R.id.firmware_version) private TextView firmwareVersion;
	@InjectView(R.id.firmware_version_label) private TextView firmwareVersionLabel;
	@InjectView(R.id.firmware_progress_bar) private ProgressBar progress;
	@InjectView(R.id.firmware_progress) private TextView progressText;
	@InjectView(R.id.firmware_circle_layout) private RelativeLayout firmwareCircleLayout;
	

	/**
	 * The buttons are looked up in setupButtons rather than injected, so showButton and
	 * displayNotConnectedMessage work only after setupButtons has run.
	 */
	private Toolbar toolbar;
	private AppCompatButton update_firmware_button;
	private AppCompatButton update_parameters_button;
	private AppCompatButton google_play_button;
	private AppCompatButton custom_update_button;

	
    static {
		// Runs once when the class loads, before any instance exists, so the native library and
		// RoboGuice's annotation-database setting are in place before onCreate.
		System.loadLibrary("hexo-plus-controller");
		RoboGuice.setUseAnnotationDatabases(false);
	}
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);
        
        toolbar = (Toolbar) findViewById(R.id.update_firmware_toolbar);
		setSupportActionBar(toolbar);
		// Applies the same rule as onBackPressed, so the toolbar arrow cannot leave the screen
		// during an upload either.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBackAllowed())
					finish();
				else
					toastWaitForUploadToComplete();
			}
		});
		// Shows the back arrow in the toolbar
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		
		exitHelper = new ExitHelper(this, factory);

		// Must run before onResume's refreshDisplay, because showButton dereferences all four
		// button fields.
		setupButtons();

	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Listeners are attached before refreshDisplay(true). That call replays the uploaders'
		// current state, so progress made while the screen was paused shows at once.
		updateFirmware.setUpdateListener(this);
		updateParameters.setUpdateListener(this);
		refreshDisplay(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Detaching here stops callbacks from touching this activity's views while it is paused.
		// The uploaders keep their own state, and onResume reads it back.
		updateFirmware.removeListener();
		updateParameters.removeListener();
	}

	@Override
	public void onFirmwareConsistencyReceived(int status) {
		super.onFirmwareConsistencyReceived(status);
		// Passing true lets an upload already in progress be redrawn once the new consistency
		// result is shown.
		refreshDisplay(true);
	}
	
	
	private void showSuccessExitPopup() {
		// Cannot be cancelled, so after a successful upload the only way out is to exit the
		// application.
		new AlertDialog.Builder(UpdateActivity.this)
				.setTitle("Upload Finished")
				.setCancelable(false)
				.setMessage(
						"You must restart HEXO+ and the application")
				.setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								exitHelper.exitApplication();
							}
						}).show();
	}

	private void showFailureExitPopup() {
		new AlertDialog.Builder(UpdateActivity.this)
				.setTitle("Upload Failed !")
				.setCancelable(false)
				.setMessage(
						"An error occurred during the upload process.\n\nPlease restart HEXO+, the application and try again")
				.setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								exitHelper.exitApplication();
							}
						}).show();
	}

	private void showFinalizeFailureExitPopup() {
		// Cancelable, and OK only dismisses it. After a parameter failure the screen stays in use
		// and the parameter button can be pressed again.
		new AlertDialog.Builder(UpdateActivity.this)
				.setTitle("Failed !")
				.setCancelable(true)
				.setMessage(
						"An error occurred during the finalization process.\n\nPlease restart HEXO+, the application and try again")
				.setPositiveButton("OK",null).show();
	}

	@Override
	public void onBackPressed() {
		if (isBackAllowed()) {
			super.onBackPressed();
		} else {
			toastWaitForUploadToComplete();
		}
	}

	private void displayNotConnectedMessage() {
		// Hides the whole firmware area and leaves only the label, which now reads as not
		// connected.
		update_firmware_button.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.INVISIBLE);
		progressText.setVisibility(View.INVISIBLE);
		info.setVisibility(View.INVISIBLE);
		firmwareCircleLayout.setVisibility(View.INVISIBLE);
		firmwareVersionLabel.setText(R.string.firmware_not_connected);
		showButton(UpdateButtons.NO_BUTTON);
	}

	// Leaving is only allowed while neither the firmware nor the parameters are being uploaded
	private boolean isBackAllowed() {
		// For example, firmware IDLE with parameters in START_SENDING returns false, while
		// firmware IDLE with parameters in FAILURE returns true.
		return (updateFirmware.state() == UpdateFirmware.State.IDLE) &&
				((updateParameters.state() == ParametersUpdateState.IDLE) ||
				(updateParameters.state() == ParametersUpdateState.FAILURE) ||
				(updateParameters.state() == ParametersUpdateState.SUCCESS));
	}

	private void toastWaitForUploadToComplete() {
		final CharSequence text = "Please wait for upload to complete";
		final int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(UpdateActivity.this, text, duration);
		toast.show();
	}

	/**
	 * One value per action button; NO_BUTTON leaves all four hidden.
	 */
	enum UpdateButtons {
		NO_BUTTON, FIRMWARE_UPDATE_BUTTON, PARAMETER_UPDATE_BUTTON, GOOGLE_PLAY_BUTTON, CUSTOM_UPDATE_BUTTON
	};

	/**
	 * When update is true, a pending upload's current state is fed into onUpdate. The parameter
	 * onUpdate calls this with false, because true could call that same onUpdate again with
	 * SUCCESS or FAILURE and recurse without end.
	 */
	private void refreshDisplay(boolean update) {
		if (!bluetoothManager.bluetoothIsUpAndRunning()) {
			displayNotConnectedMessage();
		} else if(updateFirmware.isCustomFirmwareAvailable()) {				
			info.setText("Custom versions available");
			custom_update_button.setText("Choose");
			showButton(UpdateButtons.CUSTOM_UPDATE_BUTTON);
			if(updateFirmware.isDroneFirmwareReceived()) {
				firmwareVersion.setText(updateFirmware.getDroneFirmwareVersion());
			} else {
				firmwareVersion.setText("…");
			}
		} else if (updateFirmware.isDroneFirmwareReceived()) {
			firmwareVersion.setText(updateFirmware.getDroneFirmwareVersion());
			// Resets the progress layout before the switch. showButton(NO_BUTTON) is a default
			// that a case below may replace.
			progress.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			firmwareVersion.setVisibility(View.VISIBLE);
			showButton(UpdateButtons.NO_BUTTON);
			firmwareVersionLabel.setVisibility(View.VISIBLE);

			switch (versionManager.getFirmwareConsistency()) {
			case UP_TO_DATE:
				info.setText(R.string.firmware_info_up_to_date);
				showButton(UpdateButtons.NO_BUTTON);
				break;
			// INTERNAL_ERROR and APPLICATION_OUTDATED show the same app-outdated text and the
			// store button.
			case INTERNAL_ERROR:
				info.setText(R.string.firmware_info_app_outdated);
				showButton(UpdateButtons.GOOGLE_PLAY_BUTTON);
				break;
			case FIRMWARE_OUTDATED:
				info.setText(getResources().getString(R.string.firmware_info_update_available) + " " + versionManager.getDefaultFirmwareVersionToUpload());
				showButton(UpdateButtons.FIRMWARE_UPDATE_BUTTON);
				if(update)
					onUpdate(updateFirmware.state(),updateFirmware.progress());
				break;
			case PARAMETERS_OUTDATED:
				info.setText(R.string.firmware_info_finalize);
				showButton(UpdateButtons.PARAMETER_UPDATE_BUTTON);
				if(update)
					onUpdate(updateParameters.state(),updateParameters.percentage());
				break;
			case UPDATE_PARAMETERS_MANUALLY:
				info.setText(R.string.firmware_info_update_parameters_manually);
				showButton(UpdateButtons.NO_BUTTON);
				break;
			case APPLICATION_OUTDATED:
				info.setText(R.string.firmware_info_app_outdated);
				showButton(UpdateButtons.GOOGLE_PLAY_BUTTON);
				break;
			}

		} else {
			// The link is up but no version has been reported yet, so the default firmware upload
			// is offered.
			firmwareVersion.setText("…");
			info.setText(getResources().getString(R.string.firmware_info_update_default) + " " + versionManager.getDefaultFirmwareVersionToUpload());
			showButton(UpdateButtons.FIRMWARE_UPDATE_BUTTON);
		}
	}

	@Override
	public void onUpdate(UpdateFirmware.State state, int progress) {
		String infoText;
		
		// Every callback switches to the progress layout and hides all buttons. For example,
		// progress 42 shows "42%".
		this.progress.setVisibility(View.VISIBLE);
		this.progressText.setVisibility(View.VISIBLE);
		this.progressText.setText(String.valueOf(progress) + '%');
		this.firmwareVersion.setVisibility(View.INVISIBLE);
		this.showButton(UpdateButtons.NO_BUTTON);
		this.firmwareVersionLabel.setVisibility(View.INVISIBLE);
				
		switch (state) {
		case UPLOAD_REQUESTED:
		case REQUEST_FIRST_SYNC:
		case WAIT_FOR_FIRST_SYNC:
			infoText = getResources().getString(R.string.firmware_info_reboot);
			break;
		case ERASE:
		case WAIT_FOR_ERASE_SYNC:
			infoText = getResources().getString(R.string.firmware_info_erase);
			break;
		case SEND_DATA:
		case WAIT_FOR_LAST_DATA_SYNC:
			infoText = getResources().getString(R.string.firmware_info_uploading);
			break;
		case REQUEST_CRC:
		case CHECK_CRC:
		case SEND_CRC_OK:
			infoText = getResources().getString(R.string.firmware_info_verify);
			break;
		case SUCCESS:
			infoText = getResources().getString(R.string.firmware_info_success);
			// Both end states open a dialog whose only action exits the application.
			this.showSuccessExitPopup();
			break;
		case FAILURE:
			infoText = getResources().getString(R.string.firmware_info_failure);
			this.showFailureExitPopup();
			break;
		default:
			this.progress.setVisibility(View.INVISIBLE);
			this.progressText.setVisibility(View.INVISIBLE);
			this.firmwareVersion.setVisibility(View.VISIBLE);
			this.showButton(UpdateButtons.FIRMWARE_UPDATE_BUTTON);
			this.firmwareVersionLabel.setVisibility(View.VISIBLE);
			infoText = this.info.getText().toString();
			break;
		
		}
		
		info.setText(infoText);
	}
	
	@Override
	public void onUpdate(ParametersUpdateState state, int percentage) {
		String infoText;
		
		this.progress.setVisibility(View.VISIBLE);
		this.progressText.setVisibility(View.VISIBLE);
		this.progressText.setText(String.valueOf(percentage) + '%');
		this.firmwareVersion.setVisibility(View.INVISIBLE);
		this.showButton(UpdateButtons.NO_BUTTON);
		this.firmwareVersionLabel.setVisibility(View.INVISIBLE);
				
		switch (state) {
		case START_SENDING:
		case SENDING:
			infoText = getResources().getString(R.string.parameters_update_finalizing);
			break;
		case SUCCESS:
			// Redraws from the current consistency without replaying progress. The info text is
			// then read back so the final setText keeps what refreshDisplay wrote.
			refreshDisplay(false);
			infoText = this.info.getText().toString();
			break;
		case FAILURE:
			refreshDisplay(false);
			infoText = this.info.getText().toString();
			showFinalizeFailureExitPopup();
			break;
		default:
			// Any other state restores the version layout and offers the parameter upload again.
			this.progress.setVisibility(View.INVISIBLE);
			this.progressText.setVisibility(View.INVISIBLE);
			this.firmwareVersion.setVisibility(View.VISIBLE);
			this.showButton(UpdateButtons.PARAMETER_UPDATE_BUTTON);
			this.firmwareVersionLabel.setVisibility(View.VISIBLE);
			infoText = this.info.getText().toString();
			break;
		}
		
		info.setText(infoText);
	}

	private void showButton(UpdateButtons buttonType) {
		// Hiding all four buttons first is what guarantees that no more than one is visible after
		// any call.
		update_firmware_button.setVisibility(View.INVISIBLE);
		update_parameters_button.setVisibility(View.INVISIBLE);
		google_play_button.setVisibility(View.INVISIBLE);
		custom_update_button.setVisibility(View.INVISIBLE);
		
		switch (buttonType) {
		case FIRMWARE_UPDATE_BUTTON:
			update_firmware_button.setVisibility(View.VISIBLE);
			break;
		case PARAMETER_UPDATE_BUTTON:
			update_parameters_button.setVisibility(View.VISIBLE);
			break;
		case GOOGLE_PLAY_BUTTON:
			google_play_button.setVisibility(View.VISIBLE);
			break;
		case CUSTOM_UPDATE_BUTTON:
			custom_update_button.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
	}

	private void setupButtons() {
		update_firmware_button = (AppCompatButton) findViewById(R.id.firmware_update_button);
		update_firmware_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Selects the default image before upload, so this button never sends a previously
				// chosen custom firmware.
				updateFirmware.setDefaultFirmware();
				updateFirmware.upload(factory);

			}
		});		
		
		update_parameters_button = (AppCompatButton) findViewById(R.id.parameters_update_button);
		update_parameters_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				updateParameters.uploadParameters();
			}
		});
		
		google_play_button = (AppCompatButton) findViewById(R.id.google_play_button);
		google_play_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String appPackageName = getPackageName();
				// Tries the store app's URI first. If no activity handles it, the web page is
				// opened instead, and that second call is not guarded.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ appPackageName)));
				}
			}
			
		});
		
		custom_update_button = (AppCompatButton) findViewById(R.id.custom_update_button);
		custom_update_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				updateFirmware.chooseCustomFirmwareAndStartUpload(UpdateActivity.this,factory);
			}
		});
	}

}
