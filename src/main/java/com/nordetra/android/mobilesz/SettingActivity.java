/*
 * Builds the settings screen from the preferences XML resource and opens a login dialog each time
 * the preference keyed LOGIN_SET is clicked.
 */
package com.nordetra.android.mobilesz;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity {
    Preference loginDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        this.loginDlg = findPreference("LOGIN_SET");
        // The key must exist in that XML, since findPreference returns null otherwise.
        this.loginDlg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new LoginDialog(SettingActivity.this, null).ShowLoginDialog();
                // Returning false reports the click as not handled.
                return false;
            }
        });
    }
}
