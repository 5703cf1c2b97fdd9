/*
 * Handles a login or registration form with two modes. Two radio buttons pick the mode and are
 * kept exclusive by their own listeners, and each shows its own table of fields. Every text edit
 * and mode change calls checkCanGo, which enables or disables Go according to the current mode's
 * rules. Go runs the backend call on an AsyncTask behind a progress dialog. Only a successful call
 * stores the credentials in Settings and finishes with the result.
 */
package com.ixvaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

/**
 * Logs in or registers a different user with the form of the user layout. On success it returns
 * RESULT_OK with the LoginSuccess extra, as PasswordActivity does.
 */
public class UserActivity extends BaseActivity {

	/**
	 * Enabled or disabled only by checkCanGo; until the first edit or mode change it keeps the
	 * state the layout gives it.
	 */
	private Button buttonGo;

	private RadioButton radioLogin;
	private EditText textLoginUsername;
	private EditText textLoginPassword;
	private CheckBox checkRememberPassword;

	private RadioButton radioRegister;
	private EditText textRegisterUsername;
	private EditText textRegisterEmail;
	private EditText textRegisterPassword;
	private EditText textRegisterConfirmPassword;

	/**
	 * One watcher is shared by all six fields, and only afterTextChanged acts, because it runs
	 * once the text is final.
	 */
	private TextWatcher textChangedListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		public void afterTextChanged(Editable s) {
			checkCanGo();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);

		radioLogin = (RadioButton) findViewById(R.id.radioLogin);
		final View tableLogin = findViewById(R.id.tableLogin);
		radioRegister = (RadioButton) findViewById(R.id.radioRegister);
		final View tableRegister = findViewById(R.id.tableRegister);
		// Each radio unchecks the other and shows its own table.
		radioLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tableLogin.setVisibility(View.VISIBLE);
					tableRegister.setVisibility(View.GONE);
					// Unchecking the other radio calls its listener with isChecked false, which
					// does nothing, so the two listeners do not loop.
					radioRegister.setChecked(false);
					// Recomputed because the other mode's rules now apply to the same button.
					checkCanGo();
				}
			}
		});
		radioRegister.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tableLogin.setVisibility(View.GONE);
					tableRegister.setVisibility(View.VISIBLE);
					radioLogin.setChecked(false);
					checkCanGo();
				}
			}
		});

		textLoginUsername = (EditText) findViewById(R.id.textLoginUsername);
		// This setText runs before the watcher is added, so it does not trigger checkCanGo.
		textLoginUsername.setText(Settings.getInstance().getUsername());
		textLoginPassword = (EditText) findViewById(R.id.textLoginPassword);
		checkRememberPassword = (CheckBox) findViewById(R.id.checkRememberPassword);
		checkRememberPassword.setChecked(Settings.getInstance().isRememberPassword());

		textRegisterUsername = (EditText) findViewById(R.id.textRegisterUsername);
		textRegisterEmail = (EditText) findViewById(R.id.textRegisterEmail);
		textRegisterPassword = (EditText) findViewById(R.id.textRegisterPassword);
		textRegisterConfirmPassword = (EditText) findViewById(R.id.textRegisterConfirmPassword);

		EditText[] fields = { textLoginUsername, textLoginPassword, textRegisterUsername,
				textRegisterEmail, textRegisterPassword, textRegisterConfirmPassword };
		for (EditText field : fields) {
			// Added before buttonGo is assigned, which is safe only because no text changes
			// between here and then.
			field.addTextChangedListener(textChangedListener);
		}

		// These only warn when the field is left; checkCanGo does the blocking.
		textRegisterEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Warns only in register mode and only when focus leaves the field; the email is
				// trimmed as it is in checkCanGo.
				if (!hasFocus && radioRegister.isChecked()
						&& !Utils.isValidEmail(textRegisterEmail.getText().toString().trim())) {
					showNotification(R.string.invalid_email);
				}
			}
		});
		textRegisterConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && radioRegister.isChecked() && !matchPassword()) {
					showNotification(R.string.confirm_password_not_match);
				}
			}
		});

		buttonGo = (Button) findViewById(R.id.button_go);
		buttonGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Register is assumed whenever login is not checked.
				if (radioLogin.isChecked()) {
					goLogin();
				} else {
					goRegister();
				}
			}
		});
	}

	/**
	 * Login needs both fields. Register needs every field, a valid email and matching passwords.
	 */
	private void checkCanGo() {
		// Stays true when neither radio is checked.
		boolean canGo = true;
		if (radioLogin.isChecked()) {
			canGo = !isEmpty(textLoginUsername) && !isEmpty(textLoginPassword);
		} else if (radioRegister.isChecked()) {
			// The && chain stops at the first failed check, so an empty email is never validated.
			canGo = !isEmpty(textRegisterUsername) && !isEmpty(textRegisterEmail)
					&& Utils.isValidEmail(textRegisterEmail.getText().toString().trim())
					&& !isEmpty(textRegisterPassword) && !isEmpty(textRegisterConfirmPassword)
					&& matchPassword();
		}
		buttonGo.setEnabled(canGo);
	}

	private boolean matchPassword() {
		// Both values are trimmed, so "abc " matches "abc".
		return textRegisterPassword.getText().toString().trim().equals(
				textRegisterConfirmPassword.getText().toString().trim());
	}

	private void goLogin() {
		final String username = textLoginUsername.getText().toString().trim();
		// The trimmed password is what is sent and saved.
		final String password = textLoginPassword.getText().toString().trim();
		// Read at click time, but saved only if the login succeeds.
		final boolean rememberPassword = checkRememberPassword.isChecked();

		AsyncTask<Void, Void, Boolean> loginTask = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			protected void onPreExecute() {
				// The last argument makes the dialog not cancelable, so it stays up until
				// onPostExecute dismisses it.
				dialog = ProgressDialog.show(UserActivity.this, "",
						getResources().getString(R.string.logging_in), true, false);
			}

			protected Boolean doInBackground(Void... params) {
				// Runs off the UI thread; the result is delivered to onPostExecute on the UI
				// thread.
				return BackEnd.login(username, password);
			}

			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				// Every failed login gets the same message, whatever the cause.
				if (result) {
					Settings.getInstance().setUsername(username);
					Settings.getInstance().setPassword(password);
					Settings.getInstance().setRememberPassword(rememberPassword);
					// Settings are written only after all three values are set.
					Settings.getInstance().save();
					goNext();
				} else {
					showAlert("", getResources().getString(R.string.login_not_valid));
				}
			}
		};
		loginTask.execute();
	}

	private void goRegister() {
		final String username = textRegisterUsername.getText().toString().trim();
		final String email = textRegisterEmail.getText().toString().trim();
		final String password = textRegisterPassword.getText().toString().trim();

		AsyncTask<Void, Void, Boolean> registerTask = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(UserActivity.this, "",
						getResources().getString(R.string.registering), true, false);
			}

			protected Boolean doInBackground(Void... params) {
				// Arguments go in the order username, password, email.
				return BackEnd.register(username, password, email);
			}

			protected void onPostExecute(Boolean result) {
				dialog.dismiss();
				if (result) {
					// Registration leaves the remember-password setting as it was.
					Settings.getInstance().setUsername(username);
					Settings.getInstance().setPassword(password);
					Settings.getInstance().save();
					goNext();
				} else {
					// Every failed registration shows the username-in-use message.
					showAlert("", getResources().getString(R.string.username_in_use));
				}
			}
		};
		registerTask.execute();
	}

	private void goNext() {
		Intent intent = new Intent();
		// The caller reads the LoginSuccess extra together with RESULT_OK.
		intent.putExtra(LOGIN_SUCCESS, true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
