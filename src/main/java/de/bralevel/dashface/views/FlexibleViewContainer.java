/*
 * Builds a swipeable dashboard from a MetaViewModel's definition and fills its slots with
 * fragments. initFlexibleView parses the definition into a FlexView. FlexiblePageAdapter then
 * turns each Page into a FlexibleViewPage of nested weighted sections, and every section with a
 * viewRef gets a FrameLayout registered under that key. loadChildren asks the CoreModel which
 * child meta view belongs to each key and loads a fragment into the matching FrameLayout.
 * setMetaViewModel must come before initFlexibleView, and loadChildren does nothing until the
 * model, the meta view and the FlexView all exist.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.fragments.DefaultViewFragment;
import de.bralevel.dashface.interfaces.IFragmentManager;
import de.bralevel.dashface.layoutmanager.BaseFragmentManager;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.document.FlexView;
import de.bralevel.dashface.models.document.Page;
import de.bralevel.dashface.models.document.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlexibleViewContainer extends LinearLayout {

    private ViewPager mPager;
    private CirclePageIndicator indicator;

    private MetaViewModel mMetaViewModel;
    private CoreModel mModel;

    private FlexView mFlexView;

    /**
     * Placeholder key (the section's viewRef as a string) to its host FrameLayout, filled by
     * setViewForPlaceholder while the adapter is built; null until the first section with a
     * viewRef is added.
     */
    private Map<String, FrameLayout> mLayoutPlaceholderMap;
    /**
     * Placeholder key to the section that contains that FrameLayout; a repeated key keeps the last
     * section added.
     */
    private Map<String, FlexibleViewSection> mViewPlaceholderMap;

    private IFragmentManager fragmentManager;

    /**
     * Set once the view is attached, so initFlexibleView can tell whether the attach-time
     * loadChildren call has already passed.
     */
    private boolean isAttached = false;

    /**
     * Child meta view id to its placeholder key, filled by loadChildren and exposed through the
     * getter; init replaces it with an empty map.
     */
    private Map<String, String> metaViewIdPlaceholderDict;


    public FlexibleViewContainer(Context context) {
        super(context);
        // init runs again in initFlexibleView, which redoes the pager and indicator lookups and
        // starts a fresh dictionary and fragment manager.
        init();
    }

    public FlexibleViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        // Returns at once if initFlexibleView has not yet produced a FlexView; initFlexibleView
        // then calls loadChildren itself.
        loadChildren();
    }

    public void initFlexibleView() {

        if (mMetaViewModel == null) {
            return;
        }

        // Re-resolves the child views and resets metaViewIdPlaceholderDict before the pages are
        // built.
        init();

        // A null FlexView leaves the pager without an adapter, and loadChildren keeps returning
        // early.
        mFlexView = FlexView.create(mMetaViewModel.getDefinition());
        if (mFlexView == null) {
            return;
        }

        // Building the adapter creates every page and registers all placeholder FrameLayouts, so
        // this must happen before loadChildren or displayContentFragment.
        this.mPager.setAdapter(new FlexiblePageAdapter(getContext(), mPager));
        this.mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The limit equals the page count, so with N pages up to N neighbours stay instantiated on
        // each side and every page remains in the pager.
        this.mPager.setOffscreenPageLimit(mFlexView.getPages().size());
        // The dot indicator is bound only when there are at least two pages.
        if (mFlexView.getPages().size() > 1 && this.indicator != null && this.mPager != null) {
            this.indicator.setViewPager(this.mPager);
        }

        this.setBackgroundColor(Color.parseColor("#cccccc"));

        // If attachment came first, the earlier loadChildren returned for lack of a FlexView, so
        // it has to run here.
        if (isAttached) {
            loadChildren();
        }
    }

    private void init() {
        this.mPager = (ViewPager) findViewById(R.id.viewPager);
        this.indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        this.mModel = DashfaceApplication.getInstance().getCoreModel();
        this.metaViewIdPlaceholderDict = new HashMap<>();
        this.fragmentManager = new BaseFragmentManager();
    }

    private void loadChildren() {

        if (this.mModel == null || this.mMetaViewModel == null || this.mFlexView == null) {
            return;
        }

        // Placeholder key to child meta view id, e.g. "3" to the id of the view that fills section
        // 3.
        Map<String, String> placeholderChildrenMap = this.mModel.getPlaceholderChildrenMap(this.mMetaViewModel.getMetaViewId());
        List<MetaViewModel> metaViewChildren = this.mModel.getMetaViewChildren(this.mMetaViewModel.getMetaViewId());

        // For each placeholder the child list is scanned for a matching id; a placeholder with no
        // match gets no fragment, and a child that no placeholder names is skipped.
        Iterator it = placeholderChildrenMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String childMetaViewId = placeholderChildrenMap.get(key);

            Iterator cit = metaViewChildren.iterator();
            while (cit.hasNext()) {
                MetaViewModel metaViewModel = (MetaViewModel) cit.next();
                if (metaViewModel.getMetaViewId().equals(childMetaViewId)) {
                    this.metaViewIdPlaceholderDict.put(childMetaViewId, key);

                    // DETAIL and DETAIL_WITH_LIST get a DefaultViewFragment that replaces anything
                    // in the slot; every other type goes to the fragment manager together with
                    // this container and the key.
                    switch (metaViewModel.getViewType()) {
                        case DETAIL:
                        case DETAIL_WITH_LIST:
                            Fragment fragment = new DefaultViewFragment();
                            this.displayContentFragment(fragment, key, true);
                            break;
                        default:
                            this.fragmentManager.loadFragmentToFlexView(metaViewModel, null, this, key, false, null);
                    }
                }
            }

        }

    }

    public void displayContentFragment(Fragment fragment, String placeholder, boolean overrideFragment) {
        Log.i("dashface", String.format("displayContentFragment placeholder: %s", placeholder));

        // The host FrameLayout registered for this key while the pages were built.
        FrameLayout layout = this.mLayoutPlaceholderMap.get(placeholder);
        try {
            // Only used to log when the id is not found in this container's hierarchy; the
            // transaction is still attempted.
            View view = this.findViewById(layout.getId());
            if (view == null) {
                Log.i("dashface", String.format("displayContentFragment - id not found: %d", layout.getId()));
            }
            // The transaction runs on the root activity's support fragment manager, not a child
            // manager of this view.
            FragmentTransaction trans = DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().beginTransaction();

            // replace removes fragments already in the slot first; add stacks the new fragment on
            // top of them.
            if (overrideFragment) {
                trans.replace(layout.getId(), fragment);
            } else {
                trans.add(layout.getId(), fragment, null);
            }

            // Each placement goes on the back stack, so Back reverses it.
            trans.addToBackStack(null);
            trans.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the slot in a FrameLayout inside the section. Its id is the resource named "X" plus
     * the key, e.g. key "3" resolves the id named X3 in the app package, and fragment transactions
     * target that id.
     */
    private void setViewForPlaceholder(String placeholder, FlexibleViewSection view) {
        Log.i("dashface", String.format("setViewForPlaceholder placeholder: %s", placeholder));
        if (this.mViewPlaceholderMap == null) {
            this.mViewPlaceholderMap = new HashMap<>();
        }
        if (this.mLayoutPlaceholderMap == null) {
            this.mLayoutPlaceholderMap = new HashMap<>();
        }

        FrameLayout layout = new FrameLayout(getContext(), null);
        // -1 is MATCH_PARENT in both directions, so the slot fills its section.
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        int id = getContext().getResources().getIdentifier("X" + placeholder, "id", getContext().getPackageName());
        layout.setId(id);
        view.addView(layout);

        this.mLayoutPlaceholderMap.put(placeholder, layout);
        this.mViewPlaceholderMap.put(placeholder, view);
    }

    public void setMetaViewModel(MetaViewModel mMetaViewModel) {
        this.mMetaViewModel = mMetaViewModel;
    }

    public Map<String, String> getMetaViewIdPlaceholderDict() {
        return metaViewIdPlaceholderDict;
    }

    /**
     * position is the page's offset from the current page in page widths: 0 is centred, -1 is one
     * page to the left and 1 is one page to the right.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: position -0.5 gives scale max(0.85, 0.5) = 0.85; on a 1000x1600 page
                // that is vertMargin 120 and horzMargin 75, so translationX = 75 - 60 = 15.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages on the left are shifted right and pages on the right are shifted left,
                // which pulls the shrunken pages toward the centre.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // The alpha set below maps scale linearly to opacity: scale 0.85 gives alpha 0.5
                // and scale 1 gives alpha 1.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);

            }
        }
    }

    /**
     * All page views are built up front in the constructor, and the same instances are handed out
     * again whenever the pager asks for them.
     */
    private class FlexiblePageAdapter extends PagerAdapter {

        private final ArrayList<View> views;

        public FlexiblePageAdapter(Context context, ViewPager pager) {
            views = new ArrayList();
            // Init pages
            Iterator it = FlexibleViewContainer.this.mFlexView.getPages().iterator();
            while (it.hasNext()) {
                Page page = (Page) it.next();

                // weightSum 100 makes section weights read as percentages; a top-level section
                // with width 25 takes a quarter of the page.
                FlexibleViewPage flexPage = new FlexibleViewPage(FlexibleViewContainer.this.getContext(), null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
                flexPage.setPadding(2, 2, 2, 2);
                flexPage.setLayoutParams(params);
                flexPage.setPage(page);
                flexPage.setWeightSum(100.0f);
                // Top-level sections are laid out side by side, so their width values act as
                // weights.
                addSectionsToView(page.getSections(), flexPage, false);

                this.views.add(flexPage);
            }
        }

        /**
         * Recursive: the parent's orientation decides whether a child's height or width is its
         * weight. Sections with sub-sections become nested containers with their own orientation,
         * and leaf sections become margined cards.
         */
        private void addSectionsToView(List<Section> sections, LinearLayout view, boolean isOrientationVertical) {
            if (isOrientationVertical) {
                view.setOrientation(LinearLayout.VERTICAL);
            } else {
                view.setOrientation(LinearLayout.HORIZONTAL);
            }

            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);

                FlexibleViewSection fSection = new FlexibleViewSection(getContext(), null);
                fSection.setSection(section);

                fSection.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

                LinearLayout.LayoutParams params;

                if (isOrientationVertical) {
                    params = new LinearLayout.LayoutParams(-1, -1, section.getHeight());
                    fSection.setLayoutParams(params);
                } else {
                    params = new LinearLayout.LayoutParams(-1, -1, section.getWidth());
                    fSection.setLayoutParams(params);
                }
                // Inserting at i keeps document order. Sub-sections inserted into a section that
                // already holds a placeholder frame go in front of it, at indices 0, 1, and so on.
                view.addView(fSection, i);

                if (section.getViewRef() != null) {
                    // The Integer viewRef becomes the map key, e.g. 3 becomes "3".
                    setViewForPlaceholder(String.valueOf((Integer) section.getViewRef()), fSection);
                }

                if (section.getSubSections() != null && section.getSubSections().size() > 0) {
                    // A null orientation flag counts as horizontal, because only Boolean.TRUE
                    // matches.
                    addSectionsToView(section.getSubSections(), fSection, Boolean.TRUE.equals(section.getOrientationVertical()));
                } else {
                    // The margins go onto the params object already set on fSection, so leaf cards
                    // get a 4-pixel inset on every side.
                    params.setMargins(4, 4, 4, 4);
                    fSection.setBackgroundResource(R.drawable.card_ui);
                }
            }
        }

        /**
         * The view stays in the list, so a later instantiateItem re-adds the same instance with
         * its fragments.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(this.views.get(position));
        }

        public void finishUpdate(View container) {

        }

        public int getCount() {
            return this.views.size();
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Log.i("dashface", String.format("erzeuge viewpager position: %d", position));
            View tempView = this.views.get(position);
            container.addView(tempView);
            return tempView;
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Nothing is saved, and restoreState ignores its input, so pager state is rebuilt from the
         * definition each time.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {

        }
    }
}
