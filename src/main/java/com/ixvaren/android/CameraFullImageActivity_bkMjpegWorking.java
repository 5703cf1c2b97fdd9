/*
 * Shows one camera either as an MJPEG stream or, failing that, as still frames fetched in a loop.
 * onCreate finds the device and calls getStreamingIP, which fetches the relay address in the
 * background and passes it to getCameraStreamingUrl. That method builds a URL from the camera's
 * videourls setting and hands it to startStreaming. An empty URL there means a toast, the image
 * layout and the imageLoader chain. A non-empty URL goes to startMJPEGStreaming, which swaps in an
 * MjpegView and falls back to frame polling if opening the stream throws. The frame chain shares
 * playVideo, failures and firstImage, and onStop clears playVideo.
 */
package com.ixvaren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

public class CameraFullImageActivity_bkMjpegWorking extends BaseActivity {

	/**
	 * Created only when a stream URL was built; the frame-polling path never touches it.
	 */
	private MjpegView mv;
	private Device camera;
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	private int tryes = 5;
	private int failures = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_image_viewer);
		
		int deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		
		// Device
		camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), deviceId);
		
		tryes = 5;
		failures = 1;
		playVideo = true;
		firstImage = true;
		
		// The choice between stream and frame polling happens only after the relay reply arrives.
		getStreamingIP();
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
					try {
						String url = 
							PollLoop.getInstance().getEngine().getPollingUrl()
							 + "/data_request?id=request_image&cam=" + camera.id + "&size=tn&direct=1";
						
						bt = BackEnd.fetchBitmap(url);
					}catch(Exception e){
						// The failure is logged and a null bitmap is returned, which onPostExecute
						// counts as a failed frame.
						Log.e("imageLoader doInBG", "Crash cand luam imaginea");
					}
					return bt;
					
				}
	
		        protected void onPostExecute(Bitmap result){	
		        	try{
			            // A null frame shows the loading indicator again; firstImage makes the
			            // next good frame hide the loading container.
			            if (result == null){
			            	findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
			            	firstImage = true;
			            	TextView textError = (TextView) findViewById(R.id.text_error);
			            	failures++;
			            	// failures starts at 1, so four null frames in a row reach 5 and stop
			            	// the loop; a good frame resets the count to 1.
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
			            	failures = 1;

			            	if (firstImage){
			            		findViewById(R.id.loading_container).setVisibility(View.GONE);
				            	firstImage = false;
			            	}
							ImageView imageView = (ImageView)findViewById(R.id.image_full);
			                imageView.setImageBitmap(result);
		            	}
			            // Each completion queues one new task, so only one fetch is in flight at a
			            // time.
			            if (playVideo){
			                imageLoader(camera);
			            }
			            
		        	}catch(Exception e){
	        			// An exception above skips the next fetch, ending the loop after the
	        			// toast.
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
        // Any fetch already running still finishes and updates the views.
        playVideo = false;
        Log.e("Camera", "onStop() called");
    }
	
	
	public String getStreamingIP() {
	    String resp = "";
	    AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	        	String cr = BackEnd.getData(PollLoop.getInstance().getEngine(),
                    "id=relay&device=" + camera.id);
	        	
	        	// the relay request may fail; retry it up to two more times
	        	if (cr == null){
	        		Log.e("getStreamigIP", "1st cr is null");
	        		cr = BackEnd.getData(PollLoop.getInstance().getEngine(),
		                    "id=relay&device=" + camera.id);
	        	}
	        	if (cr == null){
	        		Log.e("getStreamigIP", "2nd cr is null");
		        	cr = BackEnd.getData(PollLoop.getInstance().getEngine(),
	                    "id=relay&device=" + camera.id);
	        	}
	        	// After three attempts cr may still be null; getCameraStreamingUrl then falls back
	        	// to frame polling.
	        	Log.e("getStreamingIp", cr + " for cam " + camera.id);
	        	
	        	return cr;
	        }

	        @Override
	        protected void onProgressUpdate(Integer... values) {
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            getCameraStreamingUrl(result);
            }
        };
        
        task.execute();
	    // Always empty; the relay result arrives only through onPostExecute.
	    return resp;
	  }
	
	public void getCameraStreamingUrl(String cr){
		if (cr == null){
			Log.e("getCameraStreamingUrl", "No CR, switch to frame by frame");
			startStreaming("", getResources().getString(R.string.camera_init_failed));
			return;
		}
		String url = "";
		String videourls = camera.settings.get("videourls");
		// Passing an empty message makes startStreaming show the generic invalid-streaming-mode
		// text.
		if(videourls== null){
			Log.e("getCameraStreamingUrl", getResources().getString(R.string.camera_incorrect_config));
			startStreaming("","");
			return;			
		}
		String[] params = videourls.split(":");
		if (params.length>0){
			try{
				// Fewer than three colon fields throws here, which selects the mjpeg-not-supported
				// fallback.
				videourls = params[2];
			}catch(Exception e){
				Log.e("getCameraStreamingUrl", "Your camera doesn't support mjpeg mode, running in emulation mode");
				startStreaming("", getResources().getString(R.string.camera_mjpeg_not_supported));
				return;	
			}
			String[] urlFields = params;
			params = videourls.split(",");
			// A flag other than 1, or a missing comma field or colon field 3, falls through to the
			// init-failed fallback at the end.
			try{
				// A flag other than 1, or an out-of-range comma field or colon field 3, falls
				// through to the init-failed fallback.
				if(params[1].equals("1"))
				{
					if (cr.equals("")) {
						if (params[0].equals("rtsp")) {
							cr += ":80";
						}
				    }
					url = params[0] + "://" + cr + "/" + urlFields[3];
					startStreaming(url,"");
					return;
				}
			}catch(Exception e){
				Log.e("Eroare","Suntem in try");
			}
		}else{
			Log.e("Eroare","E cam nasol");
		}
		Log.e("Eroare","asd");
		startStreaming("", getResources().getString(R.string.camera_init_failed));
		return;
	   }
	
	public void startStreaming(String streamingUrl, String message){
		// An empty URL means frame polling. An empty message selects the generic
		// invalid-streaming-mode text instead.
		if (streamingUrl.equals("")){
			// This restores the image layout, which is needed after an MjpegView replaced it, so
			// the frame chain's findViewById calls find their views.
			setContentView(R.layout.full_image_viewer);
			Log.e("startStreaming", "No URL, switch to frame by frame");
			Toast toast;
			
			if (message.equals("")){
				toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.camera_invalid_streaming_mode),	Toast.LENGTH_LONG);
			}else{
				toast = Toast.makeText(getApplicationContext(), message,	Toast.LENGTH_LONG);
			}
			toast.show();
			
			imageLoader(camera);
			return;
		}else{
			startMJPEGStreaming(streamingUrl);
		}
	
	}
	
	public void startMJPEGStreaming(String streamingUrl){
		try{
			String url = streamingUrl.trim();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
  
        mv = new MjpegView(this);  
        setContentView(mv);
        mv.setDisplayMode(4);
        // noTries is static and shared by all users of MjpegInputStream; it is zeroed before this
        // stream is opened.
        MjpegInputStream.noTries = 0;
        mv.setSource(MjpegInputStream.read(url));
		}catch(Exception e){
			// This recursion ends after one step: an empty URL always takes the frame-polling
			// branch.
			startStreaming("", getResources().getString(R.string.camera_mjpeg_failed));
		}
		return;
	}
}
