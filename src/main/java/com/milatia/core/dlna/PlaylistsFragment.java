/*
 * Queries the external playlists once in onCreate, sorted by name, and binds the cursor to a
 * single-line list. The fragment owns the cursor and closes it in onDestroy, so it survives the
 * view being rebuilt. A click hands the activity the row's ID as the query and its name as the
 * info line, switching from the playlists tab to the songs tab.
 */
package com.milatia.core.dlna;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.bush.milatia.R;

/**
 * Playlist tab of the music picker. A click passes the playlist ID as the query, so the songs tab
 * lists that playlist's members.
 */
public class PlaylistsFragment extends Fragment {
	/**
	 * Null when the query fails; open from onCreate until onDestroy.
	 */
	Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] projection = { Playlists._ID, Playlists.NAME };
		cursor = getActivity().getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI,
				projection, null, null, Playlists.NAME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing here rather than in onDestroyView keeps the cursor usable when the view is
		// recreated.
		if (cursor != null)
			cursor.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_picker_playlists, container, false);

		// Flag 0 registers no content observer, so playlists added later appear only after the
		// fragment is created again.
		SimpleCursorAdapter playlistsAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.fragment_music_picker_single_line_row, cursor,
				new String[] { Playlists.NAME },
				new int[] { R.id.fragment_music_picker_single_line_title }, 0);

		ListView listPlaylists = (ListView) view
				.findViewById(R.id.fragment_music_picker_playlists_listView);
		listPlaylists.setOnItemClickListener(listItemOnClickListener);
		listPlaylists.setAdapter(playlistsAdapter);

		return view;
	}

	public OnItemClickListener listItemOnClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A cursor adapter's getItem returns the cursor moved to that row, so its NAME column
			// is the clicked playlist's name; id is the row's _ID.
			Cursor item = (Cursor) parent.getAdapter().getItem(position);

			((MusicPickerFragmentActivity) getActivity()).changeFragment(
					MusicPickerFragmentActivity.PLAYLISTS_FRAGMENT,
					MusicPickerFragmentActivity.SONGS_FRAGMENT, Long.toString(id),
					item.getString(item.getColumnIndex(Playlists.NAME)));
		}
	};
}
