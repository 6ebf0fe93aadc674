/*
 * Runs a social panel with two switchable windows: a tweet list with three feeds (search, user
 * timeline and home timeline) and a web view that shows a page supplied by FacebookHandler.
 * onCreate inflates the layout once, wires the listeners, builds one UserListAdapter per feed,
 * takes the search query from the current airing's program title, then starts checkTwitter and a
 * page search. Each feed has a full load (retrieve*) and a paging load (getMore*); both run
 * TwitterUtils on a plain thread and apply results through runOnUiThread. Two "finished" flags per
 * feed stop duplicate loads and drive the spinners. clearSocial resets lists, flags, search and
 * web page, then reruns the startup loads.
 */
package com.milatia.core.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.controller.FacebookHandler;
import com.milatia.core.controller.FacebookHandler.FacebookListener;
import com.milatia.core.listener.HashTagClickedListener;
import com.milatia.core.listener.OnTwitterLoggedInListener;
import com.milatia.core.listener.TwitterTweetListener;
import com.milatia.core.main.CoreMainActivity;
import com.milatia.core.utils.twitter.PrepareRequestTokenActivity;
import com.milatia.core.utils.twitter.TwitterUser;
import com.milatia.core.utils.twitter.TwitterUtils;
import com.milatia.core.utils.twitter.UserListAdapter;

import java.util.ArrayList;

/**
 * Acts as its own listener for Twitter login (registered statically with
 * PrepareRequestTokenActivity), for hashtag taps (passed to each UserListAdapter), for list
 * scrolling and for FacebookHandler callbacks.
 */
public class SocialFragment extends BaseFragment implements OnTwitterLoggedInListener, HashTagClickedListener, OnScrollListener, FacebookListener{

	private LinearLayout socialFragmentLinearLayout;
	private ImageButton twitterHomeTimelineTab;
	private ImageButton twitterUserTimeLinetab;
	private ListView newTweetsListView;
	private WebView facebookWebView;
	private ProgressBar newTweetsProgressBar;

	private LinearLayout twitterLoginLayout;
	private LinearLayout facebookLoginLayout;
	private ImageButton twitterTabButton;
	private ImageButton facebookTabButton;


	/**
	 * Each list backs one adapter. A full load points the field at a freshly fetched list and
	 * hands it to setItems. Paging appends to whatever list the field points at, then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<TwitterUser> userTimelineList = new ArrayList<TwitterUser>();
	private ArrayList<TwitterUser> homeTimelineList = new ArrayList<TwitterUser>();
	private ArrayList<TwitterUser> searchResultsList = new ArrayList<TwitterUser>();
	private UserListAdapter userTimelineAdapter;
	private UserListAdapter homeTimelineAdapter;
	private UserListAdapter searchResultsAdapter;
	/**
	 * Page size passed to every TwitterUtils fetch, for full loads and for paging alike.
	 */
	public static final int RESULTS_PER_PAGE = 12;
	private ImageButton twitterSearchTab;
	private SearchView twitterSearchView;
	private ImageButton exitTweetLayoutImageButton;
	private ImageButton sendTweetImageButton;
	private EditText tweetText;
	private ImageButton twitterTweetTab;
	private Dialog tweetDialog;
	private LinearLayout twitterAlphaView;
	private ProgressBar twitterProgressBar;
	private String searchQuery;

	/**
	 * Paging positions, one per feed, each set to the id of the last fetched item minus one. For
	 * example, if the last tweet has id 900, the next page is requested with 899. Full loads pass
	 * 0 instead and then reset the position.
	 */
	private long homeTimelineMaxId;
	private long userTimelineMaxId;
	private long searchQueryMaxId;

	private RelativeLayout facebookWindow;
	private RelativeLayout twitterWindow;
	private ImageButton facebookBackButton;
	private ImageButton facebookForwardButton;
	private ImageButton facebookHomeButton;
	private ImageButton facebookRefreshButton;
	private TextView tweetTextCount;
	private TextView facebookNotFoundTextView;

	private SharedPreferences prefs;

	private InputMethodManager keyboard = null;
	/**
	 * Each feed has two flags: *LoadFinished/SearchFinished for full loads and *New* for paging.
	 * Each is set false before its thread starts and set true again on the UI thread when results
	 * arrive. A full load refuses to start while either flag of its feed is false, but paging
	 * checks only its own flag.
	 */
	private boolean twitterSearchFinished = true;
	private boolean twitterHomeTimelineLoadFinished = true;
	private boolean twitterUserTimelineLoadFinished = true;
	private boolean twitterNewSearchFinished = true;
	private boolean twitterNewHomeTimelineLoadFinished = true;
	private boolean twitterNewUserTimelineLoadFinished = true;
	/**
	 * Read by onCreateView on phone layouts to pick which window opens first. clearSocial resets
	 * it to false.
	 */
	private boolean startWithFacebook;
	private TwitterTweetListener twitterTweetListener;

	//lets a hashtag search start even while another search is still loading
	private boolean hashtagClicked = false;

	private FacebookHandler facebookHandler;
	/**
	 * Set true only as the last step of onCreate, after all views, adapters and the handler exist.
	 */
	private boolean socialInitialized = false;

	public FacebookHandler getFacebookHandler() {
		return this.facebookHandler;
	};  

	/**
	 * The Twitter prompt starts the token flow only when the user is not yet authenticated. The
	 * Facebook prompt delegates entirely to the handler.
	 */
	private OnClickListener loginClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v == twitterLoginLayout){
				openTwitter();
			}else if(v == facebookLoginLayout){
				facebookHandler.openFacebook();
			}
		}

	};

	/**
	 * A tap on the tab that is already selected does nothing, so the visible window is not
	 * re-toggled.
	 */
	private OnClickListener socialButtonsClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v == twitterTabButton && !twitterTabButton.isSelected()){
				toggleSocialTabButtons(false, true);
			}else if(v == facebookTabButton && !facebookTabButton.isSelected()){
				toggleSocialTabButtons(true, false);
			}

		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("SocialFragment onCreate");

		// Inflated here with no parent, once per fragment instance; onCreateView returns this same
		// view every time instead of inflating again.
		this.socialFragmentLinearLayout = (LinearLayout)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.fragment_social, null);

		this.twitterLoginLayout = (LinearLayout)this.socialFragmentLinearLayout.findViewById(R.id.twitterLoginLayout);
		this.twitterLoginLayout.setOnClickListener(this.loginClickListener);

		this.facebookLoginLayout = (LinearLayout)this.socialFragmentLinearLayout.findViewById(R.id.facebookLoginLayout);
		this.facebookLoginLayout.setOnClickListener(this.loginClickListener);

		this.twitterSearchTab = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.twitterSearchTab);
		this.twitterSearchTab.setOnClickListener(this.twitterClickListener);

		this.twitterUserTimeLinetab = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.twitterTimeLineTab);
		this.twitterUserTimeLinetab.setOnClickListener(this.twitterClickListener);

		this.twitterHomeTimelineTab = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.twitterHomeTab);
		this.twitterHomeTimelineTab.setOnClickListener(this.twitterClickListener);

		this.twitterTweetTab = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.twitterTweetTab);
		this.twitterTweetTab.setOnClickListener(this.twitterClickListener);

		this.newTweetsListView = (ListView)this.socialFragmentLinearLayout.findViewById(R.id.tweetsListView);
		// The fragment's onScrollStateChanged triggers paging for whichever feed tab is selected.
		this.newTweetsListView.setOnScrollListener(this);

		this.facebookWebView = (WebView)this.socialFragmentLinearLayout.findViewById(R.id.facebookWebView);
		this.facebookWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				view.loadUrl(url);


				return false;
			}

		});


		this.facebookTabButton = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.facebookButton);
		this.facebookTabButton.setOnClickListener(this.socialButtonsClickListener);

		this.twitterTabButton = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.twitterButton);
		this.twitterTabButton.setOnClickListener(this.socialButtonsClickListener);

		this.twitterAlphaView = (LinearLayout)this.socialFragmentLinearLayout.findViewById(R.id.twitterAlphaView);
		this.twitterProgressBar = (ProgressBar)this.socialFragmentLinearLayout.findViewById(R.id.twitterProgressBar);
		// Consumes every touch, so while the full-load overlay is visible the list below it cannot
		// be scrolled or tapped.
		this.twitterAlphaView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});

		// This is the small paging spinner, separate from the full-load overlay and spinner above.
		this.newTweetsProgressBar = (ProgressBar)this.socialFragmentLinearLayout.findViewById(R.id.newTweetsFrameLayout);

		this.twitterWindow = (RelativeLayout)this.socialFragmentLinearLayout.findViewById(R.id.twitterWindow);
		this.facebookWindow = (RelativeLayout)this.socialFragmentLinearLayout.findViewById(R.id.facebookWindow);

		this.twitterSearchView = (SearchView)this.socialFragmentLinearLayout.findViewById(R.id.twitterSearchView);
		this.twitterSearchView.setOnQueryTextListener(this.twitterSearchOnQueryTextListener);

		this.facebookBackButton = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.facebookBack);
		this.facebookBackButton.setOnClickListener(this.facebookButtonsClickListener);

		this.facebookForwardButton = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.facebookForward);
		this.facebookForwardButton.setOnClickListener(this.facebookButtonsClickListener);

		this.facebookHomeButton = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.facebookHome);
		this.facebookHomeButton.setOnClickListener(this.facebookButtonsClickListener);

		this.facebookRefreshButton = (ImageButton)this.socialFragmentLinearLayout.findViewById(R.id.facebookRefresh);
		this.facebookRefreshButton.setOnClickListener(this.facebookButtonsClickListener);

		this.facebookNotFoundTextView = (TextView)this.socialFragmentLinearLayout.findViewById(R.id.facebookNotFoundTextView);

		// Each adapter receives this fragment as its third argument; onHashTagClicked relies on
		// that.
		this.userTimelineAdapter = new UserListAdapter(this.userTimelineList, this.activity, this);
		this.homeTimelineAdapter = new UserListAdapter(this.homeTimelineList, this.activity, this);
		this.searchResultsAdapter = new UserListAdapter(this.searchResultsList, this.activity, this);

		// Requires CoreMainActivity.currentAiring to be set before onCreate. Its program title
		// becomes both the search query and the search hint.
		this.searchQuery = CoreMainActivity.currentAiring.getProgram().getTitle();
		this.initializeSearch(searchQuery);

		PrepareRequestTokenActivity.setOnTwitterLoggedInListener(this);
		// Start state: Twitter window shown, search tab selected, web home button marked selected.
		this.toggleSocialTabButtons(false, true);
		this.toggleTwitterButtons(true, false, false);
		this.facebookHomeButton.setSelected(true);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

		// Must follow the prefs assignment, because the auth check and every load read prefs.
		this.checkTwitter();
		
		// Created after the views exist; facebookButtonsClickListener and the Facebook login
		// prompt dereference this handler when tapped.
		this.facebookHandler = new FacebookHandler(this.activity, this);
		this.facebookHandler.searchInFacebook();

		this.socialInitialized = true;
	}

	private OnClickListener exitTweetLayoutClicklistener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			SocialFragment.this.hideTwitterSendLayout();
			SocialFragment.this.closeVirtualKeyboard(SocialFragment.this.tweetText);

		}
	};

	/**
	 * The text is read before hideTwitterSendLayout runs, because that method clears the field.
	 */
	private OnClickListener sendTweetClicklistener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			SocialFragment.this.sendTweet(tweetText.getText().toString());
			SocialFragment.this.hideTwitterSendLayout();
			SocialFragment.this.closeVirtualKeyboard(SocialFragment.this.tweetText);

		}
	};

	/**
	 * Shows how many characters remain out of 140. For example, 100 typed characters display "40";
	 * above 140 the count goes negative.
	 */
	TextWatcher watcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {


		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int charactersLeft = 140 - SocialFragment.this.tweetText.length();
			SocialFragment.this.tweetTextCount.setText(charactersLeft + "");
		}

	};

	/**
	 * Does nothing until the handler has a page link; clearWebPage sets that link to null. Any
	 * handled tap clears the home button's selected state. Refresh reloads the web view's current
	 * URL.
	 */
	private OnClickListener facebookButtonsClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String pageLinkUrl = SocialFragment.this.facebookHandler.getPageLikeLink();
			if(pageLinkUrl == null){
				return;
			}
			SocialFragment.this.facebookHomeButton.setSelected(false);
			if(v == SocialFragment.this.facebookBackButton){
				SocialFragment.this.facebookWebView.goBack();

			}else if(v == SocialFragment.this.facebookForwardButton){
				SocialFragment.this.facebookWebView.goForward();

			}else if(v == SocialFragment.this.facebookHomeButton){
				if(pageLinkUrl != null){
					SocialFragment.this.facebookWebView.loadUrl(pageLinkUrl);
				}else{
					SocialFragment.this.facebookWebView.loadUrl("about:blank");
				}
				Log.d("Facebook", "pageLikeLink = " + pageLinkUrl);

			}else if(v == SocialFragment.this.facebookRefreshButton){
				Log.d("Facebook", "facebookWebView.getUrl() = " + SocialFragment.this.facebookWebView.getUrl());
				SocialFragment.this.facebookWebView.loadUrl(SocialFragment.this.facebookWebView.getUrl());
			}

		}
	};

	/**
	 * Tapping an unselected feed tab just swaps in that feed's cached adapter. Tapping the
	 * selected tab reloads the feed. In both cases the tab selection is updated, then
	 * checkProgressBar sets both spinners from that feed's flags, since a load may still be
	 * running in the background.
	 */
	private OnClickListener twitterClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {

			if(v == SocialFragment.this.twitterSearchTab){
				if(v.isSelected()){
					//selecting the tab again reloads the search for the current program
					SocialFragment.this.initializeSearch(CoreMainActivity.currentAiring.getProgram().getTitle());
					// Runs with the program title just set by initializeSearch, not with any query
					// the user typed.
					SocialFragment.this.retrieveSearchTweets();

				} else{
					SocialFragment.this.newTweetsListView.setAdapter(SocialFragment.this.searchResultsAdapter);
				}

				SocialFragment.this.toggleTwitterButtons(true, false, false);
				SocialFragment.this.checkProgressBar(v);

			}else if(v == SocialFragment.this.twitterUserTimeLinetab){
				if(v.isSelected()){
					//selecting the tab again reloads the user timeline
					SocialFragment.this.retrieveUserTimeline();

				}else{
					SocialFragment.this.newTweetsListView.setAdapter(SocialFragment.this.userTimelineAdapter);
				}

				SocialFragment.this.toggleTwitterButtons(false, true, false);
				SocialFragment.this.checkProgressBar(v);

			}else if(v == SocialFragment.this.twitterHomeTimelineTab){
				if(v.isSelected()){
					//selecting the tab again reloads the home timeline
					SocialFragment.this.retrieveHomeTimeline();

				}else{
					SocialFragment.this.newTweetsListView.setAdapter(SocialFragment.this.homeTimelineAdapter);
				}

				SocialFragment.this.toggleTwitterButtons(false, false, true);
				SocialFragment.this.checkProgressBar(v);

			}else if(v == SocialFragment.this.twitterTweetTab){
				// On phone layouts a dialog is built here. Otherwise the request goes to
				// twitterTweetListener, which must have been set through setTwitterTweetListener
				// first.
				if(CoreMainActivity.isPhoneLayout){
					SocialFragment.this.showTwitterSendLayout();
				}else{
					SocialFragment.this.twitterTweetListener.onSendTweetWindowOpened();
				}

			}

		}
	};

	/**
	 * A null or empty submission keeps the previous query and fetches nothing, but the keyboard is
	 * still closed.
	 */
	private SearchView.OnQueryTextListener twitterSearchOnQueryTextListener = new SearchView.OnQueryTextListener(){
		@Override
		public boolean onQueryTextSubmit(String query) {
			if(query != null && !query.equalsIgnoreCase("")){
				SocialFragment.this.searchQuery = query;
				SocialFragment.this.retrieveSearchTweets();
			}
			//must close the keyboard
			SocialFragment.this.closeVirtualKeyboard(SocialFragment.this.twitterSearchView);
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}

	};

	/**
	 * On phones it registers itself as currFragment and opens the window chosen by
	 * startWithFacebook. It returns the view built in onCreate.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		System.out.println("SocialFragment onCreateView");
		if(CoreMainActivity.isPhoneLayout){
			currFragment = this;
			if(startWithFacebook){
				this.toggleSocialTabButtons(true, false);
			}else{
				this.toggleSocialTabButtons(false, true);
			}
		}

		return this.socialFragmentLinearLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Replaces the search feed with the first page for searchQuery. It returns early while a full
	 * or paging search is running, unless a hashtag tap set hashtagClicked; that flag is cleared
	 * once results are applied.
	 */
	public void retrieveSearchTweets(){
		System.out.println("retrieveSearchTweets");
		if(!this.hashtagClicked){
			if (!SocialFragment.this.twitterSearchFinished || !SocialFragment.this.twitterNewSearchFinished) {
				return;
			}
		}

		SocialFragment.this.twitterSearchFinished = false;
		if(this.twitterSearchTab.isSelected()){
			this.showTwitterProgressBar();
		}

		new Thread(){
			public void run(){

				// Runs on the worker thread and replaces the field with a new list, which setItems
				// receives later on the UI thread.
				SocialFragment.this.searchResultsList = TwitterUtils.searchOnTwitter(SocialFragment.this.activity, 
						SocialFragment.this.prefs, SocialFragment.this.searchQuery,
						0, SocialFragment.RESULTS_PER_PAGE);
				// An empty result leaves searchQueryMaxId unchanged, so the next paging request
				// reuses the previous position.
				if(SocialFragment.this.searchResultsList.size() != 0){
					//This property is used for get more tweets
					SocialFragment.this.searchQueryMaxId =  SocialFragment.this.searchResultsList.get(SocialFragment.this.searchResultsList.size() - 1).getId() -1;
				}
				SocialFragment.this.activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						SocialFragment.this.searchResultsAdapter.setItems(SocialFragment.this.searchResultsList);
						// Any non-empty result proves the account works, so the login prompt is
						// hidden.
						if(SocialFragment.this.searchResultsAdapter.getItems().size() != 0){
							SocialFragment.this.twitterLoginLayout.setVisibility(View.GONE);
						}
						// The list and spinner are updated only when the search tab is still
						// selected. If the user switched tabs meanwhile, checkProgressBar and the
						// tab listener sync them later.
						if(SocialFragment.this.twitterSearchTab.isSelected()){
							SocialFragment.this.newTweetsListView.setAdapter(SocialFragment.this.searchResultsAdapter);
							SocialFragment.this.twitterSearchView.setVisibility(View.VISIBLE);
						}
						SocialFragment.this.twitterSearchFinished = true;
						if(SocialFragment.this.hashtagClicked){
							SocialFragment.this.hashtagClicked = false;
						}
						if(SocialFragment.this.twitterSearchTab.isSelected()){
							SocialFragment.this.hideTwitterProgressBar();
						}
					}

				});
			}
		}.start();
	}

	/**
	 * Appends the next page of search results. Only the paging flag guards it, so it can start
	 * while a full search is still running.
	 */
	private void getMoreSearches(){
		if(!SocialFragment.this.twitterNewSearchFinished){
			return;
		}

		SocialFragment.this.twitterNewSearchFinished = false;
		if(this.twitterSearchTab.isSelected()){
			this.showNewTweetsProgressBar();
		}

		new Thread(){
			public void run(){

				// Uses the position left by the last full or paging load. For example, after a
				// page ending at id 900 this asks from 899.
				final ArrayList<TwitterUser> newUsers = TwitterUtils.searchOnTwitter(SocialFragment.this.activity, 
						SocialFragment.this.prefs, SocialFragment.this.searchQuery, SocialFragment.this.searchQueryMaxId,
						SocialFragment.RESULTS_PER_PAGE);
				if(newUsers.size() != 0){
					SocialFragment.this.searchQueryMaxId = newUsers.get(newUsers.size() - 1).getId() - 1;
				}
				SocialFragment.this.activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// The append happens on the UI thread, just before the adapter is
						// notified.
						SocialFragment.this.searchResultsList.addAll(newUsers);
						SocialFragment.this.searchResultsAdapter.notifyDataSetChanged();
						if(SocialFragment.this.twitterSearchTab.isSelected()){
							SocialFragment.this.hideNewTweetsProgressBar();
						}
						SocialFragment.this.twitterNewSearchFinished = true;
					}

				});
			}
		}.start();
	}

	/**
	 * Same flow as retrieveSearchTweets for the signed-in user's timeline, but without a hashtag
	 * bypass: it never starts while either of this feed's flags is false.
	 */
	public void retrieveUserTimeline(){

		System.out.println("retrieveUserTimeline");
		if (!SocialFragment.this.twitterUserTimelineLoadFinished || !SocialFragment.this.twitterNewUserTimelineLoadFinished) {

			return;
		}
		SocialFragment.this.twitterUserTimelineLoadFinished = false;
		if(this.twitterUserTimeLinetab.isSelected()){
			this.showTwitterProgressBar();
		}

		new Thread(){
			public void run(){

				// Offset 0 requests the newest page. userTimelineMaxId is then reset from the last
				// item of that page.
				SocialFragment.this.userTimelineList = TwitterUtils.getUserTimeline(SocialFragment.this.activity, 
						SocialFragment.this.prefs, 0, SocialFragment.RESULTS_PER_PAGE);
				if(SocialFragment.this.userTimelineList.size() != 0){
					//This property is used for get more tweets
					SocialFragment.this.userTimelineMaxId = SocialFragment.this.userTimelineList.get(SocialFragment.this.userTimelineList.size() - 1).getId() - 1;
				}

				SocialFragment.this.activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						SocialFragment.this.userTimelineAdapter.setItems(SocialFragment.this.userTimelineList);
						if(SocialFragment.this.userTimelineAdapter.getItems().size() != 0){
							SocialFragment.this.twitterLoginLayout.setVisibility(View.GONE);
						}
						if(SocialFragment.this.twitterUserTimeLinetab.isSelected()){
							SocialFragment.this.newTweetsListView.setAdapter(SocialFragment.this.userTimelineAdapter);
						}
						SocialFragment.this.twitterUserTimelineLoadFinished = true;
						if(SocialFragment.this.twitterUserTimeLinetab.isSelected()){
							SocialFragment.this.hideTwitterProgressBar();
						}
					}

				});
			}
		}.start();
	}

	/**
	 * Pages the user timeline from userTimelineMaxId. An empty page leaves the position as it was.
	 */
	private void getMoreUserTimeline(){
		if(!SocialFragment.this.twitterNewUserTimelineLoadFinished){
			return;
		}

		SocialFragment.this.twitterNewUserTimelineLoadFinished = false;
		if(this.twitterUserTimeLinetab.isSelected()){
			this.showNewTweetsProgressBar();
		}

		new Thread(){

			public void run(){

				final ArrayList<TwitterUser> newUsers = TwitterUtils.getUserTimeline(SocialFragment.this.activity, SocialFragment.this.prefs, SocialFragment.this.userTimelineMaxId, SocialFragment.RESULTS_PER_PAGE);
				if(newUsers.size() != 0){
					//This property is used for get more tweets
					SocialFragment.this.userTimelineMaxId = newUsers.get(newUsers.size() - 1).getId() - 1;
				}

				SocialFragment.this.activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						SocialFragment.this.userTimelineList.addAll(newUsers);
						SocialFragment.this.userTimelineAdapter.notifyDataSetChanged();
						if(SocialFragment.this.twitterUserTimeLinetab.isSelected()){
							SocialFragment.this.hideNewTweetsProgressBar();

						}
						SocialFragment.this.twitterNewUserTimelineLoadFinished = true;
					}

				});
			}
		}.start();
	}

	/**
	 * Same flow as retrieveUserTimeline for the home timeline, guarded by this feed's own pair of
	 * flags.
	 */
	public void retrieveHomeTimeline(){

		System.out.println("retrieveHomeTimeline");

		if (!SocialFragment.this.twitterHomeTimelineLoadFinished || !SocialFragment.this.twitterNewHomeTimelineLoadFinished) {
			return;
		}

		SocialFragment.this.twitterHomeTimelineLoadFinished = false;
		if(this.twitterHomeTimelineTab.isSelected()){
			this.showTwitterProgressBar();
		}

		new Thread(){

			public void run(){

				// Offset 0 requests the newest page. homeTimelineMaxId is then reset from the last
				// item.
				SocialFragment.this.homeTimelineList = TwitterUtils.getHomeTimeLine(SocialFragment.this.activity, 
						SocialFragment.this.prefs, 0, SocialFragment.RESULTS_PER_PAGE);
				if(SocialFragment.this.homeTimelineList.size() != 0){
					//This property is used for get more tweets
					SocialFragment.this.homeTimelineMaxId = SocialFragment.this.homeTimelineList.get(SocialFragment.this.homeTimelineList.size() - 1).getId() - 1;
				}

				SocialFragment.this.activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {

						SocialFragment.this.homeTimelineAdapter.setItems(SocialFragment.this.homeTimelineList);
						if(SocialFragment.this.homeTimelineAdapter.getItems().size() != 0){
							SocialFragment.this.twitterLoginLayout.setVisibility(View.GONE);
						}
						if(SocialFragment.this.twitterHomeTimelineTab.isSelected()){
							SocialFragment.this.newTweetsListView.setAdapter(SocialFragment.this.homeTimelineAdapter);
						}
						SocialFragment.this.twitterHomeTimelineLoadFinished = true;
						if(SocialFragment.this.twitterHomeTimelineTab.isSelected()){
							SocialFragment.this.hideTwitterProgressBar();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Pages the home timeline from homeTimelineMaxId and appends on the UI thread.
	 */
	private void getMoreHomeTimeline(){
		if(!SocialFragment.this.twitterNewHomeTimelineLoadFinished){
			return;
		}

		SocialFragment.this.twitterNewHomeTimelineLoadFinished = false;
		if(this.twitterHomeTimelineTab.isSelected()){
			this.showNewTweetsProgressBar();
		}

		new Thread(){

			public void run(){

				final ArrayList<TwitterUser> newUsers = TwitterUtils.getHomeTimeLine(SocialFragment.this.activity, SocialFragment.this.prefs, SocialFragment.this.homeTimelineMaxId, SocialFragment.RESULTS_PER_PAGE);
				if(newUsers.size() != 0){
					//This property is used for get more tweets
					SocialFragment.this.homeTimelineMaxId = newUsers.get(newUsers.size() - 1).getId() - 1;
				}
				SocialFragment.this.activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						SocialFragment.this.homeTimelineList.addAll(newUsers);
						SocialFragment.this.homeTimelineAdapter.notifyDataSetChanged();
						if(SocialFragment.this.twitterHomeTimelineTab.isSelected()){
							SocialFragment.this.hideNewTweetsProgressBar();
						}
						SocialFragment.this.twitterNewHomeTimelineLoadFinished = true;
					}

				});
			}
		}.start();
	}

	public void setTwitterTweetListener(TwitterTweetListener twitterTweetListener){
		this.twitterTweetListener = twitterTweetListener;
	};


	/**
	 * Has the same effect as startWithFacebook() below. onCreateView reads the value only on phone
	 * layouts.
	 */
	public void setStartWithFacebook(boolean startWithFacebook){
		this.startWithFacebook = startWithFacebook;
	}

	/**
	 * The auth check runs off the UI thread. When not authenticated, it starts
	 * PrepareRequestTokenActivity; completion comes back through onTwitterLoggedIn.
	 */
	private void openTwitter(){
		System.out.println("openTwitter()");
		new Thread(){
			public void run(){
				// Check if already authenticated
				if(!TwitterUtils.isAuthenticated(SocialFragment.this.prefs)){
					Intent i = new Intent(SocialFragment.this.activity.getApplicationContext(), PrepareRequestTokenActivity.class);
					SocialFragment.this.startActivity(i);
				}

			}
		}.start();
	}

	/**
	 * When already authenticated, it hides the login prompt and starts all three full loads on the
	 * UI thread. Otherwise it does nothing, and the prompt stays until the user taps it.
	 */
	public void checkTwitter(){
		Log.d("Check", "checkTwitter start");
		new Thread(){
			public void run(){
				// Check if already authenticated
				if(TwitterUtils.isAuthenticated(SocialFragment.this.prefs)){
					SocialFragment.this.activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Log.d("Check", "checkTwitter run");
							SocialFragment.this.twitterLoginLayout.setVisibility(View.GONE);
							SocialFragment.this.retrieveSearchTweets();
							SocialFragment.this.retrieveUserTimeline();
							SocialFragment.this.retrieveHomeTimeline();
														
						}

					});
				}
			}
		}.start();
	}

	/**
	 * Sends the text through TwitterUtils on an AsyncTask background thread. The task result is
	 * always true, and nothing in onPostExecute reads it.
	 */
	public void sendTweet(String tweetText){
		AsyncTask<Void, Void, Boolean> sendTweetTask = new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {

				TwitterUtils.sendTweet(SocialFragment.this.prefs, tweetText);

				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}

		};
		sendTweetTask.execute();
	}

	/**
	 * Stores the input manager in keyboard whenever activity exists. If activity is null, a
	 * manager stored earlier is used; if there is none, nothing happens.
	 */
	public void closeVirtualKeyboard(View currentEditText){
		if(this.activity != null){
			this.keyboard =(InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if(this.keyboard != null){
			this.keyboard.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
		}
	}

	public boolean isSocialInitialized(){
		return this.socialInitialized;
	}

	/**
	 * The overlay and spinner are used for full loads. The separate newTweetsProgressBar bar below
	 * is used for paging.
	 */
	public void showTwitterProgressBar(){
		this.twitterAlphaView.setVisibility(View.VISIBLE);
		this.twitterProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the overlay's layout space, so hiding and showing it does not shift the
	 * list.
	 */
	public void hideTwitterProgressBar(){
		this.twitterAlphaView.setVisibility(View.INVISIBLE);
		this.twitterProgressBar.setVisibility(View.INVISIBLE);
	}

	public void showNewTweetsProgressBar(){
		this.newTweetsProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideNewTweetsProgressBar(){
		this.newTweetsProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * clearTweets runs first so that all flags are true before checkTwitter; otherwise loads still
	 * marked as running would make the new full loads return early.
	 */
	public void clearSocial(){
		Log.d("Social", "Cleared");
		this.clearTweets();
		this.initializeSearch(CoreMainActivity.currentAiring.getProgram().getTitle());
		this.checkTwitter();
		this.setSearchText(CoreMainActivity.currentAiring.getProgram().getTitle());
		this.toggleSocialTabButtons(false, true);
		this.toggleTwitterButtons(true, false, false);
		this.clearWebPage();
		this.facebookHandler.searchInFacebook();
		
		// Later recreations of the view open the Twitter window unless startWithFacebook is
		// requested again.
		this.startWithFacebook = false;
	}

	/**
	 * Empties all three lists in place and notifies each adapter. It then forces every flag true,
	 * so the next full loads can start at once.
	 */
	public void clearTweets(){
		this.searchResultsList.clear();
		this.userTimelineList.clear();
		this.homeTimelineList.clear();
		this.searchResultsAdapter.notifyDataSetChanged();
		this.userTimelineAdapter.notifyDataSetChanged();
		this.homeTimelineAdapter.notifyDataSetChanged();
		this.twitterSearchFinished = true;
		this.twitterHomeTimelineLoadFinished = true;
		this.twitterUserTimelineLoadFinished = true;
		this.twitterNewSearchFinished = true;
		this.twitterNewHomeTimelineLoadFinished = true;
		this.twitterNewUserTimelineLoadFinished = true;
	}

	/**
	 * Clearing the page link turns the Facebook navigation buttons into no-ops until the handler
	 * supplies a new link. clearHistory keeps Back from returning to the previous page.
	 */
	public void clearWebPage(){
		this.facebookHandler.setPageLikeLink(null);
		this.facebookWebView.clearHistory();
		this.facebookWebView.loadUrl("about:blank");
		this.facebookHomeButton.setSelected(true);
	}

	/**
	 * Changes only the hint, not the query that searches use.
	 */
	public void setSearchText(String text){
		if(this.twitterSearchView != null){
			this.twitterSearchView.setQueryHint(text);
		}

	}

	/**
	 * Sets the query used by later searches and clears any typed text, so the hint shows the new
	 * query. The view checks let it be called safely before onCreate has found the search view.
	 */
	public void initializeSearch(String query){
		this.searchQuery = query;
		if(this.twitterSearchView != null){
			this.twitterSearchView.setQuery("", false);
			this.twitterSearchView.setQueryHint(this.searchQuery);
		}
	}

	public void clearSearchFocus(){
		if(this.twitterSearchView != null){
			this.twitterSearchView.clearFocus();
		}
	}

	public void toggleSocialTabButtons(boolean facebook, boolean twitter){
		// Guarded so a call before onCreate has built the views does nothing.
		if(this.facebookTabButton != null && this.twitterTabButton != null && this.facebookWindow != null && this.twitterWindow != null){
			this.facebookTabButton.setSelected(facebook);
			this.twitterTabButton.setSelected(twitter);
			// GONE, not INVISIBLE, so the visible window takes all the space.
			this.facebookWindow.setVisibility(facebook ? View.VISIBLE : View.GONE);
			this.twitterWindow.setVisibility(twitter ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Unlike toggleSocialTabButtons it has no null checks, so it needs onCreate to have run. Every
	 * caller passes exactly one true value, so exactly one feed tab is selected.
	 */
	public void toggleTwitterButtons(boolean search, boolean user, boolean home){
		this.twitterSearchTab.setSelected(search);
		this.twitterUserTimeLinetab.setSelected(user);
		this.twitterHomeTimelineTab.setSelected(home);
		if(search){
			this.twitterSearchView.setVisibility(View.VISIBLE);
		}else{
			this.twitterSearchView.setVisibility(View.GONE);
		}
	}

	public void startWithFacebook(){
		this.startWithFacebook = true;
	}

	/**
	 * Each spinner is shown only while the matching flag of the given tab's feed is false. For
	 * example, returning to the home tab mid-load shows the overlay again, and it is hidden after
	 * the load finishes.
	 */
	private void checkProgressBar(View v){
		if(v == this.twitterSearchTab){

			if(this.twitterSearchFinished){
				this.hideTwitterProgressBar();
			}else{
				this.showTwitterProgressBar();
			}

			if(this.twitterNewSearchFinished){
				this.hideNewTweetsProgressBar();
			}else{
				this.showNewTweetsProgressBar();
			}


		}else if(v == this.twitterUserTimeLinetab){

			if(this.twitterUserTimelineLoadFinished){
				this.hideTwitterProgressBar();
			}else{
				this.showTwitterProgressBar();
			}

			if(this.twitterNewUserTimelineLoadFinished){
				this.hideNewTweetsProgressBar();
			}else{
				this.showNewTweetsProgressBar();
			}

		}else if(v == this.twitterHomeTimelineTab){

			if(this.twitterHomeTimelineLoadFinished){
				this.hideTwitterProgressBar();
			}else{
				this.showTwitterProgressBar();
			}

			if(this.twitterNewHomeTimelineLoadFinished){
				this.hideNewTweetsProgressBar();
			}else{
				this.showNewTweetsProgressBar();
			}
		}
	}

	/**
	 * Builds a new dialog and new views on every call, prefills the tweet with a localized message
	 * plus the program title, and shows the remaining count. It also sets the fields that
	 * hideTwitterSendLayout and the send listener use.
	 */
	private void showTwitterSendLayout(){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {

				LayoutInflater inflater = (LayoutInflater) SocialFragment.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View twitterSendTweetLayout = inflater.inflate(R.layout.fragment_detail_twitter_page, null);

				SocialFragment.this.exitTweetLayoutImageButton = (ImageButton)twitterSendTweetLayout.findViewById(R.id.exitTweetLayoutImageButton);
				SocialFragment.this.exitTweetLayoutImageButton.setOnClickListener(SocialFragment.this.exitTweetLayoutClicklistener);	

				SocialFragment.this.tweetText = (EditText)twitterSendTweetLayout.findViewById(R.id.tweetText);
				SocialFragment.this.tweetText.addTextChangedListener(SocialFragment.this.watcher);
				SocialFragment.this.sendTweetImageButton = (ImageButton)twitterSendTweetLayout.findViewById(R.id.sendTweetImageButton);
				SocialFragment.this.sendTweetImageButton.setOnClickListener(SocialFragment.this.sendTweetClicklistener);
				SocialFragment.this.tweetTextCount = (TextView)twitterSendTweetLayout.findViewById(R.id.tweetTextCount);
				//set the tweet text
				SocialFragment.this.tweetText.setText(SocialFragment.this.activity.getResources().getString(R.string.twitter_tweet_msg2) + " " + CoreMainActivity.currentAiring.getProgram().getTitle());
				int charactersLeft = 140 - SocialFragment.this.tweetText.length();
				SocialFragment.this.tweetTextCount.setText(charactersLeft + "");



				SocialFragment.this.tweetDialog = new Dialog(SocialFragment.this.activity);

				SocialFragment.this.tweetDialog.setCanceledOnTouchOutside(true);

				SocialFragment.this.tweetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				SocialFragment.this.tweetDialog.setContentView(twitterSendTweetLayout); 
				SocialFragment.this.tweetDialog.show(); 

				// Sizing happens after show(). For example, a 1080 by 1920 screen gives a dialog
				// of 810 by 1344.
				SocialFragment.this.tweetDialog.getWindow().setLayout((int)(CoreMainActivity.REAL_SCREEN_WIDTH * 0.75f),
						(int)(CoreMainActivity.REAL_SCREEN_HEIGHT * 0.7f));



			}
		});
	}

	/**
	 * Needs showTwitterSendLayout to have run first, because tweetText and tweetDialog are only
	 * assigned there.
	 */
	private void hideTwitterSendLayout(){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				SocialFragment.this.tweetText.setText("");
				SocialFragment.this.tweetDialog.dismiss();
				SocialFragment.this.closeVirtualKeyboard(SocialFragment.this.tweetText);
			}
		});
	}

	/**
	 * Hides the prompt at once, then waits 2000 ms before starting the three full loads on the UI
	 * thread.
	 */
	@Override
	public void onTwitterLoggedIn() {
		this.twitterLoginLayout.setVisibility(View.GONE);  
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				SocialFragment.this.retrieveSearchTweets();
				SocialFragment.this.retrieveUserTimeline();
				SocialFragment.this.retrieveHomeTimeline();
			}

		}, 2000);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Only one feed tab is ever selected, so at most one of the three paging calls below runs.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page loads when scrolling stops with the last row
		// visible. For example, with 12 rows the last visible position must be at least 11. With
		// an empty list the bound is -1, so any stop qualifies.
		if (scrollState == SCROLL_STATE_IDLE && this.newTweetsListView.getLastVisiblePosition() >= this.newTweetsListView.getCount() - 1) {

			if(this.twitterUserTimeLinetab.isSelected()){
				this.getMoreUserTimeline();
			}
			if(this.twitterHomeTimelineTab.isSelected()){
				this.getMoreHomeTimeline();
			}
			if(this.twitterSearchTab.isSelected()){
				this.getMoreSearches();
			}


		}

	}

	/**
	 * hashtagClicked is set before retrieveSearchTweets so the search starts even if another
	 * search is running. The adapter is detached so old results vanish while loading. Afterwards
	 * the paging flag is forced true and its spinner hidden, so scrolling the new results can page
	 * at once.
	 */
	@Override
	public void onHashTagClicked(String query) {
		System.out.println("Hashtagh clicked with " + query);
		this.hashtagClicked = true;
		this.searchQuery = query;
		this.twitterSearchView.setQuery(this.searchQuery, false);
		this.newTweetsListView.setAdapter(null);
		this.toggleTwitterButtons(true, false, false);
		this.checkProgressBar(this.twitterSearchTab);
		this.retrieveSearchTweets();
		this.twitterNewSearchFinished = true;
		this.hideNewTweetsProgressBar();
	}

	@Override
	public void onFacebookLoggedIn() {
		// After login the handler searches again for the page to show.
		this.facebookLoginLayout.setVisibility(View.GONE);
		this.facebookHandler.searchInFacebook();
	}

	@Override
	public void onSessionValid() {
		this.facebookLoginLayout.setVisibility(View.GONE);
	}

	@Override
	public void onFacebookPageObtained(boolean has_account) {
		//if a page was found the error message is hidden, otherwise it is shown
		if(has_account){
			this.facebookNotFoundTextView.setVisibility(View.INVISIBLE);
		}else{
			// The not-found message is a format string with the program title inserted.
			this.facebookNotFoundTextView.setText(String.format(this.activity.getResources().getString(R.string.facebook_page_not_found),
					CoreMainActivity.currentAiring.getProgram().getTitle()));
			this.facebookNotFoundTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageCanBeLoaded(String url) {
		// These settings are applied before loadUrl, so the first load of the page already has
		// JavaScript and the app cache enabled.
		WebSettings settings = this.facebookWebView.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		this.facebookWebView.setScrollbarFadingEnabled(false);
		this.facebookWebView.setHorizontalScrollBarEnabled(false);
		this.facebookWebView.setVerticalScrollBarEnabled(false);
		this.facebookWebView.loadUrl(url);
	}

}
