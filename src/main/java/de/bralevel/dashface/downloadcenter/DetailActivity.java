package de.bralevel.dashface.downloadcenter;

import android.os.Bundle;
import android.widget.FrameLayout;

import de.bralevel.dashface.BaseActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.fragments.DetailViewFragment;

/**
 * Shows one pending offline change from the download center in its detail view. The fragment is
 * handed over by DownloadCenterActivity.getCurrentDetailFragment. Saves and deletes made here
 * always go offline, and a delete closes this activity.
 */
public class DetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hand-over works once; a recreated activity has nothing to show.
		DetailViewFragment fragment = DownloadCenterActivity.getCurrentDetailFragment();
		if (fragment == null) {
			finish();
			return;
		}

		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.fragment_content);
		setContentView(content);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commit();
	}
}
