/*
 * Routes navigation for a two-container tablet layout: a main container (fragment_content) and a
 * detail container (fragment_detail_content). loadActivity starts from a source fragment and a
 * context object, picks the target meta view, builds the matching fragment, and places it in one
 * of two ways: replaceFragment swaps it in for the source in the same container, and
 * setDetailFragment places it in the detail container. Both also append a FragmentBackstackRecord
 * to the selected tab's list in the application's fragmentStackMap, which runs alongside the
 * FragmentManager back stack. cleanBackStack, clearDetailContainer and loadSameFragmentWithElement
 * trim both stacks. When the root activity is in flexible scope, this detail-container handling is
 * bypassed.
 */
package de.bralevel.dashface.layoutmanager;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FragmentBackstackRecord;
import de.bralevel.dashface.R;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.features.push.NotificationViewDetailFragment;
import de.bralevel.dashface.features.push.NotificationViewFragment;
import de.bralevel.dashface.fragments.DefaultViewFragment;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.AggregationViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CalendarViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CommandMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.DetailListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.DocumentFormFragment;
import de.bralevel.dashface.fragments.viewtypes.ExtSearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaSearchFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaViewDetailViewFragment;
import de.bralevel.dashface.fragments.viewtypes.SearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.WebViewFragment;
import de.bralevel.dashface.interfaces.IFragmentManager;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.views.FlexibleViewContainer;

import java.util.List;

/**
 * Replace with fragment container
 */
public class TabletFragmentManager extends BaseFragmentManager implements IFragmentManager {
    /**
     * Application singleton read once at construction; its fragmentStackMap maps each action bar
     * tab to the record list that replaceFragment and setDetailFragment append to and the trimming
     * methods shrink.
     */
    private final DashfaceApplication mApplication;

    public TabletFragmentManager() {
        this.mApplication = DashfaceApplication.getInstance();
    }

    /**
     * Returns if the given fragment would replace the detail view
     * @param fragment
     * @return
     */
    @Override
    public boolean loadReplacesDetail(Fragment fragment){

        // Flexible scope short-circuits before the fragment's own FragmentManager is queried, so
        // the answer there depends only on the root activity.
        if (DashfaceApplication.getInstance().getRootActivity().isInFlexibleScope()){
            // in flexible scope detail always in detail section
            return false;
        }

        FragmentManager fragmentManager = fragment.getFragmentManager();
        // Only a fragment that is itself the current occupant of fragment_content can yield true;
        // the same fragment type shown in the detail container yields false.
        Fragment currentDetailFragment = fragmentManager.findFragmentById(R.id.fragment_content);

        // Search, Chart, Calendar
        if (currentDetailFragment == fragment &&
            (fragment instanceof SearchMetaViewFragment
            || fragment instanceof ChartViewFragment
            || fragment instanceof CalendarViewFragment)){
            // Calendar counts here, but loadActivity's matching check leaves calendar out and sets
            // the flag for it only after a child view was chosen by the connection.
            return true;
        }

        // Html
        if (currentDetailFragment == fragment &&
            fragment instanceof WebViewFragment &&
            ((WebViewFragment) fragment).getViewType()) {

            // A web view qualifies only when getViewType() returns true; what that boolean means
            // is decided inside WebViewFragment.
            return true;
        }

        return false;

    }

    /**
     * Open a new view in detail or h1 section
     * @param metaView
     * @param context
     * @param fragment
     * @param forceLoad
     */
    @Override
    public void loadActivity(MetaViewModel metaView, Object context, Fragment fragment, boolean forceLoad){

        // Without a target view nothing is opened, and the source fragment's state is not saved
        // either.
        if (metaView == null) {
            return;
        }

        // A detached fragment or missing manager ends the call before any state is saved or any
        // record is written.
        if (fragment.getActivity() == null || fragment.getActivity().getSupportFragmentManager() == null){
            return;
        }
        // save step
        // save reference to be able to retrieve saved state if returning

        fragment.getActivity().getSupportFragmentManager().saveFragmentInstanceState(fragment);

        Fragment currentDetailFragment = fragment.getFragmentManager().findFragmentById(R.id.fragment_content);
        // True sends the new fragment to the detail container through setDetailFragment; false
        // makes it replace the source fragment in its own container through replaceFragment. For
        // example, a SearchMetaViewFragment in fragment_content opening a LIST child puts the list
        // in the detail container.
        boolean fragmentReplaceH1Detail = false;

        // Extend replaceH1 scope
        if (currentDetailFragment == fragment &&
                (fragment instanceof SearchMetaViewFragment
                        || fragment instanceof ChartViewFragment)){
            // Calendar is not in this list; for a calendar source the flag is set further down,
            // and only in the branch where a child view was chosen from the connection.
            fragmentReplaceH1Detail = true;
        }

        // Html
        if (currentDetailFragment == fragment &&
                fragment instanceof WebViewFragment &&
                ((WebViewFragment) fragment).getViewType()) {

            fragmentReplaceH1Detail = true;
        }

        // The search key stays null unless one of the branches below derives it, and null is
        // passed on unchanged to the fragment setters.
        String searchKey = null;
        List<MetaViewModel> metaViewChildren = null;
        MetaViewModel selectedMetaView;
        // View whose object id decides whether a detail view has to reload its object
        MetaViewModel sourceMetaView = metaView;

        // Load views from notification list
        if (fragment.getClass().equals(NotificationViewFragment.class) || fragment.getClass().equals(NotificationViewDetailFragment.class)){
            // Notification sources open metaView directly, with no child lookup, and derive the
            // key from the context object for the target's meta object id; a missing key becomes
            // an empty string so later setters never see null on this path.
            MetaObjectModel currentObject = (MetaObjectModel) context;
            selectedMetaView = metaView;
            searchKey = mMobileSales.getMetaObjectSearchKey(currentObject, selectedMetaView.getMetaObjectId());

            if (searchKey == null) {
                searchKey = "";
            }

        } else {
            // Take metaview defined by connection

            selectedMetaView = null;
            // A command source derives the key from its own meta view's object id, not the
            // target's, and always asks for the detail container unless flexible scope clears the
            // flag later. sourceMetaView is switched to the command's view, so the reload test in
            // the DETAIL cases compares against it.
            if (fragment instanceof CommandMetaViewFragment){
                // Start command metaobject, but return to last model

                // Use search key from current metaView
                CommandMetaViewFragment commandFragment = (CommandMetaViewFragment) fragment;
                sourceMetaView = commandFragment.getMetaView();

                searchKey = mMobileSales.getMetaObjectSearchKey((MetaObjectModel) context, commandFragment.getMetaView().getMetaObjectId());

                // Load next detail view for command
                selectedMetaView = metaView;
                fragmentReplaceH1Detail = true;
                if (searchKey == null) {
                    searchKey = "";
                }

            } else {
                // Activity is defined by metaview

                // Be aware: A metaviewId can exist several times. All have to choose same view object
                metaViewChildren = mMobileSales.getMetaViewChildren(metaView.getMetaViewId());
                // In the generic path the candidates are all children of metaView's id; with none,
                // nothing is opened.
                if (metaViewChildren == null || metaViewChildren.size() == 0){
                    return;
                }
            }
        }

        // Set only when a child was handed to a flexible container; the method then returns
        // without going through the switch below.
        boolean handlerFound = false;
        MetaObjectModel currentObject = (MetaObjectModel) context;

        if (selectedMetaView == null){
            // Get generic action

            // Find new activity
            for (MetaViewModel metaViewChild : metaViewChildren) {

                // Selection-type children are never opened by navigation; they are skipped before
                // any other test.
                if (metaViewChild.getViewType() == MetaViewModel.ViewType.SELECTLIST ||
                        metaViewChild.getViewType() == MetaViewModel.ViewType.SELECTLISTMULTI ||
                        metaViewChild.getViewType() == MetaViewModel.ViewType.SEARCHSELECT ||
                        metaViewChild.getViewType() == MetaViewModel.ViewType.SEARCHSELECTMULTI ||
                        metaViewChild.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECT ||
                        metaViewChild.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI) {

                    // Don't use select list
                    continue;
                }

                // For a METASEARCH, METASEARCHCALENDAR or WEB_VIEW source with a non-empty object
                // id, only children with the same meta object id qualify. With object id "X", a
                // child with "X" passes and a child with "Y" is skipped; an object whose id is ""
                // lets every child through.
                if (metaView.getViewType() == MetaViewModel.ViewType.METASEARCH ||metaView.getViewType() == MetaViewModel.ViewType.METASEARCHCALENDAR || metaView.getViewType() == MetaViewModel.ViewType.WEB_VIEW){
                    // Only start child view without metaobjectid or at the children view with the same key

                    if (!currentObject.getMetaObjectId().equals("") && !metaViewChild.getMetaObjectId().equals(currentObject.getMetaObjectId())) {
                        continue;
                    }
                }

                // In a flexible container the loop does not break, so every qualifying child that
                // resolves to a placeholder tag is loaded into that container.
                if (fragment.getActivity() instanceof RootViewActivity && ((RootViewActivity) fragment.getActivity()).getCurrentFlexibleContainer() != null){
                    // Handle Flexible rootview. If only one flexible container is open this should be the container
                    // and the opened fragments of the container too

                    FlexibleViewContainer flexibleViewContainer = ((RootViewActivity) fragment.getActivity()).getCurrentFlexibleContainer();
                    // The tag is looked up by the child's view id first, then by the source
                    // fragment's view id; the fallback cast requires the source to be a
                    // MetaViewFragment.
                    String tag = flexibleViewContainer.getMetaViewIdPlaceholderDict().get(metaViewChild.getMetaViewId());
                    if (tag == null){
                        // Take last clicked placeholder
                        tag = flexibleViewContainer.getMetaViewIdPlaceholderDict().get(((MetaViewFragment) fragment).getMetaViewModel().getMetaViewId());
                    }

                    if (tag != null){
                        // Replace if the tag is replace for current view
                        // otherwise put fragment on stack and set current replaceTag to new view

                        boolean replace = !tag.equals(flexibleViewContainer.getMetaViewIdPlaceholderDict().get(metaView.getMetaViewId()));
                        // Placement into the flexible container is done by the inherited
                        // loadFragmentToFlexView, passing the source fragment along.
                        loadFragmentToFlexView(metaViewChild, currentObject, flexibleViewContainer, tag, replace, (MetaViewFragment) fragment);

                        handlerFound = true;
                    }

                } else {
                    // Take first handler in hierarchy
                    if (metaViewChild != null) {
                        // Outside a flexible container the first qualifying child wins and the
                        // search stops.
                        selectedMetaView = metaViewChild;
                        break;
                    }
                }
                // Reached only in the flexible branch, so if no child found a tag, the last
                // qualifying child becomes the target and is opened through the switch below.
                selectedMetaView = metaViewChild;
            }
            // Also returns when every child was skipped, since skipped children never assign
            // selectedMetaView.
            if (handlerFound || selectedMetaView == null){
                return;
            }

            // Replace main detail if calendar view
            if (fragment instanceof CalendarViewFragment) {
                // A calendar source sends its chosen child to the detail container.
                fragmentReplaceH1Detail = true;
            }
        }

        // Flexible scope overrides every earlier choice, so the fragment always replaces the
        // source in place.
        if(DashfaceApplication.getInstance().getRootActivity().isInFlexibleScope()){
            // Never replace detail if scope of flexible container
            fragmentReplaceH1Detail = false;
        }

        // Exact class matches only, so subclasses of these fragments are not covered. Opening a
        // list-type view from one of them recomputes the key from the source fragment's meta
        // object id, overwriting any key found earlier.
        if ((fragment.getClass().equals(ListMetaViewFragment.class)
                || fragment.getClass().equals(SearchMetaViewFragment.class)
                || fragment.getClass().equals(ExtSearchMetaViewFragment.class))
                && selectedMetaView != null){

            if (selectedMetaView.getViewType() == MetaViewModel.ViewType.LIST ||
                    selectedMetaView.getViewType() == MetaViewModel.ViewType.LISTSEARCH ||
                    selectedMetaView.getViewType() == MetaViewModel.ViewType.LISTSEARCHEXT){
                // Search key is from current Fragment

                searchKey = mMobileSales.getMetaObjectSearchKey(currentObject, ((MetaViewFragment) fragment).getMetaView().getMetaObjectId());
            }
        }

        // Charts, whether as source or target, use the same recomputed key; the cast requires the
        // source to be a MetaViewFragment.
        if (fragment instanceof ChartViewFragment || (selectedMetaView != null && selectedMetaView.getViewType() == MetaViewModel.ViewType.CHART)){
            searchKey = mMobileSales.getMetaObjectSearchKey(currentObject, ((MetaViewFragment) fragment).getMetaView().getMetaObjectId());
        }

        if (selectedMetaView == null){
            return;
        }

        // View types without a case here open nothing.
        switch (selectedMetaView.getViewType()) {
            case DETAIL: {

                // A detail view needs an object to show, so a null context opens nothing.
                if (context == null) {
                    return;
                }
                MetaViewDetailViewFragment metaViewDetailViewFragmentNew = new MetaViewDetailViewFragment();
                // Passes the placement choice to the new fragment so its later reload goes to the
                // same container.
                metaViewDetailViewFragmentNew.setReplaceDetailOnReload(fragmentReplaceH1Detail);
                metaViewDetailViewFragmentNew.setMetaViewModel(selectedMetaView);

                MetaObjectModel viewFragmentCurrentMetaObject = (MetaObjectModel) context;
                metaViewDetailViewFragmentNew.setMetaObject(viewFragmentCurrentMetaObject);

                // The object is shown as given, without reloading, when the source is a web view,
                // the source and target share a meta object id, the object is new, or forceLoad is
                // set. With source id "X" and target id "X" it is shown directly; with target "Y"
                // the inherited performMetaObjectReload takes over and decides placement itself.
                if (sourceMetaView.getViewType() == MetaViewModel.ViewType.WEB_VIEW ||
                        sourceMetaView.getMetaObjectId().equals(selectedMetaView.getMetaObjectId()) ||
                        currentObject.getIsNew() || forceLoad) {

                    metaViewDetailViewFragmentNew.setPerformReload(false);

                    if (fragmentReplaceH1Detail) {
                        setDetailFragment(fragment.getActivity(), metaViewDetailViewFragmentNew, fragment.getFragmentManager());
                    } else {
                        replaceFragment(fragment, metaViewDetailViewFragmentNew, true);
                    }

                } else {
                    // Need to load object from background
                    performMetaObjectReload(metaView, viewFragmentCurrentMetaObject, fragment, selectedMetaView);
                }
            }
            break;
            case LIST: {

                // The casts below require the source fragment to be a MetaViewFragment for list,
                // search and extended search targets.
                ListMetaViewFragment listMetaViewFragment = new ListMetaViewFragment();

                // Set parentmodel so that the action can use it
                listMetaViewFragment.setParentModel(currentObject);

                // Set parentMetaObject of current view
                MetaViewFragment sourceFragment = (MetaViewFragment) fragment;
                if (sourceFragment.getMetaViewModel() != null){
                    listMetaViewFragment.setParentMetaObjectId(sourceFragment.getMetaViewModel().getMetaObjectId());
                }

                listMetaViewFragment.setMetaViewModel(selectedMetaView);
                // In the generic path this key is null unless one of the recomputations above set
                // it.
                listMetaViewFragment.setSearchKey(searchKey);

                if (fragmentReplaceH1Detail) {

                    setDetailFragment(fragment.getActivity(), listMetaViewFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, listMetaViewFragment, true);
                }
            }
            break;
            case LISTSEARCH: {
                SearchMetaViewFragment searchMetaViewFragment = new SearchMetaViewFragment();
                searchMetaViewFragment.setParentModel(currentObject);

                // Set parentMetaObject of current view
                MetaViewFragment sourceFragment = (MetaViewFragment) fragment;
                if (sourceFragment.getMetaViewModel() != null){
                    searchMetaViewFragment.setParentMetaObjectId(sourceFragment.getMetaViewModel().getMetaObjectId());
                }

                searchMetaViewFragment.setMetaViewModel(selectedMetaView);
                // Search views take the key as a filter key rather than a search key.
                searchMetaViewFragment.setFilterKey(searchKey);

                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), searchMetaViewFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, searchMetaViewFragment, true);
                }
            }
            break;
            case LISTSEARCHEXT: {
                ExtSearchMetaViewFragment extSearchMetaViewFragment = new ExtSearchMetaViewFragment();
                extSearchMetaViewFragment.setParentModel(currentObject);

                // Set parentMetaObject of current view
                MetaViewFragment sourceFragment = (MetaViewFragment) fragment;
                if (sourceFragment.getMetaViewModel() != null){
                    extSearchMetaViewFragment.setParentMetaObjectId(sourceFragment.getMetaViewModel().getMetaObjectId());
                }

                extSearchMetaViewFragment.setMetaViewModel(selectedMetaView);

                extSearchMetaViewFragment.setFilterKey(searchKey);

                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), extSearchMetaViewFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, extSearchMetaViewFragment, true);
                }
            }
            break;
            case VIEWLIST: {
                // Command views ignore the placement flag and always go through replaceFragment.
                MetaViewFragment viewListMetaViewFragment = new CommandMetaViewFragment();
                viewListMetaViewFragment.setMetaViewModel(selectedMetaView);
                viewListMetaViewFragment.setMetaObject((MetaObjectModel) context);

                if (fragment instanceof CommandMetaViewFragment) {
                    replaceFragment(fragment, viewListMetaViewFragment, true);
                } else {
                    // Keep the previous activity as anchorpoint for backstack of command
                    // If the command history has not to be saved again, then the previous acitivity
                    // has an extra entry
                    Fragment currentDetailFragment2 = fragment.getFragmentManager().findFragmentById(R.id.fragment_content);
                    // A non-command source keeps its own fragment by replacing whatever occupies
                    // fragment_content, so that earlier fragment stays one step down the back
                    // stack.
                    replaceFragment(currentDetailFragment2, viewListMetaViewFragment, true);
                }

            }
            break;
            case DOCUMENT: {
                DocumentFormFragment documentFormFragment = new DocumentFormFragment();
                documentFormFragment.setMetaObject((MetaObjectModel) context);
                documentFormFragment.setMetaViewModel(selectedMetaView);

                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), documentFormFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, documentFormFragment, true);
                }
            }
            break;
            case DETAIL_WITH_LIST: {

                if (context == null) {
                    return;
                }
                MetaViewFragment detailViewFragment = new DetailListMetaViewFragment();

                // DetailListMetaViewFragment is used through the MetaViewDetailViewFragment type,
                // and the same reload rules as DETAIL apply.
                MetaViewDetailViewFragment metaViewDetailViewFragmentNew = (MetaViewDetailViewFragment) detailViewFragment;
                metaViewDetailViewFragmentNew.setReplaceDetailOnReload(fragmentReplaceH1Detail);
                detailViewFragment.setMetaViewModel(selectedMetaView);

                MetaObjectModel viewFragmentCurrentMetaObject = (MetaObjectModel) context;
                detailViewFragment.setMetaObject(viewFragmentCurrentMetaObject);

                if (sourceMetaView.getViewType() == MetaViewModel.ViewType.WEB_VIEW ||
                        sourceMetaView.getMetaObjectId().equals(selectedMetaView.getMetaObjectId()) ||
                        currentObject.getIsNew() || forceLoad) {

                    metaViewDetailViewFragmentNew.setPerformReload(false);

                    if (fragmentReplaceH1Detail) {
                        setDetailFragment(fragment.getActivity(), detailViewFragment, fragment.getFragmentManager());
                    } else {
                        replaceFragment(fragment, detailViewFragment, true);
                    }

                } else {
                    // Need to load object from background
                    performMetaObjectReload(metaView, viewFragmentCurrentMetaObject, fragment, selectedMetaView);
                }
            }
            break;
            case METASEARCH: {
                // Meta search receives only its view model: no object and no key.
                MetaSearchFragment metaSearchFragment = new MetaSearchFragment();
                metaSearchFragment.setMetaViewModel(selectedMetaView);

                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), metaSearchFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, metaSearchFragment, true);
                }
            }
            break;
            case CHART: {
                ChartViewFragment chartFragment = new ChartViewFragment();
                chartFragment.setMetaViewModel(selectedMetaView);
                // get rest of chart by searching parent for search key
                chartFragment.setSearchKey(searchKey);

                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), chartFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, chartFragment, true);
                }
            }
            break;
            case AGGREGATION: {
                // Aggregation receives only the search key and no view model.
                AggregationViewFragment aggregationFragment = new AggregationViewFragment();
                aggregationFragment.setSearchKey(searchKey);

                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), aggregationFragment, fragment.getFragmentManager());
                } else {
                    // Aggregation is not saved in the backstack records
                    replaceFragment(fragment, aggregationFragment, false);
                }

            }
            break;
            case WEB_VIEW: {
                // The web view receives the view model, the object and the key, so the
                // loadReplacesDetail check on it depends only on its own view type.
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setMetaViewModel(selectedMetaView);
                webViewFragment.setMetaObject((MetaObjectModel) context);
                webViewFragment.setSearchKey(searchKey);
                if (fragmentReplaceH1Detail) {
                    setDetailFragment(fragment.getActivity(), webViewFragment, fragment.getFragmentManager());
                } else {
                    replaceFragment(fragment, webViewFragment, true);
                }
            }
            break;
        }
    }

    /**
     * Replace the old fragment in the container or replace the fragment which has the id of old Fragment
     * @param oldFragment
     * @param newFragment
     */
    @Override
    public void replaceFragment(Fragment oldFragment, Fragment newFragment, boolean replaceBackStack){

        // In flexible scope the root activity's manager is used whatever manager oldFragment
        // belongs to. No tab record is written, replaceBackStack is ignored, and any exception is
        // swallowed.
        if(DashfaceApplication.getInstance().getRootActivity().isInFlexibleScope()){
            try {
                // use FlexibleViewContainer
                if(oldFragment == null ){
                    // Without an old fragment there is no container id to replace into, so nothing
                    // happens apart from the log line.
                    Log.i("dashface", "displayContentFragment - id not found");
                    return;
                }

                FragmentTransaction t = DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().beginTransaction();
                t.replace(oldFragment.getId(), newFragment);
                t.addToBackStack(null);
                t.commit();
            } catch (Exception e){

            }
            return;
        }

        // Replacing the main-container fragment first empties the detail container, so no detail
        // view is left from the previous main view.
        if (oldFragment.getId() == R.id.fragment_content){
            clearDetailContainer(oldFragment.getActivity(), oldFragment.getFragmentManager());
        }

        // The record stores the old fragment's container id as its panel id; a list must already
        // exist in fragmentStackMap for the selected tab.
        if(replaceBackStack && DashfaceApplication.getInstance().getRootActivity().getSelectedTab() != null) {

            mApplication.fragmentStackMap.get(DashfaceApplication.getInstance().getRootActivity().getSelectedTab()).add(new FragmentBackstackRecord(oldFragment.getId(), FragmentBackstackRecord.DisplayType.REPLACE, newFragment));
        }

        FragmentTransaction transaction = oldFragment.getFragmentManager().beginTransaction();

        transaction.replace(oldFragment.getId(), newFragment);

        // Each replace is a separate back stack entry, matching the one record added above, so a
        // pop undoes exactly one step.
        transaction.addToBackStack(null);

        if (newFragment instanceof MetaViewFragment){

            // Save backstack entry to be able to pop to this fragment without wasting the valued cancel click
            MetaViewFragment newMetaViewFragment = (MetaViewFragment) newFragment;
            // Because addToBackStack was called, commitAllowingStateLoss returns the new back
            // stack entry id; the fragment keeps it so it can later pop back to itself.
            int backStackEntry = transaction.commitAllowingStateLoss();
            newMetaViewFragment.setBackStackEntryId(backStackEntry);
            Log.d("Entry", String.format("%d", newMetaViewFragment.backStackEntryId));

        } else {
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Displays the detail view fragment
     * @param fragmentActivity
     * @param newFragment
     * @param fragmentManager
     */
    @Override
    public void setDetailFragment(FragmentActivity fragmentActivity, Fragment newFragment, FragmentManager fragmentManager) {
        // Order matters: cleanBackStack removes trailing detail-panel records, so doing it after
        // appending the new SET record would delete that record too.
        cleanBackStack(fragmentActivity);
        if(DashfaceApplication.getInstance().getRootActivity().getSelectedTab() != null) {
            mApplication.fragmentStackMap.get(DashfaceApplication.getInstance().getRootActivity().getSelectedTab()).add(new FragmentBackstackRecord(R.id.fragment_detail_content, FragmentBackstackRecord.DisplayType.SET, newFragment));
        }
        // Pops FragmentManager entries until the detail container is empty, so the add below never
        // stacks on an old detail fragment.
        clearDetailContainer(fragmentActivity, fragmentManager);
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // An add rather than a replace, because the container was just emptied.
            transaction.add(R.id.fragment_detail_content, newFragment, null);
            transaction.addToBackStack(null);

            if (newFragment instanceof MetaViewFragment){
                // Save backstack entry to be able to pop to this fragment without wasting the valued cancel click

                MetaViewFragment newMetaViewFragment = (MetaViewFragment) newFragment;
                // The entry id is kept the same way as in replaceFragment.
                int backStackEntry = transaction.commitAllowingStateLoss();
                newMetaViewFragment.setBackStackEntryId(backStackEntry);
            } else {
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e){

        }
    }

    /**
     * Clears the content of the left side
     * @param fragmentActivity
     */
    private void clearDetailContainer(FragmentActivity fragmentActivity, FragmentManager fragmentManager){
        // Each pass pops the newest FragmentManager back stack entry, whichever panel it touched,
        // until the detail container is empty, its fragment is already being removed, or nothing
        // more can be popped. This can
        // also pop main-panel transactions that were committed after the detail fragment.
        while(fragmentManager.findFragmentById(R.id.fragment_detail_content) != null &&
                !fragmentManager.findFragmentById(R.id.fragment_detail_content).isRemoving()) {

            // Fetched again on every pass because each pop can change which fragment occupies the
            // container.
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_detail_content);

            if(fragment != null && !fragment.isRemoving()) {
                try {
                    // An added DefaultViewFragment is removed by a synchronous transaction instead
                    // of a pop, and the loop ends right after.
                    if (fragment instanceof DefaultViewFragment ) {
                        if (fragment.isAdded()){
                            FragmentTransaction t = fragmentManager.beginTransaction();
                            t.remove(fragment);
                            t.commitNowAllowingStateLoss();
                            
                            break;
                        }
                    } else if (!fragmentManager.popBackStackImmediate()) {
                        break;
                    }
                } catch (Exception e) {
                    // Any failure while removing or popping is printed and stops the loop.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Remove fragment records in the backstack
     */
    private void cleanBackStack(Activity activity){
        // Trims only the selected tab's record list; the FragmentManager back stack is left to
        // clearDetailContainer.
        ActionBar.Tab selectedTab = DashfaceApplication.getInstance().getRootActivity().getSelectedTab();

        // A list with zero or one record is left untouched.
        if(selectedTab != null && mApplication.fragmentStackMap.get(selectedTab) != null && mApplication.fragmentStackMap.get(selectedTab).size() > 1) {
            FragmentBackstackRecord record = mApplication.fragmentStackMap.get(selectedTab).get(0);

            // When the oldest record is a calendar, the list is cut back to that single record,
            // whatever panels the later records used.
            if(record.getFragment() instanceof CalendarViewFragment){
                // Calendar has no second fragment
                mApplication.fragmentStackMap.get(selectedTab).clear();

                // Add calendar again
                mApplication.fragmentStackMap.get(selectedTab).add(record);
            } else {
                // remove the detail records at the end of the stack
                for(int index = mApplication.fragmentStackMap.get(selectedTab).size() - 1; index >=  0;  index--){
                    // Removes detail-panel records from the end until one for another panel is
                    // met. For [main, detail, detail] the last two are removed, leaving [main];
                    // for [main, detail, main] nothing is removed.
                    int id = mApplication.fragmentStackMap.get(selectedTab).get(index).getPanelId();
                    if(id == R.id.fragment_detail_content) {
                        mApplication.fragmentStackMap.get(selectedTab).remove(index);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the current fragment reference for the seek view
     * @param currentFragment
     * @param moveNext
     */
    @Override
    public void loadSameFragmentWithElement(Fragment currentFragment, boolean moveNext, MetaObjectModel model){

        // Expects a record list to exist for the selected tab; the lookup is not checked for null
        // here.
        ActionBar.Tab selectedTab = DashfaceApplication.getInstance().getRootActivity().getSelectedTab();
        // With one record or fewer there is no earlier fragment to move to, so nothing happens.
        if (mApplication.fragmentStackMap.get(selectedTab).size() > 1) {

            boolean foundCurrentFragment = false;

            // reverse order => detail section first
            List<FragmentBackstackRecord> backStackFragments = mApplication.fragmentStackMap.get(selectedTab);
            FragmentBackstackRecord record = backStackFragments.get(0);

            // For a calendar root the record list is reset to the calendar alone and the calendar
            // steps to its next or previous element; nothing is popped from the FragmentManager.
            if (record.getFragment() instanceof CalendarViewFragment) {
                mApplication.fragmentStackMap.get(selectedTab).clear();
                mApplication.fragmentStackMap.get(selectedTab).add(record);

                ((CalendarViewFragment) record.getFragment()).selectElement(moveNext);
            } else {

                // walk the records from the newest to the oldest
                for (int index = mApplication.fragmentStackMap.get(selectedTab).size() - 1; index >= 0; index--) {
                    FragmentBackstackRecord backStackRecord = mApplication.fragmentStackMap.get(selectedTab).get(index);

                    if (!foundCurrentFragment) {
                        if (backStackRecord.getFragment() == currentFragment) {
                            foundCurrentFragment = true;
                            // TODO Exept Calendar and bars
                        }

                        // skip current fragment and all fragments which are newer
                        mApplication.fragmentStackMap.get(selectedTab).remove(index);
                        DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStackImmediate();
                    } else {

                        // check if next is the same view type
                        if (backStackRecord.getFragment() instanceof SearchMetaViewFragment) {
                            ((SearchMetaViewFragment) backStackRecord.getFragment()).selectElement(moveNext);
                            break;
                        }
                        else if (backStackRecord.getFragment() instanceof DetailListMetaViewFragment) {
                            ((DetailListMetaViewFragment) backStackRecord.getFragment()).selectElement(moveNext, model);
                            break;
                        }
                        else {
                            // Remove previous fragment
                            mApplication.fragmentStackMap.get(selectedTab).remove(index);
                            // Fragments of other types between the current one and the target are
                            // discarded from both stacks.
                            DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Open the overview of a notification in detail section
     * @param fragment
     * @param notificationViewDetailFragment
     */
    @Override
    public void openNotificationDetail(Fragment fragment, NotificationViewDetailFragment notificationViewDetailFragment){
        // The activity argument is passed as null; clearDetailContainer does not read it. Unlike
        // setDetailFragment, no tab record is trimmed or written here.
        clearDetailContainer(null, fragment.getParentFragmentManager());

        try {
            FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_detail_content, notificationViewDetailFragment, null);
            transaction.addToBackStack(null);

            // The entry id from the commit is stored so the notification detail can pop back to
            // itself, as fragments placed by setDetailFragment do.
            notificationViewDetailFragment.setBackStackEntryId(transaction.commitAllowingStateLoss());

        } catch (Exception e){

        }

    }
}
