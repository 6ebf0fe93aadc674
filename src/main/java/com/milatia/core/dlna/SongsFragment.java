package com.milatia.core.dlna;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.welderia.entity.VSMediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Songs tab of the music picker. It lists every song of the media store, or the songs of the
 * album, artist, playlist or genre that changeFragment hands in. A click checks a song into the
 * playlist or takes it out again.
 */
public class SongsFragment extends Fragment {
	ArrayList<VSMediaItem> songs = new ArrayList<VSMediaItem>();
	SongsAdapter songsAdapter;
	TextView infoView;
	String info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All songs are loaded before any view exists. The adapter built in onCreateView wraps the
		// same list.
		loadSongs(getActivity(), Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media._ID, null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_picker_songs, container, false);

		infoView = (TextView) view.findViewById(R.id.fragment_music_picker_songs_info);
		songsAdapter = new SongsAdapter(getActivity(), songs);
		ListView listSongs = (ListView) view.findViewById(R.id.fragment_music_picker_songs_listView);
		listSongs.setOnItemClickListener(songClickListener);
		listSongs.setAdapter(songsAdapter);
		showInfo();

		return view;
	}

	/**
	 * The album or artist name, info, is the argument of the selection's "?".
	 */
	public void getAlbumsSongs(Context context, String selection, String info) {
		loadSongs(context, Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media._ID, selection,
				new String[] { info }, info);
	}

	/**
	 * As in getAlbumsSongs, info is both the selection argument and the heading shown.
	 */
	public void getArtistsSongs(Context context, String selection, String info) {
		loadSongs(context, Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media._ID, selection,
				new String[] { info }, info);
	}

	public void getPlaylistsSongs(Context context, long playlistId, String info) {
		// For member URIs the id column is AUDIO_ID, so items carry the song's media id and match
		// the same song picked from another tab.
		loadSongs(context, Audio.Playlists.Members.getContentUri("external", playlistId),
				Audio.Playlists.Members.AUDIO_ID, null, null, info);
	}

	public void getGenresSongs(Context context, long genreId, String info) {
		loadSongs(context, Audio.Genres.Members.getContentUri("external", genreId),
				Audio.Genres.Members.AUDIO_ID, null, null, info);
	}

	/**
	 * Replaces the listed songs. The view may not exist yet while the pager switches tabs, so the
	 * list is kept and shown by onCreateView.
	 */
	private void loadSongs(Context context, Uri uri, String idColumn, String selection,
			String[] selectionArgs, String info) {
		this.info = info;
		// The list is cleared and refilled rather than replaced, so the adapter keeps holding the
		// live list.
		songs.clear();
		songs.addAll(getSongs(context, uri, idColumn, selection, selectionArgs));
		if (songsAdapter != null)
			songsAdapter.notifyDataSetChanged();
		showInfo();
	}

	private void showInfo() {
		if (infoView != null) {
			infoView.setText(info);
			// A null info hides the heading; the list of all songs has none.
			infoView.setVisibility(info == null ? View.GONE : View.VISIBLE);
		}
	}

	OnItemClickListener songClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			toggleSong((MusicPickerFragmentActivity) getActivity(),
					(VSMediaItem) parent.getAdapter().getItem(position));
			((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * Takes a song that is in the playlist out of it, else adds it.
	 */
	static void toggleSong(MusicPickerFragmentActivity activity, VSMediaItem item) {
		// Membership is decided by id, not object identity, so an item built by another query
		// still matches.
		if (isInPlayList(item))
			activity.deleteMusicItemToList(item);
		else
			activity.addMusicItemToList(item);
	}

	static boolean isInPlayList(VSMediaItem item) {
		// This is a linear scan, and getView runs it once per bound row.
		for (VSMediaItem it : MusicPlayerFragment.selectedPlayList) {
			if (it.getId() == item.getId())
				return true;
		}
		return false;
	}

	/**
	 * Each row of the query becomes an "audio" item that the local media server can serve: the
	 * song's id, its file and its duration as "H:MM:SS".
	 */
	static ArrayList<VSMediaItem> getSongs(Context context, Uri uri, String idColumn,
			String selection, String[] selectionArgs) {
		ArrayList<VSMediaItem> items = new ArrayList<VSMediaItem>();
		String[] projection = { idColumn, Audio.Media.TITLE, Audio.Media.DATA,
				Audio.Media.MIME_TYPE, Audio.Media.DURATION };
		Cursor cursor = context.getContentResolver().query(uri, projection, selection,
				selectionArgs, Audio.Media.TITLE);
		// A null cursor gives an empty list.
		if (cursor == null)
			return items;

		while (cursor.moveToNext()) {
			VSMediaItem item = new VSMediaItem();
			// Column 0 is idColumn, which is _ID for plain song queries and AUDIO_ID for playlist
			// or genre members.
			item.setId(cursor.getInt(0));
			item.setMediaId(cursor.getString(0));
			item.setTitle(cursor.getString(1));
			item.setLocalPath(cursor.getString(2));
			item.setMimeType(cursor.getString(3));
			item.setMediatype("audio");
			// DURATION is in milliseconds and fractions of a second are dropped. For example,
			// 3723500 ms is 3723 s, which formats as "1:02:03".
			long seconds = cursor.getLong(4) / 1000;
			item.setDuration(String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60,
					seconds % 60));
			items.add(item);
		}
		cursor.close();
		return items;
	}

	/**
	 * Rows with the song's title, duration and a check showing whether it is in the playlist.
	 */
	static class SongsAdapter extends ArrayAdapter<VSMediaItem> {

		SongsAdapter(Context context, List<VSMediaItem> items) {
			super(context, R.layout.fragment_music_picker_songs_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : LayoutInflater.from(getContext())
					.inflate(R.layout.fragment_music_picker_songs_row, parent, false);
			// The colour is set on every bind because a recycled row keeps the previous row's
			// colour. Even positions are dark and odd positions light.
			view.setBackgroundColor(getContext().getResources().getColor(
					position % 2 == 0 ? R.color.music_picker_row_dark : R.color.music_picker_row_light));

			VSMediaItem item = getItem(position);
			((TextView) view.findViewById(R.id.songs_row_title)).setText(item.getTitle());
			((TextView) view.findViewById(R.id.songs_row_duration)).setText(item.getDuration());
			((CheckBox) view.findViewById(R.id.songs_row_check)).setChecked(isInPlayList(item));
			return view;
		}
	}
}
