/*
 * A node in an aggregation tree with an id, a title, three numeric values, child items and a leaf
 * flag. It can update from a turnover model or reload, and reports changes to a delegate.
 */
package de.bralevel.dashface.interfaces;

import android.content.Context;

import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.turnover.TurnoverModel;

import java.util.List;

public interface Aggregation
{
    String aggregationId();
    String title();
    boolean isLeaf();
    Number value1();
    Number value2();
    Number value3();
    List<Aggregation> items();
    
    void updateWithTurnoverModel(TurnoverModel model, IAggregationDelegate delegate);

    void reloadWithDelegate(Context context, CoreModel coreModel, IAggregationDelegate delegate);
}
