package de.bralevel.dashface.helper;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that accepts at most maxTextSize characters. Zero or below means no limit.
 */
public class LimitedEditText extends AppCompatEditText {

    private int maxTextSize = 0;

    public LimitedEditText(Context context) {
        super(context);
    }

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * Replaces the input filters by a length filter for the given size.
     */
    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        setFilters(maxTextSize > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxTextSize)} : new InputFilter[0]);
    }
}
