/*
 * Debug screen that fills text views from the shared poll loop and settings: local address, an
 * external address fetched in the background, polling URL, last polling result, the loop's running
 * and paused flags, and engine state. Both onCreate and the refresh button call updateInfo, which
 * rereads everything each time, so the screen keeps no state between refreshes.
 */
package com.ixvaren.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DebugActivity extends BaseActivity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		this.setContentView(R.layout.debug);
		Button b = (Button)this.findViewById(R.id.debug_refresh);
		b.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				updateInfo();
			}
			
		});
		
		updateInfo();
		
	}
	
	public void updateInfo(){
		
		// Nothing is written while the poll loop has no engine, so each view keeps its previous
		// text, or the layout default on first display.
		if (PollLoop.getInstance().getEngine() != null) {
          
	        TextView debug_ip = (TextView) this.findViewById(R.id.debug_ip);	      
	        final TextView external_ip = (TextView) this.findViewById(R.id.external_ip);
	        
	        TextView pool_url = (TextView) this.findViewById(R.id.pool_url); 
	        TextView pool_response = (TextView) this.findViewById(R.id.pool_response);
	        
	        TextView action_response = (TextView) this.findViewById(R.id.action_response);	      
        
	        TextView box_state = (TextView) this.findViewById(R.id.box_state);
	        
	        debug_ip.setText(getLocalIpAddress());	 	   
	        
	        String currIp = " - ";
	        try {
	            // Any exception here keeps the three-character dash placeholder, and that length
	            // later decides whether the URL is masked.
	            currIp = PollLoop.getInstance().getEngine().getIpAddress();
	        } catch (Exception e) {
	            currIp = " - ";
	        }	        
	        // The external address is asked for on a worker thread, as the UI thread makes no
	        // network request; a failure shows a dash.
	        new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... params) {
	                try {
	                    return BackEnd.fetchSData(BackEnd.server("http://sta1.mios.com") + "/whatismyip.php");
	                } catch (Exception e) {
	                    return " - ";
	                }
	            }

	            @Override
	            protected void onPostExecute(String externalIp) {
	                external_ip.setText(externalIp);
	            }
	        }.execute();
	        
	        String adr = "";
	        try {
	            // If this throws, adr stays empty and the URL view is cleared rather than left
	            // stale.
	            adr = PollLoop.getInstance().getAddress() + PollLoop.getInstance().getURLSuffix();
	        } catch (Exception e) {
	            // ignore exceptions
	        }
	           
	        // Masking happens only when the engine IP text is under seven characters. The " - "
	        // fallback is three long, so it always masks, while a dotted IPv4 address is at least
	        // seven and leaves the URL as it is.
	        if (currIp.length() < 7) {
	        	adr = adr.replace(Settings.getInstance().getPassword(), "******");
	        }	        
	        pool_url.setText(adr);	
	        
	        String pool_result_string = Settings.getInstance().getPollingResult();
	        // Only the text before the first "devices" is shown, so "ok devices=..." displays "ok
	        // ". A result without that marker is shown whole.
	        if (pool_result_string.indexOf("devices") == -1){
	        	pool_response.setText(pool_result_string);	
	        }	
	        else{
	        	pool_response.setText(pool_result_string.substring(0, pool_result_string.indexOf("devices")));
	        }
	        
	        // Builds two lines such as "Is running: yes" and "Is paused: no", each ending in a
	        // space and a newline.
	        String tmp = "Is running: ";
            if (PollLoop.getInstance().isRunning()) {
                tmp += "yes \n";
            } else {
                tmp += "no \n";
            }
            tmp += "Is paused: ";
            if ( PollLoop.getInstance().isPaused()) {
                tmp += "yes \n";
            } else {
                tmp += "no \n";
            }
            action_response.setText(tmp);
            
            box_state.setText(PollLoop.getInstance().getEngine().getState() + "");
	        }
	     }
    
	
	   /**
	    * Walks interfaces and their addresses in enumeration order and returns the first
	    * non-loopback one, which may be IPv6 if it comes first. Returns null when there is none or
	    * when listing the interfaces throws.
	    */
	   public String getLocalIpAddress() {
			try {
			    for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			        NetworkInterface intf = (NetworkInterface) en.nextElement();
			        for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			            InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
			            if (!inetAddress.isLoopbackAddress()) {
			            	Log.e("IP is", inetAddress.getHostAddress());
			                return inetAddress.getHostAddress();
			            }
			        }
			    }
			} catch (SocketException ex) {
				Log.e("IP", "No connection found");
			}
			return null;
		}	   
       
    }
