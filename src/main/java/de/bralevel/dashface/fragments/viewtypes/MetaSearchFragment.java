/*
 * Search view spanning several child meta views, each with its own object type. The page size is
 * the sum of the children's template result counts. Online or offline search is decided from all
 * the children's object ids together. hasCreateObjects drives the options menu, the add item and
 * the create button, and the add flow lets the user pick a creatable child before delegating to
 * the base addItem.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.views.rows.DetailRow;

import java.util.ArrayList;
import java.util.List;

public class MetaSearchFragment extends SearchMetaViewFragment
{

    @Override
    protected void CustomizeRow(int i, DetailRow row)
    {
        // Icon per row from its object's template; a missing or empty icon path keeps the default.
        MetaObjectModel object = mSearchResults.get(i);

        String dt = object.getMetaObjectId();
        DataTemplateModel obj = mMobileSales.getDataTemplatesByKey().get(dt);
        if(obj != null && obj.getIconPath()!=null && !obj.getIconPath().equals("")) {
            row.loadIcon(obj.getIconPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        List<MetaViewModel> metaViewChildren = mMobileSales
                .getMetaViewChildren(mMetaViewModel.getMetaViewId());

        // Children with 10 and 15 results give a page size of 25; with no templates or only zero
        // counts, the fallback is also 25.
        mNumResults = 0;
        for (MetaViewModel metaViewChild : metaViewChildren) {
            DataTemplateModel dataTemplateModel = mMobileSales.getDataTemplatesByKey().get(
                    metaViewChild.getMetaObjectId());
            if (dataTemplateModel != null) {
                mNumResults += dataTemplateModel.getNumResults();
            }
        }

        if (mNumResults == 0) {
            mNumResults = 25;
        }

        return view;
    }

    @Override
    protected void prepareOptionsMenu(Menu menu, boolean hasAddMenu) {

        // Runs the base preparation, then shows add only when some child can create; this needs
        // the menu to contain R.id.add.
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.add).setVisible(hasCreateObjects());
    }

    @Override
    protected boolean getHasOptions() {
        return hasCreateObjects();
    }

    @Override
    public boolean getShowCreateButton() {
        // The local create flag must allow it before the children are consulted.
        if (localCanCreateObject) {
            return hasCreateObjects();
        }
        return false;
    }

    @Override
    protected boolean getSearchOnline() {
        // Gathers the object ids of every child view so searchOnline decides for the whole set at
        // once.
        List<MetaViewModel> childViews = mMobileSales.getMetaViewChildren(mMetaViewModel.getMetaViewId());
        List<String> childViewItems = new ArrayList<String>();
        for (MetaViewModel childView : childViews)
        {
            childViewItems.add(childView.getMetaObjectId());
        }
        return mMobileSales.searchOnline(childViewItems);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        if (mApplication == null || mApplication.getRootActivity() == null || mApplication.getRootActivity().isInFlexibleScope() || !this.isVisible())
        {
            return;
        }
        // Checked because the base menu may not contain an add item.
        if (menu.findItem(R.id.add) != null)
        menu.findItem(R.id.add).setVisible(hasCreateObjects());
    }

    @Override
    public void displaySearchResult(List<MetaObjectModel> searchResultList,
                                    String status) {

        // Offline searches compute total pages here from the total results, for example 51 results
        // at 25 per page gives ceil(2.04) = 3.
        if (mNumResults > 0 && !getSearchOnline()) {
            int totalSearchPages = (int) Math.ceil((double) mMetaViewModel
                    .getTotalSearchResults() / mNumResults);
            mMetaViewModel.setTotalSearchPages(totalSearchPages);
        }

        super.displaySearchResult(searchResultList, status);
    }

    @Override
    protected void addItem(MetaViewModel xchildView) {

        final List<MetaViewModel> childViews = mMobileSales
                .getMetaViewChildren(mMetaViewModel.getMetaViewId());
        final List<MetaViewModel> validChildViews = new ArrayList<MetaViewModel>();

        List<String> childViewItems = new ArrayList<String>();
        for (MetaViewModel childView : childViews) {
            DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey()
                    .get(childView.getMetaObjectId());
            if (dataTemplate != null && dataTemplate.getCanCreate()) {
                childViewItems.add(childView.getName());
                validChildViews.add(childView);
            }
        }

        CharSequence[] child_items = childViewItems
                .toArray(new CharSequence[childViewItems.size()]);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                getActivity());
        builder.setTitle(getString(R.string.add_entry));

        builder.setItems(child_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MetaViewModel childView = validChildViews.get(which);
                // Qualified super call reaches the base addItem with the chosen child instead of
                // re-entering this override.
                MetaSearchFragment.super.addItem(childView);

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create();
        builder.show();
    }

    /**
     * True at the first child whose template exists and allows creation; false when there are no
     * children.
     */
    private boolean hasCreateObjects() {

        // Allows adding items only if there's an item for which the object
        // definition permits adds.
        List<MetaViewModel> childViews = mMobileSales
                .getMetaViewChildren(mMetaViewModel.getMetaViewId());
        for (MetaViewModel childView : childViews) {
            DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(
                    childView.getMetaObjectId());
            if (dataTemplate != null && dataTemplate.getCanCreate()) {
                return true;
            }
        }
        return false;
    }

}
