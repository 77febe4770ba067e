package de.bralevel.dashface.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of root tabs in the action bar. Each tab shows its custom view, and a tap selects it.
 * As with the action bar's own tabs, the first tab added is selected at once. Each listener call
 * gets its own transaction, which is committed afterwards unless the listener committed it.
 */
public class ScrollingTabContainerView extends HorizontalScrollView {
    private final LinearLayout mTabLayout;
    private final List<ActionBar.Tab> mTabs = new ArrayList<>();
    private final List<ActionBar.TabListener> mListeners = new ArrayList<>();
    private int mSelectedIndex = -1;
    private int mLastSelectedIndex = -1;
    private int mContentHeight;
    private boolean mExecuted;

    public ScrollingTabContainerView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void addTab(final ActionBar.Tab tab, ActionBar.TabListener listener) {
        mTabs.add(tab);
        mListeners.add(listener);

        View tabView = tab.getCustomView();
        tabView.setOnClickListener(v -> setTabSelected(mTabs.indexOf(tab)));
        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        if (mTabs.size() == 1) {
            setTabSelected(0);
        } else {
            updateTabViews();
        }
    }

    /**
     * Null while no tab is selected, for example while the notifications view is shown.
     */
    public ActionBar.Tab getSelectedTab() {
        return mSelectedIndex < 0 ? null : mTabs.get(mSelectedIndex);
    }

    /**
     * -1 while no tab is selected; setTabSelected ignores it.
     */
    public int getSelectedTabIndex() {
        return mSelectedIndex;
    }

    public List<ActionBar.Tab> getTabs() {
        return mTabs;
    }

    /**
     * Selects the tab that was selected before setTabsUnselected.
     */
    public void reselectLastSelectedTab() {
        setTabSelected(mLastSelectedIndex);
    }

    /**
     * A height of 0 (the action bar is not laid out yet) keeps the theme's action bar size.
     */
    public void setContentHeight(int contentHeight) {
        mContentHeight = contentHeight;
        requestLayout();
    }

    /**
     * Selecting the selected tab again calls onTabReselected. Otherwise the old tab is unselected
     * before the new one is selected.
     */
    public void setTabSelected(int position) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }

        if (position == mSelectedIndex) {
            FragmentTransaction ft = beginTransaction();
            mListeners.get(position).onTabReselected(mTabs.get(position), ft);
            commit(ft);
            return;
        }

        setTabsUnselected();
        // Set before the listener runs, because the fragments it creates look up the selected tab.
        mSelectedIndex = position;
        mLastSelectedIndex = position;
        updateTabViews();

        FragmentTransaction ft = beginTransaction();
        mListeners.get(position).onTabSelected(mTabs.get(position), ft);
        commit(ft);
    }

    public void setTabsUnselected() {
        if (mSelectedIndex < 0) {
            return;
        }

        FragmentTransaction ft = beginTransaction();
        mListeners.get(mSelectedIndex).onTabUnselected(mTabs.get(mSelectedIndex), ft);
        commit(ft);

        mSelectedIndex = -1;
        updateTabViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mContentHeight;
        if (height <= 0) {
            TypedValue value = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                height = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
            }
        }
        if (height > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateTabViews() {
        for (int i = 0; i < mTabs.size(); i++) {
            View tabView = mTabs.get(i).getCustomView();
            tabView.setSelected(i == mSelectedIndex);
            tabView.setAlpha(i == mSelectedIndex ? 1f : 0.5f);
        }
    }

    private FragmentTransaction beginTransaction() {
        mExecuted = false;
        return ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                .runOnCommit(() -> mExecuted = true);
    }

    private void commit(FragmentTransaction ft) {
        // commitNow leaves a transaction committable, so one the listener ran already is skipped
        if (ft.isEmpty() || mExecuted) {
            return;
        }
        try {
            ft.commit();
        } catch (IllegalStateException alreadyCommitted) {
            // The listener committed the transaction itself.
        }
    }
}
