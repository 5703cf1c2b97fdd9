/*
 * Keeps a static reference to the running application, assigned in onCreate, and holds an
 * integer-keyed map of Engine objects that callers store through setEngines and read through
 * getEngines. The map stays null until setEngines is called.
 */
package com.ixvaren.android;

import android.app.Application;

import com.ixvaren.android.model.Engine;

import java.util.Map;

public class IxvaRenApplication extends Application {
    
    public static final String TAG = "IxvaRen";
    
    private Map<Integer, Engine> engines;
    
    private static IxvaRenApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static IxvaRenApplication getInstance() {
        return instance;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
    
    public void init() {
        
    }

	public Map<Integer, Engine> getEngines() {
		return engines;
	}

	public void setEngines(Map<Integer, Engine> engines) {
		this.engines = engines;
	}

}
