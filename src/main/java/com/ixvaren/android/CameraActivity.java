/*
 * Lists the cameras found among the poll loop's devices, one row each holding the camera name, a
 * background-loaded thumbnail and a divider line. Tapping a row opens CameraFullImageActivity for
 * that camera through the parent activity. A device-change listener is registered in onResume and
 * removed in onPause; each change notification posts renderCameras to the UI thread, which
 * rebuilds the whole list. Each thumbnail is downloaded by an AsyncPreviewLoader on a worker
 * thread, and the result is handed back to the UI thread through ShowingImageAndHidingLoadingTask.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaren.android.backend.DeviceChangedListener;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.briralio.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class CameraActivity extends BaseActivity {
	
	protected ViewGroup contentView;
	/**
	 * Lets the first onResume after onCreate skip a second render, since onCreate has already
	 * drawn the list.
	 */
	private boolean resumeHasRun = false;
	
	/**
	 * The poll loop may notify from a worker thread, and renderCameras touches views, so the
	 * change is always forwarded through runOnUiThread.
	 */
	private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
		// A single Runnable instance is reused for every notification, so no object is allocated
		// per change.
		private Runnable updateUiAction = new Runnable() {
			public void run() {
				renderCameras();
			}
		};
		public void deviceChanged() {
			runOnUiThread(updateUiAction );
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices_view);
		this.contentView = (ViewGroup) findViewById(R.id.devices_container);
		renderCameras();
	}
	
	/**
	 * Clearing first means repeated calls rebuild the list rather than append to it. Each camera
	 * adds two children, its row and a line, so three cameras leave six views in the container.
	 */
	protected void renderCameras() {
		contentView.removeAllViews();
		List<Device> cameras = Device.findCameras(PollLoop.getInstance().getDevices());
		// With no cameras the container is simply left empty.
		if(cameras.size()!=0){
			for(Device camera : cameras) {			
					View cameraView = renderCamera(camera);
					contentView.addView(cameraView);
					contentView.addView(renderHorizontalLine());
				
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener here stops pause-time changes from rebuilding the views of an
		// activity that is not shown.
		PollLoop.getInstance().removeDeviceChangedListener(deviceChangedListener );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is added on every resume, as onPause removes it every time. The first
		// resume does not render again because onCreate has just rendered.
		PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener );
		if (!resumeHasRun) {
			resumeHasRun = true;
			return;
		}
		renderCameras();
	}

	
	/**
	 * Builds one row and starts its thumbnail download. Because every rebuild calls this method
	 * again, each device change starts a fresh download for every camera.
	 */
	protected View renderCamera(final Device camera){ 
		View view = getLayoutInflater().inflate(R.layout.camera_item, null);
	    

        ImageView deviceImage = (ImageView) view.findViewById(R.id.device_status_image);
        deviceImage.setImageResource(R.drawable.device_camera);		        
		
		// The thumbnail request is built from the engine's polling URL, the camera id and size
		// "tn".
		String thumb_url=(PollLoop.getInstance().getEngine().getPollingUrl()+"/data_request?id=request_image&cam="+camera.id+"&size=tn&direct=1");		
		TextView textName = (TextView) view.findViewById(R.id.text_name);		
		ImageView thumbSrc = (ImageView) view.findViewById(R.id.imageCamera);	
		
		textName.setText(camera.toString());
		
		final AsyncPreviewLoader apl = new AsyncPreviewLoader(thumbSrc, thumb_url, camera);
		apl.execute("");
		
		
		
    	view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is created and started through the parent activity rather than
				// through this one.
				Intent intent = new Intent(CameraActivity.this.getParent(), CameraFullImageActivity.class);
				intent.putExtra(DEVICE_ID, camera.id);
				CameraActivity.this.getParent().startActivity(intent);
			}
		});
    	
    	
        return view;
	}
	
	
	/**
	 * Hands the URL to whichever installed app handles ACTION_VIEW for it.
	 */
	private void playVideoStream(String url){
		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(videoIntent);
	}
	
	/**
	 * Performs blocking network I/O on the caller's thread, so it has to run off the UI thread. It
	 * returns null on any IOException, and BitmapFactory.decodeStream also returns null when the
	 * bytes are not a decodable image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    try {	    	
	        java.net.URL url = new java.net.URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        // A stalled answer ends with an IOException instead of holding the loader's thread.
	        connection.setReadTimeout(10000);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	

	/**
	 * The String type parameters carry nothing useful; the bitmap is passed to the UI thread from
	 * doInBackground itself rather than through onPostExecute.
	 */
	private class AsyncPreviewLoader extends AsyncTask<String,String,String>{
		ImageView imageview; 
		String url;
		Device camera;
		
		public AsyncPreviewLoader(ImageView imageview,String url,Device camera){
			this.imageview = imageview;
			this.url = url;
			this.camera = camera;			
		}
			
		@Override
		protected String doInBackground(String... parms) {
			
			Bitmap bitmap = getBitmapFromURL(url);
			ShowingImageAndHidingLoadingTask task = new ShowingImageAndHidingLoadingTask(imageview, bitmap);
			// The ImageView can only be changed on the UI thread, so the result is posted there
			// instead of being set from the worker.
			runOnUiThread(task);
			
			return "";
		}
		
		protected void onProgressUpdate(String values) {			
		
		}
		
		@Override
		protected void onPostExecute(String result) {	
			
		}
		
		
	}
	
	
	
	/**
	 * Applies a download result on the UI thread. A null bitmap sets the view to GONE, so a failed
	 * thumbnail takes up no space in the row.
	 */
	private class ShowingImageAndHidingLoadingTask implements Runnable {

		private ImageView imageView;
		private Bitmap bitmap;

		public ShowingImageAndHidingLoadingTask(ImageView imageView,
				Bitmap bitmap) {
			super();
			this.imageView = imageView;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}else {
				imageView.setVisibility(View.GONE);
			}
		}
		
		
	}
	

	private class FetchingImageThread extends Thread {
		private View progressBar;
		private ImageView imageView;
		private Engine camera;

		public FetchingImageThread(Engine camera, ImageView imageView,
		View progressBar) {
			super();
			this.camera = camera;
			this.imageView = imageView;
			this.progressBar = progressBar;
		}

		@Override
		public void run() {
		}

	
	}
}
