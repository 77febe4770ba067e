/*
 * Holds one choice of a search criterion: the key that views report as the search value and the
 * text they display to the user.
 */
package de.bralevel.dashface.views.extsearch;

/**
 * Option definition
 */
public class SearchCriteriaOption {
    private String mOptionKey;
    private String mOptionValue;

    public String getOptionKey() {
        return mOptionKey;
    }

    public void setOptionKey(String optionKey) {
        this.mOptionKey = optionKey;
    }

    public String getOptionValue() {
        return mOptionValue;
    }

    public void setOptionValue(String optionValue) {
        this.mOptionValue = optionValue;
    }

}
