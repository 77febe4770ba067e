/*
 * Draws a running-total line chart for the previous and current year through the page's
 * loadLineChart function. Labels and chart size are worked out as in the grouped chart view.
 * Instead of pairs, it sends two separate arrays of cumulative sums, one per year, so each point
 * shows the turnover accumulated up to that position in the list.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.models.turnover.TurnoverElementModel;

import java.util.ArrayList;
import java.util.List;

public class AggregationLineWebView extends AggregationBaseWebView {

    public AggregationLineWebView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshDataDisplay() {

        if (currentNode == null)
            return;

        // The model's lists are used in the order given; positions 0 to 11 of each are read below.
        final List<TurnoverElementModel> periodsFormer = currentNode.getValuesFromYear(currentNode.getPreviousYear());
        final List<TurnoverElementModel> periodsCurrent = currentNode.getValuesFromYear(currentNode.getCurrentYear());
        final List<Double> turnoversFormer = new ArrayList<>();
        final List<Double> turnoversCurrent = new ArrayList<>();

        for (final TurnoverElementModel mElem : periodsFormer) {
            turnoversFormer.add(mElem.getValue());
        }
        for (final TurnoverElementModel mElem : periodsCurrent) {
            turnoversCurrent.add(mElem.getValue());
        }

        String[] orderedMonthForLabel = new String[]{getString(R.string.shortJanuary), getString(R.string.shortFeburary), getString(R.string.shortMarch),
                getString(R.string.shortApril), getString(R.string.shortMay), getString(R.string.shortJune), getString(R.string.shortJuly),
                getString(R.string.shortAugust), getString(R.string.shortSeptember), getString(R.string.shortOctober),
                getString(R.string.shortNovember), getString(R.string.shortDecember)};

        StringBuilder sbLabels = new StringBuilder();
        sbLabels.append("[");
        int months = 0;
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance());
        final String beginFiscal = mPrefs.getString("beginFiscalYear", "0");
        // The zero-based fiscal start month comes from preferences and must be 0 to 12, where 12
        // wraps to the first label.
        int firstFiscalMonth = Integer.parseInt(beginFiscal);
        // With a start of 6, labels run from July through December, then January to June.
        while (months < 12) {
            if (firstFiscalMonth == 12) {
                firstFiscalMonth = 0;
            }
            String month = orderedMonthForLabel[firstFiscalMonth];
            sbLabels.append("'" + month + "'");
            if (months != 11) sbLabels.append(",");
            months++;
            firstFiscalMonth++;
        }
        sbLabels.append("]");

        // Cumulative sums per month for both years
        StringBuilder sbDataFormer = new StringBuilder();
        sbDataFormer.append("[");
        StringBuilder sbDataCurrent = new StringBuilder();
        sbDataCurrent.append("[");
        double summe1 = 0;
        double summe2 = 0;
        // The running sums grow per position. Monthly values 10, 20 and 5 give 10.0,30.0,35.0.
        // Each year needs at least twelve values, otherwise get throws.
        for (int it = 0; it < 12; ++it) {
            summe1 += turnoversFormer.get(it);
            summe2 += turnoversCurrent.get(it);
            sbDataFormer.append(summe1);
            if (it != 11) sbDataFormer.append(",");
            sbDataCurrent.append(summe2);
            if (it != 11) sbDataCurrent.append(",");
        }
        sbDataFormer.append("]");
        sbDataCurrent.append("]");


        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) DashfaceApplication.getInstance().getApplicationContext().getSystemService("window"))
                .getDefaultDisplay().getMetrics(displaymetrics);
        // On a screen 1080 pixels wide this gives 780 by 236.
        int width = displaymetrics.widthPixels-300;
        int height = (int)(width/3.3);

        // Both years become quoted strings in a two-element array, so the page receives them as
        // text.
        String years = String.format("['%d', '%d']", currentNode.getPreviousYear(), currentNode.getCurrentYear());

        // The arguments follow loadLineChart's order: former sums, current sums, labels, years,
        // width, height.
        String command = "javascript:loadLineChart(" + sbDataFormer.toString() + ", " +
                sbDataCurrent.toString() + ", " + sbLabels.toString() +
                ", " + years + ", " + width + ", " + height + ");";

        callFunction(command);
    }


}
