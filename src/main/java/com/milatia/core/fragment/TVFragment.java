/*
 * Shows the program guide as a paged grid of airings and filters it through a search bar. onCreate
 * builds every view once, wires the category buttons and the text box to a filtered adapter, and
 * starts the first page load. loadGridDataItems collects up to QUERY_SIZE GnIDs on a background
 * thread, queries airings from now to the start of tomorrow, and hands them to the UI thread,
 * where queryDidFinish advances lastQueryPoint and hides the progress bars. Scrolling to the last
 * item while idle requests the next page, and gridViewScrollFlag keeps further scrolls from
 * starting another request until queryDidFinish runs.
 */
package com.milatia.core.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.milatia.core.ui.DateUtil;
import com.milatia.core.ui.FilteredTVGridAdapter;
import com.milatia.core.ui.TvGridAdapter;
import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSChannel;
import com.welderia.vsgracenoteparser.VSChannelArray;
import com.welderia.vsgracenoteparser.VSGNBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TVFragment extends BaseFragment implements AbsListView.OnScrollListener
{
	/**
	 * Largest number of GnIDs sent in one query; channels without a GnID are skipped and not
	 * counted, so one page can span more than 36 channels.
	 */
	private static final int QUERY_SIZE = 36;
	public RelativeLayout tvFragmentRelativeLayout;
	private LinearLayout tvAlphaLinearLayout;
	private View tvNoEPGInfoFoundView;
	private ProgressBar tvProgressBar;// top progressbar
	private FrameLayout tvGridProgressBar;// bottom progressbar
	private GridView tvGridView;
	/**
	 * Synchronized; the loader thread hands its airings to the UI thread, which appends them
	 * through the adapter and reads them.
	 */
	private List<VSAiring> vsAiringList = Collections.synchronizedList(new ArrayList<VSAiring>());
	private String tvLastUpdated = "";
	/**
	 * Set false on the loader thread when a load starts and true at the end of queryDidFinish;
	 * isLoadFinished exposes it.
	 */
	private boolean loadFinished = true;
	private TvGridAdapter adapter = null;
	private FilteredTVGridAdapter filteredAdapter = null;
	/**
	 * Cleared when a scroll to the bottom starts a load and set again in queryDidFinish, so idle
	 * events while a page is in flight do not request it twice.
	 */
	private boolean gridViewScrollFlag = true;
	/**
	 * Index into the channel list where the next page starts; it only advances after a query
	 * returns OK or finds no GnIDs, so a failed page is requested again on the next scroll.
	 */
	private int lastQueryPoint = 0;
	private LinearLayout searchBarLayout = null;
	private Button searchBarCancelButton;
	private EditText searchBarEditText;
	private InputMethodManager inputMethodManager;
	private TextView selectedSearchBarCategory = null;

	private AdapterView.OnItemClickListener gridViewClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// The position is looked up in whichever adapter the grid shows, full or filtered, so
			// the cast relies on both being TvGridAdapter instances.
			TvGridAdapter adapter = (TvGridAdapter)parent.getAdapter();
			activity.epgProgramClicked(adapter.getVsAiringList().get(position));
			return;
		}
	};

	/**
	 * Create the T.V. fragment and all of its views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("TVFragment onCreate");
		{
			// Views are built here, not in onCreateView, so they survive view re-creation; a
			// fragment recreated from a saved state builds them too.
			currMainTabFragment = this;

			LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so onCreateView can hand back the same tree every time the
			// view is recreated.
			tvFragmentRelativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_tv, null);

			tvAlphaLinearLayout = (LinearLayout) tvFragmentRelativeLayout.findViewById(R.id.tvAlphaLinearLayout);
			// Translucent black overlay (alpha 178 of 255), shown with the top progress bar during
			// the first page load.
			tvAlphaLinearLayout.setBackgroundColor(Color.argb(178, 0, 0, 0));
			tvAlphaLinearLayout.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Consuming every touch keeps the grid underneath unusable while the overlay
					// is visible.
					return true;
				}
			});

			tvNoEPGInfoFoundView = tvFragmentRelativeLayout.findViewById(R.id.tvNoEPGInfoFoundTextView);
			// searchAll starts as the selected category; selectCategory recolours the old
			// selection before replacing it.
			selectedSearchBarCategory = (TextView)(tvFragmentRelativeLayout.findViewById(R.id.searchAll));
			TextView searchSeriesCategory = (TextView)(tvFragmentRelativeLayout.findViewById(R.id.searchSeries));
			TextView searchSportsCategory = (TextView)(tvFragmentRelativeLayout.findViewById(R.id.searchSports));
			TextView searchNewsCategory = (TextView)(tvFragmentRelativeLayout.findViewById(R.id.searchNews));
			TextView searchMoviesCategory = (TextView)(tvFragmentRelativeLayout.findViewById(R.id.searchMovies));

			//Color buttons
			ColorStateList colorButtonText = getResources().getColorStateList(R.color.tv_category_buttons);
			selectedSearchBarCategory.setTextColor(colorButtonText);
			searchSeriesCategory.setTextColor(colorButtonText);
			searchSportsCategory.setTextColor(colorButtonText);
			searchNewsCategory.setTextColor(colorButtonText);
			searchMoviesCategory.setTextColor(colorButtonText);


			//Setting onClick listeners
			View.OnClickListener categoryClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextView selCat = (TextView)v;
					selectCategory(selCat);
					// Each category view maps to a fixed number passed to filteredAdapter, with -1
					// for All; an unknown view keeps the previous category but still re-filters.
					if(selCat.getId()==R.id.searchAll)
					{
						filteredAdapter.setCategory(-1);
					}
					else if(selCat.getId() == R.id.searchSeries)
					{
						filteredAdapter.setCategory(67857);
						
					}
					else if(selCat.getId() == R.id.searchSports)
					{
						filteredAdapter.setCategory(67858);
						
					}
					else if(selCat.getId() == R.id.searchNews)
					{
						filteredAdapter.setCategory(67859);
					}
					else if(selCat.getId() == R.id.searchMovies)
					{
						filteredAdapter.setCategory(67856);
					}
					else
					{
						Log.d("Searchbar", "No such category");
					}
					// The full adapter's list is passed as the source, then the grid is switched
					// to the filtered adapter, or just redrawn if it already shows it.
					filteredAdapter.filterArray(adapter.getVsAiringList());

					if (tvGridView.getAdapter() != filteredAdapter)
					{
						tvGridView.setAdapter(filteredAdapter);
						Log.d("SearchBar", "setFilteredAdapter");

					}
					else
					{
						filteredAdapter.notifyDataSetChanged();
					}
				}
			};
			selectedSearchBarCategory.setOnClickListener(categoryClickListener);
			searchSeriesCategory.setOnClickListener(categoryClickListener);
			searchSportsCategory.setOnClickListener(categoryClickListener);
			searchNewsCategory.setOnClickListener(categoryClickListener);
			searchMoviesCategory.setOnClickListener(categoryClickListener);


			//Setting data to searchBar
			searchBarLayout = (LinearLayout)tvFragmentRelativeLayout.findViewById(R.id.searchBarLayout);
			searchBarEditText = (EditText)tvFragmentRelativeLayout.findViewById(R.id.searchBarEditText);
			inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);


			searchBarEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {

					Log.d("SearchBar", "Text Changed"+s.toString());
					// Runs on every change, including the setText("") calls in the cancel button
					// and toggleSearchBar, so those also re-filter and switch the grid to the
					// filtered adapter.
					filteredAdapter.setText(s.toString());
					filteredAdapter.filterArray(adapter.getVsAiringList());

					if (tvGridView.getAdapter() != filteredAdapter)
					{
						tvGridView.setAdapter(filteredAdapter);
						Log.d("SearchBar", "setFilteredAdapter");

					}
					else
					{
						filteredAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {


				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			searchBarCancelButton = (Button)tvFragmentRelativeLayout.findViewById(R.id.searchBarCancelButton);
			searchBarCancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (searchBarEditText != null)
					{
						// Clearing the text first re-filters with an empty string; toggleSearchBar
						// then hides the bar and puts back the full adapter.
						searchBarEditText.setText("");
					}
					toggleSearchBar();

				}
			});


			tvProgressBar = (ProgressBar)tvFragmentRelativeLayout.findViewById(R.id.tvprogressbar);
			tvGridProgressBar = (FrameLayout)tvFragmentRelativeLayout.findViewById(R.id.tvGridProgressbar);


			tvGridView = (GridView)tvFragmentRelativeLayout.findViewById(R.id.tvgridView);
			tvGridView.setOnItemClickListener(gridViewClickListener);

			tvGridView.setOnScrollListener(this);

			adapter = new TvGridAdapter(activity, vsAiringList);
			// Both adapters must exist before loadGridDataItems, because its UI-thread callback
			// appends to one and re-filters the other.
			filteredAdapter = new FilteredTVGridAdapter(activity,adapter.getVsAiringList());

			tvGridView.setAdapter(adapter);

			// lastQueryPoint is 0 here, so this first load uses the full-screen progress bar and
			// overlay.
			loadGridDataItems();
		}
	}


	/**
	 * Select the first view when the views have been created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		System.out.println("TVFragment onCreateView");
		View rootView = activity.getWindow().getDecorView();
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		// Show last updated date.
		activity.handleLastUpdated(tvLastUpdated);

		// Marks this fragment as current each time its view is created.
		currFragment = this;
		currMainTabFragment = this;
		return tvFragmentRelativeLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		System.out.println("TVFragment onActivityCreated");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		System.out.println("TVFragment onResume");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clears the shared last-updated label; onCreateView shows tvLastUpdated again when the
		// view comes back.
		activity.handleLastUpdated("");
		if (inputMethodManager != null)
		{
			inputMethodManager.hideSoftInputFromWindow(searchBarEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.out.println("TVFragment onDestroy");
	}



	public void loadGridDataItems()
	{
		Log.d("TVFragment", "lastQueryPoint " + lastQueryPoint + "ChannelArray size "
				+ ChannelSourceHandler.channelArray.getChannelList().size());
		// Does nothing once lastQueryPoint reaches the channel count, so scrolling past the last
		// page starts no thread.
		if (lastQueryPoint < ChannelSourceHandler.channelArray.getChannelList().size())
		{
			// Only the first page shows the top bar with its touch-blocking overlay; later pages
			// show the bottom bar under the grid.
			if (lastQueryPoint <= 0)
			{
				showProgressBar();
			}
			else
			{
				showTVGridProgressBar();
			}

			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					loadFinished = false;
					// Parsing goes into a new VSChannelArray built from the shared one, and the
					// new airings are read back from that instance.
					VSChannelArray channelArrayCopy = new VSChannelArray(ChannelSourceHandler.channelArray);
					ArrayList<String> gnidList = new ArrayList<String>();
					List<VSChannel> channelList = channelArrayCopy.getChannelList();
					int currQueryPoint = lastQueryPoint;

					// Example: with lastQueryPoint 40, channels 40 to 49 lacking GnIDs and the
					// rest having one, the loop reads channels 40 to 85 and ends with
					// currQueryPoint 86.
					while (gnidList.size() < QUERY_SIZE && currQueryPoint < channelList.size())
					{
						VSChannel currChannel = channelList.get(currQueryPoint);
						if (currChannel.getGnID() != null && !"".equals(currChannel.getGnID()))
						{
							gnidList.add(currChannel.getGnID());
						}
						currQueryPoint++;
					}
					Date startTime = new Date();
					// Used as the query end, so the rest of today is listed; startTime is also moved
					// back one minute so an airing starting right now is included.
					Calendar today = Calendar.getInstance();
					// A day of month past the month's end rolls into the next month because the
					// calendar is lenient.
					Date startOfNextDay = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
							today.get(Calendar.DAY_OF_MONTH) + 1).getTime();
					// Stays GNID_NOT_PRESENT when the page held no GnIDs, which queryDidFinish
					// passes over, showing the no-EPG view while the grid is empty.
					VSGNBase.StatusCode status = VSGNBase.StatusCode.GNID_NOT_PRESENT;
					if (gnidList.size() > 0)
					{
						status = channelArrayCopy.parseWithGNIDs(activity, gnidList,
								DateUtil.addMinutes(startTime, -1), startOfNextDay);
					}
					final VSGNBase.StatusCode statusCopy = status;
					// Finals let the UI-thread runnable see the status and the index after the
					// last channel scanned.
					final int lastQueryPointCopy = currQueryPoint;
					// Airings are appended even if parsing failed; only lastQueryPoint is left
					// unchanged in that case. The lists change on the UI thread, which the grid and
					// the search bar's filtering use.
					final List<VSAiring> newAirings = channelArrayCopy.getAllAiringsBetweenIndexes(lastQueryPoint, currQueryPoint);

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Order matters: append first, re-filter from the grown list, then
							// queryDidFinish notifies both adapters and moves lastQueryPoint.
							adapter.addMoreAirings(newAirings);
							filteredAdapter.filterArray(adapter.getVsAiringList());
							queryDidFinish(statusCopy, lastQueryPointCopy);
						}
					});
				}
			});
			t.start();
		}

	}

	/**
	 * Called on the UI thread from the loader's callback with the query status and the index after
	 * the last channel scanned.
	 */
	public void queryDidFinish(VSGNBase.StatusCode status, int newLastQueryPoint)
	{
		if (status == VSGNBase.StatusCode.OK)
		{
			lastQueryPoint = newLastQueryPoint;
			// Both adapters are notified because either may be attached to the grid.
			adapter.notifyDataSetChanged();
			filteredAdapter.notifyDataSetChanged();
			updateAndShowLastUpdated();
		}
		else
		{
			// Channels without GnIDs are passed over; the notice shows only while the grid is empty.
			if (status == VSGNBase.StatusCode.GNID_NOT_PRESENT)
				lastQueryPoint = newLastQueryPoint;
			if (adapter.getCount() == 0)
				tvNoEPGInfoFoundView.setVisibility(View.VISIBLE);
		}
		// Whatever the status, scroll loading is re-enabled and both progress bars are hidden.
		gridViewScrollFlag = true;
		hideProgressBar();
		loadFinished = true;
	}



	public boolean isLoadFinished()
	{
		return loadFinished;
	}

	private void updateAndShowLastUpdated()
	{
		// Stamped with the time the page finished; the label is pushed only while the fragment is
		// visible, otherwise onCreateView shows it later.
		tvLastUpdated = DateUtil.getLastUpdated(new Date());

		if (this.isVisible())
		{
			activity.handleLastUpdated(tvLastUpdated);
		}
	}

	public void hideProgressBar()
	{
		// Posts to the UI thread, so it can be called from either thread.
		activity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				tvProgressBar.setVisibility(ProgressBar.INVISIBLE);
				tvAlphaLinearLayout.setVisibility(View.INVISIBLE);
				tvGridProgressBar.setVisibility(View.GONE);

			}
		});

	}

	public void showProgressBar()
	{
		// Touches views directly, so it must run on the UI thread; loadGridDataItems calls it
		// before starting its thread.
		tvProgressBar.setVisibility(ProgressBar.VISIBLE);
		tvAlphaLinearLayout.setVisibility(View.VISIBLE);
	}

	public void showTVGridProgressBar()
	{
		tvGridProgressBar.setVisibility(View.VISIBLE);
	}

	public void clearAirings()
	{
		Log.d("TVDebug", "clearAirings");
		// Empties the list the full adapter shows and resets to the first channel, so the next
		// loadGridDataItems starts over with the full-screen progress bar.
		vsAiringList.clear();
		adapter.notifyDataSetChanged();
		lastQueryPoint = 0;
		tvNoEPGInfoFoundView.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.d("TVFragment", "OnScroll State " + scrollState);
		if (scrollState == SCROLL_STATE_IDLE)
		{
			Log.d("TVFragment", "lastVisible " + tvGridView.getLastVisiblePosition() + "TVGrid count "
					+ tvGridView.getCount());
			// True when the last item is visible, that is, the grid is scrolled to its end.
			if (tvGridView.getLastVisiblePosition() >= tvGridView.getCount() - 1 && gridViewScrollFlag)
			{
				gridViewScrollFlag = false;
				loadGridDataItems();

			}
		}
	}

	public void toggleSearchBar(){
		// A bar that is neither VISIBLE nor GONE is left as it is.
		if (searchBarLayout.getVisibility()==View.VISIBLE)
		{
			Log.d("SearchBar", "SearchBar visible");
			searchBarLayout.setVisibility(View.GONE);
			selectCategory((TextView)tvFragmentRelativeLayout.findViewById(R.id.searchAll));
			// The click re-filters with category -1, and the cleared text re-filters again.
			selectedSearchBarCategory.performClick();
			searchBarEditText.setText("");
			// The full adapter comes back last, since the click and the cleared text both show
			// the filtered one.
			if (tvGridView.getAdapter()!=adapter)
			{
				tvGridView.setAdapter(adapter);
			}
			inputMethodManager.hideSoftInputFromWindow(searchBarEditText.getWindowToken(), 0);
		}
		else if (searchBarLayout.getVisibility()==View.GONE)
		{
			Log.d("SearchBar", "SearchBar invisible");
			searchBarLayout.setVisibility(View.VISIBLE);
		}
	}



	private void selectCategory(TextView selectedView)
	{
		// Only backgrounds change: the previous selection turns gray and the new one dark gray.
		selectedSearchBarCategory.setBackgroundColor(activity.getResources().getColor(R.color.gray));
		selectedSearchBarCategory = selectedView;
		selectedSearchBarCategory.setBackgroundColor(activity.getResources().getColor(R.color.dark_gray));
	}

}
