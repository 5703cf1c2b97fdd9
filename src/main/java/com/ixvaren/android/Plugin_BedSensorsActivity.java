/*
 * Builds a three-tab host on the lights layout. Each tab launches a separate bed sensor activity
 * and is labelled by a string resource.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briralio.android.R;

public class Plugin_BedSensorsActivity extends TabActivity {

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lights);
        
        
        TabHost tabHost = getTabHost();
        
        // The tab tags only identify tabs within this host. The order of the addTab calls sets the
        // order the tabs are shown in, and the first tab added becomes the current one.
        tabHost.addTab(tabHost.newTabSpec("lightTab1")
        		.setIndicator(createTabIndicator(R.string.android_lang_bed_sensors))
        		.setContent(new Intent(this, BedSensors_BedSensorsTabActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec("lightTab2")
        		.setIndicator(createTabIndicator(R.string.android_lang_add_remove))
        		.setContent(new Intent(this, BedSensors_AddRemoveTabActivity.class)));
        
           tabHost.addTab(tabHost.newTabSpec("lightTab3")
           		.setIndicator(createTabIndicator(R.string.android_lang_advanced))
           		.setContent(new Intent(this, BedSensors_AdvancedTabActivity.class)));
        
        
    }
    
    /**
     * A text-only version of the tab indicator. The icon in toptab_indicator is left as inflated,
     * and a zero text id leaves the label unset too.
     */
    private View createTabIndicator(int textId) {
        View tabIndicator = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
        if (textId != 0) {
            TextView textTopTab = (TextView) tabIndicator.findViewById(R.id.textTopTab);
            textTopTab.setText(textId);
        }
     
        return tabIndicator;
    }
}
