/*
 * Edit form for one device's name and room. onCreate finds the device by the id in the launching
 * intent and fills a room spinner and the name field. saveDevice then sends a rename action to the
 * engine on a background task. A successful save shows a toast and closes the screen; a failed one
 * shows an alert and keeps the form open.
 */
package com.ixvaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.Room;
import com.briralio.android.R;

import java.net.URLEncoder;

public class DeviceEditActivity extends BaseActivity {
  private int deviceID;
  private Device device;
  private Spinner spinner; 
  private EditText textName;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.device_edit);
    
    // Without the extra the id defaults to 0. If the poll loop has no device under that id, device
    // stays null and the name field starts empty.
    deviceID = getIntent().getIntExtra(DEVICE_ID, 0);
    if (PollLoop.getInstance().getDevices().containsKey(deviceID))
      device = PollLoop.getInstance().getDevices().get(deviceID);
    
    spinner = (Spinner) findViewById(R.id.spinnerRoom);
    // One slot larger than the server's room list so index 0 can hold a "(none)" entry. With three
    // server rooms the array has four entries, and the sorted rooms fill indexes 1 to 3.
    Room[] rooms = new Room[PollLoop.getInstance().getRooms().size() + 1];
    rooms[0] = new Room();
    rooms[0].name = "(none)";
    Room[] serverRooms = PollLoop.getInstance().getRooms().values().toArray(new Room[rooms.length - 1]);
    Room.sortRooms(serverRooms);
    System.arraycopy(serverRooms, 0, rooms, 1, serverRooms.length);
    ArrayAdapter<Room> roomAdapter = new ArrayAdapter<Room>(this, android.R.layout.simple_spinner_item, rooms);
    spinner.setAdapter(roomAdapter);
    
    Button buttonCancel = (Button) findViewById(R.id.button_cancel);
    buttonCancel.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        DeviceEditActivity.this.finish();
      }
    });
    
    final Button buttonOK = (Button) findViewById(R.id.button_ok);
    buttonOK.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {        
        DeviceEditActivity.this.saveDevice();
      }
    });
    
    textName = (EditText) findViewById(R.id.textName);
    // The watcher is attached before the device name is set below. Setting that name therefore
    // already runs afterTextChanged, which enables OK when the name is non-empty.
    textName.addTextChangedListener(new TextWatcher() {      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {        
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {        
      }
      
      @Override
      public void afterTextChanged(Editable s) {
        // OK is enabled only while the field holds at least one character.
        buttonOK.setEnabled(s.toString().length() > 0);
      }
    });
    
    if (device != null) {
      textName.setText(device.name);
    }
  }
  
  protected void saveDevice() {  
    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
      // Name and room are read when the task object is built on the UI thread, so they are fixed
      // before the background work starts.
      String name = textName.getText().toString().trim();
      int roomId = ((Room) spinner.getSelectedItem()).id;
      Dialog dialog = null;

      @Override
      protected void onPreExecute() {
        dialog = ProgressDialog.show(DeviceEditActivity.this, "", getResources().getString(R.string.saving), true, false);
      }

      @Override
      protected Boolean doInBackground(Void... params) {
        Engine engine = PollLoop.getInstance().getEngine();
        // With no engine it returns false without sending anything, which leads to the same alert
        // as a failed action.
        return engine != null ? BackEnd.sendAction(engine, "lu_device", "rename", 
                "device=" + deviceID + "&name=" + URLEncoder.encode(name) + "&room=" + roomId) : false;
      }
      
      @Override
      protected void onPostExecute(Boolean result) {
        if (dialog != null) dialog.dismiss();
        if (!result.booleanValue()) 
          showAlert("", getResources().getString(R.string.unable_to_save));
        else {
          Toast.makeText(DeviceEditActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    };
    
    task.execute();
  }
}
