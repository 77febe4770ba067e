/*
 * Shows a criterion as a titled column of check boxes, with one row inflated per option in the
 * criterion's own order, and reports the checked options as their keys. After building the rows,
 * the constructor walks them to attach a listener to each check box it finds. That listener
 * notifies the search controller and, for the SELECTED_SINGLE search type, unchecks the other
 * boxes. getSearchValue, setSearchValue and the two private helpers all rely on row and check box
 * order matching the criterion's option order.
 */
package de.bralevel.dashface.views.extsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.SearchType;

import java.util.List;

/**
 * Cell that allows for multiple options
 */
public class SearchCriteriaOptionView extends SearchCriteriaBaseView {

    private String mTitle;
    private final TextView mTextView;
    private final LinearLayout mOptionsLayout;

    public SearchCriteriaOptionView(Context context, SearchCriteria searchCriteria) {
        super();
        mSearchCriteria = searchCriteria;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.search_criteria_options_view, this, true);

        mTextView = view.findViewById(android.R.id.text1);
        mOptionsLayout = view.findViewById(R.id.searchCriteriaOptionsViewLayout);

        if (mSearchCriteria.getOptionCount() > 0) {
            for (int i = 0; i < mSearchCriteria.getOptionCount(); i++) {
                // Inflated without a parent, the row takes its layout parameters from addView; its
                // check box is found and wired in the loop below.
                View v = inflater.inflate(R.layout.search_criteria_option_view, null);
                TextView textView = v.findViewById(android.R.id.text1);
                textView.setText(mSearchCriteria.getOptions()[i].getOptionValue());
                mOptionsLayout.addView(v);
            }
        }

        // Each child of the options layout is cast to LinearLayout, so every row layout must have
        // a LinearLayout root.
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) mOptionsLayout.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                if (layout.getChildAt(j) instanceof CheckBox) {
                    final CheckBox cb = (CheckBox) layout.getChildAt(j);

                    if (cb != null) {
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                mSearchController.searchCriteriaChanged(SearchCriteriaOptionView.this);

                                // Only checking a box, not unchecking it, triggers the
                                // deselection; the unchecks it causes call this listener again
                                // with b false, so the chain stops there.
                                if (b && mSearchCriteria.getSearchType() == SearchType.SELECTED_SINGLE) {
                                    //deselect other checkboxes
                                    deselectCheckboxes(cb);
                                }
                            }
                        });
                    }
                }
            }
        }

        mTextView.setText(mSearchCriteria.getLabelTitle());
    }

    @Override
    public String getSearchValue() {
        String value = "";
        // Counts check boxes rather than rows, so the nth check box maps to option n; with one box
        // per row, checking rows 0 and 2 with keys a and c yields "a:c".
        int optionKey = 0;
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) mOptionsLayout.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                if (layout.getChildAt(j) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) layout.getChildAt(j);
                    if (cb != null) {
                        if (cb.isChecked()) {
                            if (value.length() > 0) {
                                value += ":";
                            }
                            value += mSearchCriteria.getOptions()[optionKey].getOptionKey();
                        }
                        optionKey++;
                    }
                }
            }
        }

        return value;
    }

    @Override
    public void setSearchValue(Object value) {
        if (value instanceof List) {
            // A list replaces the whole selection; a single string, handled below, only adds one
            // check without clearing the others.
            deselectCheckboxes(null);
            for(String e: (List<String>) value)
            {
                selectCheckbox(e);
            }
        }

        if (value instanceof String) {
            selectCheckbox((String) value);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    private void deselectCheckboxes(CheckBox exception) {
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) mOptionsLayout.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                if (layout.getChildAt(j) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) layout.getChildAt(j);
                    if (cb != null && cb != exception) {
                        cb.setChecked(false);
                    }
                }
            }
        }
    }

    private void selectCheckbox(String key) {
        for (int i = 0; i < mOptionsLayout.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) mOptionsLayout.getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                if (layout.getChildAt(j) instanceof CheckBox) {
                    CheckBox cb = (CheckBox) layout.getChildAt(j);
                    // Here the row index i picks the option, unlike the check box counter in
                    // getSearchValue. setChecked fires the listener, so in SELECTED_SINGLE mode
                    // the other boxes are unchecked as well.
                    if (mSearchCriteria.getOptions()[i].getOptionKey().equals(key)) {
                        if (cb != null) {
                            cb.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
    }
}
