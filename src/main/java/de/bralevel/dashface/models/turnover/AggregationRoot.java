/*
 * Represents one top-level aggregate as listed by the server and drives its offline sync.
 * aggregationsFromObject turns the LoadAggregatesResult list into roots whose metadata map
 * supplies titles, image URL, sequence and last-update text. During a sync the root is the
 * delegate for every reload in its tree. Each completed node raises the counter, reports progress
 * and starts a SaveTask; the SaveTask stores the model, then reloads the node's inner children
 * with the root as delegate again. A run ends when the counter reaches innerNodeCount at a node
 * with only leaf children, or when cancelCurrentSyncTask stops it.
 */
package de.bralevel.dashface.models.turnover;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.DLC_DownloadStatus;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.Aggregation;
import de.bralevel.dashface.interfaces.IAggregationDelegate;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.interfaces.RootViewInterface;
import de.bralevel.dashface.models.SearchResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregationRoot extends AggregationBase implements RootViewInterface, IAggregationDelegate {
    /**
     * Display metadata under lower-case keys; getters fall back to "undefined" or 0 when a key is
     * absent.
     */
    private Map<String, Object> mMetaData;
    private String mKey;
    private int sequence;
    private boolean isOfflineAggregate;
    /**
     * Expected number of inner nodes: the progress denominator and the count a run must reach to
     * finish.
     */
    private int innerNodeCount;
    /**
     * Completed node reloads in the current run; reset to zero when the run finishes or is
     * cancelled.
     */
    private int currentUpdateCount;
    private List<IDownloadProgressListener> childDownloadProgressListeners;
    /**
     * Saves not yet posted, kept so a cancel can stop them.
     */
    private final List<SaveTask> runningSaveTasks = new ArrayList<SaveTask>();
    /**
     * Nodes whose reload this root started, kept so a cancel can stop their tasks.
     */
    private final List<AggregationBase> reloadingChildren = new ArrayList<AggregationBase>();

    private void setOfflineAggregate(boolean isOfflineAggregate) {
        this.isOfflineAggregate = isOfflineAggregate;
    }

    private void setInnerNodeCount(int innerNodeCount) {
        this.innerNodeCount = innerNodeCount;
    }

    public int getCurrentUpdateCount() { return this.currentUpdateCount; }

    public void setCurrentUpdateCount(int aCount) { this.currentUpdateCount = aCount; }

    public boolean isOfflineAggregate() {
        return isOfflineAggregate;
    }

    private int getInnerNodeCount() {
        return innerNodeCount;
    }

    /**
     * Used only by aggregationsFromObject, which fills the fields and sets the metadata map before
     * anything reads it.
     */
    private AggregationRoot() {
    }

    /**
     * Copies the map, then reads id, isOfflineAggregate and innerTreeNodeCount. The casts throw
     * ClassCastException for other types, such as a Long count.
     */
    public AggregationRoot(Map<String, Object> data) {
        mMetaData = new HashMap<String, Object>(data);

        Object aggregationId = data.get("id");
        if (aggregationId != null){
            mKey = (String) aggregationId;
        }

        Object isOfflineAggregate = data.get("isOfflineAggregate");
        if (isOfflineAggregate != null) {
            this.isOfflineAggregate = (Boolean) isOfflineAggregate;
        }

        Object innerNodeCount = data.get("innerTreeNodeCount");
        if (innerNodeCount != null) {
            this.innerNodeCount = (Integer) innerNodeCount;
        }

        setDlcStatus(DLC_DownloadStatus.DLC_Status_New);
    }

    public String getKey() {
        return mKey;
    }

    private void setKey(String key) {
        mKey = key;
    }

    public Map<String, Object> getMetaData() {
        return mMetaData;
    }

    private void setMetaData(Map<String, Object> metaData) {
        mMetaData = metaData;
    }

    /**
     * Returns null for a null argument or a missing list, and an empty list when every entry is an
     * empty map. Server keys are renamed: Id to id, Name to title, Subname to tabBarItemTitle,
     * NavBarImageURL to tabBarImageURL, Sequence to sequence.
     */
    public static List<AggregationRoot> aggregationsFromObject(Map<String, Object> results) {
        if (results == null) {
            return null;
        }

        List connections = (List) results.get("LoadAggregatesResult");

        if (connections != null) {
            List<AggregationRoot> aggregateData = new ArrayList<AggregationRoot>();
            for (Object o : connections) {
                Map metaObject = (Map) o;

                if (metaObject.size() == 0) {
                    continue;
                }

                Map<String, Object> metaData = new HashMap<String, Object>();
                AggregationRoot connection = new AggregationRoot();

                Object connId = metaObject.get("Id");
                if (connId != null) {
                    connection.setKey((String) connId);
                    metaData.put("id", connId);
                }

                Object connTitle = metaObject.get("Name");
                if (connTitle != null) {
                    metaData.put("title", connTitle);
                }

                Object connSubtitle = metaObject.get("Subname");
                if (connSubtitle != null) {
                    metaData.put("tabBarItemTitle", connSubtitle);
                }

                Object connImage = metaObject.get("NavBarImageURL");
                if (connImage != null) {
                    metaData.put("tabBarImageURL", connImage);
                }

                Object sequence = metaObject.get("Sequence");
                if (sequence != null) {
                    // Any numeric type is accepted through Number.intValue, unlike the Boolean and
                    // Integer casts below.
                    metaData.put("sequence", ((Number) sequence).intValue());
                    connection.sequence = ((Number) sequence).intValue();
                }

                Object isOfflineAggregate = metaObject.get("IsOfflineAggregate");
                if (isOfflineAggregate != null) {
                    connection.setOfflineAggregate((Boolean) isOfflineAggregate);
                }

                Object innerNodeCount = metaObject.get("InnerTreeNodeCount");
                if (innerNodeCount != null) {
                    connection.setInnerNodeCount((Integer) innerNodeCount);
                }

                // Both keys are always written; an absent source value gives false and 0.
                metaData.put("isOfflineAggregate", connection.isOfflineAggregate());
                metaData.put("innerNodeCount", connection.getInnerNodeCount());

                // Offline aggregates get a two-line status: the node count, then the stored last
                // update for this id.
                if (connection.isOfflineAggregate()) {
                    connection.setDlcText(String.format("%s\n%s",
                        DashfaceApplication.getInstance().getString(R.string.offline_aggregations,
                        connection.getInnerNodeCount()),
                        DashfaceApplication.getInstance().getString(R.string.last_update,
                        SearchResult.getLastUpdate(connection.aggregationId()))));
                }

                // Must come before setUpdateString, which writes into this map; the private
                // constructor leaves it null.
                connection.setMetaData(metaData);
                connection.setUpdateString();

                aggregateData.add(connection);
            }
            return aggregateData;
        }
        return null;
    }

    public String getLastUpdate() {
        Object lastUpdate = mMetaData.get("lastUpdate");
        if (lastUpdate != null) {
            return (String) lastUpdate;
        }
        return "undefined";
    }

    @Override public int getSequenceNo() {
        if (mMetaData.get("sequence") != null) {
            return ((Number) mMetaData.get("sequence")).intValue();
        }
        return 0;
    }

    public Drawable tabBarItemImage() {
        return Util.getImage((String) mMetaData.get("tabBarImageURL"), mKey);
    }

    public String tabBarImageUrl() {
        return (String) mMetaData.get("tabBarImageURL");
    }

    /**
     * A root is identified by its server key even while it wraps no model.
     */
    @Override
    public String aggregationId() {
        return mKey;
    }

    public String getTitle() {
        String title = (String) mMetaData.get("title");
        return title == null ? "undefined" : title;
    }

    public String tabBarItemTitle() {
        String tabBarTitle = (String) mMetaData.get("tabBarItemTitle");
        return tabBarTitle == null ? "undefined" : tabBarTitle;
    }

    /**
     * Stamps the current local time as lastUpdate text. It then notifies the reload delegate if
     * one is set, which a freshly parsed root never has.
     */
    private void setUpdateString() {
        String current = Util.stringFromDate(Calendar.getInstance(), (String) mApplication.getText(R.string.last_update_date_format));
        String lastUpdate = String.format("%s %s", mApplication.getText(R.string.last_update), current);

        mMetaData.put("lastUpdate", lastUpdate);

        if (reloadDelegate != null)
            reloadDelegate.didRootUpdateOfAggregation(this);
    }

    /**
     * Cancels the task held by this root and the child reloads and saves it started, resets the
     * count, then resets status, text and selection and tells listeners that progress ended.
     */
    @Override public void cancelCurrentSyncTask() {
        if (currentAsyncTask != null) {
            currentAsyncTask.cancel(true);
        }
        for (SaveTask task : runningSaveTasks) {
            task.cancel(true);
        }
        runningSaveTasks.clear();
        // Children reloaded offline never set currentAsyncTask, so the null check skips them.
        for (AggregationBase child : reloadingChildren) {
            if (child.currentAsyncTask != null) {
                child.currentAsyncTask.cancel(true);
            }
        }
        reloadingChildren.clear();
        currentUpdateCount = 0;
        setDlcStatus(DLC_DownloadStatus.DLC_Status_Unchanged);
        setDlcText(DashfaceApplication.getInstance().getString(R.string.offline_aggregations,
            getInnerNodeCount()));
        setSyncSelected(false);
        downloadProgressFinished();
    }

    /**
     * Called once for each node whose reload produced a model. Example: with innerNodeCount 8, the
     * fourth completion shows 4 of 8 and reports 50.0 percent; listeners receive the counts
     * through the byte parameters. With innerNodeCount 0, the double division yields Infinity
     * rather than an exception.
     */
    @Override
    public void didCompleteUpdateOfAggregation(Aggregation aggregation) {
        if (!(aggregation instanceof AggregationBase)) {
            return;
        }

        AggregationBase aggBase = (AggregationBase) aggregation;
        TurnoverModel tvModel = aggBase.getTurnoverModel();

        currentUpdateCount++;
        double progressPercent = currentUpdateCount * 100.0 / innerNodeCount;

        setDlcText(DashfaceApplication.getInstance().getString(
            R.string.number_of_elems_synced, currentUpdateCount, innerNodeCount));
        downloadProgressChanged((float) progressPercent, currentUpdateCount, innerNodeCount);

        SaveTask saveTask = new SaveTask(aggBase);
        runningSaveTasks.add(saveTask);
        // The save runs off the main thread; this node's inner children are reloaded only after it
        // finishes.
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TurnoverModel[]{tvModel});
    }


    // region SaveTask

    public class SaveTask extends AsyncTask<TurnoverModel, TurnoverModel, TurnoverModel> {

        final AggregationBase aggBase;

        public SaveTask(AggregationBase anAggBase) {
            aggBase = anAggBase;
        }

        @Override
        protected TurnoverModel doInBackground(TurnoverModel... aParam) {
            // A cancelled task skips the save, and since AsyncTask then calls onCancelled instead
            // of onPostExecute, nothing below runs.
            if(isCancelled()) {
                return null; }

            SearchResult.saveAggregate(aParam[0]);
            return aParam[0];
        }

        @Override
        protected void onPostExecute(TurnoverModel aModel) {
            // Removed first, so the list only ever holds saves still pending.
            runningSaveTasks.remove(this);
            if(aModel == null)
                return;

            boolean containsOnlyLeaves = true;

            // Each inner child is reloaded with the application as context, so no dialog shows,
            // and is tracked for cancelling; leaf children need no reload.
            for(TurnoverModel tvModel : aModel.getChildren())
            {
                if(tvModel.isLeaf() == false) {
                    AggregationBase innerAggBase = aggBase.getItemForId(tvModel.getId());
                    reloadingChildren.add(innerAggBase);
                    innerAggBase.reloadWithDelegate(DashfaceApplication.getInstance(),
                        DashfaceApplication.getInstance().getCoreModel(), AggregationRoot.this);
                    containsOnlyLeaves = false;
                }
            }

            // Both tests are needed. Example: innerNodeCount 3 and a root with two inner,
            // leaf-only children. The root's save starts both children, and the first leaf-only
            // save to post after the count reaches 3 ends the run. Any later save then sees the
            // reset count and does nothing.
            boolean isLastAggregate = currentUpdateCount >= innerNodeCount;

            if(containsOnlyLeaves == true && isLastAggregate == true) {
                setDlcStatus(DLC_DownloadStatus.DLC_Status_Unchanged);
                setSyncSelected(false);
                setDlcText(DashfaceApplication.getInstance().getString(
                    R.string.turnover_sync_completed, currentUpdateCount));
                String current = Util.stringFromDate(Calendar.getInstance(),
                    DashfaceApplication.getInstance().getString(R.string.last_update_date_format));
                SearchResult.saveLastUpdate(aggregationId(), current);
                downloadProgressFinished();
                // Reset after the final text, which shows the count, so the next run starts from
                // zero.
                currentUpdateCount = 0;
                reloadingChildren.clear();
            }
        }
    }

    // endregion


    // region DownloadProgressListener

    public void addChildDownloadProgressListener(IDownloadProgressListener listener) {
        // Created lazily; a listener already in the list is not added again.
        if (childDownloadProgressListeners == null) {
            childDownloadProgressListeners = new ArrayList<IDownloadProgressListener>();
        }

        if (!childDownloadProgressListeners.contains(listener)) {
            childDownloadProgressListeners.add(listener);
        }
    }

    private void removeChildDownloadProgressListener(IDownloadProgressListener listener) {
        if (childDownloadProgressListeners == null) {
            return;
        }

        if (childDownloadProgressListeners.contains(listener)) {
            childDownloadProgressListeners.remove(listener);
        }
    }

    /**
     * Here the byte parameters carry the completed and expected node counts.
     */
    private void downloadProgressChanged(float progress, long bytesWritten, long totalSize) {
        if (childDownloadProgressListeners == null) {
            return;
        }

        for (IDownloadProgressListener listener : this.childDownloadProgressListeners) {
            if (listener != null) {
                listener.downloadProgressChanged(progress, bytesWritten, totalSize);
            } else {
                removeChildDownloadProgressListener(listener);
            }
        }
    }

    private void downloadProgressFinished() {
        if (this.childDownloadProgressListeners == null) {
            return;
        }

        for (IDownloadProgressListener listener : this.childDownloadProgressListeners) {
            if (listener != null) {
                listener.downloadProgressFinished();
            } else {
                removeChildDownloadProgressListener(listener);
            }
        }
    }

    // endregion

    @Override public void didRootUpdateOfAggregation(Aggregation aggregation) {

    }

    /**
     * The root acts on item changes not at all and follows a run only through completions.
     */
    @Override
    public void aggregationDidInsertItemAtIndex(Aggregation aggregation, Aggregation item, int index) {

    }

    @Override
    public void aggregationDidUpdateItemAtIndex(Aggregation aggregation, Aggregation item, int index) {

    }

    @Override
    public void aggregationDidRemoveItemAtIndex(Aggregation aggregation, Aggregation item, int index) {

    }
}
