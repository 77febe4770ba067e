/*
 * Offers a criterion as a labelled free-text field, optionally numeric, whose text is the search
 * value. Every text change is reported to the search controller passed to the constructor. The
 * caller's editor action listener handles the keyboard's search action, and losing focus hides the
 * soft keyboard. When the controller's meta view model enables barcode search, a button registers
 * this view as the root activity's barcode result handler and starts a scan. The scan result fills
 * the text field and marks the search as a barcode search.
 */
package de.bralevel.dashface.views.extsearch;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.fragments.viewtypes.ExtSearchMetaViewFragment;
import de.bralevel.dashface.interfaces.IBarcodeResultHandler;

/**
 * Cell that allows a text entry
 */
public class SearchCriteriaStringView extends SearchCriteriaBaseView implements IBarcodeResultHandler {
    private String mTitle;
    /**
     * Set by a scan result and never cleared in this class; it stays true until
     * setBarcodeSearch(false) is called.
     */
    private boolean isBarcodeSearch = false;
    private final TextView mTextView;
    private final EditText mEditText;

    private final View.OnFocusChangeListener mFocusChangeHandler = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Gets the input method service from the application instance; if the service is
                // absent, losing focus leaves the keyboard as it is.
                InputMethodManager imm = (InputMethodManager) DashfaceApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    };

    private final View.OnClickListener mBarcodeButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // this view receives the scan result
            DashfaceApplication.getInstance().getRootActivity().setBarcodeResultHandler(SearchCriteriaStringView.this);
            IntentIntegrator integrator = new IntentIntegrator(DashfaceApplication.getInstance().getRootActivity());
            integrator.initiateScan();
        }
    };

    public SearchCriteriaStringView(Context context, SearchCriteria searchCriteria,
                                    TextView.OnEditorActionListener editorActionListener,
                                    ExtSearchMetaViewFragment searchController,
                                    boolean isNumerical) {
        super();

        mSearchCriteria = searchCriteria;
        mSearchController = searchController;

        View view = LayoutInflater.from(context).inflate(R.layout.search_criteria_string_view, this, true);

        mTextView = view.findViewById(android.R.id.text1);
        mEditText = view.findViewById(android.R.id.edit);
        mTextView.setText(mSearchCriteria.getLabelTitle());

        if (isNumerical == true) {
            System.out.print(mSearchCriteria.getLabelTitle() + ": " + "Numeric");
            // setInputType asks for numeric input with a decimal point; the following
            // setRawInputType changes only the keyboard type requested from the input method and
            // keeps that numeric input handling.
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        }

        mEditText.setOnFocusChangeListener(mFocusChangeHandler);
        mEditText.setOnEditorActionListener(editorActionListener);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The label for the keyboard's search action is read from the root activity's resources.
        mEditText.setImeActionLabel(DashfaceApplication.getInstance().getRootActivity().getText(R.string.search), EditorInfo.IME_ACTION_SEARCH);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchController.searchCriteriaChanged(SearchCriteriaStringView.this);
            }
        });

        ImageButton buttonBarcode = view.findViewById(R.id.buttonBarcode);
        // Without barcode support the button is removed from the layout entirely rather than just
        // left unwired.
        if (searchController.getMetaViewModel().isEnableBarcodeSearch()) {
            buttonBarcode.setOnClickListener(mBarcodeButtonHandler);
        } else {
            buttonBarcode.setVisibility(View.GONE);
        }
    }

    @Override
    public String getSearchValue() {
        String value = mEditText.getText().toString();
        return value;
    }

    @Override
    public void setSearchValue(Object value) {
        String fvalue = "";
        // An Integer is shown as its decimal text; any other type, including null, clears the
        // field.
        if (value instanceof Integer) {
            fvalue = String.valueOf(value);
        }
        if (value instanceof String) {
            fvalue = (String) value;
        }
        mEditText.setText(fvalue);
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void handleBarcodeResult(IntentResult result) {
        isBarcodeSearch = true;
        // Setting the text also notifies the controller through the watcher, so a scan acts like
        // typing the code.
        mEditText.setText(result.getContents());
    }

    public boolean isBarcodeSearch() {
        return isBarcodeSearch;
    }

    public void setBarcodeSearch(boolean barcodeSearch) {
        isBarcodeSearch = barcodeSearch;
    }
}
