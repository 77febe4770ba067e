/*
 * Calendar over a meta search whose child views can hold different object types. It shows each
 * appointment with its type's icon and offers an add menu only when some child type allows
 * creation. addItem lists the creatable child views in a dialog. The chosen one goes to
 * addItemForChild, which first asks CloseViewManager to close the current view, then builds a new
 * object whose appointment start and end come from selectedDate, appends it to mSearchResults and
 * opens its detail activity.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.closeView.CloseViewManager;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.views.rows.DetailRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaSearchCalendarFragment extends CalendarViewFragment
{

    @Override
    protected void CustomizeRow(int i, DetailRow row)
    {
        // The icon comes from the data template of the appointment's own object type; rows with no
        // template or icon path keep the default.
        String dt = mAppointmentsAtSelectedDate.get(i).getMetaObjectId();
        DataTemplateModel obj = mMobileSales.getDataTemplatesByKey().get(dt);
        if(obj != null && obj.getIconPath()!=null) {
            row.loadIcon(obj.getIconPath());
        }
    }

    @Override
    protected void showOverflowPopupMenu(View anchorView)
    {
        // No popup at all when nothing can be created, so the visibility call below always sets
        // true.
        if (!hasCreateObjects()) {
            return;
        }
        PopupMenu popup = new PopupMenu(getActivity(), anchorView);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.add_menu, popup.getMenu());
        popup.getMenu().findItem(R.id.add).setVisible(hasCreateObjects());
        popup.show();
    }

    @Override
    protected boolean getHasOptions()
    {
        return hasCreateObjects();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu is left untouched without an application or root activity, in flexible scope,
        // or when the fragment is hidden.
        if (mApplication == null || mApplication.getRootActivity() == null || mApplication.getRootActivity().isInFlexibleScope() || !this.isVisible())
        {
            return;
        }
        DashfaceApplication.clearMenuIfNeeded(menu);
        inflater.inflate(R.menu.add_menu, menu);

        MenuItem item = menu.findItem(R.id.add);
        item.setVisible(hasCreateObjects());

    }


    @Override
    protected void addItem()
    {
        final List<MetaViewModel> childViews = mMobileSales.getMetaViewChildren(mMetaViewModel.getMetaViewId());
        // Kept parallel to childViewItems so the dialog index maps back to a child view: with
        // children [A creatable, B not, C creatable], the items are [A,C] and which=1 picks C.
        final List<MetaViewModel> validChildViews = new ArrayList<MetaViewModel>();

        List<String> childViewItems = new ArrayList<String>();
        for (MetaViewModel childView : childViews)
        {
            DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(childView.getMetaObjectId());
            if (dataTemplate != null && dataTemplate.getCanCreate())
            {
                childViewItems.add(childView.getName());
                validChildViews.add(childView);
            }
        }

        CharSequence[] child_items = childViewItems
                .toArray(new CharSequence[childViewItems.size()]);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_entry));

        builder.setItems(child_items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                MetaViewModel childView = validChildViews.get(which);
                addItemForChild(childView);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create();
        builder.show();
    }

    private void addItemForChild(final MetaViewModel childView)
    {
        // Creation runs only if the close request answers CLOSE; any other action leaves
        // everything unchanged.
        CloseViewManager.instance().requestViewClose(action -> {
            if (action != CloseViewAction.CLOSE) return;

            MetaObjectModel object = new MetaObjectModel();
            object.setIsFirstView(true);
            DataTemplateModel detailTemplate = mMobileSales.getDataTemplatesByKey().get(childView.getMetaObjectId());
            // Every template field starts as an empty string except the appointment start and end
            // fields, which both get selectedDate, so the new appointment starts and ends at the
            // same moment.
            Map<String, String> fields = new HashMap<>(detailTemplate.getDataTemplateFields().size());
            for (DataTemplateFieldModel field : detailTemplate.getDataTemplateFields().values())
            {
                if (field.getIsAppointmentStartField() || field.getIsAppointmentEndField())
                {
                    String fieldData = Util.stringFromDate(selectedDate, "MM/dd/yyyy HH:mm:ss");
                    fields.put(field.getName(), fieldData);
                }
                else
                {
                    fields.put(field.getName(), "");
                }
            }
            object.setFields(fields);
            object.setIsNew(true);
            object.setCanModify(true);
            object.setChangeDelegate(this);
            object.setReloadRequiredHandler(this);
            object.setMetaObjectId(childView.getMetaObjectId());

            // Appends at the end of the results before the detail activity loads it.
            mSearchResults.add(mSearchResults.size(), object);
            mApplication.getCoreModel().getMasterActivityManager().loadActivity(mMetaViewModel, object, this);
        });
    }

    private boolean hasCreateObjects() {
        // Refetches the application and core model when unset, so the menu checks can run before
        // those fields are filled.
        if (mApplication == null || mMobileSales == null) {
            mApplication = DashfaceApplication.getInstance();
            mMobileSales = mApplication.getCoreModel();
        }
        // Allows adding items only if there's an item for which the object definition
        // permits adds.
        List<MetaViewModel> childViews = mMobileSales.getMetaViewChildren(mMetaViewModel.getMetaViewId());
        for (MetaViewModel childView : childViews)
        {
            DataTemplateModel dataTemplate = mMobileSales.getDataTemplatesByKey().get(childView.getMetaObjectId());
            if (dataTemplate != null && dataTemplate.getCanCreate())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isMetaSearch()
    {
        // Marks this calendar as a meta search for the base class.
        return true;
    }

	
}
