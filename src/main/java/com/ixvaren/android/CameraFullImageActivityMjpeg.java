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

/**
 * Landscape single-camera viewer. It asks the backend for the camera's relay address and builds a
 * stream URL from the camera's videourls setting, then shows the MJPEG stream, or without one
 * frames polled one at a time.
 */
public class CameraFullImageActivityMjpeg extends BaseActivity {

	private MjpegView mv;
	private Device camera;
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	private int tryes = 5;
	/**
	 * Counts from 1 and stops polling on reaching tryes: with 5, four consecutive null frames end
	 * the loop. A received frame puts it back to 1.
	 */
	private int failures = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android enforces by throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		setContentView(R.layout.full_video_viewer);
		
		// device id from intent
		int deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		
		String url = null;
		// Device
		camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), deviceId);
		
		// URL
		url = PollLoop.getInstance().getEngine().getPollingUrl()
				+ "/data_request?id=request_video&cam=" + camera.id + "&size=m&player=android&direct=1";

		// Later lookups of progress_loading, text_error and image_full depend on this layout
		// replacing full_video_viewer.
		setContentView(R.layout.full_image_viewer);
		
		getStreamingIP();
	}
	

	/*
	 * Impl-Detail: Diese Methode simuliert einen Videostream mit Hilfe von AsyncTask
	 * 
	 * Wichtig ist dabei, dass wir uns nicht in der UI-Thread rekursiv aufrufen
	 * die "postExecute" wird UI-Thread ausgeführt 
	 */
	private void imageLoader(final Device camera) {
		
		// The chain is sequential: the next frame is requested only from onPostExecute, after the
		// previous one is displayed.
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
						
					}
					// A failed fetch returns null rather than throwing, and it counts as one
					// failure.
					return bt;
					
				}
	
		        protected void onPostExecute(Bitmap result){	
		        	try{
			            if (result == null){
			            	findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
			            	// Re-arms hiding of loading_container for the next frame that arrives.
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
			            	failures = 1;

			            	if (firstImage){
			            		findViewById(R.id.loading_container).setVisibility(View.GONE);
				            	firstImage = false;
			            	}
							ImageView imageView = (ImageView)findViewById(R.id.image_full);
			                imageView.setImageBitmap(result);
		            	}
			            // Continues until the retry limit or onStop clears playVideo.
			            if (playVideo){
			                imageLoader(camera);
			            }
			            
		        	}catch(Exception e){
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
        // A task that is already running completes, but it starts no successor once this flag is
        // false.
        playVideo = false;
        Log.e("Camera", "onStop() called");
    }
	
	
	/**
	 * Always returns the empty resp; the relay result is passed to getCameraStreamingUrl on the UI
	 * thread.
	 */
	public String getStreamingIP() {
	    String resp = "";
	    AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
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
	            getCameraStreamingUrl(result);
            }
        };
        
        task.execute();
	    return resp;
	  }
	
	public void getCameraStreamingUrl(String cr){
		String url = "";
		String videourls = camera.settings.get("videourls");
		Log.e("Video urls",videourls + "");
		// After splitting on ':', field 2 holds comma-separated scheme, flag and mode letters
		// (index 7). Field 3 supplies the path. A camera without the setting, or without field 2,
		// has no stream.
		String[] params = videourls == null ? new String[0] : videourls.split(":");
		if (params.length>2){
			videourls = params[2];
			String[] urlFields = params;
			params = videourls.split(",");
			// Out-of-range comma fields or colon field 3, and a stream that cannot be opened, are
			// caught here and only logged.
			try{
				if(params[1].equals("1"))
				{
					// An empty relay response with the rtsp scheme gives a host of ":80".
					if (cr.equals("")) {
						if (params[0].equals("rtsp")) {
							cr += ":80";
						}
				    }
					url = params[0] + "://" + cr + "/" + urlFields[3];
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
					Log.e("Am reusit",url+"");
					mv = new MjpegView(this);
					setContentView(mv);
					MjpegInputStream.noTries = 0;
					mv.setSource(MjpegInputStream.read(url));
					return;
				}
			}catch(Exception e){
				Log.e("Eroare","A crapat");
			}
		}else{
			Log.e("Eroare","E cam nasol");
		}
		Log.e("Eroare","asd");
		// Without a stream, frames are polled one at a time, in the image layout again.
		setContentView(R.layout.full_image_viewer);
		imageLoader(camera);
		return;
	   }
}
