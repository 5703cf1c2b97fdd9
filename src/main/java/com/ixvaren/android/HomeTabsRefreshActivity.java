/*
 * Refresh tab whose confirm button stops polling, clears the cached data, asks the engine tab to
 * fetch the system list again, and switches back to that first tab.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.view.View;
import android.widget.Button;

import com.ixvaren.android.backend.DataCache;
import com.ixvaren.android.backend.PollLoop;
import com.briralio.android.R;

public class HomeTabsRefreshActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		
		setContentView(R.layout.refresh);
		
		Button buttonRefresh = (Button) findViewById(R.id.button_yes);
        // The listener casts the parent to a tab activity, so this screen has to run inside a tab
        // host.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {      
          @Override
          public void onClick(View v) {
            PollLoop.getInstance().stop();
            DataCache.clean(HomeTabsRefreshActivity.this);
            HomeTabsEngineActivity.getInstance().getMiosSystems();
            ((TabActivity)getParent()).getTabHost().setCurrentTab(0);
          }
        });
        
	}
		
}
