/*
 * Shows the TVs that network detection reports, lets the user pick one, and opens CoreMainActivity
 * for it. onResume re-reads the autoconnection preference, registers this activity as the
 * detection listener and starts detection. onTvDetectionStarted clears the list, onTVFound filters
 * and inserts each TV, and onTvDetectionStopped hides the progress bar. previousTV, the last
 * tapped TV, and savedTV, the stored TV shown first when autoconnection is on, decide where a
 * found TV is inserted. A found TV matching savedTV with autoconnection on makes onTVFound stop
 * detection and open the main screen without a tap. isAutoConnectionOn is shared state written by
 * onResume, the refresh button and the item click handler.
 */
package com.milatia.core.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bush.milatia.R;
import com.milatia.core.ui.TVListAdapter;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.TVDetectionListener;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the TVs found on the network and connects to the one the user picks.
 */

public class SearchActivity extends Activity implements TVDetectionListener {
    /**
     * Read from "autoconnection_pref" (default true) in checkSystemPreference and in the item
     * click. onResume sets it to false after a manual pick, and the refresh button does too, so
     * the stored TV is then neither put first in the list nor connected automatically.
     */
    private boolean                      isAutoConnectionOn;
    private final String                 TAG              = "SearchActivity";
    private TVListAdapter                myAdapter;
    /**
     * Passed to TVListAdapter in onCreate. This class reads it in the click handler and in
     * onTvDetectionStopped, but adds rows only through the adapter.
     */
    private ArrayList<TV>                tvList           = new ArrayList<TV>();
    private ListView                     tvListView;
    private AlertDialog.Builder          builder;
    /**
     * Last TV the user tapped. It survives onResume, where it turns autoconnection off, and
     * onTVFound matches its MAC to put a re-found copy at a fixed position.
     */
    protected TV                         previousTV       = null;
    protected TV                         selectedTV;
    protected Intent                     intent;
    /**
     * Set only by displaySavedTV and by onTVFound after re-saving. When non-null with
     * autoconnection on, the stored TV is taken to occupy row 0.
     */
    protected TV                         savedTV          = null;

    /**
     * Built once by showAlertDialog and reused, so the message and title passed on the first call
     * stay for every later call.
     */
    private AlertDialog                  wifiConnectionAlertDialog;

    private ProgressBar                  refreshProgressBar;

    private AdapterView.OnItemClickListener listViewClickListener     = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
            // Selection marks are cleared before any check, so a rejected click leaves no row
            // highlighted.
            for ( TV tvSelect : tvList ) {
                tvSelect.setSelected( false );
            }

            // Reachability is checked before the selection changes or detection stops, so an
            // unreachable network leaves the scan running.
            if ( !VSSuperTVCommunicator.getInstance().checkReachability() ) {
                showAlertDialog( R.string.message_wifiError, R.string.connectionProblem );
                return;
            }

            selectedTV = myAdapter.getItem( position );
            selectedTV.setSelected( true );
            previousTV = myAdapter.getItem( position );
            myAdapter.notifyDataSetChanged();

            // Stopping detection here means no further onTVFound callbacks reorder the list behind
            // the dialog or the next screen.
            VSSuperTVCommunicator.getInstance().stopDetectTvs( false );

            final Intent intent = new Intent( SearchActivity.this, CoreMainActivity.class );

            // An incompatible TV only gets a notice; the user stays here with detection stopped
            // until refresh or the next onResume starts it again.
            if (!selectedTV.isMilaTiaCompatible()) {
                // this TV is not compatible with SC, inform user and return
                AlertDialog.Builder builder = new AlertDialog.Builder( SearchActivity.this );
                builder.setMessage( getString( R.string.select_not_compatible_tv ) ).setCancelable( false )
                        .setTitle(R.string.select_not_compatible_tv_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                            }
                        }).show();
                return;
            }

            // The preference is read again because onResume or refresh may have forced
            // isAutoConnectionOn to false for this session.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( SearchActivity.this );
            isAutoConnectionOn = sharedPref.getBoolean( "autoconnection_pref", true );

            // With autoconnection on, the user chooses. Yes also stores the TV through saveTV, and
            // No only connects this time; both set the TV on the communicator and open
            // CoreMainActivity for a result.
            if ( VSSuperTVCommunicator.getInstance().checkReachability() && isAutoConnectionOn ) {

                AlertDialog alertDialog = new AlertDialog.Builder( SearchActivity.this ).create();
                alertDialog.setTitle( R.string.connect_to_tv );
                alertDialog.setMessage( getString( R.string.alert_same_tv ));
                alertDialog.setButton( getString( R.string.yes ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface di, int i ) {
                        selectedTV.saveTV( SearchActivity.this );
                        VSSuperTVCommunicator.getInstance().setTV( selectedTV );
                        startActivityForResult(intent, 0);

                    }
                } );
                alertDialog.setButton2( getString( R.string.no ), new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface di, int i ) {
                        VSSuperTVCommunicator.getInstance().setTV( selectedTV );
                        startActivityForResult(intent, 0);

                    }
                } );
                alertDialog.show();

            } else {
                // Reached when checkReachability() reports false or autoconnection is off; the TV
                // is set even when no screen opens. Example: reachable with autoconnection off
                // opens the main screen, while unreachable with an online TV only sets the TV.
                VSSuperTVCommunicator.getInstance().setTV( selectedTV );

                if ( VSSuperTVCommunicator.getInstance().checkReachability() || !selectedTV.isOnline() ) {

                    startActivityForResult( intent, 0 );

                }
            }

        }

    };

    private View.OnClickListener      buttonListener   = new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
            switch ( v.getId() ) {
                case R.id.refreshButton:
                    // Refresh turns autoconnection off for this session, so the restarted scan
                    // neither puts the stored TV first nor opens it automatically. The next
                    // onResume restores it from the preference unless previousTV is set.
                    isAutoConnectionOn = false;

                    // Stopping before starting restarts a scan that may still be running.
                    VSSuperTVCommunicator.getInstance().stopDetectTvs( false );
                    VSSuperTVCommunicator.getInstance().startDetectTVs();

                    if ( !VSSuperTVCommunicator.getInstance().checkReachability() ) {
                        showAlertDialog( R.string.message_wifiError, R.string.connectionProblem );
                    }
                    break;

                case R.id.demoButton:
                    // Demo mode connects to a new DemoTV and opens the main screen with
                    // startActivity, not for a result as a real pick does.
                    VSSuperTVCommunicator.getInstance().stopDetectTvs( false );
                    selectedTV = new DemoTV();
                    VSSuperTVCommunicator.getInstance().setTV( selectedTV );
                    final Intent intent = new Intent( SearchActivity.this, CoreMainActivity.class );
                    startActivity( intent );
                    break;

            }

        }

    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        System.out.println(TAG + " onCreate");

        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        setContentView( R.layout.activity_search_with_demo );

        refreshProgressBar = (ProgressBar) findViewById( R.id.refreshProgressBar );

        tvListView = (ListView) findViewById( R.id.tvSearchList );
        tvListView.setOnItemClickListener( listViewClickListener );
        myAdapter = new TVListAdapter( tvList, this );
        tvListView.setAdapter( myAdapter );

        findViewById( R.id.refreshButton ).setOnClickListener( buttonListener );
        findViewById( R.id.demoButton ).setOnClickListener( buttonListener );

        // The "no TV" dialog is prepared once here and shown from onTvDetectionStopped.
        builder = new AlertDialog.Builder( this );
        builder.setMessage( getString( R.string.no_tv ) ).setCancelable( false ).setNeutralButton( R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                    }
                } );

        // Called at creation, so the demo button survives only if one of the four views it needs
        // is missing from the layout.
        removeDemoButton();
        if ( !VSSuperTVCommunicator.getInstance().checkReachability() ) {
            showAlertDialog( R.string.message_wifiError, R.string.connectionProblem );
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        System.out.println(TAG + " onResume");

        // The flag is reset from the preference on each resume; a previous pick then overrides it
        // to false.
        checkSystemPreference();
        if ( previousTV != null ) {
            isAutoConnectionOn = false;
        }

        // The stored TV is put first before detection starts, so it leads the list while the scan
        // runs.
        if ( VSSuperTVCommunicator.getSavedTV( this ) != null ) {
            if ( isAutoConnectionOn ) {
                displaySavedTV();
            }
        }

        // init and listener registration come before startDetectTVs so the first callbacks reach
        // this activity.
        VSSuperTVCommunicator.getInstance().init(SearchActivity.this);
        VSSuperTVCommunicator.getInstance().setTVDetectionListener( SearchActivity.this );
        VSSuperTVCommunicator.getInstance().startDetectTVs();

    }

    @Override
    protected void onPause() {
        super.onPause();

        System.out.println(TAG + " onPause");

        // Detection stops while paused, so callbacks do not arrive while another screen is shown.
        VSSuperTVCommunicator.getInstance().stopDetectTvs( false );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.out.println(TAG + " onDestroy");
    }

    /**
     * Loads the stored TV into savedTV and inserts it at index 0. onResume and
     * onTvDetectionStarted call it, the latter right after clearing the list.
     */
    private void displaySavedTV() {
        savedTV = VSSuperTVCommunicator.getSavedTV( this );

        myAdapter.addAtPosition( savedTV, 0 );
        myAdapter.notifyDataSetChanged();

        removeDemoButton();
    }

    /**
     * Removes the demo button and both side bars from their parents and centres the refresh bar.
     * It does nothing unless all four views are found; after one removal findViewById no longer
     * finds them, so later calls do nothing.
     */
    private void removeDemoButton() {
        View demo = findViewById( R.id.demoButton );
        View refreshLeft = findViewById( R.id.refreshBarLeft );
        View refreshRight = findViewById( R.id.refreshBarRight );
        LinearLayout refreshBar = (LinearLayout) findViewById( R.id.refreshBar );

        if ( demo != null && refreshLeft != null && refreshRight != null && refreshBar != null ) {
            ((ViewGroup) demo.getParent()).removeView( demo );
            ((ViewGroup) refreshLeft.getParent()).removeView( refreshLeft );
            ((ViewGroup) refreshRight.getParent()).removeView( refreshRight );
            refreshBar.setBackgroundResource( R.drawable.tv_select_refresh_bar );
            refreshBar.setGravity( Gravity.CENTER );
        }

    }

    public void checkSystemPreference() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        isAutoConnectionOn = sharedPref.getBoolean( "autoconnection_pref", true );

    }

    /**
     * Posts to the UI thread, so callers on any thread can use it.
     */
    private void showAlertDialog(final int message, final int title) {
        runOnUiThread( new Runnable() {

            @Override
            public void run() {
                if ( wifiConnectionAlertDialog == null ) {
                    wifiConnectionAlertDialog = new AlertDialog.Builder( SearchActivity.this ).setMessage( message )
                            .setCancelable( false ).setTitle( title ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int id ) {

                                }
                            } ).setNegativeButton( R.string.openWifi, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    startActivity(new Intent( Settings.ACTION_WIFI_SETTINGS));
                                }
                            } )
                            .create();
                }

                // The isShowing check keeps repeated failures from stacking the same dialog.
                if ( !wifiConnectionAlertDialog.isShowing() ) {
                    wifiConnectionAlertDialog.show();
                }

            }
        } );
    }

    @Override
    public void onTvDetectionStopped( boolean noTVFound ) {
        refreshProgressBar.setVisibility( View.INVISIBLE );

        // The "no TV" dialog appears only when the callback reports none found and tvList is also
        // empty.
        if ( noTVFound && tvList.size() == 0 ) {
            builder.show();
        }

    }

    @Override
    public void onTvDetectionStarted() {
        // Clearing first and then re-adding the stored TV keeps it at index 0 for each new scan.
        myAdapter.clearItemList();

        if ( VSSuperTVCommunicator.getSavedTV( this ) != null ) {
            if ( isAutoConnectionOn ) {
                displaySavedTV();
            }
        }
        refreshProgressBar.setVisibility( View.VISIBLE );

    }

    @Override
    public int onTVFound( TV tv ) {

        if ( tv.getMacAddress() == null ) // skip TVs without a MAC address
        {
            return 0;
        }

        // Keeps only TVs whose name, upper-cased with the English locale, contains the brand word
        // after one of three removals: underscores, " and ", or " AND ". Each removal is tried on
        // its own, so a name that needs two kinds of removal to match is skipped. Example: a name
        // with underscores between the brand word's letters passes the first test.
        if( !( tv.getName().replace("_", "").toUpperCase(Locale.ENGLISH).contains("Bush".toUpperCase(Locale.ENGLISH)) || tv.getName().replace(" and ", "").toUpperCase(Locale.ENGLISH).contains("Bush".toUpperCase(Locale.ENGLISH)) || tv.getName().replace(" AND ", "").toUpperCase(Locale.ENGLISH).contains("Bush".toUpperCase(Locale.ENGLISH)) )){
            return 0;
        }

        final String macAddress = tv.getMacAddress();
        // Tracks whether the TV was already inserted at a fixed index, so it is not also appended
        // at the end.
        boolean placedAtPosition = false;

        if ( previousTV != null ) {

            // A TV matching the user's earlier pick is added at a fixed position and marked
            // selected. It is not appended again at the end like the other TVs.
            if ( previousTV.getMacAddress().equalsIgnoreCase( macAddress ) ) {

                tv.setSelected( true );
                // Index 1 when the stored TV holds index 0 (savedTV set and autoconnection on),
                // otherwise index 0. Example: autoconnection off puts the re-found pick first.
                if ( savedTV != null && isAutoConnectionOn ) {
                    myAdapter.addAtPosition( tv, 1 );
                } else {
                    myAdapter.addAtPosition( tv, 0 );
                }
                placedAtPosition = true;
            }
        }

        if ( savedTV != null ) {
            if ( macAddress != null ) {
                // The MAC comparison is case-sensitive here, while the previousTV match above
                // ignores case.
                if ( savedTV.getMacAddress().equals( macAddress ) ) {
                    if ( isAutoConnectionOn ) {

                        // The stored row is replaced by the fresh instance, marked online and for
                        // auto-connect, and saved again. savedTV is then reloaded from storage.
                        myAdapter.updateSavedTV( tv );
                        tv.setOnline( true );
                        tv.setAutoConnect( true );
                        tv.saveTV( this );
                        savedTV = VSSuperTVCommunicator.getSavedTV( this );
                        if ( isAutoConnectionOn ) {

                            // Auto-connect takes over as if the user had tapped this TV: detection
                            // stops, the TV is set and the main screen opens.
                            previousTV = tv;
                            previousTV.setSelected( true );
                            VSSuperTVCommunicator.getInstance().stopDetectTvs(false);
                            VSSuperTVCommunicator.getInstance().setTV( tv );
                            Intent intent = new Intent(this, CoreMainActivity.class);
                            startActivity( intent );
                        }
                    }

                }
            }

        }

        // TVs not placed above are appended. A stored-TV match is appended too, unless it was also
        // the previous pick.
        if ( !placedAtPosition ) {
            myAdapter.add( tv );
        }
        myAdapter.notifyDataSetChanged();

        // Every path returns 0, whether the TV was skipped or listed.
        return 0;

    }

}
