/*
 * Sends the bundled parameter file to native code and relays progress to one listener.
 * uploadParameters reads the raw resource as text and passes it to setParametersData.
 * handleMessage turns each message's arg1 and arg2 into the stored state and percentage and
 * forwards them.
 */
package com.bralelix.hpc.link;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.bralelix.hpc.L;
import com.bralelix.hpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import roboguice.RoboGuice;

@Singleton
public class UpdateParameters extends Handler {	
	public interface UpdateParametersListener {
		void onUpdate(ParametersUpdateState state, int percentage);
	}
	
	
	private UpdateParametersListener listener;
	private Context context;
	
	private ParametersUpdateState state;
	private int percentage;
		
	@Inject
	public UpdateParameters(Context context) {
		L.i();
		RoboGuice.getInjector(context).injectMembers(this);
		this.context=context;
		state=ParametersUpdateState.IDLE;
		percentage=0;
	}
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		state = ParametersUpdateState.fromInteger(msg.arg1);
		percentage = msg.arg2;
		
		 // Check for listener
		if (listener != null)
			listener.onUpdate(state, percentage);
	}
	
	public void setUpdateListener(UpdateParametersListener listener) {
		 this.listener = listener;
		 // A newly set listener is given the current state at once, so it must not be null.
		 this.listener.onUpdate(state, percentage);
	}
	
	public void removeListener() {
		listener = null;
	}
	
	public ParametersUpdateState state() {
		return state;
	}
	
	public int percentage() {
		return percentage;
	}
	
	public void uploadParameters() {
		// Open file from raw resources
		InputStream parametersInputStream =
				context.getResources().openRawResource(R.raw.v7_dvt);

		InputStreamReader inputreader = new InputStreamReader(parametersInputStream);
		StringBuilder text = new StringBuilder();
		String line;

		// try-with-resources closes the reader and the raw stream; readLine drops line
		// terminators, so each line, the last included, gets a single '\n'.
		try (BufferedReader buffreader = new BufferedReader(inputreader)) {
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			// A read error is only logged; the text read so far is still sent to native code.
			Log.e("Uploader","Cannot read parameters file");
		}
		
		String parametersData = text.toString();
		setParametersData(parametersData);
	}
	
	// Native interface
	private native void setParametersData(String parameters);
}
