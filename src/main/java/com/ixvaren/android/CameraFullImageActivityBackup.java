/*
 * Shows one camera full screen in landscape, with no title bar, by repeatedly downloading
 * thumbnail-size still images of it. onCreate looks up the device from the intent's id and
 * installs the image-viewer layout, then starts imageLoader. Each completed download shows its
 * frame and starts the next one while playVideo is true. Four null frames in a row, or onStop, end
 * the loop.
 */
package com.ixvaren.android;

import android.content.Intent;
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

public class CameraFullImageActivityBackup extends BaseActivity {
	
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	private int tryes = 5;
	private int failures = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before any content view is set, which is why it
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.full_video_viewer);
		
		// Receive the selected device ID
		Intent intent = getIntent();
		int cameraId = intent.getIntExtra(DEVICE_ID, 0);
		
		// Fetch device from Model
		Device camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), cameraId);
		
		String videoSrc=(PollLoop.getInstance().getEngine().getPollingUrl()+"/data_request?id=request_video&cam="+camera.id+"&size=m&player=android&direct=1");
		
		// This replaces the video layout set just above, and imageLoader's view lookups depend on
		// this layout.
		setContentView(R.layout.full_image_viewer);
		imageLoader(camera);
		
	}
	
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
				catch(Exception e){}
				return bt;
			}
			
		
			
		@Override
			protected void onPostExecute(Bitmap result) {
				try{
				if(result == null){
					findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
					firstImage = true;
					TextView textError = (TextView) findViewById(R.id.text_error);
					failures ++;
					// failures starts at 1 and tryes is 5, so this matches after the fourth
					// consecutive null frame and stops the loop.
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
				// The next download starts only after this one is handled, so no more than one
				// fetch is ever in flight.
				if(playVideo){	
					imageLoader(camera);
				}
				}
				catch(Exception e) {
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
		// This stops the chain once the fetch already in progress completes.
		playVideo = false;
		Log.e("Camera","onStop() called");
	}
	
}
