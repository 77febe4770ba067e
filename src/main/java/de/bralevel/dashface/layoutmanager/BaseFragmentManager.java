/*
 * Builds view fragments from a meta view model and places them in a flexible container. The other
 * interface methods are left with empty bodies here, so they do nothing unless a subclass
 * overrides them. loadFragmentToFlexView is the working path: it derives a search key from the
 * calling fragment, has createViewFragment pick and configure a fragment class by view type, and
 * hands the result to the container. performMetaObjectReload runs an asynchronous search for a
 * target view's object and then routes through the four-argument loadActivity with keepBackStack
 * set to true.
 */
package de.bralevel.dashface.layoutmanager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.push.NotificationViewDetailFragment;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CalendarViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CommandMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.DetailListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.DocumentFormFragment;
import de.bralevel.dashface.fragments.viewtypes.ExtSearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaSearchCalendarFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaSearchFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaViewDetailViewFragment;
import de.bralevel.dashface.fragments.viewtypes.SearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.WebViewFragment;
import de.bralevel.dashface.interfaces.IFragmentManager;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.views.FlexibleViewContainer;

import java.util.HashMap;
import java.util.Map;

public class BaseFragmentManager implements IFragmentManager {

    /**
     * Read once when the manager is constructed, so the application instance and its core model
     * must already exist at that point; the same model then serves every later call on this
     * manager.
     */
    final CoreModel mMobileSales = DashfaceApplication.getInstance().getCoreModel();


    @Override
    public void setDetailFragment(FragmentActivity activity, Fragment curFragment, FragmentManager fragmentManager) {

    }

    @Override
    public void replaceFragment(Fragment originalFragment, Fragment newFragment, boolean addToBackStack) {

    }

    @Override
    public void loadSameFragmentWithElement(Fragment currentFragment, boolean loadNextElement, MetaObjectModel metaObject) {

    }

    @Override
    public boolean loadReplacesDetail(Fragment currentFragment) {
        // Always false in this class, so callers relying on it never treat a load as replacing the
        // detail pane.
        return false;
    }

    @Override
    public void loadActivity(MetaViewModel metaViewModel, Object metaObject, Fragment currentFragment) {
        // The three-argument form is the four-argument form with keepBackStack false.
        loadActivity(metaViewModel, metaObject, currentFragment, false);
    }

    @Override
    public void loadActivity(MetaViewModel metaViewModel, Object metaObject, Fragment currentFragment, boolean keepBackStack) {

    }

    @Override
    public void loadFragmentToFlexView(MetaViewModel metaViewModel, MetaObjectModel metaObject, FlexibleViewContainer metaViewContainer, String flexId, boolean addToBackStack, MetaViewFragment callingFragment) {
        // The search key stays null unless both a meta object and a calling fragment are given;
        // opening a view from a container with no caller therefore passes null down as the search
        // or filter key.
        String searchKey = null;
        if (metaObject != null && callingFragment != null)
            searchKey = mMobileSales.getMetaObjectSearchKey(metaObject, callingFragment.getMetaViewModel().getMetaObjectId());
        // The caller's view model is passed as the parent context; only the list-type branches of
        // createViewFragment use it, to take its meta object id as the parent id.
        MetaViewFragment viewFragment = createViewFragment(metaViewModel, metaObject,
                callingFragment != null ? callingFragment.getMetaViewModel() : null, searchKey);
        // The fragment is handed over as built; for a view type with no matching case it is null.
        metaViewContainer.displayContentFragment(viewFragment, flexId, true);
    }

    @Override
    public void openNotificationDetail(Fragment oldFragment, NotificationViewDetailFragment notificationFragment) {

    }

    // Looks up the target view's object by the original object's key and opens it; falls back to the original object if nothing is found.
    void performMetaObjectReload(MetaViewModel currentViewModel, MetaObjectModel originalMetaObject, Fragment originalFragment, MetaViewModel viewModelTarget) {
        // The key is resolved against the target view's meta object id, not the original object's,
        // so the lookup matches what the target view searches on.
        String keyFieldName = DashfaceApplication.getInstance().getCoreModel().getMetaObjectSearchKey(originalMetaObject, viewModelTarget.getMetaObjectId());
        Map<String, String> mapValues = new HashMap<>();
        // A null key name is replaced so the map passed to the search never holds a null value;
        // the map always has exactly one entry.
        mapValues.put("", keyFieldName == null ? "" : keyFieldName);

        // newSearch runs before the service is built, so getLastSearchId in the arguments below is
        // read after it.
        viewModelTarget.newSearch();
        SearchService searchService = new SearchService(DashfaceApplication.getInstance().getRootActivity(), mapValues, viewModelTarget.getMetaObjectId(),
                viewModelTarget.getMetaViewId(), viewModelTarget.getLastSearchId(), 1, true);

        // The callback ignores the succeeded flag and the total count and decides only on whether
        // any result came back, using the first one.
        searchService.setSearchCompletedCallback((searchResult, succeeded, totalResults) -> {
            if (searchResult != null && searchResult.size() > 0) {
                MetaObjectModel targetModel = searchResult.get(0);
                // The original object's change delegate moves to the found object, so the reloaded
                // object reports its changes to the same delegate.
                if (originalMetaObject.getChangeDelegate() != null)
                    targetModel.setChangeDelegate(originalMetaObject.getChangeDelegate());
                loadActivity(currentViewModel, targetModel, originalFragment, true);
            } else {
                // With no match, the caller's own object is changed in place to carry the target's
                // meta object id and is opened instead, so the reload still navigates.
                originalMetaObject.setMetaObjectId(viewModelTarget.getMetaObjectId());
                loadActivity(currentViewModel, originalMetaObject, originalFragment, true);
            }
        });
        // The search starts only after the callback is registered, so a result cannot arrive with
        // no handler set.
        searchService.search();
    }

    /**
     * List, list-search and extended-search fragments receive the parent object, the parent meta
     * object id when a current view model exists, and the search key (as search key or filter
     * key). Detail-type fragments receive the object and are set to replace the detail on reload.
     * Search and calendar fragments receive only the view model. The chart fragment also receives
     * the search key.
     */
    private MetaViewFragment createViewFragment(MetaViewModel metaViewModel, MetaObjectModel metaObject, final MetaViewModel currentViewModel, String searchKey) {
        MetaViewFragment viewFragment = null;
        switch (metaViewModel.getViewType()) {
            case LIST:
                ListMetaViewFragment listFragment = new ListMetaViewFragment();
                listFragment.setParentModel(metaObject);
                if (currentViewModel != null)
                    listFragment.setParentMetaObjectId(currentViewModel.getMetaObjectId());
                listFragment.setMetaViewModel(metaViewModel);
                listFragment.setSearchKey(searchKey);
                viewFragment = listFragment;
                break;
            case LISTSEARCH:
                SearchMetaViewFragment searchListFragment = new SearchMetaViewFragment();
                searchListFragment.setParentModel(metaObject);
                if (currentViewModel != null)
                    searchListFragment.setParentMetaObjectId(currentViewModel.getMetaObjectId());
                searchListFragment.setMetaViewModel(metaViewModel);
                searchListFragment.setFilterKey(searchKey);
                viewFragment = searchListFragment;
                break;
            case LISTSEARCHEXT:
                ExtSearchMetaViewFragment extSearchMetaViewFragment = new ExtSearchMetaViewFragment();
                extSearchMetaViewFragment.setParentModel(metaObject);
                if (currentViewModel != null)
                    extSearchMetaViewFragment.setParentMetaObjectId(currentViewModel.getMetaObjectId());
                extSearchMetaViewFragment.setMetaViewModel(metaViewModel);
                extSearchMetaViewFragment.setFilterKey(searchKey);
                viewFragment = extSearchMetaViewFragment;
                break;
            case DETAIL:
                MetaViewDetailViewFragment detailViewFragment = new MetaViewDetailViewFragment();
                // Set on both detail variants, DETAIL here and DETAIL_WITH_LIST below, and on no
                // other fragment type.
                detailViewFragment.setReplaceDetailOnReload(true);
                detailViewFragment.setMetaViewModel(metaViewModel);
                detailViewFragment.setMetaObject(metaObject);
                viewFragment = detailViewFragment;
                break;
            case VIEWLIST:
                CommandMetaViewFragment viewListFragment = new CommandMetaViewFragment();
                viewListFragment.setMetaViewModel(metaViewModel);
                viewListFragment.setMetaObject(metaObject);
                viewFragment = viewListFragment;
                break;
            case DETAIL_WITH_LIST:
                DetailListMetaViewFragment detailWithListFragment = new DetailListMetaViewFragment();
                detailWithListFragment.setReplaceDetailOnReload(true);
                detailWithListFragment.setMetaViewModel(metaViewModel);
                detailWithListFragment.setMetaObject(metaObject);
                viewFragment = detailWithListFragment;
                break;
            case DOCUMENT:
                DocumentFormFragment documentFormFragment = new DocumentFormFragment();
                documentFormFragment.setMetaObject(metaObject);
                documentFormFragment.setMetaViewModel(metaViewModel);
                viewFragment = documentFormFragment;
                break;
            // Neither search-type case receives the meta object or search key; they start from the
            // view model alone.
            case METASEARCH:
                MetaSearchFragment msFragment = new MetaSearchFragment();
                msFragment.setMetaViewModel(metaViewModel);
                viewFragment = msFragment;
                break;
            case CHART:
                ChartViewFragment chartViewFragment = new ChartViewFragment();
                chartViewFragment.setMetaViewModel(metaViewModel);
                chartViewFragment.setSearchKey(searchKey);
                viewFragment = chartViewFragment;
                break;
            case CALENDAR:
                CalendarViewFragment calendarViewFragment = new CalendarViewFragment();
                calendarViewFragment.setMetaViewModel(metaViewModel);
                viewFragment = calendarViewFragment;
                break;
            case METASEARCHCALENDAR:
                MetaSearchCalendarFragment mscFragment = new MetaSearchCalendarFragment();
                mscFragment.setMetaViewModel(metaViewModel);
                viewFragment = mscFragment;
                break;
            case WEB_VIEW:
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setMetaObject(metaObject);
                webViewFragment.setMetaViewModel(metaViewModel);
                viewFragment = webViewFragment;
                break;

        }
        // Null when the view type matches none of the cases, since the variable is only assigned
        // inside them.
        return viewFragment;
    }
}
