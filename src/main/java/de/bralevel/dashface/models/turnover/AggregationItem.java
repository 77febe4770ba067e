/*
 * Wraps one child turnover model as an ordinary aggregation row.
 */
package de.bralevel.dashface.models.turnover;

class AggregationItem extends AggregationBase {
    public AggregationItem(TurnoverModel child) {
        super(child);
    }
}
