/*
 * Runs a search for a meta view and hands the resulting meta objects to an
 * ISearchCompletedCallback, either on a background coroutine through search() or on the calling
 * thread through searchSync(). Callers build the service with one of the constructors, chain
 * setSearchCompletedCallback and setHasToSearchOnline, then start it. internalSearch picks one of
 * three paths: a network search, an offline search of a single data template, or an offline search
 * across the view's child views. Each path may update the MetaViewModel's paging fields and
 * mTotalResult, which onPostExecute passes to the callback together with a success flag.
 */
package de.bralevel.dashface.features.search

import android.content.Context

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.features.AsyncServiceBase
import de.bralevel.dashface.helper.Holder
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.DataTemplateModel
import de.bralevel.dashface.models.MetaObjectModel
import de.bralevel.dashface.models.MetaViewModel
import de.bralevel.dashface.models.SearchResult
import de.bralevel.dashface.network.SearchNetworkTask
import de.bralevel.dashface.offline.OfflineDatabaseSearchService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchService
/**
 * Every public constructor funnels into this one; isReload and ignoreLimiter start as false and
 * are set afterwards in the secondary constructors' bodies.
 */
private constructor(
    context: Context,
    private val mSearchDict: Map<String, String>,
    private val metaObjectId: String?,
    private val metaViewId: String,
    private val lastSearchId: String?,
    private val page: Int
) : AsyncServiceBase(context) {

    private var mSearchCompletedCallback: ISearchCompletedCallback? = null

    // Set only when internalSearch takes the online path, which lets callers reach the running
    // network task.
    var searchNetworkTask: SearchNetworkTask? = null
    // Passed to the network task and to the single-template offline table search; the multi-view
    // search always passes false instead.
    private var mIsReload = false
    private var job: Job? = null
    private var hasToSearchOnline = false
    // Total hit count reported to the callback; the online and single-template paths assign it,
    // while performOfflineMetaSearch adds each child view's count to it.
    private var mTotalResult = 0
    // Forwarded only to OfflineDatabaseSearchService.searchWithDict.
    private var mIgnoreLimiter = false

    constructor(
        context: Context,
        searchDict: Map<String, String>,
        metaViewModel: MetaViewModel,
        page: Int
    ) : this(
        context,
        searchDict,
        metaViewModel.metaObjectId,
        metaViewModel.metaViewId,
        metaViewModel.lastSearchId,
        page
    )

    constructor(
        context: Context,
        searchDict: Map<String, String>,
        metaViewModel: MetaViewModel,
        page: Int,
        isReload: Boolean
    ) : this(
        context,
        searchDict,
        metaViewModel.metaObjectId,
        metaViewModel.metaViewId,
        metaViewModel.lastSearchId,
        page,
        isReload
    )

    constructor(
        context: Context,
        searchDict: Map<String, String>,
        metaObjectId: String?,
        metaViewId: String,
        lastSearchId: String?,
        page: Int,
        isReload: Boolean
    ) : this(
        context,
        searchDict,
        metaObjectId,
        metaViewId,
        lastSearchId,
        page
    ) {
        mIsReload = isReload
    }

    // Unlike the other constructors, this one takes a non-null lastSearchId.
    constructor(
        context: Context,
        searchDict: Map<String, String>,
        metaObjectId: String?,
        metaViewId: String,
        lastSearchId: String,
        page: Int,
        isReload: Boolean,
        ignoreLimiter: Boolean
    ) : this(
        context,
        searchDict,
        metaObjectId,
        metaViewId,
        lastSearchId,
        page,
        isReload
    ) {
        mIgnoreLimiter = ignoreLimiter
    }

    public fun setSearchCompletedCallback(callback: ISearchCompletedCallback?): SearchService {
        mSearchCompletedCallback = callback
        return this
    }

    public fun setHasToSearchOnline(searchOnline: Boolean): SearchService {
        this.hasToSearchOnline = searchOnline
        return this
    }

    // Runs internalSearch on Dispatchers.Default and delivers the result on the main thread;
    // NonCancellable lets the callback still fire after cancenJob, where it then reports failure.
    public fun search(): SearchService {
        onPreExecute()
        job = CoroutineScope(Dispatchers.Default).launch {
            val result = internalSearch()
            withContext(NonCancellable + Dispatchers.Main) {
                onPostExecute(result)
            }
        }
        return this
    }

    // Blocks the calling thread for the whole search, including any network request, and calls
    // onPostExecute on that same thread; job stays null, so success depends only on a non-null
    // result.
    public fun searchSync(): SearchService {
        onPreExecute()
        onPostExecute(internalSearch())
        return this
    }

    override fun cancenJob() {
        job?.cancel()
    }

    private fun internalSearch(): List<MetaObjectModel>? {
        val metaViewModel = CoreModel.getInstance().metaViewsByKey.get(this.metaViewId)
        val searchKey = SearchResult.searchKeyFromMap(mSearchDict)
        val metaObjectId = this.metaObjectId

        // The online branch always returns, so the offline code below runs only when neither
        // hasToSearchOnline nor CoreModel.searchOnline selects the network.
        if (hasToSearchOnline || CoreModel.getInstance().searchOnline(this.metaObjectId, true)) {
            //Online Search
            searchNetworkTask = SearchNetworkTask(CoreModel.getInstance(), mSearchDict, this.metaObjectId, metaViewId, lastSearchId, page, mIsReload)
            searchNetworkTask!!.start()
            // Any response that is not a Map yields null, which onPostExecute reports as a failed
            // search.
            val response = searchNetworkTask!!.response

            //Method results
            return if (response is Map<*, *>) {
                val data = response as Map<String, Any>?
                if (metaViewModel == null) {
                    // Without a registered view model the raw response is parsed here; otherwise
                    // the view model parses it and supplies the total.
                    loadMetaObjectsFromSearch(data!!)
                } else {
                    metaViewModel.loadSearchResult(data, searchKey).also {
                        mTotalResult = metaViewModel.getTotalSearchResults()
                    }
                }
            } else null
        }

        //Offline search with one MetaObject
        if (metaObjectId != null && !metaObjectId.isEmpty()) {
            val offlineDataTemplateModel = CoreModel.getInstance().dataTemplatesByKey.get(metaObjectId)
            val keyField = offlineDataTemplateModel?.keyField

            // Requesting a later page that the view model already shows returns null, so the
            // callback reports failure instead of loading the same page again.
            if (metaViewModel != null && page > 1) {
                if (metaViewModel.currentSearchPage == page) return null
            }

            if (offlineDataTemplateModel != null && offlineDataTemplateModel.isOfflineObject) {
                var result: List<MetaObjectModel>? = null
                val total = Holder(0)
                // Templates backed by an offline table are queried through the database service,
                // which also receives mIsReload and mIgnoreLimiter; other templates use
                // SearchResult with the template's numResults as page size.
                if (offlineDataTemplateModel.getUseOfflineTable()) {
                    result = OfflineDatabaseSearchService(CoreModel.getInstance()).searchWithDict(mSearchDict, metaViewId,
                            offlineDataTemplateModel, page, mIsReload, total, mIgnoreLimiter)
                } else {
                    result = SearchResult.searchWithDict(mSearchDict, this.metaObjectId, metaViewId, offlineDataTemplateModel, page, offlineDataTemplateModel.numResults, total
                    )
                }
                mTotalResult = total.value!!

                if(metaViewModel != null) {
                    metaViewModel.totalSearchResults = total.value!!
                    if (offlineDataTemplateModel.numResults > 0) {
                        // Pages are rounded up: 45 hits with numResults 20 gives ceil(2.25) = 3
                        // pages; a numResults of zero or less counts as one page, which avoids
                        // dividing by zero.
                        metaViewModel.totalSearchPages = Math.ceil((total.value!!.toFloat() / offlineDataTemplateModel.numResults.toFloat()).toDouble()).toInt()
                    } else {
                        metaViewModel.totalSearchPages = 1
                    }
                    metaViewModel.currentSearchPage = page
                }
                return result
            } else {
                var result: List<MetaObjectModel>? = null
                // Non-offline templates load results stored under the search key, and only when
                // the template defines a key field; otherwise result stays null.
                if (keyField != null) {
                    result =
                            SearchResult.loadResults(this.metaObjectId, metaViewId, searchKey, page, keyField.name)
                }
                if (metaViewModel != null) {
                    metaViewModel.totalSearchPages = CoreModel.getInstance().getOfflineSearchPages(searchKey, this.metaObjectId, metaViewId)
                    metaViewModel.currentSearchPage = page
                }
                return result
            }
        }
        // Without a metaObjectId, every offline child view is searched instead.
        return performOfflineMetaSearch()
    }

    private fun onPreExecute() {
        // The dialog appears only when the base class's mShowWaitDialog flag is set, while
        // onPostExecute closes it in every case.
        if (mShowWaitDialog)
            showSaveWaitDialog()
    }

    // The success flag is false when the coroutine job was cancelled or the result is null;
    // mTotalResult is passed as it stands.
    fun onPostExecute(result: List<MetaObjectModel>?) {
        closeSaveWaitDialog()
        if (mSearchCompletedCallback != null) {
            mSearchCompletedCallback!!.onSearchCompleted(
                result,
                !((job != null && (job!!.isCancelled)) || result == null),
                mTotalResult
            )
        }
    }

    // Merges the offline results of every child view of type DETAIL, DETAIL_WITH_LIST or VIEWLIST
    // into one list and adds each child's hit count to mTotalResult.
    private fun performOfflineMetaSearch(): List<MetaObjectModel> {
        val total = Holder(0)
        val resultList = arrayListOf<MetaObjectModel>()
        val coreModel = CoreModel.getInstance()
        var result: List<MetaObjectModel>? = null
        var offlineDataTemplate: DataTemplateModel? = null
        val metaViewChildren = coreModel.getMetaViewChildren(
            metaViewId,
            MetaViewModel.ViewType.DETAIL,
            MetaViewModel.ViewType.DETAIL_WITH_LIST,
            MetaViewModel.ViewType.VIEWLIST
        )

        for (child in metaViewChildren) {
            // total is reset for each child, so a child without an offline template adds 0 to
            // mTotalResult.
            total.value = 0
            offlineDataTemplate =
                coreModel.getDataTemplatesByKey()[child!!.metaObjectId]
            if (offlineDataTemplate != null && offlineDataTemplate.isOfflineObject) {
                if (offlineDataTemplate.getUseOfflineTable()) {
                    result = OfflineDatabaseSearchService(DashfaceApplication.getInstance().coreModel).searchWithDict(
                        mSearchDict, metaViewId, offlineDataTemplate, page, false, total, mIgnoreLimiter
                    )
                } else {
                    // The child's metaObjectId is searched here, but the parent's metaViewId is
                    // kept.
                    result = SearchResult.searchWithDict(mSearchDict, child.metaObjectId, metaViewId, offlineDataTemplate, page, offlineDataTemplate.numResults, total)
                }
                if (result != null) {
                    for (metaObject in result) {
                        // The primary key is copied from the template's key field only when the
                        // object actually has that field.
                        val keyField = offlineDataTemplate.keyField
                        if (keyField != null && metaObject.getFields().containsKey(keyField.name)) {
                            metaObject.primaryKey = metaObject.getFields()[keyField.name]
                        }
                    }
                    resultList.addAll(result)
                }
            }

            mTotalResult += total.value!!
        }
        return resultList
    }

    // Expects a response holding a SearchResult map with a Result list of items carrying
    // DataFields, CanDelete, CanModify and MetaObjectId; a missing SearchResult or Result gives an
    // empty list.
    private fun loadMetaObjectsFromSearch(data: Map<String, Any>): List<MetaObjectModel> {
        val resultList = ArrayList<MetaObjectModel>()
        val searchResult = data.get("SearchResult") as Map<String, Any>? ?: return resultList
        val result = searchResult["Result"] as List<*>?

        if (result != null) {
            val resultCount = result.size

            for (i in 0 until resultCount) {
                // Items with no or empty DataFields are skipped; CanDelete and CanModify must be
                // Booleans when present, because the casts throw otherwise.
                val resultItem = result[i] as Map<String, Any>?
                val dataFields = resultItem!!["DataFields"] as List<Map<String, String>>?

                if (dataFields == null || dataFields.isEmpty()) continue

                val metaObject = MetaObjectModel(dataFields)
                val canDelete = resultItem["CanDelete"]

                if (canDelete != null) metaObject.canDelete = canDelete as Boolean

                val canModify = resultItem["CanModify"]

                if (canModify != null) metaObject.canModify = canModify as Boolean

                val metaObjectId = resultItem["MetaObjectId"]

                if (metaObjectId != null) {
                    metaObject.metaObjectId = metaObjectId as String
                    val dataTemplate =
                        CoreModel.getInstance().dataTemplatesByKey.get(metaObject.metaObjectId)

                    if (dataTemplate != null) {
                        metaObject.fields.put("METAOBJECT_NAME", dataTemplate.name)

                        if (dataTemplate.keyField != null) {
                            metaObject.primaryKey =
                                metaObject.fields[dataTemplate.keyField!!.name]
                        }
                    }
                }

                // This lookup uses whatever metaObjectId the object holds after the step above;
                // when no template matches, the object is given this service's metaObjectId.
                val dataTemplate =
                    CoreModel.getInstance().dataTemplatesByKey.get(metaObject.metaObjectId)

                if (dataTemplate != null) {
                    metaObject.fields.put("METAOBJECT_NAME", dataTemplate.name)

                    if (dataTemplate.keyField != null) {
                        metaObject.primaryKey =
                            metaObject.fields[dataTemplate.keyField!!.name]
                    }
                } else {
                    metaObject.metaObjectId = this.metaObjectId
                }

                resultList.add(metaObject)
            }
        }
        return resultList
    }

    // Text shown in the wait dialog that onPreExecute opens.
    override fun getDialogText(): Int = R.string.searching
}
