/*
 * Shows a criterion as a labelled check box whose state is the search value, and reports every
 * state change to the search controller.
 */
package de.bralevel.dashface.views.extsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.bralevel.dashface.R;

/**
 * Cell that allows a on/off toggle entry
 */
public class SearchCriteriaToggleView extends SearchCriteriaBaseView {
    private String mTitle;
    private final TextView mTextView;
    private final CheckBox mCheckBox;

    public SearchCriteriaToggleView(Context context, SearchCriteria searchCriteria) {
        super();
        mSearchCriteria = searchCriteria;

        View view = LayoutInflater.from(context).inflate(R.layout.search_criteria_toggle_view, this, true);

        mTextView = view.findViewById(android.R.id.text1);
        mCheckBox = view.findViewById(android.R.id.checkbox);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSearchController.searchCriteriaChanged(SearchCriteriaToggleView.this);
            }
        });

        mTextView.setText(mSearchCriteria.getLabelTitle());
    }

    @Override
    public String getSearchValue() {
        // The value is always the text TRUE or FALSE, never empty.
        return mCheckBox.isChecked() ? "TRUE" : "FALSE";
    }

    @Override
    public void setSearchValue(Object value) {
        // The value must be a Boolean: another type fails the cast and null fails unboxing.
        // Changing the state here also notifies the controller through the listener.
        mCheckBox.setChecked((Boolean)value);
    }

    public String getTitle() {
        return mTitle;
    }
}
