/*
 * Shows one row of a turnover table: a title, a current value, a previous value and a percentage
 * change, all coloured by whether the current value is above, below or equal to the previous one.
 * The row is filled either from an aggregation or from one month of a turnover model. In tablet
 * display mode the previous value and the percentage get their own columns. Otherwise a single
 * button holds one of the two, and tapping it swaps them using strings cached by the fill methods.
 * Column widths are fractions of the row width, recomputed by layoutSubviews after each fill and
 * on every measure pass.
 */
package de.bralevel.dashface.views.rows;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.turnover.AggregationBase;
import de.bralevel.dashface.models.turnover.AggregationTotal;
import de.bralevel.dashface.models.turnover.TurnoverElementModel;
import de.bralevel.dashface.models.turnover.TurnoverModel;

import java.text.DecimalFormat;
import java.util.List;

public class AggregationRow extends LinearLayout {
    private final TextView titleTextView;
    private final TextView value1TextView;
    private final TextView value2TextView;
    private final Button value2Button;
    private final TextView value3TextView;
    private final ImageView mIcon2;
    /**
     * Starts false, so on non-tablet layouts the button first shows the previous value; it stays
     * the same across refills.
     */
    private boolean showPercentagePrevYear;
    /**
     * Read and set only by customizeForTurnover.
     */
    private boolean initialized = false;
    /**
     * Cached so toggleDisplay can switch the button text without the source data.
     */
    private String percentageValue2;
    private String decimalValue2;
    /**
     * Stays 0 until the first onMeasure, so earlier layouts fall back to the display width.
     */
    private int _width = 0;

    private final DashfaceApplication mApplication;

    /**
     * Inflating with attachToRoot true adds the layout's children directly to this LinearLayout,
     * so the finds below search this row.
     */
    public AggregationRow() {
        super(DashfaceApplication.getInstance());

        mApplication = DashfaceApplication.getInstance();

        LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.getInstance());
        View view = inflater.inflate(R.layout.aggregation_row_view, this, true);
        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        value1TextView = (TextView) view.findViewById(R.id.value1TextView);
        value2TextView = (TextView) view.findViewById(R.id.value2TextView);
        value3TextView = (TextView) view.findViewById(R.id.value3TextView);
        mIcon2 = (ImageView) view.findViewById(android.R.id.icon2);
        value2Button = (Button) view.findViewById(R.id.value2Button);
        value2Button.setOnClickListener(v -> toggleDisplay());
    }

    public ImageView getAccessoryView() {
        return mIcon2;
    }

    public void setDisclosing(boolean value) {
    }

    public void customizeForAggregation(AggregationBase aggregation) {
        setTag(aggregation);
        mIcon2.setTag(aggregation);
        Number value1 = aggregation.value1();
        Number value2 = aggregation.value2();
        Number value3 = aggregation.value3();

        // Shows "-" unless both values are non-zero; value3 is formatted as given, not computed
        // here, e.g. 12.5 gives "12.50 %".
        if (value1.floatValue() != 0 && value2.floatValue() != 0)
            this.percentageValue2 = new DecimalFormat("0.00").format(value3) + " %";
        else
            this.percentageValue2 = "-";

        this.decimalValue2 = new DecimalFormat("#,##0.00").format(value2);
        this.titleTextView.setText(aggregation.title());
        this.value1TextView.setText(new DecimalFormat("#,##0.00").format(value1));

        // In tablet mode both numbers sit in their own columns and the button is hidden; otherwise
        // only the button text is set, chosen by the current toggle state.
        DashfaceApplication.DisplayMode mode = mApplication.getDisplayMode();
        if (mode == DashfaceApplication.DisplayMode.TABLET) {
            this.value2TextView.setText(this.decimalValue2);
            this.value2TextView.setVisibility(VISIBLE);
            this.value3TextView.setVisibility(VISIBLE);
            this.value2Button.setVisibility(GONE);
        } else {
            if (this.showPercentagePrevYear) {
                this.value2Button.setText(this.percentageValue2);
            } else {
                this.value2Button.setText(this.decimalValue2);
            }
        }

        setTextColor(value1, value2);

        if (aggregation instanceof AggregationTotal) {
            this.titleTextView.setTypeface(null, Typeface.BOLD);
            this.value1TextView.setTypeface(null, Typeface.BOLD);
            this.value2TextView.setTypeface(null, Typeface.BOLD);
            this.value3TextView.setTypeface(null, Typeface.BOLD);
            this.value2Button.setTypeface(null, Typeface.BOLD);
        }
        // INVISIBLE rather than GONE keeps the icon's space so leaf rows stay aligned with rows
        // that show it.
        if (!aggregation.isLeaf()) {
            this.mIcon2.setImageResource(android.R.drawable.ic_menu_info_details);
            this.mIcon2.setVisibility(VISIBLE);
        } else {
            this.mIcon2.setVisibility(INVISIBLE);
        }
        // The percentage column is only written in tablet mode, where it is visible.
        if (mode == DashfaceApplication.DisplayMode.TABLET) {
            this.value3TextView.setText(this.percentageValue2);
        }

        this.layoutSubviews(mode);
        this.invalidate();
    }

    /**
     * Only the first call fills the row; later calls return at once, even with a different model
     * or month.
     */
    public void customizeForTurnover(TurnoverModel turnover, int month) {
        // only initialize it once
        if (this.initialized) {
            return;
        }

        int currentYear = turnover.getCurrentYear();
        int previousYear = turnover.getPreviousYear();

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(mApplication);
        // The fiscal-year offset is stored as a string preference and shifts the month shown in
        // the title, but not the list index. Example: month 10 with offset 3 gives 13, wrapped to
        // 1.
        int fiscalYearOffset = Integer.parseInt(defaults.getString("beginFiscalYear", "0"));
        int calculatedMonth = month + fiscalYearOffset;
        if (calculatedMonth > 11) {
            calculatedMonth -= 12;
        }
        titleTextView.setText(Util.nameForMonth(calculatedMonth));

        float value1 = 0, value2 = 0, value3;

        List<TurnoverElementModel> values = turnover.getValuesFromYear(currentYear);
        // An empty list leaves the value at 0; a non-empty list must hold an entry at index month.
        if (values.size() > 0)
            value1 = (float) values.get(month).getValue();

        this.value1TextView.setText(new DecimalFormat("#,##0.00").format(value1));

        values = turnover.getValuesFromYear(previousYear);
        if (values.size() > 0)
            value2 = (float) values.get(month).getValue();
        this.decimalValue2 = new DecimalFormat("#,##0.00").format(value2);

        value3 = 0;
        // Percentage change against the previous year: value1 110 and value2 100 give
        // 110*100/100-100 = 10, shown as "10.00 %". A zero previous value leaves it at 0.
        if (value2 != 0)
            value3 = value1 * 100 / value2 - 100;
        if (value1 != 0 && value2 != 0)
            this.percentageValue2 = new DecimalFormat("0.00").format(value3) + " %";
        else
            this.percentageValue2 = "-";

        DashfaceApplication.DisplayMode mode = mApplication.getDisplayMode();
        if (mode == DashfaceApplication.DisplayMode.TABLET) {
            this.value2TextView.setText(this.decimalValue2);
            this.value2TextView.setVisibility(VISIBLE);
            this.value3TextView.setVisibility(VISIBLE);
            this.value2Button.setVisibility(GONE);
        } else {
            if (this.showPercentagePrevYear) {
                this.value2Button.setText(this.percentageValue2);
            } else {
                this.value2Button.setText(this.decimalValue2);
            }
        }
        // Unlike customizeForAggregation, the percentage text is set in every mode.
        this.value3TextView.setText(this.percentageValue2);
        setTextColor(value1, value2);
        this.layoutSubviews(mode);
        this.initialized = true;
    }

    /**
     * Flips the state, then shows the cached string that matches the new state.
     */
    private void toggleDisplay() {
        this.showPercentagePrevYear = !this.showPercentagePrevYear;
        if (this.showPercentagePrevYear) {
            this.value2Button.setText(this.percentageValue2);
        } else {
            this.value2Button.setText(this.decimalValue2);
        }
    }

    /**
     * Green when value1 is larger, red when smaller, the theme's primary text colour when equal;
     * the colour goes to every value view, including the button.
     */
    private void setTextColor(Number value1, Number value2) {
        int color;
        if (value1.floatValue() > value2.floatValue()) {
            color = Color.rgb(20, 156, 47);
        } else if (value1.floatValue() < value2.floatValue()) {
            color = Color.rgb(230, 35, 36);
        } else {
            color = Theme.textColorPrimary();
        }

        this.value1TextView.setTextColor(color);
        this.value2TextView.setTextColor(color);
        this.value3TextView.setTextColor(color);
        this.value2Button.setTextColor(color);
    }

    /**
     * Uses the measured width when known, else the display width. The fractions add up to the full
     * width: tablet gives 40% title, 18% each for value1 and value2, 16% percentage and 10% icon
     * (1000 px: 400/180/180/160/100). Otherwise the split is 31% title, 25% value1, 34% button and
     * 10% icon.
     */
    public void layoutSubviews(DashfaceApplication.DisplayMode mode) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mApplication.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int viewWidth = displaymetrics.widthPixels;
        if (_width > 0) {
            viewWidth = _width;
        }

        if (mode == DashfaceApplication.DisplayMode.TABLET) {
            double numColumnsWidth = viewWidth * 0.18;
            this.value2TextView.setWidth((int) numColumnsWidth);
            double value3Width = viewWidth * 0.16;
            this.value3TextView.setWidth((int) value3Width);
            double titleTextViewWidth = viewWidth * 0.4;
            this.titleTextView.setWidth((int) titleTextViewWidth);
            this.value1TextView.setWidth((int) numColumnsWidth);
        } else {
            double value2Width = viewWidth * 0.34;
            this.value2Button.setWidth((int) value2Width);
            double titleTextViewWidth = viewWidth * 0.31;
            this.titleTextView.setWidth((int) titleTextViewWidth);
            double value1Width = viewWidth * 0.25;
            this.value1TextView.setWidth((int) value1Width);
        }

        // The icon's minimum and maximum width are both 10% of the row width, fixing its width in
        // both modes.
        double accessoryWidth = viewWidth * .1;
        this.mIcon2.setMaxWidth((int) accessoryWidth);
        this.mIcon2.setMinimumWidth((int) accessoryWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width this row was offered, so the column split follows the row rather than
        // the whole screen.
        _width = MeasureSpec.getSize(widthMeasureSpec);
        this.layoutSubviews(mApplication.getDisplayMode());
    }
}
