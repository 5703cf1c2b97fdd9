/*
 * Shows one camera full-screen in landscape by fetching still frames in a loop, while separately
 * building a stream address that is only logged. onCreate finds the device by the intent's id and
 * shows that id in a toast. It then starts two background chains. getStreamingUrl fetches the
 * relay address and passes it to getCameraOptions, which assembles a URL from the camera's
 * videourls setting. imageLoader fetches one thumbnail frame at a time, and each UI-thread
 * completion starts the next fetch while playVideo stays true; onStop clears that flag.
 */
package com.ixvaren.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

public class CameraFullImageActivityBackup2 extends BaseActivity {
	
	/**
	 * Set in onCreate before either chain starts; both chains read camera.id.
	 */
	private Device camera;
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	/**
	 * With tryes 5 and failures starting at 1, four null frames in a row (2, 3, 4, then 5 ==
	 * tryes) stop the loop.
	 */
	private int tryes = 5;
	private int failures = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		// This layout is replaced below by full_image_viewer, whose views the frame loop looks up.
		setContentView(R.layout.full_video_viewer);
		
		int deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		
		Context context = getApplicationContext();
		String url = null;
		// Device
		camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), deviceId);
		
		// URL
		url = PollLoop.getInstance().getEngine().getPollingUrl()
				+ "/data_request?id=request_video&cam=" + camera.id + "&size=m&player=android&direct=1";
		
		CharSequence text = camera.id + "";
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		
		setContentView(R.layout.full_image_viewer);
		
		// Returns at once; the relay lookup finishes later on the UI thread and does not affect
		// the frame loop.
		getStreamingUrl();
		// Frames are polled one at a time from here on.
		imageLoader(camera);
	}
	

	/*
	 * Impl-Detail: Diese Methode simuliert einen Videostream mit Hilfe von AsyncTask
	 * 
	 * Wichtig ist dabei, dass wir uns nicht in der UI-Thread rekursiv aufrufen
	 * die "postExecute" wird UI-Thread ausgeführt 
	 */
	private void imageLoader(final Device camera) {
		
		AsyncTask<Void, Void, Bitmap> loadImageTask = 
			new AsyncTask<Void, Void, Bitmap>(){

				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap bt = null;
					// Any exception is swallowed here, so a failed fetch reaches onPostExecute as
					// a null bitmap.
					try {
						String url = 
							PollLoop.getInstance().getEngine().getPollingUrl()
							 + "/data_request?id=request_image&cam=" + camera.id + "&size=tn&direct=1";
						
						bt = BackEnd.fetchBitmap(url);
					}catch(Exception e){
						
					}
					return bt;
					
				}
	
		        protected void onPostExecute(Bitmap result){	
		        	try{
			            // A null frame counts a failure and shows the loading indicator again;
			            // resetting firstImage makes the next good frame hide the loading
			            // container once more.
			            if (result == null){
			            	findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
			            	firstImage = true;
			            	TextView textError = (TextView) findViewById(R.id.text_error);
			            	failures++;
			            	if (failures == tryes){
			            		playVideo = false;
			            		textError.setText("Unable to download full image." +
			            				"Press \"Back\" to see the list of cameras");
			            	}
			            	else{
			            		textError.setText("Unable to download full image." +
			            				"Trying " + failures + " of " + tryes);
			            	}
		            	}
			            else{
			            	// A good frame resets the count, so only consecutive failures can
			            	// reach tryes.
			            	failures = 1;

			            	if (firstImage){
			            		findViewById(R.id.loading_container).setVisibility(View.GONE);
				            	firstImage = false;
			            	}
							ImageView imageView = (ImageView)findViewById(R.id.image_full);
			                imageView.setImageBitmap(result);
		            	}
			            // Each completion queues a new task instead of looping, so one fetch is
			            // outstanding at a time.
			            if (playVideo){
			                imageLoader(camera);
			            }
			            
		        	}catch(Exception e){
	        			// An exception in the view updates skips the call above, which ends the
	        			// frame loop.
	        			Context context = getApplicationContext();
	        				CharSequence text = e.toString();
		        			int duration = Toast.LENGTH_LONG;
		        			Toast toast = Toast.makeText(context, text, duration);
		        			toast.show();
		        	}
		           
		        }
	
			};
			
		loadImageTask.execute();
	}
	

	@Override
    protected void onStop() {
        super.onStop();
        // A fetch already running still completes and updates the views, but it schedules no
        // further fetch.
        playVideo = false;
        Log.e("Camera", "onStop() called");
    }
	
	
	public String getStreamingUrl() {
	    String resp = "";
	    AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	        	// The relay request runs off the UI thread; its reply, possibly null, goes to
	        	// getCameraOptions.
	        	String cr = BackEnd.getData(PollLoop.getInstance().getEngine(),
	                        "id=relay&device=" + camera.id);
	        	
	        	return cr;
	        }

	        @Override
	        protected void onProgressUpdate(Integer... values) {
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            getCameraOptions(result);
            }
        };
        
        task.execute();
	    // Always the empty string, because the task result is delivered only through
	    // onPostExecute.
	    return resp;
	  }
	
	public void getCameraOptions(String cr){
		String url = "";
		String videourls = camera.settings.get("videourls");
		Log.e("Video urls",videourls + "");
		// Colon field 2 is split on ',' into scheme (0), flag (1) and mode letters (7). Colon
		// field 3 becomes the URL path. A camera without the setting, or without field 2, has none.
		String[] params = videourls == null ? new String[0] : videourls.split(":");
		if (params.length>2){
			videourls = params[2];
			String[] urlFields = params;
			params = videourls.split(",");
			try{
				// A missing comma field or colon field 3 throws an exception; it is caught below
				// and only logged.
				if(params[1].equals("1"))
				{
					if (cr.equals("")) {
						if (params[0].equals("rtsp")) {
							cr += ":80";
						}
				    }
					url = params[0] + "://" + cr + "/" + urlFields[3];
					// Mode letters need at least eight comma fields; 'w' adds nothing to the URL.
					if(params[7].indexOf("q")!=-1){
						url+="/quicktime";
					}else{
						if(params[7].indexOf("w")!=-1){
							//windows mode, stream in windows media player
						}else{
							//no mode available for this camera
							Log.e("Eroare","No available player found for this mode: "+params[7]);
						}
					}
					// The built URL goes only to the log.
					Log.e("Am reusit",url+"");
				}
			}catch(Exception e){
				Log.e("Eroare","A crapat");
			}
		}else{
			Log.e("Eroare","E cam nasol");
		}
		Log.e("Eroare","asd");
		return;
	   }
}
