/*
 * Each text change re-runs a media-store query for songs whose title, artist or album matches the
 * trimmed text. The results refill the songs list in place, since the adapter built in
 * onCreateView wraps that same list and only sees changes through notifyDataSetChanged. Rows and
 * toggling reuse SongsFragment's adapter and toggleSong.
 */
package com.milatia.core.dlna;

import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.bush.milatia.R;
import com.welderia.entity.VSMediaItem;

import java.util.ArrayList;

/**
 * Search tab of the music picker. It lists the songs whose title, artist or album contains the
 * typed text; a click checks a song into the playlist or takes it out, as on the songs tab.
 */
public class SearchFragment extends Fragment {
	/**
	 * Shared with songsAdapter, so it must be changed in place, never replaced.
	 */
	ArrayList<VSMediaItem> songs = new ArrayList<VSMediaItem>();
	SongsFragment.SongsAdapter songsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_picker_search, container, false);

		songsAdapter = new SongsFragment.SongsAdapter(getActivity(), songs);
		ListView listSongs = (ListView) view.findViewById(R.id.fragment_music_picker_search_listView);
		listSongs.setAdapter(songsAdapter);
		listSongs.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SongsFragment.toggleSong((MusicPickerFragmentActivity) getActivity(),
						songsAdapter.getItem(position));
				// Redraws so the clicked row's check shows whether the song is now in the
				// playlist.
				songsAdapter.notifyDataSetChanged();
			}
		});

		EditText searchText = (EditText) view.findViewById(R.id.fragment_music_picker_search_text);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable text) {
				// Trimmed, so text of only spaces clears the list like empty text.
				search(text.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		return view;
	}

	private void search(String text) {
		songs.clear();
		// Without this, empty text would give "%%", which matches every song.
		if (text.length() != 0) {
			// Typing "abc" gives "%abc%", a contains match; a typed % or _ also acts as a LIKE
			// wildcard.
			String like = "%" + text + "%";
			// One copy of the pattern is bound to each of the three "?".
			songs.addAll(SongsFragment.getSongs(getActivity(), Audio.Media.EXTERNAL_CONTENT_URI,
					Audio.Media._ID, Audio.Media.TITLE + " LIKE ? OR " + Audio.Media.ARTIST
							+ " LIKE ? OR " + Audio.Media.ALBUM + " LIKE ?",
					new String[] { like, like, like }));
		}
		// Also runs after an empty query, so the list empties when the text is cleared.
		songsAdapter.notifyDataSetChanged();
	}
}
