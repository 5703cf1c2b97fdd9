/*
 * Top-level tab screen hosting five child activities, each in its own tab with an inflated text
 * indicator. A successful login result starts the engine tab's run method. Tab order matters: the
 * logout and refresh tabs switch back to index 0, the engine tab.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briralio.android.R;

public class HomeActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.lights);
		TabHost tabHost = this.getTabHost();

		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(createTabIndicator(R.string.devices))
				.setContent(new Intent(this, HomeTabsEngineActivity.class)));

		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(createTabIndicator(R.string.rooms))
				.setContent(new Intent(this, HomeTabsRoomActivity.class)));
		
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(createTabIndicator(R.string.refresh))
				.setContent(new Intent(this, HomeTabsRefreshActivity.class)));
				
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator(createTabIndicator(R.string.logout))
				.setContent(new Intent(this, HomeTabsLogoutActivity.class)));
		
		tabHost.addTab(tabHost.newTabSpec("tab5")
				.setIndicator(createTabIndicator(R.string.help))
				.setContent(new Intent(this, HomeTabsHelpActivity.class)));		
		
	}

private View createTabIndicator(int textId) {
		
		View view = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
		// A zero resource id leaves the indicator text as the layout defines it.
		if (textId != 0) {
			TextView textView = (TextView) view.findViewById(R.id.textTopTab);
			textView.setText(textId);
		}
		return view;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TLog.e("On Login Result");
		// run is called only for RESULT_OK with a LOGIN_SUCCESS extra set to true; a missing
		// intent or extra counts as failure.
		if (resultCode == RESULT_OK) {
			boolean loginSuccess = false;
			if (data != null && data.getBooleanExtra(BaseActivity.LOGIN_SUCCESS, false))
				loginSuccess = true;
			if (loginSuccess) {
				TLog.d("Login success");
				HomeTabsEngineActivity.getInstance().run();
			}
		}
	}
	
}
