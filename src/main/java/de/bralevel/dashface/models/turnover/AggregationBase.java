/*
 * Maintains a tree of aggregation rows built from TurnoverModel data. Each node wraps one model,
 * exposes its id, name and three figures, and keeps its child rows both in a list and in an id
 * map. updateWithTurnoverModel reconciles those rows against a new model and reports each insert,
 * update and removal to a delegate by list index. reloadWithDelegate fetches a fresh model, from
 * the server through UpdateAggregationTask or from the stored aggregate when offline. Both paths
 * end in updateWithTurnoverModel followed by didCompleteUpdateOfAggregation.
 */
package de.bralevel.dashface.models.turnover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.interfaces.Aggregation;
import de.bralevel.dashface.interfaces.IAggregationDelegate;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DLCDownloadObject;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.UpdateAggregationNetworkTask;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AggregationBase extends DLCDownloadObject implements Aggregation {
    /**
     * Child rows in display order; every index passed to a delegate is a position in this list.
     */
    private final List<Aggregation> items = new LinkedList<Aggregation>();

    /**
     * The same rows keyed by aggregationId(); insertItem and removeItem always change both
     * collections together, so lookups and positions agree.
     */
    private final Map<String, Aggregation> itemsByAggregationId = new HashMap<String, Aggregation>();
    final DashfaceApplication mApplication = DashfaceApplication.getInstance();
    /**
     * Set only on the online path of reloadWithDelegate; AggregationRoot reads it to cancel this
     * node's reload.
     */
    AsyncTask currentAsyncTask;
    /**
     * Delegate of the most recent reload; AggregationRoot.setUpdateString notifies it when
     * present.
     */
    IAggregationDelegate reloadDelegate;
    private TurnoverModel turnoverModel;

    /**
     * The id, title and figures come from the wrapped model and are null while there is none;
     * isLeaf instead treats a missing model as a leaf.
     */
    @Override public String aggregationId() {
        return this.turnoverModel != null ? this.turnoverModel.getId() : null;
    }

    @Override public String title() {
        return this.turnoverModel != null ? this.turnoverModel.getName() : null;
    }

    @Override public Number value1() {
        return this.turnoverModel != null ? this.turnoverModel.getTotalYear(false) : null;
    }

    @Override public Number value2() {
        return this.turnoverModel != null ? this.turnoverModel.getComparisonPrevYear() : null;
    }

    @Override public Number value3() {
        return this.turnoverModel != null ? this.turnoverModel.getPrevYearPercentage() : null;
    }

    @Override public boolean isLeaf() {
        return this.turnoverModel == null
            ? true
            : this.turnoverModel.isLeaf();
    }

    @Override public List<Aggregation> items() {
        return this.items;
    }

    public TurnoverModel getTurnoverModel()
    { return this.turnoverModel; }

    AggregationBase()
    {
        mApplication.getCoreModel();
    }

    AggregationBase(TurnoverModel turnoverModel) {
        this();
        this.turnoverModel = turnoverModel;
    }

    /**
     * Returns null for an unknown id. The cast holds because updateWithTurnoverModel only stores
     * AggregationTotal and AggregationItem rows.
     */
    AggregationBase getItemForId(String anId){
        if (this.itemsByAggregationId != null && this.itemsByAggregationId.containsKey(anId)) {
            return ((AggregationBase) this.itemsByAggregationId.get(anId));
        } else {
            return null;
        }
    }

    /**
     * The model itself leads as a total row, followed by its children. Known ids are updated in
     * place, recursively and with no delegate so nested changes stay silent, then reported at
     * their index. New ids are appended, and unmatched rows are removed last. Example: rows [total
     * A, X, Y] and model A with children [X, Z] report updates at 0 and 1, an insert of Z at 3,
     * then a removal of Y at 2, leaving [total A, X, Z].
     */
    @Override public void updateWithTurnoverModel(TurnoverModel turnoverModel, IAggregationDelegate delegate) {
        this.turnoverModel = turnoverModel;
        // A copy, so matched rows can be ticked off while items itself stays untouched until the
        // removal pass.
        List<Aggregation> obsoleteItems = new LinkedList<Aggregation>(this.items);
        List<TurnoverModel> models = new LinkedList<TurnoverModel>(turnoverModel.getChildren());

        if (turnoverModel != null) {
            // Putting the parent first makes its row the first one, and the identity check below
            // builds that row as an AggregationTotal.
            models.add(0, turnoverModel);
        }

        for (TurnoverModel model : models) {
            Aggregation itemForId = itemsByAggregationId.get(model.getId());
            if (itemForId != null) {
                itemForId.updateWithTurnoverModel(model, null);
                obsoleteItems.remove(itemForId);
                updateItem(itemForId, delegate);
            } else {
                addItem(model == turnoverModel ? new AggregationTotal(this.turnoverModel) : new AggregationItem(model), delegate);
            }
        }

        for (Aggregation obsoleteItem : obsoleteItems) {
            removeItem(obsoleteItem, delegate);
        }
    }

    /**
     * Only reports the change, since the caller has already refreshed the row; a row missing from
     * the list is ignored.
     */
    private void updateItem(Aggregation item, IAggregationDelegate anAggregationDelegate) {
        int index = items.indexOf(item);

        if (index != -1) {
            if (anAggregationDelegate != null)
                anAggregationDelegate.aggregationDidUpdateItemAtIndex(this, item, index);
        }
    }

    private void addItem(Aggregation item, IAggregationDelegate anAggregationDelegate) {
        insertItem(item, items.size(), anAggregationDelegate);
    }

    private void removeItem(Aggregation item, IAggregationDelegate anAggregationDelegate) {
        int index = items.indexOf(item);

        if (index != -1) {
            this.items.remove(index);
            this.itemsByAggregationId.remove(item.aggregationId());
            if (anAggregationDelegate != null) {
                anAggregationDelegate.aggregationDidRemoveItemAtIndex(this, item, index);
            }
        }
    }

    /**
     * The map keeps only the latest row per id, so a duplicate id would leave the earlier row
     * reachable only through the list.
     */
    private void insertItem(Aggregation item, int index, IAggregationDelegate anAggregationDelegate) {
        this.items.add(index, item);
        this.itemsByAggregationId.put(item.aggregationId(), item);
        if (anAggregationDelegate != null) {
            anAggregationDelegate.aggregationDidInsertItemAtIndex(this, item, index);
        }
    }

    /**
     * Offline, the node is rebuilt synchronously from the stored aggregate, and completion is
     * reported only if one exists; with nothing stored, the delegate is never called.
     */
    @Override
    public void reloadWithDelegate(Context context, CoreModel coreModel, IAggregationDelegate anAggregationDelegate) {
        reloadDelegate = anAggregationDelegate;
        boolean useServer = coreModel.isNetworkConnected();
        if (useServer) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int rightYearInt = Integer.parseInt(prefs.getString("rightYear", "2019"));
            int leftYearInt = Integer.parseInt(prefs.getString("leftYear", "2020"));
            // Used as Calendar's zero-based month, so a value of "3" starts both dates on the
            // first of April.
            int beginFiscalYear = Integer.parseInt(prefs.getString("beginFiscalYear", "0"));
            Calendar fromCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            fromCal.set(rightYearInt, beginFiscalYear, 1, 12, 0, 0);
            // Unix seconds; the division drops the milliseconds, which set leaves at the value
            // taken when the calendar was created.
            long from = fromCal.getTimeInMillis() / 1000L;

            Calendar refCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            refCal.set(leftYearInt, beginFiscalYear, 1, 12, 0, 0);
            long ref = refCal.getTimeInMillis() / 1000L;
            UpdateAggregationTask task = new UpdateAggregationTask(coreModel, context, this, anAggregationDelegate, from, ref);
            // Kept so AggregationRoot.cancelCurrentSyncTask can cancel this reload.
            currentAsyncTask = task;
            // The thread pool lets several nodes reload in parallel instead of queueing on
            // AsyncTask's serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            TurnoverModel aggregateModel = SearchResult.loadAggregate(aggregationId(), true);
            if (aggregateModel != null) {
                updateWithTurnoverModel(aggregateModel, anAggregationDelegate);
                anAggregationDelegate.didCompleteUpdateOfAggregation(this);
            }
        }
    }

    // region Nested type: UpdateAggregationTask

    class UpdateAggregationTask extends AsyncTask<Void, Integer, Object> {
        /**
         * Runs the request synchronously inside doInBackground and hands the parsed model back to
         * the main thread.
         */
        private final UpdateAggregationNetworkTask mUpdateAggregationNetworkTask;
        private final Context mContext;
        private final Aggregation mAggregation;
        private final IAggregationDelegate delegate;
        /**
         * Created in onPreExecute and dismissed in onPostExecute, even when it was never shown.
         */
        private ProgressDialog mDialog;

        public UpdateAggregationTask(CoreModel coreModel, Context context, Aggregation aggregation, IAggregationDelegate anAggregationDelegate, long from, long ref) {
            mContext = context;
            mAggregation = aggregation;

            delegate = anAggregationDelegate;

            mUpdateAggregationNetworkTask = new UpdateAggregationNetworkTask(coreModel, this.mAggregation);
            // The seconds are narrowed to int for the network task's setters.
            mUpdateAggregationNetworkTask.setStartDate((int) from);
            mUpdateAggregationNetworkTask.setRefDate((int) ref);
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no
                    // update or completion is reported.
                    UpdateAggregationTask.this.cancel(true);
                }
            });
            mDialog.setMessage(mContext.getText(R.string.searching));
            // A reload started without an activity, as in a sync, cannot show a dialog.
            if (mContext instanceof Activity)
                mDialog.show();
        }

        @Override
        protected Object doInBackground(Void... objects) {
            mUpdateAggregationNetworkTask.start();

            Object object = mUpdateAggregationNetworkTask.getResponse();

            // Only a Map response yields a model; anything else returns null, and onPostExecute
            // then ends a root's run and dismisses the dialog.
            if (object instanceof Map) {
                TurnoverModel turnoverModel = TurnoverModel.newModelFromMap((Map) object);
                return turnoverModel;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object results) {
            super.onPostExecute(results);
            // Completing through the delegate is what advances AggregationRoot's counter and
            // triggers its save.
            if (results != null) {
                if (results instanceof TurnoverModel) {
                    TurnoverModel turnoverModel = (TurnoverModel) results;
                    mAggregation.updateWithTurnoverModel(turnoverModel, delegate);
                    delegate.didCompleteUpdateOfAggregation(mAggregation);
                }
            } else if (delegate instanceof AggregationRoot) {
                // A failed reload never completes the root's count, so the root's run ends here.
                ((AggregationRoot) delegate).cancelCurrentSyncTask();
            }

            mDialog.dismiss();
        }
    }

    // endregion
}
