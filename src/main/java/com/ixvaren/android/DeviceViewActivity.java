/*
 * Base screen for device lists grouped by room. Subclasses supply the devices and a view for each
 * one, and renderDevices rebuilds the whole container from scratch. The change listener is
 * registered only between onResume and onPause, so poll-loop updates redraw the screen only while
 * it is in the foreground.
 */
package com.ixvaren.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvaren.android.backend.DeviceChangedListener;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Room;
import com.ixvaren.android.model.State;
import com.briralio.android.R;

import java.util.List;
import java.util.Map;

public abstract class DeviceViewActivity extends BaseActivity {
  protected ViewGroup contentView;
  
  private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
    private Runnable updateUiAction = new Runnable() {      
      @Override
      public void run() {
        renderDevices();
      }      
    };
    
    @Override
    public void deviceChanged() {
      // Rendering is posted to the UI thread, whichever thread reports the change, because it
      // modifies views.
      runOnUiThread(updateUiAction);
    }
  };
  
  protected abstract List<Device> getDeviceList();
  protected abstract View renderDevice(Device d);
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.devices_view);    
    contentView = (ViewGroup)findViewById(R.id.devices_container);
    
    renderDevices();
  }
  
  protected void renderDevices() {
    contentView.removeAllViews();
    Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();
    List<Device> devices = getDeviceList();
    
    // create a list of room_ids
    int []roomIDs = Room.getSortedRooms(rooms);
    
    for (int room: roomIDs) {
      List<Device> roomDevices = Device.findDevicesByRoom(devices, room);
      // Rooms holding none of this subclass's devices get neither a header nor a separator.
      if (roomDevices.size() == 0)
        continue;
      
      // A room id with no entry in the room map gets a plain line instead of a named header.
      if (rooms.containsKey(room)) {
        String roomText = rooms.get(room).name;
        contentView.addView(renderRoomText(roomText));
      } else
        contentView.addView(renderHorizontalLine());
      
      for (Device device: roomDevices) {
        contentView.addView(renderDevice(device));
        contentView.addView(renderHorizontalLine());
      }
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    PollLoop.getInstance().removeDeviceChangedListener(deviceChangedListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    renderDevices();
    PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);
  }

  protected void setDeviceNameAndState(View deviceView, Device device) {
    TextView textName = (TextView) deviceView.findViewById(R.id.text_name);
    textName.setText(device.toString());
    
    int stateIcon = State.getStateIcon(device.state);
    textName.setCompoundDrawablesWithIntrinsicBounds(stateIcon, 0, 0, 0);
    
    TextView textComment = (TextView) deviceView.findViewById(R.id.text_comment);
    // An empty comment collapses the line with GONE so it takes no space; otherwise it is made
    // visible again and filled.
    if (Utils.isEmpty(device.comment)) {
      textComment.setVisibility(View.GONE);
    } else {
      textComment.setVisibility(View.VISIBLE);
      textComment.setText(device.comment);
    }
  }
}
