/*
 * Base activity for the app's screens. It holds shared Intent extra keys, alert and toast helpers,
 * small view builders, and an exit protocol. exit finishes with RESULT_CANCELED and a REQUEST_EXIT
 * flag. onActivityResult calls exit whenever a child returns that flag, so one exit unwinds the
 * whole chain of screens that were started for a result.
 */
package com.ixvaren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briralio.android.R;

public class BaseActivity extends Activity {
	
	final public static String SAVE_NEW_TV_DEVICE_TYPE = "com.ixvaren.android.SAVE_NEW_TV_DEVICE_TYPE";
	
	final public static String LOGIN_SUCCESS = "LoginSuccess";
	
	final public static String SAVE_NEW_TV_MANUFACTURER_ID = "com.ixvaren.android.SAVE_NEW_TV_MANUFACTURER_ID";
	
	final public static String SAVE_NEW_TV_CODESETS = "com.ixvaren.android.SAVE_NEW_TV_CODESETS";
	
	public final static String DEVICE_ID = "com.ixvaren.android.DEVICE_ID";
	
	protected static final String REQUEST_CLOSE = "RequestClose";
	
	/**
	 * Flag. order the screen to finish itself and his parent.
	 */
	protected static final String REQUEST_EXIT = "RequestExit";
	
	protected void showNetworkError() {
		// Dialogs are built on the parent activity (a tab host) when there is one, else on this one.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() != null ? getParent() : this);
		builder.setMessage(getResources().getString(R.string.cannot_reach_the_ixvaren))
			   .setCancelable(true)
		       .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                    // Confirming the network error closes this screen through exit, which
		                    // also closes the parents that started it for a result.
		                    exit();
		               }
		           });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void showAlert(String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() != null ? getParent() : this);
		builder.setTitle(title)
			    .setMessage(content)
			   .setCancelable(true)
		       .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		               }
		           });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a cancelled result that carries data is checked. A plain back press returns no
		// data, so it does not cascade.
		if ( resultCode == RESULT_CANCELED && data != null ) {
			// The flag defaults to false, so a cancelled result without it leaves this screen
			// open.
			boolean requestExit = data.getBooleanExtra(REQUEST_EXIT, false);
			if ( requestExit ) {
				exit();
			}
		}
	}
	
	protected View renderHorizontalLine() {
		return getLayoutInflater().inflate(R.layout.horizontal_line, null);
	}
	
    protected View renderRoomText(String text) {
        TextView view = (TextView) getLayoutInflater().inflate(R.layout.room_header, null);
        view.setText(text);
        return view;
    }
	
    public void alertMe(){//----Should be overridden in child classes
    	
    }
    
    /**
     * Marks the result as an exit request before finishing, so the screen that started this one
     * for a result closes too.
     */
    protected void exit() {
		Intent data = new Intent();
		data.putExtra(REQUEST_EXIT, true);
		setResult(RESULT_CANCELED, data);
		finish();
    }
        
    
    /**
     * True only when the text has zero length; whitespace counts as content.
     */
    protected boolean isEmpty(TextView text) {
    	return text.getText().toString().length() == 0;
    }
    
	/**
	 * message is a string resource id, not literal text.
	 */
	protected void showNotification(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}// end of this class
