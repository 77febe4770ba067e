/*
 * Builds a grouped chart that compares the previous and current year month by month and hands it
 * to the page's loadChart function. It reads the values of both years from currentNode and rotates
 * the month labels to the fiscal start stored in preferences. It then sizes the chart from the
 * screen width and sends everything as one javascript: command through callFunction.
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
import java.util.Locale;

public class AggregationChartWebView extends AggregationBaseWebView {


    public AggregationChartWebView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshDataDisplay() {

        // Nothing is drawn until setAggregation has supplied a model.
        if (currentNode == null)
            return;

        final List<TurnoverElementModel> periodsFormer  = currentNode.getValuesFromYear(currentNode.getPreviousYear());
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
        // The stored start month is a zero-based index into the label array. It must be a number
        // from 0 to 12, where 12 acts like 0.
        int firstFiscalMonth = Integer.parseInt(beginFiscal);
        // Labels wrap past December. With a start of 3 they run from the April label through
        // December, then January to March.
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


        StringBuilder sbData = new StringBuilder();
        sbData.append("[");
        // Values are paired by list position and are not reordered to match the labels, so each
        // year's list needs at least twelve entries. Entry it becomes "[former, current]", for
        // example "[10.0, 12.5]".
        for (int it = 0; it < 12; ++it) {
            sbData
                    .append("[" + turnoversFormer.get(it) + ", " + turnoversCurrent.get(it) + "]");
            if (it != 11) sbData.append(",");
        }
        sbData.append("]");


        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) DashfaceApplication.getInstance().getApplicationContext().getSystemService("window")).getDefaultDisplay().getMetrics(displaymetrics);
        // A screen 1080 pixels wide gives a chart of 780 by 236, because 780 / 3.3 is truncated to
        // 236.
        int width = displaymetrics.widthPixels-300;
        int height = (int)(width/3.3);

        String years = String.format(Locale.getDefault(), "['%d', '%d']", currentNode.getPreviousYear(), currentNode.getCurrentYear());

        // The arguments follow loadChart's order: data pairs, labels, year names, width, height.
        String command = "javascript:loadChart(" + sbData.toString() + ", " + sbLabels.toString() + ", " + years + ", " + width + ", " + height + ");";

        callFunction(command);
    }

}
