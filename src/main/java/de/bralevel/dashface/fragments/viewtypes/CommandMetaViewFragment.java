/*
 * Lists the child views of a command view as rows with an icon, a title and a count badge, and
 * opens the chosen child through the master activity manager. A tap first asks CloseViewManager
 * whether the current detail may close; CLOSE opens the child, CANCEL restores the previous check
 * mark. onCreate builds the child list plus a badge-text list and a BadgeView list of equal
 * length, all indexed by row position. After setPerformRootSearch, onStart runs one search and
 * uses its first result to fill the title placeholders. On tablets outside flexible scope, the
 * first start auto-selects the first row, and later starts restore the selection when the detail
 * pane is empty.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.readystatesoftware.viewbadger.BadgeView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.closeView.CloseViewManager;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.helper.ImageLoader;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.scripting.ScriptingContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommandMetaViewFragment extends MetaViewFragment {

    /**
     * Children of this view, fixed in onCreate; row positions index this list and both badge
     * lists.
     */
    private List<MetaViewModel> mCommandList;
    private ListView mResultListView;
    private boolean performRootSearch;
    /**
     * One slot per child, null until getView creates a BadgeView for that row.
     */
    private List<BadgeView> badges;
    /**
     * Badge text per child; "" or "0" means the badge is hidden.
     */
    private List<String> mBadgeTextList;
    /**
     * True until the first automatic row selection has been attempted.
     */
    private boolean isFirstLoad = true;

    private DashfaceApplication mApplication;

    private CoreModel mMobileSales;
    /**
     * Cleared while a selected child is opening; onStart sets it again, and on tablets it is reset
     * after 400 ms.
     */
    private boolean allowClick = true;
    /**
     * Position of the last row that was opened, or -1 if none.
     */
    private int mCurrentSelection = -1;

    private final AdapterView.OnItemClickListener mItemClickHandler = (parent, view, position, id) -> selectRow(position);

    @Override
    protected ScriptingContainer getScriptingContainer() {
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mApplication = DashfaceApplication.getInstance();
        mMobileSales = mApplication.getCoreModel();
        if (mMetaViewModel != null) {
            // Children are looked up by this view's id. Both lists are filled with "" and null so
            // that set(i) in setBadgeForView and getView works for every position.
            mCommandList = mMobileSales.getMetaViewChildren(mMetaViewModel.getMetaViewId());

            mBadgeTextList = new ArrayList<>();
            badges = new ArrayList<>(mCommandList.size());
            for (int i = 0; i < mCommandList.size(); i++) {
                mBadgeTextList.add("");
                badges.add(null);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.command_meta_view, container, false);
        // Without a model or children the plain layout is returned and mResultListView stays null.
        if (mMetaViewModel == null || mCommandList == null)return view;

        mResultListView = view.findViewById(android.R.id.list);
        mResultListView.setOnItemClickListener(mItemClickHandler);
        mResultListView.setAdapter(new MetaViewAdapter(getActivity(), R.layout.text_detail_row_default, mCommandList));
        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onStart () {
        super.onStart();

        allowClick = true;

        if (performRootSearch) {
            // The root search uses an empty search map and page 1. The flag is cleared once the
            // search starts, so each setPerformRootSearch leads to one search, and searchComplete
            // then handles the first selection.
            SearchService searchService = new SearchService(getActivity(), new HashMap<String, String>(),mMetaViewModel, 1);
            searchService.setSearchCompletedCallback((searchResult, succeeded, totalElements) -> {
                if (succeeded && searchResult != null) {
                    searchComplete(searchResult, totalElements);
                }
            });
            searchService.search();
            performRootSearch = false;
        }
        else {
            if (isFirstLoad) {
                if (DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
                    if (performRootSearch) {
                        return;
                    }
                    if (!mApplication.getRootActivity().isInFlexibleScope()) {
                        // Auto-selection waits 100 ms and is skipped in flexible scope.
                        new Handler().postDelayed(this::loadFirstElement, 100);
                    }
                }
                isFirstLoad = false;
            }
            else {
                if (DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
                    if (performRootSearch) {
                        return;
                    }
                    if (!mApplication.getRootActivity().isInFlexibleScope()) {
                        //Handles fragment change, when the detail fragment is missing
                        Fragment f = getParentFragmentManager().findFragmentById(R.id.fragment_detail_content);
                        if (f == null || f.isRemoving()) {
                            // The earlier row is opened again; without one, the default detail
                            // fragment is shown.
                            if (mCurrentSelection > -1) {
                                setListviewSelection(mResultListView, mCurrentSelection);
                            } else {
                                mApplication.getRootActivity().showDefaultViewFragment(getFragmentManager().beginTransaction());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public MetaViewModel getMetaView() {
        return mMetaViewModel;
    }

    public boolean isPerformRootSearch() {
        return performRootSearch;
    }

    public void setPerformRootSearch() {
        this.performRootSearch = true;
    }

    /**
     * Sets the badge text shown for the given child view.
     * @param mvm child view whose badge is updated
     * @param badgeText badge text
     */
    public void setBadgeForView(MetaViewModel mvm, final String badgeText) {
        // The child is matched by identity, not equals. When nothing matches, no text changes but
        // the list is still refreshed.
        for (int i = 0; i < mCommandList.size(); i++) {
            MetaViewModel model = mCommandList.get(i);
            if (model == mvm) {
                mBadgeTextList.set(i, badgeText);
                BadgeView badge = badges.get(i);
                if (badge != null) {
                    // The badge is updated on its view's thread; "" or "0" hides it, and other
                    // text is set and shown again.
                    badge.post(() -> {
                        if (badgeText.equals("") || badgeText.equalsIgnoreCase("0")) {
                            badge.hide();
                        } else {
                            badge.setText(badgeText);
                            badge.hide();
                            badge.show();
                        }
                    });
                }
                break;
            }
        }
        // The adapter is notified so that getView rebinds the rows with the new badge text.
        if (this.isVisible()) {
            getView().post(() -> ((ArrayAdapter<MetaViewModel>)mResultListView.getAdapter()).notifyDataSetChanged());
        }
    }

    private void loadFirstElement() {

        if (mCommandList.size() < 0) {
            return;
        }

        boolean doSelect = true;
        int selectionPosition = 0;

        // An empty list, or a first child of type VIEWLIST, gets no automatic selection.
        if (mCommandList.size() == 0) {
            doSelect = false;
        }
        else if (mCommandList.get(0).getViewType() == MetaViewModel.ViewType.VIEWLIST) {
            doSelect = false;
            selectionPosition = 1;
        }

        if (doSelect) {
            setListviewSelection(mResultListView, selectionPosition);
        }
    }

    private void setListviewSelection(final ListView listView, final int position) {
        // After 250 ms the row is marked checked and then opened, so the highlight matches the
        // opened child.
        listView.postDelayed(() -> {
            listView.setItemChecked(position, true);
            selectRow(position);
        }, 250);
    }

    private void selectRow(int position) {
        // Taps are dropped while a previously selected child is still opening.
        if (!allowClick) {
            return;
        }

        // The current detail may refuse to close. On CANCEL the list has already checked the
        // tapped row, so the check goes back to mCurrentSelection.
        CloseViewManager.instance().requestViewClose(action -> {
            if (action == CloseViewAction.CLOSE) {
                // Further taps stay blocked; on phones until onStart, on tablets for 400 ms.
                allowClick = false;

                if (mCommandList == null || mCommandList.size() == 0) {
                    return;
                }

                if (position >= mCommandList.size()) {
                    return;
                }

                MetaViewModel selectedView = mCommandList.get(position);

                if (selectedView == null) {
                    return;
                }

                // Used by onStart to restore the selection and by the CANCEL branch to restore the
                // check mark.
                mCurrentSelection = position; //remembered to restore the selection later

                if (getFragmentManager() != null) {
                    // Pending fragment transactions are run first so the new child isn't loaded
                    // into an outdated fragment state.
                    getFragmentManager().executePendingTransactions();
                    mApplication.getCoreModel().getMasterActivityManager().loadActivity(selectedView, mMetaObject, this);
                    if (DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
                        //Prevent double click
                        new Handler().postDelayed(() -> allowClick = true, 400);
                    }
                }
            }
            else if (action == CloseViewAction.CANCEL) {
                if (mCurrentSelection >= 0) {
                    mResultListView.post(() -> mResultListView.setItemChecked(mCurrentSelection, true));
                }
            }
        });
    }


    private void searchComplete(List<MetaObjectModel> searchResult, int totalElements) {

        if (searchResult == null || searchResult.size() <= 0) {
            return;
        }
        // The first result becomes the meta object that fills the placeholders in the child
        // titles.
        mMetaObject = searchResult.get(0);

        // A new adapter rebinds every row, so the titles now use mMetaObject.
        mResultListView.setAdapter(new MetaViewAdapter(getActivity(), R.layout.text_detail_row_default, mCommandList));
        if (DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
            if (mApplication.getRootActivity().isInFlexibleScope()) {
                return;
            }
            // After 100 ms the first row is selected, but only if no earlier start has already
            // used up the first load.
            new Handler().postDelayed(() -> {
                if (isFirstLoad) {
                    isFirstLoad = false;
                    loadFirstElement();
                }
            }, 100);
        }
    }

    /**
     * Binds each child to a row layout and reuses the convert view passed in by the list.
     */
    private class MetaViewAdapter extends ArrayAdapter<MetaViewModel> {

        private final List<MetaViewModel> mItems;
        private final int mTextViewResourceId;

        public MetaViewAdapter(final Context pContext, final int pTextViewResourceId, final List<MetaViewModel> pItems) {
            super(pContext, pTextViewResourceId, pItems);
            mTextViewResourceId = pTextViewResourceId;
            mItems = pItems;
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            if (pConvertView == null) {
                // A new row gets a minimum height of 50 dp and the theme's activated background,
                // so a checked row is highlighted.
                pConvertView = LayoutInflater.from(DashfaceApplication.getInstance()).inflate(mTextViewResourceId, null);
                pConvertView.findViewById(R.id.row).setMinimumHeight(Util.dipToPx(getContext(),50));
                TypedValue outValue = new TypedValue();
                CommandMetaViewFragment.this.getActivity().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, outValue, true);
                pConvertView.setBackgroundResource(outValue.resourceId);
            }

            MetaViewModel mvm = mItems.get(pPosition);
            if (mvm != null) {
                ImageView mvmImage = pConvertView.findViewById(android.R.id.icon1);
                if (mvmImage != null) {
                    ImageLoader loader = new ImageLoader();
                    loader.loadImageIntoView(mvmImage, mvm);
                }
                TextView mvmTitle = pConvertView.findViewById(android.R.id.title);
                if (mvmTitle != null) {
                    // With a meta object, the placeholders in the subname are filled from its
                    // fields using the child's data template; otherwise the plain subname is
                    // shown.
                    if (mMetaObject != null) {

                        DataTemplateModel dataTemplate =  mMobileSales.getDataTemplatesByKey().get(mvm.getMetaObjectId());
                        mvmTitle.setText(mvm.getPlaceHolderReplacedSubName(dataTemplate, mMetaObject.getFields()));
                    }
                    else {
                        mvmTitle.setText(mvm.getSubname());
                    }
                }

                ImageView imageView2 = pConvertView.findViewById(android.R.id.icon2);
                if (imageView2!=null) {
                    imageView2.setVisibility(View.VISIBLE);
                    String text = mBadgeTextList.get(pPosition);
                    BadgeView badge = CommandMetaViewFragment.this.badges.get(pPosition);
                    // A recycled row may carry another icon view, so the BadgeView is created
                    // again when its target differs, and it is stored for setBadgeForView.
                    if (badge == null || badge.getTarget() != imageView2) {
                        badge = new BadgeView(mApplication, imageView2);
                        CommandMetaViewFragment.this.badges.set(pPosition, badge);
                    }
                    if(!text.equals("") && !text.equalsIgnoreCase("0")){
                        badge.setText(text);
                        badge.show();
                    } else {
                        badge.hide();
                    }
                }
            }

            // The row's position is stored as its tag.
            pConvertView.setTag(pPosition);
            return pConvertView;
        }
    }
}
