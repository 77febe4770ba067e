/*
 * Shows a search criterion's options in a labelled text field and lets the user pick one or
 * several of them through an alert dialog. The constructor copies each option's display text into
 * _options, sorts them with a locale collator and keeps a parallel _selections array. Every index
 * used here (checkedItem, _selections, dialog positions) is therefore a position in that sorted
 * list, not in the criterion's option array. showDropDown changes checkedItem or _selections and
 * writes display text into the edit field, whose watcher reports each change to the search
 * controller. getSearchValue and setSearchValue convert between sorted positions and option keys
 * by comparing display texts.
 */
package de.bralevel.dashface.views.extsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.bralevel.dashface.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.List;

/**
 * Cell that displays a selectable dropdown item
 */
public class SearchCriteriaDropDownView extends SearchCriteriaBaseView {

    private String mTitle;
    private boolean multiSelect;
    /**
     * Sorted position of the chosen option in single-select mode, or -1 for none; -1 also makes
     * the single-choice dialog open with no row checked.
     */
    private int checkedItem;
    private final CharSequence[] _options;
    /**
     * One flag per entry of _options, in the same sorted order; the multi-select dialog commits
     * its result here, and setSearchValue fills it in both modes.
     */
    private boolean[] _selections;
    private final Context mContext;
    private final TextView mTextView;
    private final EditText mEditText;

    public SearchCriteriaDropDownView(Context context, SearchCriteria searchCriteria) {
        super();

        checkedItem = -1;
        mContext = context;
        mSearchCriteria = searchCriteria;

        View view = LayoutInflater.from(context).inflate(R.layout.search_criteria_dropdown_view, this, true);

        mTextView = view.findViewById(android.R.id.text1);
        mEditText = view.findViewById(android.R.id.edit);
        // Fires for every text change, including the setText calls made by the dialog, the reset
        // button and setSearchValue, so each of them notifies the controller.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchController.searchCriteriaChanged(SearchCriteriaDropDownView.this);
            }
        });
        Button button = view.findViewById(android.R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });

        ImageButton buttonReset = view.findViewById(android.R.id.button2);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text afterwards triggers the watcher, which tells the controller
                // that the criterion is now empty.
                checkedItem = -1;
                for (int i = 0; i < mSearchCriteria.getOptionCount(); i++) {
                    _selections[i] = false;
                }
                mEditText.setText("");
            }
        });

        mTextView.setText(mSearchCriteria.getLabelTitle());

        //Filling the items
        _options = new CharSequence[mSearchCriteria.getOptionCount()];
        _selections = new boolean[mSearchCriteria.getOptionCount()];
        for (int i = 0; i < mSearchCriteria.getOptionCount(); i++) {
            _options[i] = mSearchCriteria.getOptions()[i].getOptionValue();
            _selections[i] = false;
        }
        // Because sorting happens after filling, the order of _options no longer matches
        // getOptions(). For example, values Zebra, Apfel become Apfel, Zebra, so criterion option
        // 0 sits at position 1, and lookups back to keys go by display text.
        Arrays.sort(_options, Collator.getInstance());
    }

    private void showDropDown() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mSearchCriteria.getLabelTitle());
        // Multi-select toggles land in this copy, so Cancel or dismissing the dialog leaves
        // _selections untouched.
        final boolean[] pending = _selections.clone();
        // click on item
        if (!multiSelect) {
            builder.setSingleChoiceItems(_options, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Tapping the row that is already checked clears the choice, so the
                    // single-choice list can be emptied without the reset button.
                    if (checkedItem == item) {
                        checkedItem = -1;
                        Arrays.fill(_selections, false);
                        mEditText.setText("");
                    } else {
                        checkedItem = item;
                        mEditText.setText(_options[item]);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            // The dialog writes each toggle into a working copy of _selections, so the listener
            // needs no body; the copy is committed and the text rebuilt only on OK.
            builder.setMultiChoiceItems(_options, pending, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Single-select already applied its choice on tap, so OK only has to commit the
                // multi-select copy and rebuild the text.
                if (multiSelect) {
                    System.arraycopy(pending, 0, _selections, 0, pending.length);
                    setEditTitle();
                }
            }
        });
        builder.create();
        builder.show();
    }

    private void setEditTitle() {
        // Joins the display texts of the selected positions, in sorted order, with ", "; for
        // example, Apfel and Zebra selected give "Apfel, Zebra". Setting the text notifies the
        // controller through the watcher.
        String items = "";
        for (int i = 0; i < _options.length; i++) {
            if (_selections[i]) {
                if (items.length() > 0) {
                    items += ", ";
                }
                items += _options[i];
            }
        }
        mEditText.setText(items);
    }

    private boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    // Position of a criteria option within the sorted display list
    private int indexOfOption(int optionIndex) {
        // Matches by display text, so if two options share a text, both map to the first sorted
        // position holding it.
        return Arrays.asList(_options).indexOf(mSearchCriteria.getOptions()[optionIndex].getOptionValue());
    }

    @Override
    public String getSearchValue() {
        // In single-select mode a chosen position is mapped back to its key by matching display
        // text; the first option with that text supplies the key.
        if (!isMultiSelect()) {
            if (checkedItem != -1) {
                for (int i = 0; i < mSearchCriteria.getOptionCount(); i++) {
                    if (_options[checkedItem].equals(mSearchCriteria.getOptions()[i].getOptionValue())) {
                        return mSearchCriteria.getOptions()[i].getOptionKey();
                    }
                }
            }
        }
        // Reached in multi-select mode or when no single item is chosen. Selected positions are
        // translated to keys and joined with ":", so keys a and c give "a:c"; with nothing
        // selected the result is an empty string.
        String value = "";
        for (int i = 0; i < _options.length; i++) {
            if (_selections[i]) {
                for (int j = 0; j < mSearchCriteria.getOptionCount(); j++) {
                    if (_options[i].equals(mSearchCriteria.getOptions()[j].getOptionValue())) {
                        if (value.length() > 0) {
                            value += ":";
                        }
                        value += mSearchCriteria.getOptions()[j].getOptionKey();
                    }
                }
            }
        }
        return value;
    }

    @Override
    public void setSearchValue(Object value) {
        // A list holds option keys: selections are cleared first, each known key is marked at its
        // sorted position, and keys matching no option are ignored.
        if (value instanceof List) {
            for (int i = 0; i < _selections.length; i++) {
                _selections[i] = false;
            }
            for(String e: (List<String>) value)
            {
                for (int j = 0; j < mSearchCriteria.getOptions().length; j++) {
                    if (mSearchCriteria.getOptions()[j].getOptionKey().equals(e)) {
                        _selections[indexOfOption(j)] = true;
                        break;
                    }
                }
            }
            setEditTitle();
        }
        // A single key sets checkedItem and also marks _selections, so getSearchValue finds it in
        // either mode; a key matching no option changes nothing.
        if (value instanceof String) {
            for (int i = 0; i < mSearchCriteria.getOptions().length; i++) {
                if (mSearchCriteria.getOptions()[i].getOptionKey().equals(value)) {
                    checkedItem = indexOfOption(i);
                    _selections[checkedItem] = true;
                    mEditText.setText(_options[checkedItem]);
                    break;
                }
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }
}
