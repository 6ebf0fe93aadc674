/*
 * Lists artist names from the media store. Choosing one passes an artist-equality selection, with
 * the name as its argument, to the host activity, which moves to its songs tab. The cursor is
 * opened in onCreate, read again from the start each time the view is built, and closed in
 * onDestroy, so onCreateView relies on onCreate having run. An inner adapter draws single-line
 * rows with alternating resource colours.
 */
package com.milatia.core.dlna;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bush.milatia.R;

import java.util.ArrayList;

public class ArtistsFragment extends Fragment {

	Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArtists reads only column 0, so the artist name must stay first.
		String[] projection = { Audio.Artists.ARTIST, Audio.Artists.ARTIST_KEY };
		cursor = getActivity().getContentResolver().query(Audio.Artists.EXTERNAL_CONTENT_URI,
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

		View view = inflater.inflate(R.layout.fragment_music_picker_artists, container, false);

		// Each call rebuilds the list from the first cursor row, because getArtists calls
		// moveToFirst.
		ArtistsAdapter artistsAdapter = new ArtistsAdapter(getArtists(cursor), getActivity());

		ListView listArtists = (ListView) view
				.findViewById(R.id.fragment_music_picker_artists_listView);
		listArtists.setOnItemClickListener(listItemOnClickListener);
		listArtists.setAdapter(artistsAdapter);

		return view;
	}

	public OnItemClickListener listItemOnClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The adapter holds plain strings, so the item at this position is the artist name
			// itself.
			String itemName = (String) parent.getAdapter().getItem(position);

			Log.d("ITEM", "itemName : " + itemName);
			// The artist name is the selection's argument, passed on as the info text.
			String query = Audio.Media.ARTIST + "=?";

			((MusicPickerFragmentActivity) getActivity()).changeFragment(
					MusicPickerFragmentActivity.ARTISTS_FRAGMENT,
					MusicPickerFragmentActivity.SONGS_FRAGMENT, query, itemName);

		}
	};

	/**
	 * Copies each row's first column into the list, from the first row until past the last. An
	 * empty cursor gives an empty list, and the cursor is left open for later rebuilds.
	 */
	public ArrayList<String> getArtists(Cursor cursor) {
		ArrayList<String> artists = new ArrayList<String>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {

			artists.add((cursor.getString(0)));
			cursor.moveToNext();
		}

		return artists;
	}

	/**
	 * This is an inner class so that getView can use the enclosing fragment's getResources for the
	 * row colours. It therefore relies on that fragment being attached while rows are drawn.
	 */
	public class ArtistsAdapter extends BaseAdapter {
		private ArrayList<String> items;
		private Context context;

		public ArtistsAdapter(ArrayList<String> items, Context ctx) {
			this.items = items;
			this.context = ctx;

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater;
			View view;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.fragment_music_picker_single_line_row, null);

			// Even positions get the dark colour and odd positions the light one, so position 0 is
			// dark, 1 is light and 2 is dark again.
			if (position % 2 == 0)
				view.setBackgroundColor(getResources().getColor(R.color.music_picker_row_dark));
			else
				view.setBackgroundColor(getResources().getColor(R.color.music_picker_row_light));

			TextView title = (TextView) view
					.findViewById(R.id.fragment_music_picker_single_line_title);
			// The title view is used without a null check, so the single-line row layout must
			// contain it.
			title.setText(items.get(position));
			return view;
		}

		@Override
		public int getCount() {
			if (items != null)
				return items.size();
			else
				return 0;
		}

		@Override
		public String getItem(int i) {

			return items.get(i);
		}
	}
}
