/*
 * Drives a firmware upload to the drone through native code and reports its progress. A firmware
 * image comes either from a file in the external HexoPlus/firmware folder or from the bundled raw
 * resource. It is read whole into memory and handed to native code by upload, which then starts a
 * background thread that calls runUploader until the state reaches SUCCESS or FAILURE. Apart from
 * the reset in upload, state and progress change only through handleMessage, which forwards them
 * to the registered listener; the upload thread reads that volatile state to know when to stop.
 */
package com.bralelix.hpc.link;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;
import com.bralelix.hpc.R;
import com.bralelix.hpc.widgets.FirmwareConsistency;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import roboguice.RoboGuice;

@Singleton
public class UpdateFirmware extends Handler {
	/**
	 * Upload steps; each index equals the constant's ordinal, which fromInteger relies on, so
	 * declaration order and index must stay in step.
	 */
	public enum State {
		IDLE (0),
		UPLOAD_REQUESTED (1),
		REQUEST_FIRST_SYNC (2),
		WAIT_FOR_FIRST_SYNC (3),
		ERASE (4),
		WAIT_FOR_ERASE_SYNC (5),
		SEND_DATA (6),
		WAIT_FOR_LAST_DATA_SYNC (7),
		REQUEST_CRC (8),
		CHECK_CRC (9),
		SEND_CRC_OK (10),
		SUCCESS (11),
		FAILURE (12);

		private int index;
		
		private State(int idx) {
            index = idx;
        }
		public int getIndex() { return index; }
		/**
		 * Maps a message's arg1 to a state by ordinal, e.g. 6 gives SEND_DATA; a value outside 0
		 * to 12 throws ArrayIndexOutOfBoundsException.
		 */
		public static State fromInteger(int x) {
	        return values()[x];
	    }
	}
	
	public interface UpdateFirmwareListener {
		void onUpdate(State state, int percentage);
	}
	
	
	private UpdateFirmwareListener listener;
	private Context context;
	
	/**
	 * Volatile because the upload thread polls it while handleMessage writes it on the handler's
	 * thread.
	 */
	private volatile State state;
	private int progress;
	
	private byte[] firmware; 
	
	private InputStream inStream;
	/**
	 * Entries of the custom firmware folder, or null when that folder does not exist; the dialog
	 * lists them in this order.
	 */
	private File customFirmwares[];
	
	@Inject VersionManager versionManager;
	@Inject IoManagerInterface bluetooth;
	
	@Inject
	public UpdateFirmware(Context context) {
		L.i();
		RoboGuice.getInjector(context).injectMembers(this);
		
		this.context=context;
		state=State.IDLE;
		progress=0;
		
		// Search for custom firmwares
		File sdcard = Environment.getExternalStorageDirectory();   
		File directory = new File(sdcard.getAbsolutePath() + File.separator + "HexoPlus" + File.separator + "firmware");
		if (directory.exists())
			customFirmwares=directory.listFiles();
		else
			customFirmwares=null;
	}
	
	public void upload(Factory facade) 
	{
		// A firmware that could not be read was already reported as a failure.
		if (firmware == null)
			return;
		CharSequence text = "Upload Firmware Started";
		int duration = Toast.LENGTH_SHORT;
		        
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		
		// Native code gets the bytes before the thread starts, and state is reset first so that a
		// SUCCESS or FAILURE left by an earlier upload does not end the new thread's loop at once.
		startUploadFirmware(firmware, facade);
		
		this.state=State.IDLE;
		this.progress=0;
		startUploadTask();
		
		facade.getScheduler().stopNative();
	}
	
	/**
	 * Reports FAILURE at 0% to the listener without touching the stored state, so state() still
	 * returns the previous value.
	 */
	private void fail() {
		if (listener != null)
			listener.onUpdate(State.FAILURE, 0);
	}
	
	private void startUploadTask() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Ends only when a message sets SUCCESS or FAILURE, or when an exception,
					// including an interrupt during sleep, escapes the loop.
					while ((state != UpdateFirmware.State.SUCCESS) &&  (state != UpdateFirmware.State.FAILURE)) {
						switch (state) {
							case SEND_DATA:
								// During SEND_DATA the loop polls without sleeping and steps the
								// uploader only when the link has bytes to read.
								if (bluetooth.isDataAvailableForRead())
									runUploader();
								break;
								
							default:
								runUploader();
								sleep(100);
								break;
						}
					}
				}
				catch (Exception e) {
				}
				Log.i("Uploader","Upload finished");
			}
		};
		t.start();
	}
	
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// arg1 carries the state index and arg2 the percentage; both are stored before the
		// listener is told.
		state = State.fromInteger(msg.arg1);
		progress = msg.arg2;
		
		 // Check for listener
		if (listener != null)
			listener.onUpdate(state, progress);
	}
	
	public void setUpdateListener(UpdateFirmwareListener listener) {
		 this.listener = listener;
	}
	
	public void removeListener() {
		listener = null;
	}
	
	public State state() {
		return state;
	}
	
	public int progress() {
		return progress;
	}
	
	private void startUploadFirmware(byte[] firmware, Factory facade) 
	{
		setFirmwareData(firmware);
		facade.getUi().setUploadButtonIsPressed();
	}
	
	public boolean isDroneVersionOutdated() {
		return (versionManager.getFirmwareConsistency() == FirmwareConsistency.FIRMWARE_OUTDATED);
	}
	
	public String getDroneFirmwareVersion() {
		int currentVersion[] = getDroneCurrentFirmwareVersion();
        // Joins the first two elements of the native array with a dot, e.g. {4, 4} gives "4.4".
        return currentVersion[0] + "." + currentVersion[1];
	}
	
	public boolean isCustomFirmwareAvailable() {
		return (customFirmwares!=null);
	}
	
	public void setDefaultFirmware() {
		inStream = context.getResources().openRawResource(R.raw.arducopter_hbrain_v00_bmp280_v4_4_2);
		readFirmware();
	}
	
	/**
	 * Requires customFirmwares to be non-null, as isCustomFirmwareAvailable reports; each custom
	 * file is listed by name, with the default last.
	 */
	public void chooseCustomFirmwareAndStartUpload(Context context, final Factory facade) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose the firmware to upload");
		
		String[] firmwareNames;
		
		// Add the default firmware
		firmwareNames = new String[customFirmwares.length+1];
		
		// Show the list of available firmwares
		for (int i=0; i < customFirmwares.length; i++)
			firmwareNames[i] = customFirmwares[i].getName();
		
		firmwareNames[customFirmwares.length] = "Default : " + versionManager.getDefaultFirmwareVersionToUpload();
		
		builder.setItems(firmwareNames, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int tapped) {
				try {
					// With two custom files the list has three entries, and tapping index 2, the
					// last one, selects the default firmware.
					if (tapped >= customFirmwares.length) {
						// User chose the default firmware
						setDefaultFirmware();
					}
					else {
						// User chose a custom firmware
						inStream = new FileInputStream(customFirmwares[tapped]);
						readFirmware();
					}
					// Runs even when readFirmware failed; upload then returns at once because
					// firmware is null.
					upload(facade);
				} catch (FileNotFoundException e) {
					Log.e("Uploader","Firmware not found");
					fail();
				}
			}
		});
		
		builder.show();
	}
	
	/**
	 * The whole stream, sized by available(), is read, then closed. An IOException reports FAILURE
	 * at 0% to the listener and leaves no firmware to upload.
	 */
	private void readFirmware() {
		try {
			firmware = new byte[inStream.available()];
			new DataInputStream(inStream).readFully(firmware);
			inStream.close();
		} catch (IOException e) {
			Log.e("Uploader","Cannot read file");
			firmware = null;
			fail();
		}
	}
	
	public void requestState() {
    	// Requires a listener set through setUpdateListener and not removed since.
    	listener.onUpdate(state, progress);
    }
	
	// Native interface
	private native int[] getDroneCurrentFirmwareVersion();
	private native void runUploader();
	public native boolean isDroneFirmwareReceived();
	private native void setFirmwareData(byte[] firmware);
}
