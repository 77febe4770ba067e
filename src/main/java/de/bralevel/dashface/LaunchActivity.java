/*
 * Entry activity that forwards and then always finishes itself. When it is not the task root, it
 * only relays push intents to RootViewActivity, and only while a root activity exists. Otherwise
 * it opens LoginScreenActivity with the launch extras copied over.
 */
package de.bralevel.dashface;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class LaunchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (!isTaskRoot()) {
            if (intent.hasExtra("IS_PUSH_INTENT") && DashfaceApplication.getInstance().getRootActivity() != null) {
                Intent launchIntent = new Intent(this, RootViewActivity.class);
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    launchIntent.putExtras(extras);
                }

                // With CLEAR_TOP, an existing RootViewActivity in the task is brought forward and
                // the activities above it are removed.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
            finish();
            return;
        }

        Intent launchLogin = new Intent(this, LoginScreenActivity.class);
        if (intent.getExtras() != null) {
            launchLogin.putExtras(intent.getExtras());
        }
        startActivity(launchLogin);
        finish();
    }
}
