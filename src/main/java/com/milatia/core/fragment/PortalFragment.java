/*
 * Shows a draggable grid of portal applications for the connected TV and, when one is tapped,
 * tells the TV to open that application's URL in its browser. onCreate inflates the layout once,
 * wires listeners, configures the shared image loader and starts a PortalAppDownloaderTask. That
 * task fetches the list off the UI thread, drops disabled apps, applies the per-TV saved order,
 * then builds the grid in onPostExecute. The shared applications list feeds the grid, click
 * handling, saving of rearranged order and getAppFromID. loadFinished is false while a load or a
 * URL send is in flight, and gates the dim overlay and the search view.
 */
package com.milatia.core.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Toast;

import com.bush.milatia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.milatia.core.listener.SearchItemClickListener;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.ui.DraggableGridView;
import com.milatia.core.ui.LongClickRepeatPeriod;
import com.milatia.core.ui.OnRearrangeListener;
import com.milatia.core.ui.PortalSearchController;
import com.welderia.parser.VSApplication;
import com.welderia.parser.VSPortalParser;
import com.welderia.parser.VSPortalVideoObject;
import com.welderia.supertvcommunicator.BaseCommand.StatusCode;
import com.welderia.supertvcommunicator.RemoteCommand;
import com.welderia.supertvcommunicator.SetBrowserURLCommand;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Implements SearchItemClickListener so the PortalSearchController built in onCreate can report
 * taps on search results back through onSearchedItemClicked.
 */
public class PortalFragment extends BaseFragment implements SearchItemClickListener {

	/**
	 * Built from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	private RelativeLayout portalFragmentRelativeLayout;
	private VSPortalParser parser;
	private LinearLayout portalAlphaLinearLayout;
	private DraggableGridView portalGridView;
	LongClickRepeatPeriod longClickRepeatPeriod = LongClickRepeatPeriod.getInstance();
	private ArrayList<VSApplication> applications;
	private ProgressBar portalProgressBar;
	private RelativeLayout portalSearchView;
	public PortalSearchController portalSearchController;
	private SearchView searchView;
	private InputMethodManager imm;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	/**
	 * Replaced by a new instance whenever a load must run again, since an AsyncTask instance can
	 * be executed only once.
	 */
	public PortalAppDownloaderTask portalAppLoaderTask;
	/**
	 * Starts true so overlay touches and search work before the first load begins; it is set false
	 * by onPreExecute or an item tap, and true again when the load ends or the TV answers.
	 */
	private boolean loadFinished =true;
	/**
	 * Static, so every instance shares the last URL sent; portalStatusHandle reads it when it
	 * re-sends after a key press.
	 */
	public static String recentUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("PortalFragment onCreate");
		// The fields are built on restore too; only the search view set by the activity may be
		// missing there.
		// Preferences are kept per TV MAC address, so each TV keeps its own app order.
		pref = getActivity().getSharedPreferences(tvCommunicator.getTV().getMacAddress(), Context.MODE_PRIVATE);
		editor = pref.edit();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		portalFragmentRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_portal, null);
		portalProgressBar = (ProgressBar)portalFragmentRelativeLayout.findViewById(R.id.portalProgressBar);
		portalSearchView = (RelativeLayout)portalFragmentRelativeLayout.findViewById(R.id.searchView);
		portalSearchController = new PortalSearchController(getActivity(), portalSearchView, this);
		portalAlphaLinearLayout = (LinearLayout)portalFragmentRelativeLayout.findViewById(R.id.portalAlphaLinearLayout);
		// Alpha 178 of 255 makes the black overlay about 70% opaque over the grid.
		portalAlphaLinearLayout.setBackgroundColor(Color.argb(178, 0, 0, 0));
		// Closes search only when no load is running, but always returns true, so touches never
		// reach the grid beneath the overlay.
		portalAlphaLinearLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (loadFinished) {
					portalSearchController.closeSearchView();
					portalAlphaLinearLayout.setVisibility(View.INVISIBLE);
					hideKeyboard();
					if (searchView != null)
						searchView.clearFocus();
				}
				return true;
			}
			
		});
		// Consumes touches on the search panel so they don't fall through to the overlay, whose
		// listener would close the panel.
		portalSearchView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
			
		});
		portalGridView = (DraggableGridView)portalFragmentRelativeLayout.findViewById(R.id.portalgrid);
		parser = new VSPortalParser();
		applications = new ArrayList<VSApplication>();
		
		portalAppLoaderTask = new PortalAppDownloaderTask(tvCommunicator.getTV().getMacAddress());
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queueing behind them on the default serial executor.
		portalAppLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		setListeners();

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(false).cacheInMemory(true).build();
		
        // memoryCacheExtraOptions(300, 150) caps the width and height of bitmaps decoded into the
        // memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).memoryCacheExtraOptions(300, 150) 
        .defaultDisplayImageOptions(defaultOptions).build();
        
        // The loader is a singleton and ignores a second init, so it is destroyed first to make
        // this configuration take effect.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);
	}
	
	public void onRefreshButtonClicked() {
		portalAppLoaderTask.cancel(true);
		
		portalAppLoaderTask = new PortalAppDownloaderTask(tvCommunicator.getTV().getMacAddress());
		// Unlike onCreate and onResume, this uses execute(), which runs on the default serial
		// executor.
		portalAppLoaderTask.execute();

	}
	
    private void setListeners() {
    	portalGridView.setOnRearrangeListener(new OnRearrangeListener() {

			@Override
			public void onRearrange(int oldIndex, int newIndex) {

		        // Mirrors the drag in the list so list order keeps matching the grid; moving index
		        // 0 to 2 in [A, B, C] gives [B, C, A], saved as B at 0, C at 1, A at 2.
		        VSApplication movedApp = applications.remove(oldIndex);
		        applications.add(newIndex, movedApp);
		        saveArrangedAppInSharedPref(applications);
			}
		});
    	
    	 portalGridView.setOnItemClickListener(new OnItemClickListener() {
    		 
    		 @Override
    		 public void onItemClick(AdapterView<?> parent, View view,
    				 int position, long id) {
        	
    			 TV tV = tvCommunicator.getTV();
    			 
    			 // Offline or demo TVs get an error toast and nothing is sent; loadFinished is
    			 // left unchanged.
    			 if(!tV.isOnline() || tV.isInDemoMode()) {
        			 Toast.makeText(getActivity(), getString(R.string.message_wifiError), Toast.LENGTH_SHORT).show();
      	    		return;
    			 }
    			 
    			 // Blocks overlay touches and search opening until the TV answers or the send
    			 // fails.
    			 loadFinished = false;
    			 portalAlphaLinearLayout.setVisibility(View.VISIBLE);
     			 portalProgressBar.setVisibility(View.VISIBLE);
     			 
    			recentUrl = (applications.get(position)).getUrl();
    			Log.d(TAG,"recentUrl:"+recentUrl);
 			
     			// If the TV browser is already open, the home key goes first and the URL follows
     			// 2000 ms later; otherwise the URL is sent with no delay.
     			int initialDelay = 0;
     			if (tvCommunicator.getTV().getOpenBrowserState() == TV.OpenBrowserState.OPEN) {
     				new RemoteCommand("BUTTON_HOME"){
     					@Override
    					public void onFailure(StatusCode statusCode) {	}
    				
     				}.sendToTV();
     				initialDelay = 2000;
     			}
     			
     			// Handler() binds to the current thread's looper; onItemClick runs on the UI
     			// thread, so the runnable runs there too.
     			new Handler().postDelayed(new Runnable() {
     			    @Override
     			    public void run() {
     			    	new SetBrowserURLCommand(recentUrl) {
                 				@Override
                 				public void onResponseReady(String response) {
                 					// The overlay is cleared and loadFinished restored on every
                 					// response, before its content is checked.
                 					removeBlackView();
                 					loadFinished = true;
                 					if(response == null) {
                 						handleFailure();
                 					} else {
                         				// Each of these marker codes picks a key for
                         				// portalStatusHandle, which sends that key and re-sends
                         				// the URL 8000 ms later.
                         				if(response.contains("9876543")) {
											portalStatusHandle("BUTTON_EXIT",8000);
                         				} else if(response.contains("9876545")) {
                         					// For this code the exit key goes at once, and one
                         					// second later the OK key goes through
                         					// portalStatusHandle, so the URL is re-sent about 9 s
                         					// after the response.
                         					new RemoteCommand("BUTTON_EXIT") {
                    							@Override
                    							public void onFailure(StatusCode statusCode) {}
                    						}.sendToTV();
                    						new Handler().postDelayed(new Runnable() {
                 			    				@Override
                 			    				public void run() {
                 			    					portalStatusHandle("BUTTON_OK",8000);
                 			    				}
                 						    }, 1000);
                         				} else if(response.contains("9876544")) {
											portalStatusHandle("BUTTON_MENU",8000);
                         				} else if(response.contains("9876542")) {
											portalStatusHandle("BUTTON_HOME",8000);
                         				} else if(response.contains("9876549") || response.contains("1876542") || response.contains("1876549")){
                         					// These codes end with no retry; after one second the
                         					// overlay is hidden unless the search panel is open,
                         					// and the progress bar is hidden.
                         					new Handler().postDelayed(new Runnable() {
                 			    				@Override
                 			    				public void run() {
                 			    					if(!portalSearchController.isSearchViewOpen())
                 			    						portalAlphaLinearLayout.setVisibility(View.INVISIBLE);
                 			    					portalProgressBar.setVisibility(View.INVISIBLE);
                 			    				}
                         					}, 1000);
                         				}else {
                         					
                         					// A response with none of the listed codes is reported
                         					// like a failed send.
                         					handleFailure();
                         				}
                 					}
         						}

                 				@Override
                 				public void onFailure(StatusCode statusCode) {
                 					loadFinished = true;
                 					handleFailure();
                 				}
                 			}.sendToTV();
     			    }
     			}, initialDelay);

    		 }
		});
    }
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("PortalFragment onCreateView");
		
		// Low-profile mode dims the status and navigation bars while the portal is shown.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		// Registers this fragment in the BaseFragment fields; onPostExecute checks currFragment
		// before showing the search view.
		currFragment = this;
		currMainTabFragment = this;
		
		// While a load runs, the search view stays hidden here and onPostExecute shows it when the
		// load ends.
		if(loadFinished && searchView != null) {
			 if(CoreMainActivity.portalConfig != null && CoreMainActivity.portalConfig.isPortalSearchEnable()) {
	        	 searchView.setVisibility(View.VISIBLE);
	         }
		}
		
		// Returns the tree inflated once in onCreate, so the same grid and its boxes survive view
		// recreation.
		return portalFragmentRelativeLayout;
	}
		
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		if(searchView != null ){
			// Clears the query without submitting it, so returning to the fragment starts with an
			// empty field.
			searchView.setQuery("", false);
			hideKeyboard();
		}
	}
	
	private void saveArrangedAppInSharedPref(ArrayList<VSApplication> applications) {
		
		// Clearing first stops apps that are no longer listed from keeping stale positions; each
		// key is the app id as a decimal string and the value its index.
		editor.clear();
		for (int i = 0; i < applications.size(); i++) {
			editor.putInt(Integer.toString(applications.get(i).getId()), i);
		}
        editor.commit();
	}
	
	/**
	 * One-shot loader: fetches the app list in the background and shows it in the grid on the UI
	 * thread.
	 */
	class PortalAppDownloaderTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Used only to fetch the MAC-based fallback list.
		 */
		private String macAdress;
		
		public PortalAppDownloaderTask(String macAdress) {
			this.macAdress = macAdress;
		}
		
		@Override
        protected void onPreExecute() {
			portalAlphaLinearLayout.setVisibility(View.VISIBLE);
			portalProgressBar.setVisibility(View.VISIBLE);
			if (searchView != null)
				searchView.setVisibility(View.INVISIBLE);
			// Set here on the UI thread, so touches on the dim overlay are ignored from the start
			// until onPostExecute sets it back.
			loadFinished = false;
			super.onPreExecute();
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			// Empties the list the UI shares before the reference is replaced by the parser's
			// result below.
			applications.clear();
			
			Log.d(TAG, "GetPortalUrlCommand");
			String url = VSSuperTVCommunicator.getInstance().getTV().getPortalUrl();
			Log.d(TAG, "GetPortalUrlCommand url: " + url);
			
			// Fall back to the MAC-based application list when the portal URL yields nothing
			if (url != null) { 
				applications = parser.getApplicationsFromUrl(url);
				if (applications == null || applications.isEmpty()) {
					applications = parser.getApplications(macAdress);
				}
			}  else {
				applications = parser.getApplications(macAdress);  
			}
			// Filtering before ordering means saved positions are applied only to apps that will
			// be shown.
			filterOutDisabledApplications();
			applications = organizePortalApplication(applications);
			
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
        	
        	// Runs on the UI thread with the final filtered and ordered list.
        	portalGridView.createApplicationBoxes(applications, getActivity());
        	portalProgressBar.setVisibility(View.INVISIBLE);
        	portalAlphaLinearLayout.setVisibility(View.INVISIBLE);
        	
        	loadFinished = true;
        	
        	// Shows the search view only if this fragment is still the current one and the portal
        	// config enables search.
        	if(currFragment instanceof PortalFragment && CoreMainActivity.portalConfig.isPortalSearchEnable() && searchView != null) {
        		searchView.setVisibility(View.VISIBLE);
        	}
        	
        	super.onPostExecute(result);
        }            
	}

	/**
	 * Drops apps the TV reports disabled by name and, when OpenBrowser is not enabled, the first
	 * entry whose URL is the open-browser link.
	 */
	private void filterOutDisabledApplications() {
		TV tV = VSSuperTVCommunicator.getInstance().getTV();
		ArrayList<VSApplication> filteredOutApps = new ArrayList<VSApplication>();

		// Disabled apps are collected first and removed afterwards, because removing inside the
		// for-each would throw ConcurrentModificationException.
		for (VSApplication app : applications) {
			if (!tV.isAppEnabledGeneric(app.getName())) {
				filteredOutApps.add(app);
				Log.d(TAG, "Disabled " + app.getName());
			}
		}

		for (VSApplication disabledApp : filteredOutApps) {
			applications.remove(disabledApp);
		}
		
		VSApplication openBrowserApp = null;
		boolean isOpenBrowserEnabled = tvCommunicator.getTV().isAppEnabled("OpenBrowser");
		
		for (VSApplication vsApplication : applications) {
			
			// With OpenBrowser enabled this loop finds nothing, so openBrowserApp stays null.
			if (!isOpenBrowserEnabled && vsApplication.getUrl().equals("browser://open?http://www.google.com")) {
				openBrowserApp = vsApplication;
				break;
			}
		}
		
		if (openBrowserApp != null) {
			applications.remove(openBrowserApp);
		}
	}

	@Override
	public void onStop() {
		System.out.println("PortalFragment onStop");
		
		super.onStop();
	}

	@Override
	public void onPause() {
		// cancel(true) also interrupts the background thread if the load is running.
		portalAppLoaderTask.cancel(true);
		// A load stopped before its end is started again on resume.
		if (portalAppLoaderTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled task can't be executed again, so a fresh pending task is made for
			// onResume to start.
			portalAppLoaderTask = new PortalAppDownloaderTask(tvCommunicator.getTV().getMacAddress());
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		System.out.println("PortalFragment onResume");
		// Only a pending task starts, so a load that already finished is not fetched again, and
		// the task started in onCreate is not started twice.
		if (portalAppLoaderTask.getStatus() == AsyncTask.Status.PENDING) {
			portalAppLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		System.out.println("PortalFragment onActivityCreated");
	}
	
	
	public boolean isLoadFinished() {
		return loadFinished;
	} 
	
	/**
	 * Sends keyName to the TV, then after timeRepeat ms re-sends recentUrl; the response is
	 * ignored and only a failed send is reported. recentUrl is read when the delay ends, so a
	 * newer tap in between sends the newer URL.
	 */
	public void portalStatusHandle(final String keyName, final int timeRepeat) {
		Log.d(TAG,"portalStatusHandle");
		new RemoteCommand(keyName){
					@Override
					public void onFailure(StatusCode statusCode) {}
				
				}.sendToTV();
		new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					
									new SetBrowserURLCommand(recentUrl) {
										
										@Override
										public void onResponseReady(String response) {							
										}
										
										@Override
										public void onFailure(StatusCode statusCode) {
											
											handleFailure();
										}
									}.sendToTV();
							
						}
		    }, timeRepeat);
	}
	
	/**
	 * Can be called from command callbacks, so UI work is posted with runOnUiThread and skipped
	 * once the fragment is detached.
	 */
	public void handleFailure() {
		Log.d(TAG,"handleFailure");
		removeBlackView();
		if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), getString(R.string.portal_not_set_url), Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	private void removeBlackView() {
		
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The overlay stays visible while the search panel is open, since it backs the
					// panel; the progress bar is always hidden.
					if(!portalSearchController.isSearchViewOpen() ) {
						if(portalAlphaLinearLayout != null)
							portalAlphaLinearLayout.setVisibility(View.INVISIBLE);
					}
					
					
					portalProgressBar.setVisibility(View.INVISIBLE);
				}
			});
	}

		
	/**
	 * Search works only after this call; elsewhere searchView is null-checked because it may never
	 * be set.
	 */
	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
		this.searchView.setOnQueryTextListener(onQueryTextListener);
		this.searchView.setOnQueryTextFocusChangeListener(onFocuschangedListener);
	}
	
	private OnFocusChangeListener onFocuschangedListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			System.out.println("on focuss : " +hasFocus);
			// Gaining focus after an earlier search reopens its results panel 100 ms later.
			if(hasFocus && portalSearchController != null && portalSearchController.isSearched()) {
				portalFragmentRelativeLayout.postDelayed( new Runnable() {

					@Override
					public void run() {
						openSearchView();
					}}, 100);
			}
		}
	};
	
	private OnQueryTextListener onQueryTextListener = new OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			if (portalSearchController != null) {
				portalSearchController.searchOnPortal(query);
				hideKeyboard();
				openSearchView();
			}
			// Returning false leaves the SearchView's default submit handling in place.
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
	};
	
	public void openSearchView() {
		// Each guard makes repeated calls no-ops: none during a load, an animation or while the
		// panel is already open.
		if(isLoadFinished() && portalSearchController != null && !portalSearchController.isAnimating && !portalSearchController.isSearchViewOpen()){
			portalAlphaLinearLayout.setVisibility(View.VISIBLE);
			portalSearchController.openSearchView();
		}
	}
	
	public void closeSearchView() {
		// Same guards as openSearchView, mirrored for an open panel.
		if(isLoadFinished() && portalSearchController != null && !portalSearchController.isAnimating && portalSearchController.isSearchViewOpen()) {
			portalAlphaLinearLayout.setVisibility(View.INVISIBLE);
			portalSearchController.closeSearchView();
		}
	}
	
	public void hideKeyboard() {
		// Any view attached to the window supplies a usable token; portalSearchView is used here.
		imm.hideSoftInputFromWindow(portalSearchView.getWindowToken(), 0);
    }
	
	
	/**
	 * Linear search by id; returns null when no app matches or the list is null.
	 */
	public VSApplication getAppFromID(int appId) {
		
		if (applications != null) {
			for (VSApplication vsApplication : applications) {
				if (vsApplication.getId() == appId) {
					return vsApplication;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * First drops apps the TV's portal app map marks false, matching names without regard to case,
	 * then applies the saved order from preferences.
	 */
	private ArrayList<VSApplication> organizePortalApplication(ArrayList<VSApplication> applications) {
		
		HashMap<String, Boolean> appMap = tvCommunicator.getTV().getPortalAppMap();
		
		for (int i = 0; i < applications.size(); i++) {
			
			VSApplication vsApplication = applications.get(i);
			
			for (Entry<String, Boolean> entry : appMap.entrySet()) {
				
				String name = entry.getKey();
				Boolean status = entry.getValue();
				
				if (vsApplication.getName().equalsIgnoreCase(name) && !status.booleanValue()) {
					applications.remove(i);
					// Stepping back makes the next pass check the element that shifted into slot
					// i.
					--i;
					
					System.out.println("app name : " + vsApplication.getName() + " map name :  " + name);
				}
			}
		}
		
		// These entries are only those written by saveArrangedAppInSharedPref, so each value is an
		// Integer position.
		HashMap<String, ?> allEntries = (HashMap<String, ?>) pref.getAll();
		
		if (allEntries.size() > 0) {
			
			// Placeholders (id -1) for every saved position, filled from the stored order
			ArrayList<VSApplication> orderedApps = new ArrayList<VSApplication>();
			// One placeholder per saved entry makes every stored index a valid slot for set();
			// with three saved ids, orderedApps starts as three id -1 entries at positions 0 to 2.
			for (int j = 0; j < allEntries.size(); ++j) {
				VSApplication placeholderApp = new VSApplication();
				placeholderApp.setId(-1);
				orderedApps.add(placeholderApp);
			}
			
		    // Each saved id found in the list goes to its saved slot and leaves applications;
		    // saved {7:0, 3:1} with list [3, 5, 7] gives [7, 3], and 5 is appended later to give
		    // [7, 3, 5].
		    for (String key : allEntries.keySet()) { 
		    	int index = (Integer)allEntries.get(key);
		    	
		    	for (int i = 0; i < applications.size(); i++) {
					VSApplication vsApplication = applications.get(i);
					
					if (vsApplication.getId() == Integer.parseInt(key)) {
						orderedApps.set(index, vsApplication);
						applications.remove(i);
						break;
					}
				}
		    }
		    
		    // Apps without a saved position follow the ordered ones, keeping their current order.
		    if (applications.size() > 0) {
		    	for (int i = 0; i < applications.size(); i++) {
		    		orderedApps.add(applications.get(i));
				}
		    }
		    
		    // Drops placeholders left by saved ids no longer in the list; saved {7:0, 9:1} with
		    // list [7, 5] gives [7, placeholder, 5], then [7, 5].
		    for (int i = 0; i < orderedApps.size(); i++) {
		    	VSApplication vsApplication = orderedApps.get(i);
		    	if (vsApplication.getId() == -1) {
		    		orderedApps.remove(i);
		    	}
		    }
		    
		    applications = orderedApps;
		}

		return applications;	
	}

	@Override
	public void onSearchedItemClicked(VSPortalVideoObject portalVideo) {
		// Without an IP address for the TV nothing is sent and no message is shown.
		if (tvCommunicator.getTV().getIpAddress() == null) {
			return;
		}
		
		recentUrl = portalVideo.getVideoUrl();
		
		// With the browser open, the exit key goes first and the URL is re-sent 2000 ms later;
		// otherwise the URL is sent at once.
		if (tvCommunicator.getTV().getOpenBrowserState() == TV.OpenBrowserState.OPEN) {
			
			portalStatusHandle("BUTTON_EXIT",2000);
			
		} else {
			new SetBrowserURLCommand(recentUrl) {
				@Override
				public void onResponseReady(String response) {		
				}
				@Override
				public void onFailure(StatusCode statusCode) {					
					handleFailure();
				}
			}.sendToTV();
		}
	}
}
