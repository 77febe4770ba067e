/*
 * Activity base class that passes every base context through LocaleManager's resource update
 * before attaching it, repeats that update after each configuration change, and hands permission
 * results to AppPermission.
 */
package de.bralevel.dashface;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import de.bralevel.dashface.features.AppPermissions.AppPermission;
import de.bralevel.dashface.helper.LocaleManager;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.INSTANCE.updateResources(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super has applied the new configuration, so the locale is set again on top of
        // it.
        LocaleManager.INSTANCE.updateResources(this);
    }
}
