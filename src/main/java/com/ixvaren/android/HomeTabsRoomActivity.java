/*
 * updateRooms builds a new adapter from a fresh snapshot of the poll loop's room map each time it
 * runs: at creation, on every resume and on each reported room change.
 */
package com.ixvaren.android;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvaren.android.backend.RoomChangedListener;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Room;
import com.briralio.android.R;

import java.util.Map;

/**
 * Lists rooms sorted, refreshing whenever the poll loop reports a room change while this tab is in
 * the foreground.
 */
public class HomeTabsRoomActivity extends BaseActivity {
	private RoomChangedListener roomChangedListener = new RoomChangedListener() {
		Runnable updateRoomsTask = new Runnable() {
			@Override
			public void run() {
				updateRooms();
			}
		};
		
		@Override
		public void roomChanged() {
			// Changes are posted to the UI thread, whichever thread reports them, because
			// updateRooms replaces the list adapter.
			runOnUiThread(updateRoomsTask);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_view);
		updateRooms();
	}
	
	private void updateRooms() {
        Log.e("Update rooms", "List rooms");        
        Map<Integer, Room> roomList = PollLoop.getInstance().getRooms();
        // Copies the map values into an array so they can be sorted without reordering the shared
        // map. An empty map yields an empty list.
        Room[] rooms = roomList.values().toArray(new Room[roomList.size()]);
       
        for (int i = 0; i < rooms.length; i++){
        	Log.e("Update rooms", rooms[i].name);
        }
        Room.sortRooms(rooms);
        
        ArrayAdapter<Room> adapter = new ArrayAdapter<Room>(this, android.R.layout.simple_list_item_1, rooms);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);      
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    // update room list
	    updateRooms();
	    
	    // add listener
	    PollLoop.getInstance().addRoomChangedListener(roomChangedListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		// remove listener
		PollLoop.getInstance().removeRoomChangedListener(roomChangedListener);
	}
}
