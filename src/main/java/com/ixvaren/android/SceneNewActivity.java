/*
 * Drives scene recording on the engine held by PollLoop, inside a TabActivity parent. onResume
 * sends a scene "record" action unless the static inProgress flag says a recording is already
 * running, and a successful start shows pause and stop controls. Stopping sends "stoprecord", then
 * listRecord fetches the recorded steps as JSON, parses them into ActionRecord objects and lists
 * them, while an empty or failed result goes to processRecordFail. From the list the user can
 * delete a step, which re-lists, or go to saveRecord to name the scene, pick a room and send
 * "saverecord". Each backend call runs in an AsyncTask with a progress dialog on getParent(), and
 * room updates arrive through a listener registered in onResume and removed in onPause.
 */
package com.ixvaren.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.backend.RoomChangedListener;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Room;
import com.briralio.android.R;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneNewActivity extends BaseActivity {

	/**
	 * Static, so it outlives this activity instance: true from a successful record start until a
	 * failed stop, a start failure, cancel, save or an engine change clears it. onResume reads it
	 * so that coming back to the tab does not start a second recording.
	 */
	public static boolean inProgress = false;

	/**
	 * Serial number of the engine the recording belongs to; stays 0 until an engine is present in
	 * onCreate.
	 */
	public Integer engineSN = 0;

	/**
	 * Only restores the control screen when a recording is already running; otherwise the
	 * recording is started later from onResume.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PollLoop.getInstance().getEngine() != null ) {
			engineSN = PollLoop.getInstance().getEngine().getSerialNumber();
			// A recording that an earlier screen started is still running: its controls show.
			if (inProgress) {
				loadRecordScreen();
			}
		} else {
			showAlert("ERROR", getResources().getString(R.string.you_must_first_login_and_select_an_unit));
		}
	}

    @Override
	protected void onResume() {
		super.onResume();

		if (PollLoop.getInstance().getEngine() != null) {
			// If the selected engine changed, for example from serial 1001 to 1002, the old
			// recording does not apply, so the flag is cleared and a new recording starts on 1002.
			if (engineSN.intValue() != PollLoop.getInstance().getEngine().getSerialNumber()) {
				engineSN = PollLoop.getInstance().getEngine().getSerialNumber();
				inProgress = false;
			}
			
			
			
			if (! inProgress) {
				// start the record process on the current Engine
				startRecording();
			}

			// Registered here and removed in onPause, so room callbacks only reach this activity
			// while it is in the foreground.
			PollLoop.getInstance().addRoomChangedListener(roomChangedListener);
		} else {
			showAlert("ERROR", getResources().getString(R.string.you_must_first_login_and_select_an_unit));
		}
	}

	protected void onPause() {
		PollLoop.getInstance().removeRoomChangedListener(roomChangedListener);
		super.onPause();
	}

	/**
	 * The progress dialog is not cancelable (last argument false), so the user waits for the
	 * engine's answer. On failure the content becomes a plain message and the flag is cleared; on
	 * success the flag is set and the control screen is loaded.
	 */
	private void startRecording() {
		  // Use AsyncTask to send command and wait for response in a separate thread
		       AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

		                Dialog dialog = null;

		               protected void onPreExecute() {
		                       // getParent() is the hosting TabActivity; dialogs and toasts use it
		                       // as their context because this activity runs as one of its tabs.
		                       dialog = ProgressDialog.show(getParent(), "",
		                       getResources().getString(R.string.starting_recording), true, false);
		               }

		               protected Boolean doInBackground(Void... params) {
		                       // null means the action carries no extra arguments.
		                       return BackEnd.sendAction(PollLoop.getInstance().getEngine(), "scene", "record", null);
		               }

		               protected void onPostExecute(Boolean result) {
		                       if (dialog != null) {
		                               dialog.dismiss();
		                       }
		                       if (!result) {
		                               TextView messageView = (TextView)getParent().getLayoutInflater().inflate(R.layout.text_view_message, null);
		                               messageView.setText(R.string.unable_record_scene);
		                               setContentView(messageView);
		                               inProgress = false;
		                   } else {
		                	   inProgress = true;
		                	   Toast.makeText(getParent(), R.string.recording_started, Toast.LENGTH_SHORT).show();
		                      // Load the record screen to control the recording while it runs
		                	   loadRecordScreen();
		                   }
		               }
		       };

		       task.execute();  // start task to execute in background

	}

    /**
     * Swaps in the scene_record layout and wires Pause to showPauseOptions and Stop to
     * stopRecording; used both after a fresh start and when onCreate finds a recording in
     * progress.
     */
    protected void loadRecordScreen() {
		setContentView(R.layout.scene_record);

		Button buttonPause = (Button) findViewById(R.id.button_pause);
		buttonPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPauseOptions();

			}
		});

		Button buttonStop = (Button) findViewById(R.id.button_stop);
		buttonStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRecording();
			}
		});
	    }

	/**
	 * The stored choice is reset first so an earlier dialog's pick does not leak in. Item 0 is
	 * pre-checked without firing the item callback, so OK with no tap falls back to the first
	 * choice.
	 */
	protected void showPauseOptions() {
		selectedPauseValue = null;
		AlertDialog pauseDialog = new AlertDialog.Builder(getParent())
		.setTitle(R.string.insert_a_pause)
		.setSingleChoiceItems(R.array.scece_pause_choices, 0, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				selectedPauseValue = getResources().getStringArray(R.array.scece_pause_choices)[whichButton];
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String pauseText = selectedPauseValue;

				if (pauseText == null) {
					pauseText = getResources().getStringArray(R.array.scece_pause_choices)[0];
				}

				processPause(pauseText);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}

		})
		.create();

		pauseDialog.show();
	}

	/**
	 * Each choice must begin with a whole number followed by a space; the text before the first
	 * space is the number, and labels containing "minute" are converted to seconds. Example: "2
	 * minutes" gives pause "2" and pauseSecond "120"; "30 seconds" gives "30".
	 */
	protected void processPause(String pauseText) {
		final String pause = pauseText.substring(0, pauseText.indexOf(" "));
		final String pauseSecond;
		if (pauseText.contains("minute")) {
			pauseSecond = String.valueOf(Integer.parseInt(pause) * 60);
		}
		else {
			pauseSecond = pause;
		}
		Log.e("IxvaRen", "Pausing " + pauseText);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			Dialog dialog = null;

			// This dialog is cancelable, and the result is ignored: the recording screen stays as
			// it was whether the pause was accepted or not.
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.pausing_recording),
				        true, true);
			}

			protected Boolean doInBackground(Void... params) {
				return BackEnd.sendAction(PollLoop.getInstance().getEngine(), "scene", "pause", "seconds=" + pauseSecond);
			}

			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};

		task.execute(); // start task to execute in background
	}

	/**
	 * On success the recorded steps are fetched with listRecord; on failure the empty-record
	 * screen is shown through processRecordFail.
	 */
	protected void stopRecording() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.stopping_recording),
				        true, false);
			}

			protected Boolean doInBackground(Void... params) {
				return BackEnd.sendAction(PollLoop.getInstance().getEngine(), "scene", "stoprecord", null);
			}

			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!result) {
					TLog.d("Failed to stop recording");
					processRecordFail();
				} else {
					// sucessfully stopped recording, get the list record
					TLog.d("Recording scene successfully");
					listRecord();
				}
			}
		};

		task.execute(); // run the task in background thread
	}

	/**
	 * Shows the empty-record screen and clears the flag so the next onResume starts a new
	 * recording. OK switches the parent to tab 0 and Help to tab 2.
	 */
	private void processRecordFail() {
		setContentView(R.layout.scene_record_empty);
		inProgress = false;

		Button buttonOk = (Button) this.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TabActivity) getParent()).getTabHost().setCurrentTab(0);
			}
		});

		Button buttonHelp = (Button) this.findViewById(R.id.button_help);
		buttonHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TabActivity) getParent()).getTabHost().setCurrentTab(2);
			}
		});
	}

	/**
	 * One recorded step: a device action when action is non-null, otherwise a pause whose length
	 * is in delay.
	 */
	static class ActionRecord {

		static class Action {
			String action;
			int device;
			String service;
			/**
			 * Sorted by argument name; a repeated name keeps its last value.
			 */
			Map<String, String> arguments = new TreeMap<String, String>();
		}

		Integer delay;
		int id;
		Action action;
	}

	/**
	 * Fetches the recorded steps as a JSON array. A null response, a parse error or zero records
	 * all lead to processRecordFail, so the list screen is only shown with at least one entry.
	 */
	protected void listRecord() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.listing_recording),
				        true, true);
			}

			protected String doInBackground(Void... params) {
				return BackEnd.getData(PollLoop.getInstance().getEngine(), "id=scene&action=listrecord");
			}

			protected void onPostExecute(String result) {
				Log.e("Record List: ", result + "");
				if (dialog != null) {
					dialog.dismiss();
				}

				if (result == null) {
					processRecordFail();
					return;
				}

				try {
					JSONArray recordList = new JSONArray(result);
					ActionRecord[] records = parseActionRecord(recordList);
					
					if (records == null || records.length == 0) {
						processRecordFail();
					} else {
						showRecordList(records);
					}
				} catch (JSONException e) {
					processRecordFail();
				}
			}
		};

		task.execute();
	}

	private ListView listAction;

	/**
	 * Builds one ActionRecord per array element, in order. An element with no "action" object is
	 * treated as a pause whose delay comes from optInt, which gives 0 when the key is missing;
	 * action steps always get delay 0. A missing "id" also gives 0.
	 */
	private ActionRecord[] parseActionRecord(JSONArray recordList) {
		ActionRecord[] records = new ActionRecord[recordList.length()];
		for (int i = 0; i < records.length; i++) {
			ActionRecord record = new ActionRecord();
			JSONObject recordJson = recordList.optJSONObject(i);
			record.id = recordJson.optInt("id");

			ActionRecord.Action action = new ActionRecord.Action();

			JSONObject actionObject = recordJson.optJSONObject("action");
			if (actionObject == null) {
				// this is a pause
				record.action = null;
				record.delay = 0;
				try {
					record.delay = recordJson.optInt("delay");
				} catch (Exception e) {
					record.delay = 0;
				}
			} else {
				record.delay = 0;
				action.action = actionObject.optString("action");
				action.device = actionObject.optInt("device");
				action.service = actionObject.optString("service");

				// Arguments arrive as name/value objects and are flattened into the map, e.g.
				// [{"name":"newTargetValue","value":"1"}] becomes {newTargetValue=1}.
				JSONArray argJsons = actionObject.optJSONArray("arguments");
				if (argJsons != null) {
					int len = argJsons.length();
					for (int j = 0; j < len; j++) {
						JSONObject argJson = argJsons.optJSONObject(j);
						String name = argJson.optString("name");
						String value = argJson.optString("value");

						action.arguments.put(name, value);
					}
				}

				record.action = action;

			}

			records[i] = record;
		}

		return records;
	}

	protected void showRecordList(ActionRecord[] records) {
		setContentView(R.layout.scene_record_list);

		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inProgress = false;
				((TabActivity) getParent()).getTabHost().setCurrentTab(0);
			}
		});

		Button buttonSave = (Button) findViewById(R.id.button_save);
		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveRecord();
			}
		});

		// First pass counts the entries to keep, second pass copies them: actions on device 0 are
		// dropped, pauses are kept. Example: 4 records with one device-0 action give extraItems 3,
		// and the copy fills exactly those 3 slots.
		int extraItems = records.length;
		for (int i = 0; i < records.length; i++) {
			if (records[i].action != null) {
				if (records[i].action.device == 0 ) {
					extraItems--;
				}
			}
		}
		ActionRecord[] new_records = new ActionRecord[extraItems];
		int itemsAdded = 0;
		for (int i = 0; i < records.length; i++) {
			if (records[i].action != null) {
				if (records[i].action.device == 0) {
					continue;
				}
			}
			new_records[itemsAdded] = records[i];
			itemsAdded++;
		}

		this.listAction = (ListView) findViewById(R.id.list_view_scene_record);

		ArrayAdapter<ActionRecord> adapter = new ArrayAdapter<ActionRecord>(this, R.layout.scene_record_list_item,
		        new_records) {

			@Override
			public long getItemId(int position) {
				// The record id becomes the row id, which onContextItemSelected reads back from
				// the menu info to delete that step.
				return getItem(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.scene_record_list_item, null);
				}

				ActionRecord record = getItem(position);
				if (record.action != null) {
					// A device missing from PollLoop's map gets a placeholder with category 0 and
					// an empty name, which falls to the default branch and shows the raw action
					// name.
					Device device = PollLoop.getInstance().getDevices().get(record.action.device);
					if (device == null) {
						device = new Device();
						device.category = 0;
						device.name = "";
					}

					TextView textDevice = (TextView) convertView.findViewById(R.id.text_scene_action_device);
					if ( textDevice == null )
						Log.e("MIOS", "NULL control");
					if ( device == null )
						Log.e("MIOS", "NULL device");
					textDevice.setText(device.name);
					TextView textAction = (TextView) convertView.findViewById(R.id.text_scene_action_name);
					// The device category selects how the action is shown. Example: category 2
					// with SetTarget and newTargetValue "1" shows "On", any other value "Off";
					// SetLoadLevelTarget with "50" shows "50%".
					switch (device.category) {
						case 2:
							if (record.action.action.equalsIgnoreCase("SetLoadLevelTarget")) { // dimmers
								textAction.setText(record.action.arguments.get("newLoadlevelTarget") + "%");
							} else if (record.action.action.equalsIgnoreCase("SetTarget")) { //lights
								if ("1".equals(record.action.arguments.get("newTargetValue"))) {
									textAction.setText("On");
								} else {
									textAction.setText("Off");
								}
							} else { //unknown_action
								textAction.setText("undefined");
							}
							break;
						case 3: // switches
							if (record.action.action.equalsIgnoreCase("SetTarget")) {
								if ("1".equals(record.action.arguments.get("newTargetValue"))) {
									textAction.setText("On");
								} else {
									textAction.setText("Off");
								}
							} else { //unknown_action
								textAction.setText("undefined");
							}
							break;
						case 4: //security sensors
							if (record.action.action.equalsIgnoreCase("SetArmed")) {
								if ("1".equals(record.action.arguments.get("newArmedValue"))) {
									textAction.setText("Arm");
								} else {
									textAction.setText("Bypass");
								}
							} else { //unknown_action
								textAction.setText("undefined");
							}
							break;
						case 5: // HVAC
							// For category 5 a mode change shows the mode itself, while setpoint
							// changes are told apart by service id, e.g. a cool setpoint of 22
							// shows "Cool: 22".
							if (record.action.action.equalsIgnoreCase("SetModeTarget")) {
								textAction.setText(record.action.arguments.get("NewModeTarget"));
							} else if (record.action.service.equalsIgnoreCase("urn:upnp-org:serviceId:TemperatureSetpoint1_Cool")){ //set cool point
									textAction.setText("Cool: "+ record.action.arguments.get("NewCurrentSetpoint"));
							} else if (record.action.service.equalsIgnoreCase("urn:upnp-org:serviceId:TemperatureSetpoint1_Heat")) { //set heat point
									textAction.setText("Heat: "+ record.action.arguments.get("NewCurrentSetpoint"));
							} else { //unknown_act
								textAction.setText("undefined");
							}
							break;
						case 7: // locks
							if (record.action.action.equalsIgnoreCase("SetTarget")) {
								if ("1".equals(record.action.arguments.get("newTargetValue"))) {
									textAction.setText("Locked");
								} else {
									textAction.setText("Unlocked");
								}
							} else { //unknown_action
								textAction.setText("undefined");
							}
							break;
						case 8: //window coverings
							if (record.action.action.equalsIgnoreCase("SetLoadLevelTarget")) {
								textAction.setText(record.action.arguments.get("newLoadlevelTarget")+"%");
							} else if (record.action.action.equalsIgnoreCase("SetTarget")) {
								if ("1".equals(record.action.arguments.get("newTargetValue"))) {
									textAction.setText("Open");
								} else {
									textAction.setText("Close");
								}
							} else if (record.action.action.equalsIgnoreCase("Up")) {
								textAction.setText("Up");
							} else if (record.action.action.equalsIgnoreCase("Stop")) {
								textAction.setText("Stop");
							} else if (record.action.action.equalsIgnoreCase("Down")) {
								textAction.setText("Down");
							} else { //unknown action
								textAction.setText("undefined");
							}
							break;
						default:
							textAction.setText(record.action.action);
							break;
					}
				} else if (record.delay != null) {
					Log.e("Asd", record.delay + "");
					TextView textDevice = (TextView) convertView.findViewById(R.id.text_scene_action_device);
					textDevice.setText("Pause");
					TextView textAction = (TextView) convertView.findViewById(R.id.text_scene_action_name);
					textAction.setText(record.delay + "");
				} else {
					// unknown scene action
					TextView textDevice = (TextView) convertView.findViewById(R.id.text_scene_action_device);
					textDevice.setText("Unknown");
					TextView textAction = (TextView) convertView.findViewById(R.id.text_scene_action_name);
					textAction.setText(" - ");
				}

				return convertView;
			}
		};

		// Long-pressing a row offers a single "Delete" entry, which onContextItemSelected handles.
		listAction.setAdapter(adapter);

		// We register the context menu
		 listAction.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
		 {
		 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
		    {
		    // We add the menu options
		    menu.add("Delete"); 
		 }	
		    });
	}

	/**
	 * Replaces the list with the save form. The TextWatcher enables Save only while the trimmed
	 * name is non-empty, and Cancel clears the flag and returns to tab 0 without saving.
	 */
	protected void saveRecord() {
		setContentView(R.layout.scene_record_save);
		final EditText textSceneName = (EditText) findViewById(R.id.textSceneName);
		// Assigned before loadRooms, which does nothing while this field is null; the room
		// listener also checks it.
		listViewRooms = (ListView) findViewById(R.id.list_view_rooms);
		Button buttonAddRoom = (Button) findViewById(R.id.button_add_room);
		final Button buttonSave = (Button) findViewById(R.id.button_save);
		Button buttonCancel = (Button) findViewById(R.id.button_cancel);

		loadRooms();

		textSceneName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing to do here
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do here
			}

			@Override
			public void afterTextChanged(Editable s) {

				buttonSave.setEnabled(s.toString().trim().length() > 0);
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inProgress = false;
				((TabActivity) getParent()).getTabHost().setCurrentTab(0);
			}
		});

		buttonAddRoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addRooms();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = textSceneName.getText().toString().trim();
				// getCheckedItemPosition returns -1 when no row is checked, and roomId then stays
				// 0; position 0 is the "(none)" row built by loadRooms.
				int roomChecked = listViewRooms.getCheckedItemPosition();
				int roomId = 0;
				if (roomChecked > -1) {
					roomId = (int) listViewRooms.getAdapter().getItemId(roomChecked);
				}

				doSaveSceneRecord(name, roomId);
			}
		});
	}

	/**
	 * The name is URL-encoded and each '+' replaced by %20, so "Good night" with room 3 is sent as
	 * name=Good%20night&room=3. Whatever the result, the flag is cleared and the parent returns to
	 * tab 0.
	 */
	protected void doSaveSceneRecord(final String name, final int room) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", "Please wait...Saving", true, true);

			}

			protected Boolean doInBackground(Void... params) {
				return BackEnd.sendAction(PollLoop.getInstance().getEngine(), "scene", "saverecord", "name="
				        + URLEncoder.encode(name).replaceAll("\\+", "%20") + "&room=" + room);
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dialog.dismiss();
				inProgress = false;
				((TabActivity) getParent()).getTabHost().setCurrentTab(0);
			}
		};

		task.execute();
	}

	/**
	 * On OK, a trimmed non-empty name is sent as a room create action on a plain thread, with the
	 * same encoding as the scene name. The result is not read; the room list on screen is only
	 * reloaded when the RoomChangedListener fires.
	 */
	protected void addRooms() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());

		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setTitle("What do you want to call the room?");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String value = input.getText().toString().trim();
				if (value.length() > 0) {
					// We send the command
					Thread thread = new Thread() {
						public void run() {
							BackEnd.sendAction(PollLoop.getInstance().getEngine(), "room", "create", "name="
							        + URLEncoder.encode(value).replaceAll("\\+", "%20"));
						}
					};
					thread.start();
				}
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();

	}

	private ListView listViewRooms;

	/**
	 * Puts a "(none)" entry at index 0, then the engine's rooms sorted by Room.sortRooms; with 3
	 * rooms the array has 4 entries. The list uses single choice, and getItemId returns the room
	 * id sent on save.
	 */
	private void loadRooms() {
		if (listViewRooms != null) {
			Room[] rooms = new Room[PollLoop.getInstance().getRooms().size() + 1];
			rooms[0] = new Room();
			rooms[0].name = "(none)";
			Room[] serverRooms = PollLoop.getInstance().getRooms().values().toArray(new Room[rooms.length - 1]);
			Room.sortRooms(serverRooms);
			System.arraycopy(serverRooms, 0, rooms, 1, serverRooms.length);
			ArrayAdapter<Room> adapter = new ArrayAdapter<Room>(this, android.R.layout.simple_list_item_single_choice,
			        rooms) {
				@Override
				public long getItemId(int position) {
					Room room = getItem(position);
					return room.id;
				}
			};

			listViewRooms.setAdapter(adapter);
			listViewRooms.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	// This field is to keep track of the pause value selected by user
	private String selectedPauseValue;

	/**
	 * Reloads rooms only while the save form's room list is shown; the reload is posted with
	 * runOnUiThread so the adapter is replaced on the UI thread.
	 */
	private RoomChangedListener roomChangedListener = new RoomChangedListener() {
		Runnable loadRoomsTask = new Runnable() {
			@Override
			public void run() {
				loadRooms();
			}
		};

		@Override
		public void roomChanged() {
			if (listViewRooms != null && listViewRooms.isShown()) {
				runOnUiThread(loadRoomsTask);
			}
		}
	};

	/**
	 * Delete is the only context menu entry, so any selection deletes; info.id is the record id
	 * returned by the adapter's getItemId.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		 AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		    int id = (int) info.id;
		    deleteAction(id);
		    return true;
	   
	}
	
	/**
	 * Sends deleterecord for the given id, then calls listRecord whatever the result, which
	 * rebuilds the list or shows the empty-record screen if no steps are left.
	 */
	private void deleteAction(final int id)
	{
		AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>(){
		
		Dialog dialog=null;
		
		protected void onPreExecute(){
			dialog =ProgressDialog.show(getParent(),"","Please wait...Deleting action",
						true,true);
		}

		protected Boolean doInBackground(Void... params){
			return BackEnd.sendAction(PollLoop.getInstance().getEngine(),"scene","deleterecord","id="+id);
		}
		
		protected void onPostExecute(Boolean result){
			if(dialog!=null)
				dialog.dismiss();
			listRecord();
			}
		};
		task.execute();
	
	}
}
