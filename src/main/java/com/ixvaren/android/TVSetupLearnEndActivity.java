/*
 * Last step of learning an IR code: shows the device and lets the user replay the learned code or
 * assign it to the button in static field button. useIt sends assignlearn with the button's code
 * and the device id, then sets LEARN_SUCCESS as the result and closes. TVSetupLearnStartActivity
 * passes that result on to its own caller. The launcher must set button first, because useIt reads
 * button.code.
 */
package com.ixvaren.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.TV;
import com.briralio.android.R;

public class TVSetupLearnEndActivity extends BaseActivity {

	/**
	 * Set by TVSetupLearnStartActivity before launch; tv is not read in this class.
	 */
	public static TV.TVButton button;
	public static TV tv;
	
	private int deviceId;
	private Device device;
	private ProgressBar progressLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_learn_end);
		
		// Falls back to id 0 when the intent carries no device extra.
		deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		
		device = PollLoop.getInstance().getDevices().get(deviceId);
		TextView textName = (TextView)findViewById(R.id.text_device_name);
		textName.setText(device.toString());
		
		progressLoading = (ProgressBar)findViewById(R.id.progress_loading);
		
		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button buttonTestIt = (Button)findViewById(R.id.button_tvsetup_testit);
		buttonTestIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testIt();
			}
		});
		
		Button buttonUseIt = (Button)findViewById(R.id.button_tvsetup_useit);
		buttonUseIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				useIt();
			}
		});
	}
	protected void useIt() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){

        	@Override
        	protected void onPreExecute() {
        		super.onPreExecute();
        		progressLoading.setVisibility(View.VISIBLE);
        	}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The task returns true whatever the request does, so onPostExecute always reports
				// LEARN_SUCCESS and closes the screen.
				BackEnd.sendAction(PollLoop.getInstance().getEngine(), "ir", "assignlearn", "code="+button.code+"&device="+deviceId);
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				progressLoading.setVisibility(View.GONE);
				
				setResult(TVSetupCodesetActivity.LEARN_SUCCESS);
				finish();
			}
		};
		task.execute();
	}
	
	protected void testIt() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){

        	@Override
        	protected void onPreExecute() {
        		super.onPreExecute();
        		progressLoading.setVisibility(View.VISIBLE);
        	}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// The learn test is sent with no parameters.
				BackEnd.sendAction(PollLoop.getInstance().getEngine(), "ir", "testlearn", null);
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				progressLoading.setVisibility(View.GONE);
			}
		};
		task.execute();
	}
}
