package de.bralevel.dashface;

import androidx.fragment.app.Fragment;

/**
 * The Model used, to keep track a the Fragment Backstack. Important, because Fragments can be added to
 * different containers (left, right). For every Tab we have a different backstack.
 */
public class FragmentBackstackRecord {

    /**
     * The container the fragment was placed in; per tab, this lets one backstack span several
     * panels.
     */
    private int panelId;

    private DisplayType displayType;

    private Fragment fragment;

    public FragmentBackstackRecord(int panelId, DisplayType displayType, Fragment fragment) {
        this.panelId = panelId;
        this.displayType = displayType;
        this.fragment = fragment;
    }

    public int getPanelId() {
        return panelId;
    }

    public void setPanelId(int panelId) {
        this.panelId = panelId;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Records which kind of placement was used. This class stores the value but does not act on
     * it.
     */
    public enum DisplayType{
        ADD, REPLACE, SET
    }
}
