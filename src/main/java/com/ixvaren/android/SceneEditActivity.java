/*
 * Edits a scene's name and room: the scene id comes from the intent, the scene and rooms from the
 * poll loop, and the room spinner lists a "(none)" entry before the sorted rooms. Once the name
 * field changes, OK is enabled only for a non-empty trimmed name. saveScene sends the trimmed,
 * URL-encoded name and the chosen room id in the background and finishes only on success.
 */
package com.ixvaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.ixvaren.android.model.Room;
import com.ixvaren.android.model.Scene;
import com.briralio.android.R;

import java.net.URLEncoder;

public class SceneEditActivity extends BaseActivity {

	private int sceneId;

	private Scene scene;

	private Spinner spinner;

	private EditText textName;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scene_edit);

		Intent intent = getIntent();
		// 0 when the extra is absent; if no scene has the id, scene stays null and the form starts
		// blank.
		this.sceneId = intent.getIntExtra(SceneDevicesActivity.SCENE_ID, 0);

		if (PollLoop.getInstance().getScenes().containsKey(sceneId)) {
			this.scene = PollLoop.getInstance().getScenes().get(sceneId);
		}

		spinner = (Spinner) findViewById(R.id.spinnerRoom);

		// One extra slot at index 0 for the "(none)" entry, which keeps Room's default id.
		Room[] rooms = new Room[PollLoop.getInstance().getRooms().size() + 1];
		rooms[0] = new Room();
		rooms[0].name = "(none)";

		// Sized to the map, so toArray fills this array before it is sorted and copied in after
		// "(none)".
		Room[] serverRooms = PollLoop.getInstance().getRooms().values().toArray(new Room[rooms.length - 1]);
		Room.sortRooms(serverRooms);

		System.arraycopy(serverRooms, 0, rooms, 1, serverRooms.length);

		ArrayAdapter<Room> aa = new ArrayAdapter<Room>(this, android.R.layout.simple_spinner_item, rooms);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);

		// Defaults to "(none)"; an existing scene selects the first entry whose id equals its
		// room.
		int selected = 0;
		if (scene != null) {
			for (int i = 0; i < rooms.length; i++) {
				if (scene.room == rooms[i].id) {
					selected = i;
					break;
				}
			}
		}

		spinner.setSelection(selected);

		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Button buttonOK = (Button) findViewById(R.id.button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveScene();
			}
		});

		textName = (EditText) findViewById(R.id.textSceneName);

		// Registered before setText below, so loading an existing name also sets the OK button
		// state. The name is trimmed as saveScene trims it.
		textName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				buttonOK.setEnabled(s.toString().trim().length() > 0);
			}

		});

		if (scene != null) {
			textName.setText(scene.name);
		}
	}

	protected void saveScene() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			// Name and room are read on the UI thread when the task is built, not from the views
			// in the background.
			String name = textName.getText().toString().trim();
			int roomId = ((Room) spinner.getSelectedItem()).id;

			Dialog dialog = null;

			@Override
			protected void onPreExecute() {

				dialog = ProgressDialog.show(SceneEditActivity.this, "", getResources()
						.getString(R.string.saving_scene), true, false);

			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result;

				// spaces are sent as %20 instead of +
				try {
					// Spaces become %20 instead of +, so "My Scene" goes as My%20Scene; if the
					// UTF-8 call throws, the default-charset encode is used with the same
					// replacement.
					result = BackEnd.renameScene(PollLoop.getInstance().getEngine(), sceneId,
							URLEncoder.encode(name, "UTF-8").replaceAll("\\+", "%20"), roomId);

				} catch (Exception e) {
					result = BackEnd.renameScene(PollLoop.getInstance().getEngine(), sceneId,
							URLEncoder.encode(name).replaceAll("\\+", "%20"), roomId);

				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// On failure the editor stays open with the user's input; on success it closes.
				if (!result) {
					showAlert("", getResources().getString(R.string.unable_save_scene));
				} else {
					Toast.makeText(SceneEditActivity.this, R.string.scene_saved, Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		};
		task.execute();
	}

}
