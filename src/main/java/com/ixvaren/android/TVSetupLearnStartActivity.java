/*
 * Starts an IR learn session for the button in static field button and polls its status every half
 * second on a background thread, feeding the quality and progress bars from each reply. Status 2
 * shows a retry or cancel dialog, and status 3 opens TVSetupLearnEndActivity. When that screen
 * returns, this one closes too, passing on LEARN_SUCCESS if it received it. Polling stops when the
 * activity pauses or Cancel is pressed, and resuming does not restart it.
 */
package com.ixvaren.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

import org.json.JSONObject;

public class TVSetupLearnStartActivity extends BaseActivity {
	
	public static TV.TVButton button;
	
	/**
	 * Set by Cancel and checked by the polling loop after each sleep.
	 */
	private boolean cancelLearnCode;
	private Device device;
	private int deviceId;
	/**
	 * Toggled by onPause and onResume and checked at the head of the polling loop.
	 */
	private boolean paused;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_learn_start);
		
		deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		device = PollLoop.getInstance().getDevices().get(deviceId);
		
		TextView textName = (TextView)findViewById(R.id.text_device_name);
		textName.setText(device.toString());
		
		TextView textButton = (TextView)findViewById(R.id.text_tvsetup_button);
		textButton.setText(getResources().getString(R.string.button, button.toString()));
		
		startLearn();
		
		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelLearnCode = true;
				finish();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}
	
	private void startLearn() {
		// Cleared so that a retry from the failure dialog polls again.
		paused = false;
		final ProgressBar progressQuality = (ProgressBar)findViewById(R.id.progress_quality);
		progressQuality.setProgress(0);
		final ProgressBar progressProgress = (ProgressBar)findViewById(R.id.progress_progress);
		progressProgress.setProgress(0);
		
		AsyncTask<Void, JSONObject, Integer> task = new AsyncTask<Void, JSONObject, Integer>() {
			
			@Override
			protected Integer doInBackground(Void... params) {
				// The sim setting adds simulate=1 to both the start request and every status
				// request.
				if (Settings.getInstance().sim()) {
					BackEnd.getData(PollLoop.getInstance().getEngine(), "id=ir&action=learn&simulate=1");
				} else {
					BackEnd.getData(PollLoop.getInstance().getEngine(), "id=ir&action=learn");
				}
				// Leaves with status 2 or 3 as soon as either is seen, and with 0 on pause or
				// cancel.
				while (!paused) {
					JSONObject learnResult;
					if (Settings.getInstance().sim()) {
						learnResult = BackEnd.getDataAsJson(PollLoop.getInstance().getEngine(), "id=ir&action=learnstatus&simulate=1");
					} else {
						learnResult = BackEnd.getDataAsJson(PollLoop.getInstance().getEngine(), "id=ir&action=learnstatus");
					}
					// Replies are published even when null, and onProgressUpdate skips null
					// values.
					publishProgress(learnResult);
					if (learnResult != null) {
						// 2: learning failed, 3: code learned
						int status = learnResult.optInt("status");
						if (status == 2 || status == 3) {
							return status;
						}
					}
					try {
						// Waits 500 ms between polls; an interrupt only cuts the wait short.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					if (cancelLearnCode) break;
				}
				return 0;
			}
			
			@Override
			protected void onProgressUpdate(JSONObject... values) {
				super.onProgressUpdate(values);
				if (values.length > 0) {
					// When several updates arrive together, only the newest is applied.
					JSONObject data = values[values.length-1];					
					if (data != null) {
						// optInt yields 0 for a missing key, so a reply without quality or
						// progress resets that bar to 0.
						int quality = data.optInt("quality");
						progressQuality.setProgress(quality);
						int progress = data.optInt("progress");
						progressProgress.setProgress(progress);
					}
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				// A result of 0, from a pause or a cancel, does nothing here.
				if (result == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TVSetupLearnStartActivity.this);
					builder.setMessage(getResources().getString(R.string.failed_to_learn_code))
					.setTitle(R.string.error)
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.retry),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Retry starts a fresh task with both bars reset to 0.
							startLearn();
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();				
				} else if (result == 3) {
					Intent learnEndIntent = new Intent(TVSetupLearnStartActivity.this, TVSetupLearnEndActivity.class);
					learnEndIntent.putExtra(DEVICE_ID, deviceId);
					// The button is handed over through the static field because it is not put in
					// the intent.
					TVSetupLearnEndActivity.button = button;
					startActivityForResult(learnEndIntent, TVSetupCodesetActivity.LEARN_REQUEST_CODE);
				}
			}
			
		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result ends this screen; LEARN_SUCCESS is forwarded so the caller sees
		// that the code was assigned.
		if (resultCode == TVSetupCodesetActivity.LEARN_SUCCESS) {
			setResult(TVSetupCodesetActivity.LEARN_SUCCESS);
		}
		finish();
	}
}
