/*
 * Asks for the password of the user already stored in Settings and logs in with it. The OK button
 * is enabled only while the trimmed password is non-empty. Pressing it runs BackEnd.login in a
 * background task behind a progress dialog that cannot be cancelled. On success the credentials
 * are stored, and the activity finishes with RESULT_OK and a LOGIN_SUCCESS extra. On failure an
 * alert is shown and the screen stays open.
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
import android.widget.EditText;
import android.widget.TextView;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

public class PasswordActivity extends BaseActivity {
	
	private EditText textLoginPassword;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);

        TextView textUsername = (TextView) findViewById(R.id.textLoginUsername);
        String text = getResources().getText(R.string.username) + Settings.getInstance().getUsername();
		textUsername.setText(text);
        
        Button buttonDifferentUser = (Button) findViewById(R.id.button_different_user);
        buttonDifferentUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored username is cleared before the user screen opens, so no name carries
				// over from this screen.
				Settings.getInstance().setUsername(null);
				
				finish();

				Intent intent = new Intent(PasswordActivity.this, UserActivity.class);
				startActivityForResult(intent, 0);
			}
		});

        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});

        final Button buttonOK = (Button) findViewById(R.id.button_ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goLogin();
			}
		});
        
        textLoginPassword = (EditText) findViewById(R.id.textLoginPassword);
        textLoginPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty, so three spaces keep OK disabled. This
				// matches the trim applied in goLogin.
				buttonOK.setEnabled(s.toString().trim().length() != 0);
			}
		});
    }
    
	private void goLogin() {
		// Both values are read on the UI thread and captured as finals, so the background task
		// never touches the views.
		final String username = Settings.getInstance().getUsername();
		final String password = textLoginPassword.getText().toString().trim();
		
		AsyncTask<Void, Void, Boolean> loginTask = new AsyncTask<Void, Void, Boolean>() {

			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(PasswordActivity.this, "",
						getResources().getString(R.string.logging_in), true, false);
			};
			
			protected Boolean doInBackground(Void... params) {
				return BackEnd.login(username, password);
			}

			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (!result) {
                    showAlert("",
                            getResources().getString(R.string.login_not_valid));
				} else {
					// Credentials are saved only after the back end accepts them. A failed login
					// leaves Settings unchanged.
					Settings.getInstance().setUsername(username);
					Settings.getInstance().setPassword(password);

					goNext();
				}
			}
		};
		loginTask.execute();
	}
	
	protected void goNext() {
		Intent intent = new Intent();
		intent.putExtra(LOGIN_SUCCESS, true);
		setResult(RESULT_OK, intent);

		finish();
	}
}
