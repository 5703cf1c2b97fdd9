/*
 * Help tab that shows the app's version name under a "ver." prefix and has a button that opens the
 * debug screen as a separate activity.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briralio.android.R;

public class HomeTabsHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		this.setContentView(R.layout.help_home);
		TextView versionlabel = (TextView) findViewById(R.id.version_label);
		String version = "-";
		// If the package lookup throws, the label reads "ver. -".
		try {
	        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	        version = pi.versionName;
	    } catch (Exception e) {
	        // keep the default version label
	    }
		versionlabel.setText("ver. " + version);
		
		
		// The debug screen is started as its own activity rather than inside this tab.
		Button b = (Button)this.findViewById(R.id.debug_btn);
		b.setOnClickListener(new View.OnClickListener(){
			
			
			public void onClick(View v) {
				Intent myIntent = new Intent(HomeTabsHelpActivity.this, DebugActivity.class);
				HomeTabsHelpActivity.this.startActivity(myIntent);
				
			}
			
		});
		
		
	}
	
		
}
