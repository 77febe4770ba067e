/*
 * Builds its layout in code: a bar of equally wide buttons sits above a frame that holds the
 * current list fragment. Every button press, and the start of the activity, goes through showPage.
 * showPage records the index, disables only the chosen button and swaps in a new fragment for that
 * index. The index is saved in the state bundle, so a recreated activity opens the same page.
 */
package de.bralevel.dashface;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.filemanager.DownloadFilesFragment;
import de.bralevel.dashface.filemanager.RecentFilesFragment;
import de.bralevel.dashface.filemanager.UploadFilesFragment;

/**
 * The file manager: the cached files, the downloads and the uploads, one list at a time, chosen
 * with the buttons above it. The button of the list shown is disabled.
 */
public class FileManagerActivity extends BaseActivity {
    /**
     * Order matters: indexes 0, 1 and 2 must line up with the recent, downloads and uploads
     * branches in showPage.
     */
    private static final int[] PAGE_TITLES = {R.string.file_manager_recent, R.string.file_manager_downloads, R.string.file_manager_uploads};

    private final Button[] mButtons = new Button[PAGE_TITLES.length];
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.files);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttonBar = new LinearLayout(this);
        layout.addView(buttonBar);
        for (int i = 0; i < PAGE_TITLES.length; i++) {
            final int page = i;
            mButtons[i] = new Button(this);
            mButtons[i].setText(PAGE_TITLES[i]);
            mButtons[i].setOnClickListener(v -> showPage(page));
            // Width 0 with weight 1 gives each button an equal share of the bar.
            buttonBar.addView(mButtons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_content);
        // Height 0 with weight 1 lets the container take all the height the button bar leaves.
        layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // A first start has no bundle and opens page 0, the recent files.
        showPage(savedInstanceState != null ? savedInstanceState.getInt("page") : 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", mPage);
    }

    private void showPage(int page) {
        mPage = page;
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i].setEnabled(i != page);
        }

        Fragment fragment;
        // Any index other than 1 or 2 falls back to the recent files.
        if (page == 1) {
            fragment = new DownloadFilesFragment();
        } else if (page == 2) {
            fragment = new UploadFilesFragment();
        } else {
            fragment = new RecentFilesFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commit();
    }
}
