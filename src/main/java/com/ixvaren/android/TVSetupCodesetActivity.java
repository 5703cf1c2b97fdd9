/*
 * Shows the setup of one remote button for a device taken from the poll loop by the intent's id.
 * The button, its tab and the remote arrive through static fields that the caller sets before
 * starting. Learning a new code starts a screen for a result and finishes this one when that
 * screen reports success. Using a different command passes all three statics on and leaves this
 * screen open.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.TV;
import com.briralio.android.R;

/**
 * Setup of one remote button: learn a new code for it or use a different command. tv, tab and
 * button must be set before start, as program mode does.
 */
public class TVSetupCodesetActivity extends BaseActivity {

	/**
	 * These statics are shared by every instance and read in onCreate; a null button makes
	 * onCreate throw at the button label.
	 */
	public static TV tv;
	public static TV.TVTab tab;
	public static TV.TVButton button;

	/**
	 * Request code of the learning screens, which pass LEARN_SUCCESS back as their result code.
	 */
	public static final int LEARN_REQUEST_CODE = 1;
	/**
	 * RESULT_FIRST_USER is the first result code free for apps, so success cannot be confused with
	 * RESULT_OK or RESULT_CANCELED.
	 */
	public static final int LEARN_SUCCESS = RESULT_FIRST_USER;

	private int deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tv_setup_codeset);

		// Defaults to 0 when the intent has no id; the value is forwarded to both follow-up
		// screens.
		deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		Device device = PollLoop.getInstance().getDevices().get(deviceId);

		TextView textName = (TextView) findViewById(R.id.text_device_name);
		textName.setText(device.toString());

		TextView textButton = (TextView) findViewById(R.id.text_tvsetup_button);
		// The button text is formatted into the button string resource.
		textButton.setText(getResources().getString(R.string.button, button.toString()));

		Button buttonLearn = (Button) findViewById(R.id.button_tvsetup_learn_newcode);
		buttonLearn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				learnNewCode();
			}
		});

		Button buttonDifferentCommand = (Button) findViewById(R.id.button_tvsetup_use_different_command);
		buttonDifferentCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				useDifferentCommand();
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.button_tvsetup_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes with no result set.
				finish();
			}
		});
	}

	/**
	 * The learn start screen reads the button from its static field.
	 */
	private void learnNewCode() {
		TVSetupLearnStartActivity.button = button;
		Intent intent = new Intent(this, TVSetupLearnStartActivity.class);
		intent.putExtra(DEVICE_ID, deviceId);
		// Started for a result so onActivityResult can close this screen after a successful learn.
		startActivityForResult(intent, LEARN_REQUEST_CODE);
	}

	/**
	 * The different command screen reads the button, its tab and the remote from its static
	 * fields.
	 */
	private void useDifferentCommand() {
		TVSetupDifferentCommandActivity.tv = tv;
		TVSetupDifferentCommandActivity.tab = tab;
		TVSetupDifferentCommandActivity.button = button;
		Intent intent = new Intent(this, TVSetupDifferentCommandActivity.class);
		intent.putExtra(DEVICE_ID, deviceId);
		// Started without a result, so this screen stays open after the different command screen.
		startActivity(intent);
	}

	/**
	 * A learned and assigned code ends the setup of this button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled learn, leaves this screen open.
		if (requestCode == LEARN_REQUEST_CODE && resultCode == LEARN_SUCCESS) {
			TLog.d("Code learned for " + button);
			finish();
		}
	}
}
