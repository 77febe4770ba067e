/*
 * Header row for an aggregation table. It holds a title, two year columns filled from the
 * "leftYear" and "rightYear" preferences, a deviance column shown only in tablet mode, and an
 * icon. Column widths are fractions of the available width and are recomputed on every measure
 * pass. onMeasure records the measured width and calls layoutSubviews, which falls back to the
 * screen width when no width has been recorded. updateHeaderTexts rereads the year preferences
 * when they change.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.DashfaceApplication.DisplayMode;
import de.bralevel.dashface.R;

public class AggregationSectionHeaderView extends LinearLayout {

    private final TextView titleTextView;
    private final ImageView icon2;
    private final TextView value1TextView;
    private final TextView value2TextView;
    private final TextView value3TextView;
    /**
     * Supplies preferences, display mode and the window service. It is set in the constructor so
     * that onMeasure can rely on it.
     */
    private DashfaceApplication mApplication;
    /**
     * Last width passed to onMeasure; 0 until the first measure pass.
     */
    private int _width = 0;

    public AggregationSectionHeaderView(Context context) {
        this(context, null);
    }

    public AggregationSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = LayoutInflater.from(DashfaceApplication.getInstance());
        View mLayout = mInflater.inflate(R.layout.aggregation_row_header_view, this, true);

        titleTextView = mLayout.findViewById(R.id.titleTextView);
        value1TextView = mLayout.findViewById(R.id.value1TextView);
        value2TextView = mLayout.findViewById(R.id.value2TextView);
        value3TextView = mLayout.findViewById(R.id.value3TextView);
        icon2 = mLayout.findViewById(android.R.id.icon2);

        mApplication = DashfaceApplication.getInstance();

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        // If the preferences are missing, both year columns stay empty.
        final String leftYear = mPrefs.getString("leftYear", "");
        final String rightYear = mPrefs.getString("rightYear", "");

        value1TextView.setText(leftYear);
        value2TextView.setText(rightYear);
        value3TextView.setText(R.string.deviance);

        setBackgroundColor(Color.DKGRAY);

        titleTextView.setTypeface(Typeface.DEFAULT);
        value1TextView.setTypeface(Typeface.DEFAULT);
        value2TextView.setTypeface(Typeface.DEFAULT);
        value3TextView.setTypeface(Typeface.DEFAULT);


        // The deviance column exists only on tablets, and layoutSubviews sizes it only in the
        // non-phone branch.
        if (mApplication.getDisplayMode() == DisplayMode.TABLET)
            value3TextView.setVisibility(VISIBLE);
        else
            value3TextView.setVisibility(GONE);
    }

    public void setTitleText(String title) {

        titleTextView.setText(title);

    }

    public void setTitleFontSize(float size) {

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

    }

    /**
     * The constructor reads the years only once, so call this after the preferences change. The
     * deviance label is left untouched.
     */
    public void updateHeaderTexts() {

        mApplication = DashfaceApplication.getInstance();

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        final String leftYear = mPrefs.getString("leftYear", "");
        final String rightYear = mPrefs.getString("rightYear", "");

        value1TextView.setText(leftYear);
        value2TextView.setText(rightYear);
    }


    public void layoutSubviews(DisplayMode displayMode) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) mApplication.getApplicationContext().getSystemService("window"))
                .getDefaultDisplay().getMetrics(displaymetrics);
        // The screen width is only a fallback for when no measured width is known yet.
        int width = displaymetrics.widthPixels;

        // Prefer the measured width over the screen width
        if (_width > 0)
            width = _width;

        // For a width of 1000, phone mode gives title 310, left year 250 and right year 340. Other
        // modes give title 400, each year 180 and deviance 160. Both add an icon of 100.
        if (displayMode == DisplayMode.PHONE) {
            titleTextView.setWidth((int) (width * 0.31));
            value1TextView.setWidth((int) (width * 0.25));
            value2TextView.setWidth((int) (width * 0.34));

        } else {
            value2TextView.setWidth((int) (width * 0.18));
            value3TextView.setWidth((int) (width * 0.16));
            titleTextView.setWidth((int) (width * 0.4));
            value1TextView.setWidth((int) (width * 0.18));
        }

        int icon2Width = (int) (width * 0.1);
        icon2.setMaxWidth(icon2Width);
        icon2.setMinimumWidth(icon2Width);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is taken whatever the spec mode. An unspecified spec can give 0, which
        // makes layoutSubviews fall back to the screen width.
        _width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Widths are reapplied after the parent has measured. Changing a child's width makes it
        // request another layout pass.
        layoutSubviews(mApplication.getDisplayMode());
    }

}
