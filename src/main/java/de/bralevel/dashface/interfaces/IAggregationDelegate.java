/*
 * Receives changes from an aggregation: update, insert or removal of an item at an index, each
 * with the aggregation and the updated one, plus root-update and completion signals.
 */
package de.bralevel.dashface.interfaces;

public interface IAggregationDelegate
{
    void aggregationDidUpdateItemAtIndex(Aggregation aggregation, Aggregation updatedAggregation, int indexToUpdate);
    void aggregationDidInsertItemAtIndex(Aggregation aggregation, Aggregation updatedAggregation, int indexToInsert);
    void aggregationDidRemoveItemAtIndex(Aggregation aggregation, Aggregation updatedAggregation, int indexToRemove);

    void didRootUpdateOfAggregation(Aggregation rootAggregation);
    void didCompleteUpdateOfAggregation(Aggregation rootAggregation);
}
