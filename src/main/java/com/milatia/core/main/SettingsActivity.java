/*
 * Builds the settings screen from R.xml.smartsettings, shows the app's version name and opens a
 * channel editor from the "edit_channels" entry. The editor chosen depends first on
 * ChannelSourceHandler.usingSatelliteChannels and then on whether the connected TV allows channel
 * editing. The entry is disabled when neither holds.
 */
package com.milatia.core.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.bush.milatia.R;
import com.milatia.core.controller.ChannelSourceHandler;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

/**
 * Settings management activity.
 * 
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Triggered when activity is created.
     * 
     * @param savedInstanceState
     *            reference to previous instance of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // Without a connected TV, the user goes back to SearchActivity, with the activities above
        // it cleared. finish() does not end this method, so the rest of onCreate still runs, and
        // the last check tests getTV() for null.
        if ( VSSuperTVCommunicator.getInstance().getTV() == null )
        {
            Intent i = new Intent( this, SearchActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( i );
            finish();
        }

        addPreferencesFromResource( R.xml.smartsettings );

        // If the package lookup fails, version stays null and the summary is set to null.
        String version = null;
        try {
            version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        findPreference( "version" ).setSummary( version );

        Preference edit = findPreference( "edit_channels" );
        edit.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick( Preference preference ) {
                // The satellite flag wins over the TV's setting. When neither applies, the click
                // is consumed without opening anything.
                if (ChannelSourceHandler.usingSatelliteChannels) {
                    Intent intent = new Intent( SettingsActivity.this, EditChannelsActivity.class );
                    startActivity( intent );
                } else if ( VSSuperTVCommunicator.getInstance().getTV().isChannelEditingEnabled() ){
                    Intent intent = new Intent(SettingsActivity.this, EditTVChannelsActivity.class);
                    startActivity( intent );
                }
                return true;
            }
        } );

        if ( VSSuperTVCommunicator.getInstance().getTV() != null && ( !VSSuperTVCommunicator.getInstance().getTV().isChannelEditingEnabled() && !ChannelSourceHandler.usingSatelliteChannels ) ) {
            edit.setEnabled( false );
        }

    }
}
