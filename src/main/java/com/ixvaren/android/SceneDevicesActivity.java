/*
 * Lists scenes grouped under room headers, runs a scene when its row is tapped, and offers edit
 * and delete from a long-press menu. Each onResume rebuilds the list from the poll loop's rooms
 * and scenes and registers a listener whose callbacks reload it on the UI thread; onPause removes
 * that listener again. Running, deleting and saving go through AsyncTasks whose background step
 * calls the back end with the poll loop's engine and whose UI steps show progress and report the
 * outcome. Dialogs, toasts and the add action use the parent activity, which the add action treats
 * as a tab host.
 */
package com.ixvaren.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.backend.SceneChangedListener;
import com.ixvaren.android.model.Room;
import com.ixvaren.android.model.Scene;
import com.ixvaren.android.model.State;
import com.briralio.android.R;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class SceneDevicesActivity extends BaseActivity {

	private ListView listViewScene;

	/**
	 * Intent extra key under which editItem passes the scene id and SceneEditActivity reads it
	 * back.
	 */
	public static final String SCENE_ID = "sceneId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scene);

		listViewScene = (ListView) findViewById(R.id.listViewScene);

		// Long presses on any row, headers included, show the edit/delete menu;
		// onContextItemSelected resolves the row from its list position.
		listViewScene.setOnCreateContextMenuListener(new ListViewOnCreateContextMenu());

		listViewScene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The position counts header rows too, so the list's own lookup is used rather
				// than an index into a scene array.
				final Scene scene = getSceneFromList(position);
				runScene(scene, view);
			}
		});

	}

	/**
	 * Sends the run-scene action in the background while the tapped row's own progress view is
	 * shown; onPostExecute hides it again for either result.
	 */
	private void runScene(final Scene scene, View view) {
		final View loadingIcon = view.findViewById(R.id.progress_loading);

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				loadingIcon.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The scene number goes as a SceneNum parameter, so a scene with id 7 sends
				// SceneNum=7.
				return BackEnd.sendServiceAction(PollLoop.getInstance().getEngine(), "action",
						URLEncoder.encode("urn:micasaverde-com:serviceId:HomeAutomationGateway1"), "RunScene", "SceneNum="
								+ scene.id);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				loadingIcon.setVisibility(View.GONE);
			}

		};
		task.execute();

	}

	/**
	 * Item ids for the two context-menu entries, matched again in onContextItemSelected.
	 */
	private final static int CONTEXT_MENU_EDIT = 0;
	private final static int CONTEXT_MENU_DELETE = 1;

	private class ListViewOnCreateContextMenu implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(0, CONTEXT_MENU_EDIT, 0, R.string.edit);
			menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete);
		}

	}

	/**
	 * Only AdapterContextMenuInfo carries the row position, so any other menu info returns false
	 * and the event passes on. Returns true only for the edit and delete ids.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT:
			editItem(info.position);
			result = true;
			break;

		case CONTEXT_MENU_DELETE:
			deleteItem(info.position);
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Gives null for a header row, whose item is a String, and for a position past the last
	 * section, where getItem returns null.
	 */
	private Scene getSceneFromList(int position) {
		Object selectedItem = listViewScene.getItemAtPosition(position);
		return (selectedItem instanceof Scene) ? (Scene) selectedItem : null;
	}

	/**
	 * A non-scene row maps to 0, which editItem and deleteItem pass on unchanged.
	 */
	private int getSceneIDFromListPosition(int position) {
		Scene scene = getSceneFromList(position);
		return scene != null ? scene.id : 0;
	}

	/**
	 * Confirmation runs on the parent activity; only the Yes button starts the delete, while No
	 * just closes the dialog.
	 */
	private void deleteItem(int position) {
		final int id = getSceneIDFromListPosition(position);

		new AlertDialog.Builder(getParent()).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.delete).setMessage(R.string.confirm_delete_scene)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doDeleteItem(id);
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Deletes by id in the background under a progress dialog, then alerts on failure, or on
	 * success shows a toast and rebuilds the list.
	 */
	protected void doDeleteItem(final int id) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			Dialog dialog = null;

			@Override
			protected void onPreExecute() {

				// Indeterminate and not cancelable, so it stays up until onPostExecute dismisses
				// it.
				dialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.deleting_scene),
						true, false);

			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return BackEnd.deleteScene(PollLoop.getInstance().getEngine(), id);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (!result) {
					showAlert("", getResources().getString(R.string.unable_delete_scene));
				} else {
					Toast.makeText(getParent(), R.string.scene_deleted, Toast.LENGTH_SHORT).show();

					// Rebuilds the whole adapter rather than removing a single row.
					loadScenes();
				}
			}

		};
		task.execute();
	}

	/**
	 * Only the id is passed; the editor looks the scene up again in the poll loop.
	 */
	private void editItem(int position) {
		final int id = getSceneIDFromListPosition(position);
		Intent intent = new Intent(getParent(), SceneEditActivity.class);
		intent.putExtra(SCENE_ID, id);
		startActivity(intent);
	}

	/**
	 * Registered with the poll loop from onResume to onPause. scenesChanged may be called off the
	 * UI thread, so the reload is posted through runOnUiThread, reusing one Runnable for every
	 * change.
	 */
	private SceneChangedListener sceneListener = new SceneChangedListener() {

		Runnable updateListTask = new Runnable() {
			@Override
			public void run() {
				loadScenes();
			}
		};

		@Override
		public void scenesChanged() {
			runOnUiThread(updateListTask);
		}

	};

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes the registration made in onResume.
		PollLoop.getInstance().removeSceneChangedListener(sceneListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loading before registering makes the list current on return even if no change event
		// follows.
		loadScenes();

		PollLoop.getInstance().addSceneChangedListener(sceneListener);
	}

	/**
	 * Flattens sections into one list where each section is one header row followed by its
	 * adapter's rows. With sections of 2 and 3 scenes, positions 0 and 3 are headers, 1-2 and 4-6
	 * are scenes, and the count is 7.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

		/**
		 * Sections are keyed by the index of their header, so rooms that share a name each keep
		 * their own section.
		 */
		public final Map<Integer, Adapter> sections = new LinkedHashMap<Integer, Adapter>();
		/**
		 * One title per section, in the order sections are added.
		 */
		public final ArrayAdapter<String> headers;
		public final static int TYPE_SECTION_HEADER = 0;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.room_header);
		}

		/**
		 * The key is the header count before the add, so keys run 0, 1, 2 in step with the headers
		 * and the LinkedHashMap keeps that order.
		 */
		public void addSection(String section, Adapter adapter) {
			sections.put(headers.getCount(), adapter);
			headers.add(section);
		}

		/**
		 * Subtracts each passed section's size until the position falls inside one; there 0 is the
		 * header and anything else is position-1 in the section's adapter.
		 */
		public Object getItem(int position) {
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0)
					return headers.getItem((Integer) section);
				if (position < size)
					return adapter.getItem(position - 1);

				// otherwise jump into next section
				position -= size;
			}
			return null;
		}

		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;
			for (Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		/**
		 * Sections receive consecutive type ranges starting at 1, after the header's type 0.
		 */
		@Override
		public int getViewTypeCount() {
			// assume that headers count as one, then total all sections
			int total = 1;
			for (Adapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Starts at 1 since 0 is the header type, and adds each passed section's type count so
			// types from different sections never collide; with single-type array adapters the
			// first section's rows get 1 and the second's 2.
			int type = 1;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				// otherwise jump into next section
				position -= size;
				type += adapter.getViewTypeCount();
			}
			// Reached only for a position beyond every section.
			return -1;
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so clicks reach onItemClick only for other rows.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View ret = null;
			int sectionnum = 0;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0) {
					// sectionnum equals the header index used as the section key, since both count
					// up in insertion order.
					ret = headers.getView(sectionnum, convertView, parent);
					break;
				} else if (position < size) {

					// ListView recycles by view type, so a recycled view here was a scene row from
					// this same section.
					View rowView = convertView;
					if (rowView == null) {
						LayoutInflater inflater = getLayoutInflater();
						rowView = inflater.inflate(R.layout.device_item, null);
					}
					// Padding is set on every bind, recycled or freshly inflated.
					rowView.setPadding(10, 10, 10, 10);

					TextView textName = (TextView) rowView.findViewById(R.id.text_name);
					Scene scene = (Scene) adapter.getItem(position - 1);
					ImageView deviceImage = (ImageView) rowView.findViewById(R.id.device_status_image);

					deviceImage.setImageResource(R.drawable.device_scene);
					textName.setText(scene.toString());

					// 0 means no drawable in setCompoundDrawablesWithIntrinsicBounds, so inactive
					// scenes show nothing on the right.
					int activeIcon = 0;
					if (scene.active) {
						activeIcon = R.drawable.active;
					}

					int stateIcon = State.getStateIcon(scene.state);

					// State icon on the left, active marker on the right.
					textName.setCompoundDrawablesWithIntrinsicBounds(stateIcon, 0, activeIcon, 0);

					TextView textComment = (TextView) rowView.findViewById(R.id.text_comment);

					// Visibility is set in both branches because a recycled row may still carry
					// the previous scene's setting.
					if (Utils.isEmpty(scene.comments)) {
						textComment.setVisibility(View.GONE);
					} else {
						textComment.setVisibility(View.VISIBLE);
						textComment.setText(scene.comments);
					}

					ret = rowView;
					break;
				}

				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return ret;
		}

		/**
		 * Ids are the flat positions, headers included.
		 */
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Builds a fresh adapter in Room.getSortedRooms order, adding a section only for rooms with at
	 * least one scene; a room id missing from the map gets an empty header title.
	 */
	private void loadScenes() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		Map<Integer, Room> rooms = PollLoop.getInstance().getRooms();

		int[] roomIDs = Room.getSortedRooms(rooms);

		for (int room : roomIDs) {
			Scene[] scenes = Scene.findScenesByRoom(PollLoop.getInstance().getScenes(), room);

			if (scenes.length > 0) {
				// This adapter only supplies items, a count and one view type; getView builds
				// scene rows itself instead of using its layout.
				ArrayAdapter<Scene> sceneAdapter = new ArrayAdapter<Scene>(this, R.layout.device_item, scenes);

				String roomName = "";
				if (rooms.containsKey(room)) {
					roomName = rooms.get(room).name;
				}

				adapter.addSection(roomName, sceneAdapter);
			}

		}

		listViewScene.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scene, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		// Switches the parent's tab host to index 1 and reports the item handled; other items go
		// to the base class.
		if (itemId == R.id.menu_add) {
			// New scene is the host's second tab: outside a tab host it has no parent for its dialogs.
			((TabActivity) getParent()).getTabHost().setCurrentTab(1);

			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
