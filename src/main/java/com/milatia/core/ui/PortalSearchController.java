/*
 * Inflates the search-results layout into the given container and runs a panel over it. The panel
 * fades in and out with the alpha animator. searchOnPortal clears the old results, shows a spinner
 * and asks VSPortalParser for videos on a background thread, then lists them on the UI thread. A
 * tapped row's VSPortalVideoObject goes to the SearchItemClickListener.
 */
package com.milatia.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.listener.SearchItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welderia.parser.VSPortalParser;
import com.welderia.parser.VSPortalVideoObject;

import java.util.ArrayList;

/**
 * The portal search panel inside the given layout: fades in and out (isAnimating meanwhile), lists
 * the portal's videos found for a query (thumbnail and title) and reports a tapped one to the
 * SearchItemClickListener.
 */
public class PortalSearchController {
	private static final int ANIMATION_DURATION = 300;
	/**
	 * Set when a fade starts and cleared when it ends, so callers can check whether a fade is
	 * still running.
	 */
	public boolean isAnimating = false;
	private final Activity activity;
	private final RelativeLayout searchLayout;
	private final ListView resultList;
	private final TextView emptyText;
	private final ProgressBar progressBar;
	private boolean searchViewOpen = false;
	private boolean searched = false;

	public PortalSearchController(Activity activity, RelativeLayout searchLayout,
			final SearchItemClickListener searchItemClickListener) {
		this.activity = activity;
		this.searchLayout = searchLayout;
		LayoutInflater.from(activity).inflate(R.layout.portal_search_results, searchLayout, true);
		resultList = (ListView) searchLayout.findViewById(R.id.portalSearchList);
		emptyText = (TextView) searchLayout.findViewById(R.id.portalSearchEmpty);
		progressBar = (ProgressBar) searchLayout.findViewById(R.id.portalSearchProgress);
		// The panel starts hidden; only openSearchView makes it visible.
		searchLayout.setVisibility(View.GONE);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items come from the ArrayAdapter built in searchOnPortal, so every row holds a
				// VSPortalVideoObject.
				searchItemClickListener.onSearchedItemClicked((VSPortalVideoObject) parent.getItemAtPosition(position));
			}
		});
	}

	public boolean isSearchViewOpen() {
		return searchViewOpen;
	}

	/** Whether a search has been made, so there are results to show again. */
	public boolean isSearched() {
		return searched;
	}

	public void openSearchView() {
		searchViewOpen = true;
		// Alpha is reset to 0 before showing the panel, so it always fades in from fully
		// transparent.
		searchLayout.setAlpha(0f);
		searchLayout.setVisibility(View.VISIBLE);
		fadeTo(1f);
	}

	public void closeSearchView() {
		// Closing an already closed panel does nothing, so no fade runs and isAnimating stays
		// unchanged.
		if (searchViewOpen) {
			searchViewOpen = false;
			fadeTo(0f);
		}
	}

	private void fadeTo(final float alpha) {
		isAnimating = true;
		searchLayout.animate().alpha(alpha).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				isAnimating = false;
				// Reads the flag when the fade ends, so a panel reopened during its fade-out stays
				// visible.
				if (!searchViewOpen) {
					searchLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/** Asks the portal for videos matching the query and lists them; none found shows a message. */
	public void searchOnPortal(final String query) {
		searched = true;
		// Removing the adapter clears the previous results while the new query runs.
		resultList.setAdapter(null);
		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The parser call runs on a new thread; its result is handed to the UI thread,
				// because views may only be changed there.
				final ArrayList<VSPortalVideoObject> videos = new VSPortalParser().searchVideos(query);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						// The resource id 0 is never inflated, because getView is overridden and
						// inflates portal_search_item itself.
						resultList.setAdapter(new ArrayAdapter<VSPortalVideoObject>(activity, 0, videos) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View row = convertView != null ? convertView
										: LayoutInflater.from(activity).inflate(R.layout.portal_search_item, parent, false);
								((TextView) row.findViewById(R.id.portalSearchItemTitle)).setText(getItem(position).getTitle());
								ImageLoader.getInstance().displayImage(getItem(position).getThumbnailUrl(),
										(ImageView) row.findViewById(R.id.portalSearchItemThumbnail));
								return row;
							}
						});
						if (videos.isEmpty()) {
							// The query fills the placeholder of portal_search_no_results, so the
							// message names what was searched for.
							emptyText.setText(activity.getString(R.string.portal_search_no_results, query));
							emptyText.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}
}
