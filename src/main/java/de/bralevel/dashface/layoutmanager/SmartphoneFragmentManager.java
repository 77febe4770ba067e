/*
 * Routes navigation on a phone layout. loadActivity takes a requested meta view, a data object and
 * the source fragment. It works out which view to show and which search key to pass, builds the
 * fragment that matches the view type and hands it to replaceFragment. replaceFragment either
 * swaps the fragment in through the root activity while it is in flexible scope, or records the
 * swap in the application's per-tab fragmentStackMap and then commits it.
 * loadSameFragmentWithElement removes records from that per-tab list, popping the back stack as it
 * goes, until it reaches a calendar, search or detail-list fragment, which it asks to select the
 * next or previous element. openNotificationDetail pushes a notification detail fragment straight
 * onto the back stack.
 */
package de.bralevel.dashface.layoutmanager;

import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FragmentBackstackRecord;
import de.bralevel.dashface.R;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.features.push.NotificationViewDetailFragment;
import de.bralevel.dashface.features.push.NotificationViewFragment;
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
 * mMobileSales, used here for search keys and child views, is not declared in this class, so it
 * comes from BaseFragmentManager.
 */
public class SmartphoneFragmentManager extends BaseFragmentManager implements IFragmentManager {
    //region PROPERTEIS
    private final DashfaceApplication mApplication;
    //endregion

    public SmartphoneFragmentManager() {
        super();
        // Captured once at construction, so the application singleton must already exist when this
        // manager is created.
        mApplication = DashfaceApplication.getInstance ();
    }

    //region PUBLIC
    @Override
    public void loadActivity(MetaViewModel newMetaViewModel, Object object, Fragment fragment, boolean force) {
        // A null requested view means there is nothing to open, so the call returns without doing
        // anything.
        if (newMetaViewModel == null)
        {
            return;
        }

        // Starts as the requested view; the generic branch below replaces it with the chosen child
        // view, which can end up null, and then no fragment is opened.
        MetaViewModel metaView = newMetaViewModel;
        List<MetaViewModel> metaViewModels;
        MetaViewModel metaViewModel = null;
        MetaViewModel currentMetaViewModel;
        String searchKey = null;
        MetaObjectModel metaObject;

        // Saves the source fragment's state before navigating; a detached fragment gives no
        // fragment manager to work with, so the call stops.
        if (fragment.getActivity() != null && fragment.getActivity().getSupportFragmentManager() != null)
        {
            fragment.getActivity().getSupportFragmentManager().saveFragmentInstanceState(fragment);
        }
        else
        {
            return;
        }

        // Notification fragments open the requested view itself; the search key is derived from
        // the object against that view's meta object id, and a null key becomes an empty string
        // before it is passed on.
        if (fragment.getClass().equals(NotificationViewFragment.class) || fragment.getClass().equals(NotificationViewDetailFragment.class))
        {

            // The casts on object assume it is a MetaObjectModel or null; any other type throws
            // ClassCastException.
            metaObject = ((MetaObjectModel) object);
            searchKey = mMobileSales.getMetaObjectSearchKey(metaObject, metaView.getMetaObjectId());
            currentMetaViewModel = metaView;
            if (searchKey == null)
            {
                searchKey = "";
            }
        }
        // SPECIAL CASE: COMMAND VIEW LOADS THE GIVEN VIEW DIRECTLY
        else if (fragment.getClass().equals((CommandMetaViewFragment.class)))
        {
            // get the correct search-key
            CommandMetaViewFragment commandMetaViewFragment = (CommandMetaViewFragment) fragment;
            // The current view here is the command fragment's own view, not the requested one, and
            // it drives the reload decision in the detail cases.
            currentMetaViewModel = commandMetaViewFragment.getMetaView();
            metaObject = ((MetaObjectModel) object);
            searchKey = mMobileSales.getMetaObjectSearchKey(metaObject, commandMetaViewFragment.getMetaView().getMetaObjectId());

            if (searchKey == null)
            {
                searchKey = "";
            }
        }
        else
        {
            // Generic path: the view to open is picked from the requested view's children, and an
            // absent or empty child list ends the call.
            metaViewModels = mMobileSales.getMetaViewChildren(newMetaViewModel.getMetaViewId());
            if (metaViewModels == null)
            {
                return;
            }
            if (metaViewModels.size() == 0)
            {
                return;
            }

            // Set once any child has been placed into a flexible container; it then stops the
            // phone view from loading that child as well.
            boolean mobileFormLoadedOnFlex = false;

            metaObject = ((MetaObjectModel) object);

            // Selection views are always skipped. For meta search, meta search calendar and web
            // views, children on a different meta object than the object are skipped too, unless
            // the object's meta object id is blank. Example: object on "X" means a child on "Y" is
            // skipped.
            for (final MetaViewModel modelEntry : metaViewModels)
            {
                // SKIP SELECTION VIEWS AND VIEWS OF OTHER META OBJECTS
                if (modelEntry.getViewType() == MetaViewModel.ViewType.SELECTLIST
                        || modelEntry.getViewType() == MetaViewModel.ViewType.SELECTLISTMULTI
                        || modelEntry.getViewType() == MetaViewModel.ViewType.SEARCHSELECT
                        || modelEntry.getViewType() == MetaViewModel.ViewType.SEARCHSELECTMULTI
                        || modelEntry.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECT
                        || modelEntry.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI
                        || ((newMetaViewModel.getViewType() == MetaViewModel.ViewType.METASEARCH || newMetaViewModel.getViewType() == MetaViewModel.ViewType.METASEARCHCALENDAR || newMetaViewModel.getViewType() == MetaViewModel.ViewType.WEB_VIEW)
                        && !metaObject.getMetaObjectId().equals("")
                        && !modelEntry.getMetaObjectId().equals(metaObject.getMetaObjectId())))
                {
                    continue;
                }

                // READ CURRENT FRAGMENT AND CHECK IF USER IS EDITING A VIEW INSIDE A FLEX-CONTAINER
                if (fragment.getActivity() instanceof RootViewActivity && ((RootViewActivity)(fragment.getActivity())).getCurrentFlexibleContainer()!= null)
                {
                    FlexibleViewContainer flexContainer = ((RootViewActivity) (fragment.getActivity())).getCurrentFlexibleContainer();
                    String flexType = flexContainer.getMetaViewIdPlaceholderDict().get(modelEntry.getMetaViewId());
                    // A child without its own placeholder falls back to the placeholder of the
                    // source fragment's view, which means the source fragment must be a
                    // MetaViewFragment.
                    if (flexType == null) {
                        // ALSO TEST AGAINST ACTUAL DETAILVIEW IF MODEL LIST DID NOT CONTAIN VIEW
                        flexType = flexContainer.getMetaViewIdPlaceholderDict().get(((MetaViewFragment) fragment).getMetaViewModel().getMetaViewId());
                    }

                    if (flexType != null) {
                        mobileFormLoadedOnFlex = true;
                        // The fifth argument is true when the child's placeholder differs from the
                        // one registered for the requested view.
                        loadFragmentToFlexView(modelEntry,  metaObject, flexContainer, flexType, !flexType.equals(flexContainer.getMetaViewIdPlaceholderDict().get(newMetaViewModel.getMetaViewId())), (MetaViewFragment) fragment);
                    }
                } else if (modelEntry != null)
                {
                    metaViewModel = modelEntry;
                    break;
                }
                // Reached only with a flexible container, where this keeps the last non-skipped
                // child; that child is used only if none of the children was loaded into the
                // container.
                metaViewModel = modelEntry;
            }

            // WHEN A SUBVIEW ELEMENT WAS LOADED INTO THE FLEX-CONTAINER, DO NOT ALSO LOAD IT INTO THE MOBILE VIEW
            if (mobileFormLoadedOnFlex)
            {
                // Once a child has gone to the flexible container, nothing is opened in the phone
                // view.
                return;
            }
            // From here on the requested view counts as the current view for the detail reload
            // check, and metaView is the chosen child.
            currentMetaViewModel = newMetaViewModel;
            metaView = metaViewModel;
        }

        // A list or search source fragment that opens a list-type view recomputes the search key
        // against its own meta object id, overriding any key set above.
        if ( (fragment.getClass().equals(ListMetaViewFragment.class)
                || fragment.getClass().equals(SearchMetaViewFragment.class) || fragment.getClass().equals(ExtSearchMetaViewFragment.class))
                && metaView != null
                && (metaView.getViewType() == MetaViewModel.ViewType.LIST
                    || metaView.getViewType() == MetaViewModel.ViewType.LISTSEARCH
                    || metaView.getViewType() == MetaViewModel.ViewType.LISTSEARCHEXT ))
        {
            metaObject = ((MetaObjectModel) object);
            searchKey = mMobileSales.getMetaObjectSearchKey(metaObject, ((MetaViewFragment) fragment).getMetaView().getMetaObjectId());
        }
        // Charts likewise take their key from the source fragment's view; the cast assumes the
        // source fragment is a MetaViewFragment.
        if (fragment instanceof ChartViewFragment || (metaView != null && metaView.getViewType() == MetaViewModel.ViewType.CHART))
        {
            metaObject = ((MetaObjectModel) object);
            searchKey = mMobileSales.getMetaObjectSearchKey(metaObject, ((MetaViewFragment) fragment).getMetaView().getMetaObjectId());
        }

        if (metaView != null)
        {
            // View types without a case here open nothing.
            switch(metaView.getViewType())
            {
                case LIST:
                {
                    // The parent object and, when present, the source view's meta object id let
                    // the new list work relative to the row it was opened from.
                    final ListMetaViewFragment newFragment = new ListMetaViewFragment();

                    newFragment.setParentModel(((MetaObjectModel) object));
                    if (((MetaViewFragment)fragment).getMetaViewModel() != null)
                    {
                        newFragment.setParentMetaObjectId(((MetaViewFragment)fragment).getMetaViewModel().getMetaObjectId());
                    }
                    newFragment.setMetaViewModel(metaView);
                    newFragment.setSearchKey(searchKey);
                    replaceFragment(fragment, newFragment, true);
                    break;
                }
                case LISTSEARCH:
                {
                    final SearchMetaViewFragment newFragment = new SearchMetaViewFragment();

                    newFragment.setParentModel(((MetaObjectModel) object));
                    if (((MetaViewFragment)fragment).getMetaViewModel() != null)
                    {
                        newFragment.setParentMetaObjectId(((MetaViewFragment)fragment).getMetaViewModel().getMetaObjectId());
                    }
                    newFragment.setMetaViewModel(metaView);
                    // Search views receive the key as a filter key, while plain lists receive it
                    // as a search key.
                    newFragment.setFilterKey(searchKey);
                    replaceFragment(fragment, newFragment, true);
                    break;
                }

                case LISTSEARCHEXT:
                {
                    final ExtSearchMetaViewFragment newFragment = new ExtSearchMetaViewFragment();

                    newFragment.setParentModel(((MetaObjectModel) object));
                    if (((MetaViewFragment)fragment).getMetaViewModel() != null)
                    {
                        newFragment.setParentMetaObjectId(((MetaViewFragment)fragment).getMetaViewModel().getMetaObjectId());
                    }
                    newFragment.setMetaViewModel(metaView);
                    newFragment.setFilterKey(searchKey);
                    replaceFragment(fragment, newFragment, true);
                    break;
                }
                case DETAIL:
                {
                    // A detail view needs an object to show, so a null object ends the call.
                    if (object == null )
                    {
                        return;
                    }
                    final MetaViewDetailViewFragment newFragment = new MetaViewDetailViewFragment();

                    newFragment.setReplaceDetailOnReload(true);
                    newFragment.setMetaViewModel(metaView);
                    newFragment.setMetaObject((MetaObjectModel) object);

                    // The fragment is swapped in directly, without reload, when the current view
                    // is a web view, shares the detail's meta object, the object is new, or force
                    // is set. Example: current on "A" and detail on "A" replaces directly; a
                    // detail on "B" with an existing object and force false goes through
                    // performMetaObjectReload instead.
                    if (currentMetaViewModel.getViewType() == MetaViewModel.ViewType.WEB_VIEW || currentMetaViewModel.getMetaObjectId().equals(metaView.getMetaObjectId()) || ((MetaObjectModel) object).getIsNew() || force )
                    {
                        newFragment.setPerformReload(false);
                        replaceFragment(fragment, newFragment, true);
                    } else
                    {
                        performMetaObjectReload(newMetaViewModel, ((MetaObjectModel) object), fragment, metaView);
                    }

                    break;
                }
                case VIEWLIST:
                {
                    final CommandMetaViewFragment newFragment = new CommandMetaViewFragment();

                    newFragment.setMetaViewModel(metaView);
                    newFragment.setMetaObject((MetaObjectModel) object);
                    if (fragment instanceof CommandMetaViewFragment)
                    {
                        replaceFragment(fragment, newFragment, true);
                    }
                    else
                    {
                        // When the source is not a command view, whatever fragment sits in the
                        // fragment_content slot is replaced rather than the source fragment.
                        replaceFragment(fragment.getFragmentManager().findFragmentById(R.id.fragment_content), newFragment, true);
                    }
                    break;
                }
                case DETAIL_WITH_LIST:
                {
                    if (object == null )
                    {
                        return;
                    }
                    final MetaViewFragment newFragment = new DetailListMetaViewFragment();

                    ((MetaViewDetailViewFragment)newFragment).setReplaceDetailOnReload(true);
                    newFragment.setMetaViewModel(metaView);
                    newFragment.setMetaObject((MetaObjectModel) object);


                    if (currentMetaViewModel.getViewType() == MetaViewModel.ViewType.WEB_VIEW || currentMetaViewModel.getMetaObjectId().equals(metaView.getMetaObjectId()) || ((MetaObjectModel) object).getIsNew() || force )
                    {
                        ((MetaViewDetailViewFragment)newFragment).setPerformReload(false);

                        replaceFragment(fragment, newFragment, true);
                    } else
                    {
                        performMetaObjectReload(newMetaViewModel, ((MetaObjectModel) object), fragment, metaView);
                    }
                    break;
                }
                case AGGREGATION:
                {
                    final AggregationViewFragment newFragment = new AggregationViewFragment();

                    newFragment.setSearchKey(searchKey);

                    // Passing false keeps this swap out of the per-tab record list, so
                    // loadSameFragmentWithElement never sees aggregation fragments.
                    replaceFragment(fragment, newFragment, false);
                    break;
                }
                case DOCUMENT:
                {
                    final DocumentFormFragment newFragment = new DocumentFormFragment();

                    newFragment.setMetaObject((MetaObjectModel) object);
                    newFragment.setMetaViewModel(metaView);

                    replaceFragment(fragment, newFragment, true);
                    break;
                }
                case METASEARCH:
                {
                    final MetaSearchFragment newFragment = new MetaSearchFragment();

                    newFragment.setMetaViewModel(metaView);

                    replaceFragment(fragment, newFragment, true);
                    break;
                }
                case CHART:
                {
                    final ChartViewFragment newFragment = new ChartViewFragment();

                    newFragment.setMetaViewModel(metaView);
                    newFragment.setSearchKey(searchKey);

                    replaceFragment(fragment, newFragment, true);
                    break;
                }
                case WEB_VIEW:
                {
                    final WebViewFragment newFragment = new WebViewFragment();

                    newFragment.setMetaViewModel(metaView);
                    newFragment.setMetaObject((MetaObjectModel) object);
                    newFragment.setSearchKey(searchKey);

                    replaceFragment(fragment, newFragment, true);
                    break;
                }
            }
        }
    }

    /**
     * Callers pass execute to choose whether the swap is recorded in the selected tab's record
     * list.
     */
    @Override
    public void replaceFragment(Fragment oldFragment, Fragment newFragment, boolean execute)
    {
        // TEST WHETHER WE'RE CURRENTLY USING FLEX-VIEWS - IF SO, INTERCEPT AND DON'T ADD TO FRAGMENT STACK
        boolean bGoWithFlex = DashfaceApplication.getInstance().getRootActivity().isInFlexibleScope();
        if (bGoWithFlex)
        {
            // INTERCEPT ANY CRASHES THAT HAPPEN DURING THIS DYNAMIC LOADING
            try {
                // A missing old fragment gives no container id to replace into, so the flexible
                // load is only logged.
                if (oldFragment == null) {
                    Log.i("dashface", "displayContentFragment - id not found");
                    return;
                }

                // The flexible path uses the root activity's fragment manager rather than the old
                // fragment's. Committing with state loss allows the swap even after the activity
                // has saved its state.
                FragmentTransaction fragmentTransaction = DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(oldFragment.getId(), newFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception ex) {
                // ignored: loading into the flex-view is best effort
            }
            // Flexible swaps never reach the per-tab record list.
            return; // DO NOTHING ELSE

        }
        if (execute && DashfaceApplication.getInstance().getRootActivity().getSelectedTab() != null)
        {
            // The map must already hold a list for the selected tab, otherwise this throws a
            // NullPointerException.
            mApplication.fragmentStackMap.get(DashfaceApplication.getInstance().getRootActivity().getSelectedTab()).add(new FragmentBackstackRecord(oldFragment.getId(), FragmentBackstackRecord.DisplayType.REPLACE, newFragment));
        }
        FragmentTransaction fragmentTransaction = oldFragment.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(oldFragment.getId(), newFragment);
        fragmentTransaction.addToBackStack(null);
        if (newFragment instanceof MetaViewFragment)
        {
            final MetaViewFragment metaViewFragment = ((MetaViewFragment)newFragment);
            // Because the transaction was added to the back stack, the commit returns its
            // back-stack entry id, which is kept on the new fragment.
            metaViewFragment.setBackStackEntryId(fragmentTransaction.commitAllowingStateLoss());
            Log.d("Entry", String.format("%d", metaViewFragment.backStackEntryId));
        } else
        {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Acts only when the selected tab has more than one record; with one record or fewer nothing
     * happens.
     */
    @Override
    public void loadSameFragmentWithElement(Fragment fragment, boolean next, MetaObjectModel metaViewModel)
    {
        final ActionBar.Tab currentTab = DashfaceApplication.getInstance().getRootActivity().getSelectedTab();

        if (mApplication.fragmentStackMap.get(currentTab).size() > 1)
        {

            final List<FragmentBackstackRecord> backstackRecordList = mApplication.fragmentStackMap.get(currentTab);
            final FragmentBackstackRecord calendarRecord = backstackRecordList.get(0);
            boolean first = false;
            // With a calendar at the bottom of the tab, one entry is popped, the list is reset to
            // just the calendar record, and the calendar moves its selection.
            if (calendarRecord.getFragment() instanceof CalendarViewFragment)
            {
                DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStackImmediate();

                mApplication.fragmentStackMap.get(currentTab).clear();
                mApplication.fragmentStackMap.get(currentTab).add(calendarRecord);

                ((CalendarViewFragment)calendarRecord.getFragment()).selectElement(next);

            } else
            {
                // Walks from the newest record down, removing each record and popping one
                // back-stack entry, up to and including the given fragment. It then keeps removing
                // until a search or detail-list fragment is found and asks it to select. Example:
                // [List, Search, Detail=fragment] pops Detail, then Search selects and the list is
                // [List, Search].
                for (int i = (mApplication.fragmentStackMap.get(currentTab).size() - 1) ; i >= 0; i--)
                {
                    final FragmentBackstackRecord findRecord = mApplication.fragmentStackMap.get(currentTab).get(i);
                    if (!first)
                    {
                        if (findRecord.getFragment() == fragment)
                        {
                            first = true;
                        }
                        // Removing at index i while counting down leaves the lower indices valid
                        // for the next pass; if the fragment is never found, every record is
                        // removed.
                        mApplication.fragmentStackMap.get(currentTab).remove(i);
                        DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStackImmediate();
                    } else
                    {
                        if (findRecord.getFragment() instanceof SearchMetaViewFragment)
                        {
                            ((SearchMetaViewFragment)findRecord.getFragment()).selectElement(next);
                            break;
                        } else if (findRecord.getFragment() instanceof DetailListMetaViewFragment)
                        {
                            ((DetailListMetaViewFragment)findRecord.getFragment()).selectElement(next, metaViewModel);
                            break;
                        } else
                        {
                            mApplication.fragmentStackMap.get(currentTab).remove(i);
                            DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                }
            }
        }
    }

    /**
     * The detail is pushed through the parent fragment manager and never recorded in the tab's
     * list; its back-stack entry id is stored on the detail fragment.
     */
    @Override
    public void openNotificationDetail(Fragment fragment, NotificationViewDetailFragment detailFragment)
    {
        FragmentTransaction fragmentTransaction = fragment.getParentFragmentManager().beginTransaction();
        fragmentTransaction.replace(fragment.getId(), detailFragment);
        fragmentTransaction.addToBackStack(null);
        detailFragment.setBackStackEntryId(fragmentTransaction.commitAllowingStateLoss());
    }
    //endregion
}
