/*
 * A navigation contract for the screens. It covers replacing fragments with or without the back
 * stack and setting a detail fragment. It also covers loading a meta view into a flexible view
 * container and opening notification details. The last group reloads the same fragment with
 * another element and starts activities for a meta view and element.
 */
package de.bralevel.dashface.interfaces;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.bralevel.dashface.features.push.NotificationViewDetailFragment;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.views.FlexibleViewContainer;

public interface IFragmentManager
{
    void replaceFragment(Fragment oldFragment, Fragment newFragment, boolean addToBackStack);
    void setDetailFragment(FragmentActivity activity, Fragment fragment, FragmentManager fragmentManager);
    /**
     * Reports whether a load from the given fragment replaces the detail view.
     */
    boolean loadReplacesDetail(Fragment currentFragment);
    void loadFragmentToFlexView(MetaViewModel metaView, MetaObjectModel selectedElement, FlexibleViewContainer targetLevel, String title, boolean isDetailSupportFragment, MetaViewFragment containingFragment);
    void openNotificationDetail(Fragment parentFragment, NotificationViewDetailFragment notificationFragment);
    void loadSameFragmentWithElement(Fragment fragment, boolean isSupportFragment, MetaObjectModel selectedElement);

    void loadActivity(MetaViewModel metaViewModel, Object element, Fragment parentFragment);

    /**
     * Adds a flag for showing the element as a root element.
     */
    void loadActivity(MetaViewModel metaViewModel, Object element, Fragment parentFragment, boolean displayAsRootElement);
}
