/*
 * Hosts six music-browsing pages (artists, albums, songs, playlists, genres and search) in a
 * ViewPager shown in a dimmed top popup, with pager and action-bar tabs kept in step in both
 * directions. Before building the UI, onCreate makes sure the shared TV connection exists and
 * rebuilds it from saved state if needed. Picking an entry on the artists, albums, playlists or
 * genres page calls changeFragment, which records the source page for Back, moves to the songs
 * page and has the songs fragment load matching tracks. Add and remove requests update the static
 * shared playlist and then notify the static musicItemListener.
 */
package com.milatia.core.dlna;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bush.milatia.R;
import com.milatia.core.main.SearchActivity;
import com.welderia.entity.VSMediaItem;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import java.io.IOException;

public class MusicPickerFragmentActivity extends FragmentActivity implements
		ActionBar.TabListener {

	ArtistsFragment artistsFragment;
	AlbumsFragment albumsFragment;
	SongsFragment songsFragment;
	PlaylistsFragment playlistsFragment;
	GenresFragment genresFragment;
	SearchFragment searchFragment;

	/**
	 * Each constant is both a tab index and a pager position, so all of them must match the order
	 * in which onCreate adds tabs. Position 5 is search, which has no constant.
	 */
	public static final int ARTISTS_FRAGMENT = 0;
	public static final int ALBUMS_FRAGMENT = 1;
	public static final int SONGS_FRAGMENT = 2;
	public static final int PLAYLISTS_FRAGMENT = 3;
	public static final int GENRES_FRAGMENT = 4;

	/**
	 * A value of -1 means Back has no page to return to. changeFragment sets this field and
	 * onBackPressed clears it.
	 */
	int previousFragmentIndex = -1;

	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;
	ActionBar actionBar;
	Bundle bundle;
	/**
	 * This field is static and is not assigned in this class. onPause, addMusicItemToList and
	 * deleteMusicItemToList call it without a null check, so it must be set before any of them
	 * run.
	 */
	public static MusicItemListener musicItemListener;

	public InputMethodManager keyboard = null;

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// If the process lost the shared TV, it is rebuilt from the saved state, or is a DemoTV
		// without one. If that still fails, the search screen is started on top of a cleared stack.
		if (VSSuperTVCommunicator.getInstance().getTV() == null) {
			Log.d("TAG", "tv is null in MusicPicker");
			VSSuperTVCommunicator.getInstance().setTV(recoverTV(savedInstanceState));
			VSSuperTVCommunicator.getInstance().init(this);

			if (VSSuperTVCommunicator.getInstance().getTV() == null) {
				Intent i = new Intent(this, SearchActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}

		// Window features must be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The popup width is a percentage of the display width taken from a string resource. For
		// example, a display 1080 pixels wide with a value of 80 gives (1080*80)/100 = 864 pixels.
		float percentage = Float.parseFloat(getResources().getString(
				R.string.music_picker_popup_width_percentage));
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		params.width = (int) ((windowManager.getDefaultDisplay().getWidth() * percentage) / 100);
		params.alpha = 1.0f;
		params.dimAmount = 0.35f;

		params.gravity = Gravity.TOP;
		getWindow().setAttributes(params);

		setContentView(R.layout.activity_music_picker_main);

		// All six fragments are built up front, and the pager returns these same instances. After a
		// rotation or restore the pager keeps the fragments it restored, and instantiateItem then
		// takes the songs tab it shows into songsFragment, so changeFragment can call it directly.
		bundle = new Bundle();
		artistsFragment = new ArtistsFragment();
		albumsFragment = new AlbumsFragment();
		songsFragment = new SongsFragment();
		playlistsFragment = new PlaylistsFragment();
		genresFragment = new GenresFragment();
		searchFragment = new SearchFragment();

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

		actionBar = getActionBar();
		if (actionBar == null)
			System.out.println("ACTION BAR IS NULL");

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// Swiping selects the matching tab, and onTabSelected moves the pager when a tab is
		// chosen, so each side follows the other.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.music_picker_actionbar_bg));

		actionBar
				.addTab(actionBar
						.newTab()
						.setText(
								getString(
										R.string.dlna_music_picker_artists)).setTabListener(this));
		actionBar
				.addTab(actionBar
						.newTab()
						.setText(
								getString(
										R.string.dlna_music_picker_albums))
						.setTabListener(this));
		actionBar
				.addTab(actionBar
						.newTab()
						.setText(
								getString(R.string.dlna_music_picker_songs)).setTabListener(this));
		actionBar
				.addTab(actionBar
						.newTab()
						.setText(
								getString(
										R.string.dlna_music_picker_playlists)).setTabListener(this));
		actionBar
				.addTab(actionBar
						.newTab()
						.setText(
								getString(R.string.dlna_music_picker_genres))
						.setTabListener(this));

		actionBar
				.addTab(actionBar
						.newTab()
						.setText(
								getString(R.string.dlna_music_picker_search))
						.setTabListener(this));

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Selecting this tab fires onTabSelected, which moves the pager to the songs page so the
		// picker opens there.
		actionBar.setSelectedNavigationItem(SONGS_FRAGMENT);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Tells the listener each time the picker leaves the foreground.
		musicItemListener.onPickerPaused();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		Rect viewRect = new Rect();
		View view = getWindow().getDecorView();
		view.getHitRect(viewRect);

		// hide the keyboard when touching outside the window
		if (!viewRect.contains((int) ev.getX(), (int) ev.getY())) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
		}

		return super.dispatchTouchEvent(ev);
	}

	public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {

			switch (i) {

			case ARTISTS_FRAGMENT:

				return artistsFragment;

			case ALBUMS_FRAGMENT:
				return albumsFragment;

			case SONGS_FRAGMENT:
				return songsFragment;

			case PLAYLISTS_FRAGMENT:
				return playlistsFragment;

			case GENRES_FRAGMENT:
				return genresFragment;

			// 5 is the search page. Any index outside 0 to 5 falls back to the songs fragment.
			case 5:
				return searchFragment;

			}
			return songsFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			if (position == SONGS_FRAGMENT)
				songsFragment = (SongsFragment) fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			// This count must equal the number of tabs added in onCreate, or tab and page
			// positions drift apart.
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Section " + (position + 1);
		}

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	private TV recoverTV(Bundle savedInstanceState) {
		TV tv = null;

		try {
			System.out.println("Creating tv from bundle");
			// Without saved TV info, or with no saved state at all, a DemoTV is used. On
			// IOException the result is null.
			if (savedInstanceState != null && savedInstanceState.getString("RAW_TV_INFO_STRING") != null)
				tv = VSSuperTVCommunicator
						.getInstance()
						.createTVFromResponse(
								savedInstanceState
										.getString("RAW_TV_INFO_STRING"),
								savedInstanceState
										.getString("TV_IP_ADDRESS"));
			else
				tv = new DemoTV();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("TV is old version. Could not get port.");
		}

		// A null result is stored as the shared TV, and onCreate checks it again after init.
		return tv;
	}

	@Override
	public void onBackPressed() {
		// Back first returns once to the page that opened the songs list. The next Back falls
		// through to the default handling.
		if (previousFragmentIndex != -1) {
			actionBar.setSelectedNavigationItem(previousFragmentIndex);
			previousFragmentIndex = -1;
		} else
			super.onBackPressed();
	}

	/**
	 * Remembers the source tab for Back, then switches tabs and loads songs into the shared songs
	 * fragment. Album and artist sources pass a selection string whose argument is info. Playlist
	 * and genre sources pass a numeric ID that must parse as a long.
	 */
	public void changeFragment(int previousFragmentIndex, int currentIndex, String query,
			String info) {
		// The source page is recorded before the tab changes, so Back can return to it.
		this.previousFragmentIndex = previousFragmentIndex;
		actionBar.setSelectedNavigationItem(currentIndex);

		// The switch keys on the source page. A source of songs, search or any other index loads
		// nothing.
		switch (previousFragmentIndex) {
		case ALBUMS_FRAGMENT:
			songsFragment.getAlbumsSongs(this, query, info);
			break;
		case ARTISTS_FRAGMENT:
			songsFragment.getArtistsSongs(this, query, info);
			break;
		case PLAYLISTS_FRAGMENT:
			songsFragment.getPlaylistsSongs(this, Long.parseLong(query), info);
			break;
		case GENRES_FRAGMENT:
			songsFragment.getGenresSongs(this, Long.parseLong(query), info);
			break;
		}
	}

	public void addMusicItemToList(VSMediaItem item) {
		// The shared list is updated before the listener is notified, so the listener already sees
		// the new entry.
		MusicPlayerFragment.selectedPlayList.add(item);
		musicItemListener.onMusicItemAdd(item);
	}

	public void deleteMusicItemToList(VSMediaItem item) {

		// Removes only the first entry whose id matches and then stops. The break also ends
		// iteration right after a removal made inside the for-each loop.
		for (VSMediaItem it : MusicPlayerFragment.selectedPlayList) {
			if (item.getId() == it.getId()) {
				MusicPlayerFragment.selectedPlayList.remove(it);
				break;
			}
		}
		
		// The listener is notified even when no entry matched.
		musicItemListener.onMusicItemRemove(item);
	}
}
