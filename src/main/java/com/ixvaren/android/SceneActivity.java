/*
 * Builds the scene screen as a nested tab host with three tabs. Each tab hosts its own activity
 * and is labelled by the scenes, new_scene or help string.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briralio.android.R;

public class SceneActivity extends TabActivity {

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab);
        
        
        TabHost tabHost = getTabHost();
        
        tabHost.addTab(tabHost.newTabSpec("tab1")
        		.setIndicator(createTabIndicator(R.string.scenes))
        		.setContent(new Intent(this, SceneDevicesActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec("tab2")
        		.setIndicator(createTabIndicator(R.string.new_scene))
                .setContent(new Intent(this, SceneNewActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec("tab3")
        		.setIndicator(createTabIndicator(R.string.help))
                .setContent(new Intent(this, SceneTabsHelpActivity.class)));
        
        
    }
    
    /**
     * Works like the main tab bar's indicator but shows text only. The icon view in
     * toptab_indicator is left as inflated, and a zero id skips the label.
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
