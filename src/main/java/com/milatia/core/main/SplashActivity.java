/*
 * Shows a splash screen for two seconds while TV detection runs, then picks the next screen.
 * onCreate reads the autoconnection preference and the stored TV, starts detection with this
 * activity as listener, and starts a timer whose onFinish does the routing. onTVFound may replace
 * savedTV with the freshly found instance of the stored TV, which the routing then uses. In order:
 * no network opens SearchActivity; a stored TV with autoconnection opens CoreMainActivity with it;
 * any found TVs open SearchActivity; otherwise a DemoTV opens CoreMainActivity.
 */
package com.milatia.core.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.bush.milatia.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.welderia.supertvcommunicator.DemoTV;
import com.welderia.supertvcommunicator.TV;
import com.welderia.supertvcommunicator.TVDetectionListener;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

/**
 * This class is used to display Splash Screen and perform auto connection.
 * Shows a basic splash screen, and at the same time searches for TVs in background.
 * Afterwards it continues with the saved TV if auto connection is on, shows the
 * TV Search if TVs were found, or starts demo mode otherwise.
 */
public class SplashActivity extends Activity implements TVDetectionListener {

    private final String TAG = "SplashActivity";
    
    private boolean isAutoConnectionOn;
    protected TV      savedTV = null;
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        Log.d(TAG, "onCreate");

        // Crashlytics crash reporting starts only when the application's package name equals this
        // literal.
        if( this.getApplication().getPackageName().equals("com.welderia.milatia")){
            Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        isAutoConnectionOn = sharedPref.getBoolean( "autoconnection_pref", true );

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE);
        setContentView(R.layout.activity_splash);

        // The stored TV is read before detection starts, so a replacement made in onTVFound is not
        // overwritten by this line.
        savedTV = VSSuperTVCommunicator.getSavedTV( this );

        VSSuperTVCommunicator.getInstance().init(this);
        VSSuperTVCommunicator.getInstance().setTVDetectionListener( this );
        VSSuperTVCommunicator.getInstance().startDetectTVs();

        // Runs 2000 ms and ticks every 500 ms; the ticks do nothing, and only onFinish acts.
        timer = new CountDownTimer( 2000, 500 ) {

            public void onTick( long millisUntilFinished ) {
            }

            public void onFinish() {
                // The screen may already be closing, for example after the user leaves, so nothing
                // is started then.
                if ( isFinishing() )
                    return;
                
                Intent intent = new Intent();

                if ( !isNetworkAvailable() ) {
                    intent = new Intent( SplashActivity.this, SearchActivity.class );
                } else {
                    boolean hasSavedTV = savedTV != null;
                    if ( hasSavedTV && isAutoConnectionOn ) {
                        Log.d(TAG, "go to main with saved TV(" + savedTV.getIpAddress() + ")");
                        Log.d(TAG, "saved tv is online : " + savedTV.isOnline());
                        VSSuperTVCommunicator.getInstance().setTV( savedTV );
                        intent = new Intent( SplashActivity.this, CoreMainActivity.class );
                    } else if ( VSSuperTVCommunicator.getInstance().getFoundTVList().size() > 0 ) {
                        Log.d(TAG, "Starting SearchActivity");
                        intent = new Intent( SplashActivity.this, SearchActivity.class );
                    } else {
                        Log.d(TAG, "Starting demo mode");
                        // start demo mode if there are no tvs
                        VSSuperTVCommunicator.getInstance().setTV( new DemoTV() );
                        intent = new Intent( SplashActivity.this, CoreMainActivity.class );
                    }
                }
                startActivity( intent );
                // Finishing keeps the splash screen off the back stack.
                finish();
            }

        }.start();
    }


    @Override
    protected void onPause() {
        // Detection stops before the activity pauses, so callbacks no longer reach a screen that
        // is leaving.
        VSSuperTVCommunicator.getInstance().stopDetectTvs( false );
        super.onPause();

        System.out.println( TAG +  " onPause" );

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed before the timer ends starts no next screen.
        timer.cancel();

        System.out.println( TAG +  " onDestroy" );

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)  getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public int onTVFound( TV tv ) {

        if ( tv.getMacAddress() == null ) { // skip TVs without a MAC address
            return 0;
        }

        // The same name filter as in SearchActivity; TVs that fail it leave savedTV untouched.
        if( !( tv.getName().replace("_", "").toUpperCase(Locale.ENGLISH).contains("Bush".toUpperCase(Locale.ENGLISH)) || tv.getName().replace(" and ", "").toUpperCase(Locale.ENGLISH).contains("Bush".toUpperCase(Locale.ENGLISH)) || tv.getName().replace(" AND ", "").toUpperCase(Locale.ENGLISH).contains("Bush".toUpperCase(Locale.ENGLISH)) )){
            return 0;
        }

        Log.d(TAG, "found TV : " + tv.getIpAddress());
        // We are looking for the saved TV, set the saved one to online
        if ( PreferenceManager.getDefaultSharedPreferences( this ).getString( "tvAddress", "empty" ).equals( tv.getMacAddress() ) ) {
            Log.d(TAG, "set saved TV to online  : " + tv.getIpAddress());
            savedTV = tv;
            savedTV.saveTV( this );
        }
        return 0;
    }
    
    @Override
    public void onTvDetectionStarted() {
        //we're doing nothing when TV detection starts
    }

    @Override
    public void onTvDetectionStopped( boolean canceled ) {
        //we're doing nothing when search finishes
    }

}
