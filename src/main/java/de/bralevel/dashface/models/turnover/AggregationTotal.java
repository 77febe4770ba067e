/*
 * Summary row of a parent model, always reporting itself as a leaf whatever its model says.
 */
package de.bralevel.dashface.models.turnover;

public class AggregationTotal extends AggregationBase {
    @Override
    public boolean isLeaf() {
        return true;
    }

    public AggregationTotal(TurnoverModel turnoverModel) {
        super(turnoverModel);
    }
}
