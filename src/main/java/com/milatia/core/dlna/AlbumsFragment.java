/*
 * Shows the device's albums from the media store in a list. Selecting an album sends its title to
 * the host activity, which switches to the songs tab and loads that album's tracks. The cursor is
 * queried once in onCreate, read into album entities each time the view is built, and closed in
 * onDestroy, so onCreateView relies on onCreate having run first.
 */
package com.milatia.core.dlna;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.bush.milatia.R;
import com.welderia.entity.VSMediaAlbum;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {
	Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getAlbums reads columns 0 and 1 by index, so album and artist must stay first and second
		// in this order.
		String[] projection = { Audio.Media.ALBUM, Audio.Media.ARTIST, Audio.Albums.ALBUM_KEY };
		// No selection or sort order is given, so every album row comes back in the provider's
		// default order.
		cursor = getActivity().getContentResolver().query(Audio.Albums.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cursor != null)
			cursor.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_picker_albums, container, false);

		// The list is rebuilt from the same cursor whenever the view is created. getAlbums rewinds
		// the cursor with moveToFirst, so each rebuild sees every row again.
		AlbumsAdapter albumsAdapter = new AlbumsAdapter(getAlbums(cursor), getActivity());

		ListView listAlbums = (ListView) view
				.findViewById(R.id.fragment_music_picker_albums_listView);
		listAlbums.setOnItemClickListener(listItemOnClickListener);

		listAlbums.setAdapter(albumsAdapter);

		return view;
	}



	public OnItemClickListener listItemOnClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// This list's adapter is an AlbumsAdapter, whose getItem returns the album entity at
			// this position.
			VSMediaAlbum item = (VSMediaAlbum) parent.getAdapter().getItem(position);
			String itemName = item.getTitle();

			Log.d("ITEM", "itemName : " + itemName);
			// Builds a selection on the album column. The title is its argument, passed on as the
			// info text.
			String query = Audio.Media.ALBUM + "=?";

			((MusicPickerFragmentActivity) getActivity()).changeFragment(
					MusicPickerFragmentActivity.ALBUMS_FRAGMENT,
					MusicPickerFragmentActivity.SONGS_FRAGMENT, query, itemName);

		}
	};

	/**
	 * Walks the cursor from its first row until it is past the last, turning each row's album and
	 * artist strings into one entity. An empty cursor gives an empty list. The cursor is left past
	 * its last row and is not closed here.
	 */
	public static ArrayList<VSMediaAlbum> getAlbums(Cursor cursor) {
		ArrayList<VSMediaAlbum> albums = new ArrayList<VSMediaAlbum>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {

			Log.d("ALBUMS", "name: " + cursor.getString(0) + " artist : " + cursor.getString(1));
			VSMediaAlbum album = new VSMediaAlbum();
			album.setTitle(cursor.getString(0));
			album.setArtistName(cursor.getString(1));

			albums.add(album);
			cursor.moveToNext();
		}

		return albums;
	}

}
