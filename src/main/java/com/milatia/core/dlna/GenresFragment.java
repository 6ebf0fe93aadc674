/*
 * Lists media-store genres by name. Selecting one passes the genre's ID, as text, to the host
 * activity, which parses it as a long and loads that genre's songs into its songs tab. The cursor
 * is opened in onCreate, read from the start whenever the view is built, and closed in onDestroy.
 * An inner adapter draws one name per row with alternating resource colours.
 */
package com.milatia.core.dlna;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Genres;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.welderia.entity.VSMediaGenre;

import java.util.ArrayList;

public class GenresFragment extends Fragment {
	Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getGenres passes column 0 and then column 1 to the VSMediaGenre constructor, so this
		// order must match that constructor's parameters.
		String[] projection = { Genres.NAME, Genres._ID };
		cursor = getActivity().getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, projection,
				null, null, null);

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
		View view = inflater.inflate(R.layout.fragment_music_picker_genres, container, false);

		// getGenres rewinds the cursor, so every rebuild of the view yields the full list again.
		GenresAdapter genresAdapter = new GenresAdapter(getGenres(cursor), getActivity());

		ListView listGenres = (ListView) view
				.findViewById(R.id.fragment_music_picker_genres_listView);
		listGenres.setOnItemClickListener(listItemOnClickListener);
		listGenres.setAdapter(genresAdapter);

		return view;
	}

	public OnItemClickListener listItemOnClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VSMediaGenre item = (VSMediaGenre) parent.getAdapter().getItem(position);

			// The ID is read from the _ID column as a string. changeFragment runs Long.parseLong
			// on it, so it must stay numeric.
			String itemId = item.getID();

			((MusicPickerFragmentActivity) getActivity()).changeFragment(
					MusicPickerFragmentActivity.GENRES_FRAGMENT,
					MusicPickerFragmentActivity.SONGS_FRAGMENT, itemId, item.getName());
		}
	};

	/**
	 * Builds one entity per cursor row, from the first row until past the last. An empty cursor
	 * gives an empty list, and the cursor is left open.
	 */
	public static ArrayList<VSMediaGenre> getGenres(Cursor cursor) {
		ArrayList<VSMediaGenre> genres = new ArrayList<VSMediaGenre>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {

			genres.add(new VSMediaGenre(cursor.getString(0), cursor.getString(1)));
			cursor.moveToNext();
		}

		return genres;
	}

	/**
	 * getView reads colours through the enclosing fragment's getResources, so rows must only be
	 * drawn while that fragment is attached.
	 */
	public class GenresAdapter extends BaseAdapter {
		private ArrayList<VSMediaGenre> items;
		private Context context;

		public GenresAdapter(ArrayList<VSMediaGenre> items, Context ctx) {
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

			// Position parity picks the colour: 0 is dark, 1 is light, 2 is dark again.
			if (position % 2 == 0)
				view.setBackgroundColor(getResources().getColor(R.color.music_picker_row_dark));
			else
				view.setBackgroundColor(getResources().getColor(R.color.music_picker_row_light));

			TextView title = (TextView) view
					.findViewById(R.id.fragment_music_picker_single_line_title);
			// Only the name is displayed. The ID stays in the entity for the click handler to
			// read.
			title.setText(items.get(position).getName());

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
		public VSMediaGenre getItem(int i) {

			return items.get(i);
		}
	}
}
