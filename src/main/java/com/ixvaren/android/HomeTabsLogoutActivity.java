/*
 * Logout tab that shows the signed-in username and serial number and offers logging out or
 * exiting. The layout and listeners are rebuilt in onResume, so the text reflects the current
 * settings each time the tab is shown.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

public class HomeTabsLogoutActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		
		setContentView(R.layout.logout);
        
		TextView textUsername = (TextView) findViewById(R.id.text_username);
        textUsername.setText(getResources().getString(R.string.you_are_logged_as) + " " + Settings.getInstance().getUsername() + ". " +
           getResources().getString(R.string.your_serial_number_is) + " " +
           Settings.getInstance().getPkAccessory() + ".");
        
        Button buttonLogout = (Button) findViewById(R.id.button_yes);
        buttonLogout.setOnClickListener(new View.OnClickListener() {      
          @Override
          public void onClick(View v) {
            // Polling is stopped and the stored password cleared and saved before the switch to
            // the first tab, so checkUsername runs only after the credentials are emptied. The
            // parent must be the hosting tab activity for the cast to work.
            PollLoop.getInstance().stop();
            Settings.getInstance().setPassword("");
            Settings.getInstance().save();
            ((TabActivity)getParent()).getTabHost().setCurrentTab(0);
			HomeTabsEngineActivity.getInstance().checkUsername();
          }
        });    	
        
        Button buttonExit = (Button) findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(new View.OnClickListener() {      
          @Override
          public void onClick(View v) {
            HomeTabsLogoutActivity.this.exit();
          }
        });
        
	}
		
}
