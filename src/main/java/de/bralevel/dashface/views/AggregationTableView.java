/*
 * Inflates the aggregation_table_view layout into itself from either constructor, using the
 * application instance for the inflater rather than the passed context.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

public class AggregationTableView extends LinearLayout {

    public AggregationTableView(Context context) {
        super(context);

        LayoutInflater.from(DashfaceApplication.getInstance()).inflate(R.layout.aggregation_table_view, this, true);
    }

    /**
     * Same inflation as the one-argument constructor, for creation from XML layouts.
     */
    public AggregationTableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(DashfaceApplication.getInstance()).inflate(R.layout.aggregation_table_view, this, true);
    }

    public void AddRow(View v) {
    }
}
