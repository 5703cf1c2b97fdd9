/*
 * Shows one camera chosen by the id in the launching intent, either as an MJPEG stream or, as a
 * fallback, by repeatedly downloading still images. onCreate calls getStreamingIP, which asks the
 * backend for a relay address in the background and passes the answer to getCameraStreamingUrl.
 * That method combines the answer with the camera's "videourls" setting to form a stream URL.
 * startStreaming then opens the stream in an MjpegView, or, when no URL can be formed, switches to
 * the frame-by-frame loop in imageLoader. The playVideo, firstImage, failures and tryes fields are
 * shared state for that loop, and onStop ends it by clearing playVideo.
 */
package com.ixvaren.android;

import android.content.Intent;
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

public class CameraFullImageActivity extends BaseActivity {
	
	private Device camera;
	/**
	 * Stays true while the frame loop should keep going; onStop and the failure limit both clear
	 * it.
	 */
	private Boolean playVideo = true;
	/**
	 * True while the loading overlay is shown; the next good frame hides the overlay and clears
	 * it.
	 */
	private Boolean firstImage = true;
	private int tryes = 5;
	/**
	 * Starts at 1 and is reset to 1 on every good frame, so failures never exceeds tryes.
	 */
	private int failures = 1;
	private MjpegView mv;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_image_viewer);
		
		
		// Receive the selected device ID
		Intent intent = getIntent();
		// The id falls back to 0 when the intent carries no extra.
		int cameraId = intent.getIntExtra(DEVICE_ID, 0);
		
		// Fetch device from Model
		camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), cameraId);
		
		// These reset the loop state to the same values the field initialisers give.
		tryes = 5;
		failures = 1;
		playVideo = true;
		firstImage = true;
		
		getStreamingIP();
		
		
	}
	
		/**
		 * Each call fetches one thumbnail-size frame, and onPostExecute calls this method again
		 * while playVideo is true, so the frames chain one after another with no delay. A null
		 * frame shows the progress view and an error line. For example, four null frames in a row
		 * take failures from 1 to 5, which equals tryes, so playVideo is cleared and the loop
		 * stops; any good frame resets the count to 1.
		 */
		private void imageLoader(final Device camera){
			AsyncTask<Void, Void, Bitmap> loadImageTask = new AsyncTask<Void, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bt=null;
				try{
				String url = PollLoop.getInstance().getEngine().getPollingUrl() 
						+ "/data_request?id=request_image&cam=" + camera.id
						+ "&size=tn&direct=1";
				bt = BackEnd.fetchBitmap(url);
				
				
				}
				catch(Exception e) {
					// Any exception during the fetch leaves bt null, so it is counted as a failed
					// frame.
					Log.e("imageLoader doInBG","Crash cand luam imaginea");
				}
				return bt;
			}
			
		
			
		@Override
			protected void onPostExecute(Bitmap result) {
				try{
				if(result == null){
					findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
					// Setting this again makes the next good frame hide the loading overlay once
					// more.
					firstImage = true;
					TextView textError = (TextView) findViewById(R.id.text_error);
					failures ++;
					if(failures == tryes){
						playVideo = false;
						textError.setText("Unable to download full image.Press \"Back\" to see the list of cameras");						
					}
					else{
						textError.setText("Unable to download full image.Trying "+failures+" of "+tryes);
					}
					
					
				}
				else{
					failures = 1;
				}
				if(result != null){
					if(firstImage){
						findViewById(R.id.loading_container).setVisibility(View.GONE);					
						firstImage = false;
					}
					ImageView imageView = (ImageView) findViewById(R.id.image_full);					
					imageView.setImageBitmap(result);					
				}
				if(playVideo){	
					imageLoader(camera);
				}
				}
				catch(Exception e) {
					// An exception here skips the recursive call below, which also ends the loop.
					Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
					toast.show();
				}			
			}
		};
		
		loadImageTask.execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag stops the chain after the download already in flight, because
		// onPostExecute checks it before starting another.
		playVideo = false;
		Log.e("Camera","onStop() called");
	}

	
    /**
     * The returned string is always empty; the relay answer arrives later through onPostExecute.
     * The request is tried up to three times in a row while the answer is null.
     */
    public String getStreamingIP (){
    	String resp = "";
    	
    	
    	AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>(){
    		
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	    
        }
    	
			@Override
            protected String doInBackground(Void... params) {
				
				String cr = BackEnd.getData(PollLoop.getInstance().getEngine(), "id=relay&device=" + camera.id);
				if(cr == null){
					Log.e("getStreamigIP","1st cr is null");
					cr = BackEnd.getData(PollLoop.getInstance().getEngine(), "id=relay&device=" + camera.id);
				}
				if(cr == null){
					Log.e("getStreamigIP","2nd cr is null");
					cr = BackEnd.getData(PollLoop.getInstance().getEngine(), "id=relay&device=" + camera.id);
				}
				Log.e("getStreamingIp",cr + " for cam " + camera.id);
     	        return cr;
            }
            
    		protected void onPostExecute(String result) {
    			super.onPostExecute(result);
    			// This runs on the UI thread, so getCameraStreamingUrl and everything it calls may
    			// change views.
    			getCameraStreamingUrl(result);
    		}        
        };
        task.execute();
		
    	return resp;
    }
    
    public void getCameraStreamingUrl(String forcedUrl){
    	String videourls;
    	String format;
    	
    	if(forcedUrl == null){
        	Log.e("getCameraStreamingUrl","No CR, switch to frame by frame");
			startStreaming("", "Can't initialize streaming, running emulation mode");
        }
        else{
        	videourls = camera.settings.get("videourls");
        	if(videourls == null){
        		Log.e("getCameraStreamingUrl","Incorrect camera configuration for video streaming, running in emulation mode");
        		startStreaming("","Incorrect camera configuration for video streaming, running in emulation mode");
        		
        	}
            else{
            	// Colon-separated fields; field 2 holds the comma-separated MJPEG mode description
            	String[] params = videourls.split(":");
            	if(params.length > 0){
            		try{
            			videourls = params[2];            			
            		}
            		catch (Exception e) {
    					Log.e("getCameraStreamingUrl","Your camera doesn't support mjpeg mode, running in emulation mode");
    					startStreaming("","Your camera doesn't support mjpeg mode, running in emulation mode");
    					return;
    				}
            		String[] modes = videourls.split(",");
            		
            		try{
            			// Fails over to the catch below when the mode has no flag field
            			modes[1].equals("1");
            			format = modes[0];
            			String formedUrl;
            			if(forcedUrl.equals("")){
            				formedUrl = "";
	            			if(format.equals("rtsp")){
                					formedUrl = formedUrl + ":80";
                				}
            			}
            			else{
            				formedUrl = forcedUrl;
            			}
            			formedUrl = format + "://" + formedUrl + "/" + params[3];
        				startStreaming(formedUrl,"");
        				return;
            		}
        			catch (Exception e) {
        				Log.e("Error","We're in try");
        			}
            	}
            	else{
            		Log.e("Error","This is bad");
            	}
            	Log.e("Eroare","asd");
            	startStreaming("", "Can't initialize streaming");
            }	
        }
    }
    
    public void startStreaming( String url, String message){
    	
    	// An empty URL means frame-by-frame mode. The layout is set again because an earlier
    	// MjpegView may have replaced it, and imageLoader looks up its views by id in this layout.
    	if(url.equals("")){
    		setContentView(R.layout.full_image_viewer);
    		Toast toast;
    		Log.e("startStreaming","No URL, switch to frame by frame");
    		
    		// An empty message selects the generic "Invalid streaming mode" text.
    		if(message.equals(""))
    			toast = Toast.makeText(getApplicationContext(), "Invalid streaming mode.Switching to frame by frame", Toast.LENGTH_LONG);
			else
				toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			
    		toast.show();			
			imageLoader(camera);
    	}
    	else{
    		startMJPEGStreaming(url);
    	}
    }
    
    /**
     * Any exception while building the view or opening the stream falls back to frame-by-frame
     * mode with a message.
     */
    public void startMJPEGStreaming(String url){
    	try{
			String s = url.trim();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mv = new MjpegView(this);
			setContentView(mv);
			mv.setDisplayMode(4);
			// The shared static field on MjpegInputStream is reset before each new stream is
			// opened.
			MjpegInputStream.noTries = 0;
			mv.setSource(MjpegInputStream.read(s)); 
		}
		catch (Exception e) {
			startStreaming("","MJPEG streaming failed, running in emulation mode");
		}
    }
    
}
