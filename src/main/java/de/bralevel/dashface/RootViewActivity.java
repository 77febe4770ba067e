/*
 * Main screen of the app. It builds one action-bar tab per aggregation and per root meta view,
 * ordered by sequence number, and swaps the matching fragment into the content pane when a tab is
 * selected; flexible views replace the whole layout instead. For each tab, the application's
 * fragmentStackMap keeps a list of FragmentBackstackRecord entries that mirrors the
 * FragmentManager back stack, and the back button, the back row and tab re-selection all rely on
 * that list. It also reacts to connectivity changes, shows push notifications in a dedicated
 * fragment and passes barcode, file-chooser and NFC results to handlers registered by fragments.
 * onCreate must set up the layout and tab container before onPostCreate adds the tabs and then
 * processes any push intent.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.FragmentBackstackRecord.DisplayType;
import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.enums.SlidingMenuItem;
import de.bralevel.dashface.features.HamburgerMenu.SlidingListAdapter;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.closeView.CloseViewManager;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogExport;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.push.BackendUndeliveredNotificationsLoader;
import de.bralevel.dashface.features.push.FirebaseService;
import de.bralevel.dashface.features.push.NotificationElementModel;
import de.bralevel.dashface.features.push.NotificationViewFragment;
import de.bralevel.dashface.features.push.PushNotificationDatabaseService;
import de.bralevel.dashface.features.push.RegistrationIntentService;
import de.bralevel.dashface.fragments.AboutViewDialogFragment;
import de.bralevel.dashface.fragments.ChangePasswordDialogFragment;
import de.bralevel.dashface.fragments.DefaultViewFragment;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.AggregationViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CalendarViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CommandMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.DetailListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ExtSearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaSearchCalendarFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaSearchFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaViewDetailViewFragment;
import de.bralevel.dashface.fragments.viewtypes.SearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.WebViewFragment;
import de.bralevel.dashface.helper.Connectivity;
import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.helper.asynctasks.TestConnectionTask;
import de.bralevel.dashface.interfaces.IActivityOnPauseListener;
import de.bralevel.dashface.interfaces.IBarcodeResultHandler;
import de.bralevel.dashface.interfaces.IBinarySelectionResultHandler;
import de.bralevel.dashface.interfaces.IConnectionChangedReceiver;
import de.bralevel.dashface.interfaces.INfcResultHandler;
import de.bralevel.dashface.interfaces.ISlidingMenuSelectionDelegate;
import de.bralevel.dashface.interfaces.RootViewInterface;
import de.bralevel.dashface.layoutmanager.SmartphoneFragmentManager;
import de.bralevel.dashface.layoutmanager.TabletFragmentManager;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.turnover.AggregationRoot;
import de.bralevel.dashface.views.FlexibleViewContainer;
import de.bralevel.dashface.views.ScrollingTabContainerView;
import de.bralevel.dashface.views.UINavigationTabView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.ndeftools.EmptyRecord;
import org.ndeftools.Message;
import org.ndeftools.Record;
import org.ndeftools.UnsupportedRecord;
import org.ndeftools.wellknown.TextRecord;

/**
 * Gets connectivity callbacks through reachabilityChanged and drawer selections through
 * onSlidingMenuItemSelected, and overrides nfcIntentDetected from NfcDetectorActivity to receive
 * scanned tags.
 */
public class RootViewActivity extends NfcDetectorActivity implements IConnectionChangedReceiver, ISlidingMenuSelectionDelegate {
	/**
	 * Each result handler has a single slot: calling a setter again replaces the previous handler,
	 * and while a slot is null the matching result is dropped.
	 */
	private IBarcodeResultHandler barcodeResultHandler;
	private IBinarySelectionResultHandler binarySelectionResultHandler;
	private INfcResultHandler nfcResultHandler;
	private ActionBar mActionBar;
	private FlexibleViewContainer mCurrentFlexibleContainer;
	private ScrollingTabContainerView mTabContainer;
	private DashfaceApplication mApplication;
	private CoreModel mCoreModel;
	/**
	 * Set in onCreate and reused by configureSinglePaneLayout and configureDualPaneLayout, which
	 * call setContentView again whenever a tab or the notification view needs a fresh layout.
	 */
	private int layoutId;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Set to true by TabListener.onTabUnselected; other code reads it through isTabSwitching.
	 */
	private boolean mTabSwitching;
	/**
	 * Cleared at the end of every onXBackPressed call, so a true value suppresses the tablet
	 * detail-pane cleanup for one back press only.
	 */
	private boolean preventBackPop = false;
	/**
	 * Dialog fields double as guards so that at most one reinit or exit dialog is open; cancelling
	 * resets them to null so the dialog can be shown again.
	 */
	private AlertDialog reinitSelectionDialog;
	private AlertDialog askExitDialog;
	private Intent keepMeAlive;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Notified in onPause before super.onPause, so listeners run while fragments are still
	 * resumed.
	 */
	private final List<IActivityOnPauseListener> mOnPauseListeners = new ArrayList<>();
	/**
	 * Registered in onCreate for DownloadManager completion; both panes are checked because on
	 * tablets the detail fragment that started the download may sit in the right pane.
	 */
	private final BroadcastReceiver onComplete = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent arg1) {

			System.out.println("download fertig 1");

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
			if (fragment != null && fragment instanceof MetaViewDetailViewFragment) {
				((MetaViewDetailViewFragment) fragment).downloadCompleted();
			}
			Fragment fragment2 = getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
			if (fragment2 != null && fragment2 instanceof MetaViewDetailViewFragment) {
				((MetaViewDetailViewFragment) fragment2).downloadCompleted();
			}
		}
	};
	private final BroadcastReceiver onNotificationClick = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	/**
	 * Registered globally in onResume; delivery happens on the main thread, so the Handler created
	 * here posts the drawer rebuild to the main looper 300 ms later instead of running it at once.
	 */
	private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Handler handler = new Handler();
			handler.postDelayed(() -> loadSlidingMenu(), 300);
		}
	};
	/**
	 * Registered through LocalBroadcastManager in onResume and rebuilds the drawer immediately
	 * when a sync starts.
	 */
	private final BroadcastReceiver syncStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadSlidingMenu();
		}
	};
	/**
	 * Debounce flag shared by the home button (blocked for 700 ms) and drawer selections (blocked
	 * for 300 ms); while false, onSlidingMenuItemSelected ignores input.
	 */
	private boolean homeButtonSelectable = true;

	public ActionBar.Tab getSelectedTab() {
		return mTabContainer.getSelectedTab();
	}

	public List<ActionBar.Tab> getAllNavigationTabs() {
		return mTabContainer.getTabs();
	}

	/**
	 * True only while FlexTabListener's flex_view layout is the content view, because only that
	 * layout contains flexViewContainer.
	 */
	public boolean isInFlexibleScope() {
		return findViewById(R.id.flexViewContainer) != null;
	}

	public boolean isTabSwitching() {
		return mTabSwitching;
	}

	public void setTabSwitching(boolean tabSwitching) {
		mTabSwitching = tabSwitching;
	}

	private boolean hasMultipleAddFragments() {
		if (mApplication != null && mApplication.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
			Fragment fragment2 = getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
			if (fragment2 != null && fragment2 instanceof SearchMetaViewFragment) {
				SearchMetaViewFragment smvf = (SearchMetaViewFragment) fragment2;
				smvf.getShowCreateButton();
			}
		}
		return false;
	}

	/**
	 * Acts only when the current layout has a detail pane, which is the dual-pane layout; it then
	 * asks the master activity manager to put a fresh DefaultViewFragment there. The passed
	 * transaction is returned unchanged and is never committed here, and any failure is only
	 * printed.
	 */
	public FragmentTransaction showDefaultViewFragment(FragmentTransaction fragmentTransaction) {
		if (findViewById(R.id.fragment_detail_content) == null)
			return fragmentTransaction;
		else {
				try {
					DefaultViewFragment defaultViewFragment = new DefaultViewFragment();
					mApplication.getCoreModel().getMasterActivityManager().setDetailFragment(this, defaultViewFragment, getSupportFragmentManager());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return fragmentTransaction;
	}

	/**
	 * An aggregation's key serves both as the fragment tag and as the id stored in the tab view,
	 * and TabListener later uses it to look up the aggregation.
	 */
	private void addActivityForAggregation(AggregationRoot r) {
		addTab(newTab(r.tabBarItemTitle(), null, r.tabBarImageUrl(), r.getKey()),
				new TabListener<>(this, r.getKey(), AggregationViewFragment.class));
	}

	@SuppressWarnings("deprecation")
	private ActionBar.Tab newTab(String tabName, Drawable tabIcon, String iconUrl, String metaViewId) {
		ActionBar.Tab tab = mActionBar.newTab();
		UINavigationTabView tabView = new UINavigationTabView(tabName, iconUrl, metaViewId);
		tab.setCustomView(tabView);
		return tab;
	}

	private void addTab(ActionBar.Tab tab, ActionBar.TabListener listener) {
		mTabContainer.addTab(tab, listener);
	}


	/**
	 * Maps the meta view type to the fragment class its tab will create, using the meta view id as
	 * fragment tag so that TabListener can find the model again through getMetaViewsByKey.
	 * FLEXIBLE_VIEW gets a FlexTabListener with no fragment, and any type not listed adds no tab
	 * at all.
	 */
	private void addActivityForMetaView(MetaViewModel r) {
		ActionBar.Tab tab;
		ActionBar.TabListener listener;
		switch (r.getViewType()) {
			case LISTSEARCH:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), SearchMetaViewFragment.class);
				addTab(tab, listener);
				break;
			case LISTSEARCHEXT:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), ExtSearchMetaViewFragment.class);
				addTab(tab, listener);
				break;
			case LIST:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), ListMetaViewFragment.class);
				addTab(tab, listener);
				break;
			case VIEWLIST:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), CommandMetaViewFragment.class);
				addTab(tab, listener);
				break;
			case CALENDAR:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), CalendarViewFragment.class);
				addTab(tab, listener);
				break;
			case DETAIL:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), MetaViewDetailViewFragment.class);
				addTab(tab, listener);
				break;
			case DETAIL_WITH_LIST:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), DetailListMetaViewFragment.class);
				addTab(tab, listener);
				break;
			case METASEARCH:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), MetaSearchFragment.class);
				addTab(tab, listener);
				break;
			case METASEARCHCALENDAR:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), MetaSearchCalendarFragment.class);
				addTab(tab, listener);
				break;
			case CHART:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), ChartViewFragment.class);
				addTab(tab, listener);
				break;
			case FLEXIBLE_VIEW:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new FlexTabListener<>(this, r.getMetaViewId());
				addTab(tab, listener);
				break;
			case WEB_VIEW:
				tab = newTab(r.getSubname(), null, r.tabBarImageUrl(), r.getMetaViewId());
				listener = new TabListener<>(this, r.getMetaViewId(), WebViewFragment.class);
				addTab(tab, listener);
				break;
			default:
				break;
		}
	}

	private void configureActivities() {
		// Aggregations go into the list before root meta views, which matters for ties in the sort
		// below.
		ArrayList<MetaViewModel> rootMetaViews = new ArrayList<>(mCoreModel.getRootMetaViews());
		List<RootViewInterface> models = new ArrayList<>(mCoreModel.getAggregations());
		models.addAll(rootMetaViews);

		// sort
		Collections.sort(models, (rvi, rvi1) -> {
			if (rvi.getSequenceNo() < rvi1.getSequenceNo()) {
				return -1;
			}
			if (rvi.getSequenceNo() > rvi1.getSequenceNo()) {
				return 1;
			}
			return 0;
		});

		// Tabs are added to the container in this sorted order, and that order is the index saved
		// in onSaveInstanceState.
		for (RootViewInterface model : models) {
			if (model instanceof AggregationRoot) {
				addActivityForAggregation((AggregationRoot) model);
			} else if (model instanceof MetaViewModel) {
				addActivityForMetaView((MetaViewModel) model);
			}
		}
	}

	private void loadActionBarColor() {
		if (mActionBar == null) {
			return;
		}
		try {
			// When the core model signals offline use, the bar is tinted with translucent red
			// (alpha 160) as a visible offline marker; otherwise the normal bar colour is set.
			if (mCoreModel.useOfflineIndicatorInViews()) {
				mActionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(160,255,0,0)));
			} else {
				mActionBar.setBackgroundDrawable(new ColorDrawable(Util.colorFromHexColor("222222")));
			}

			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(true);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Looks up the drawer views on every call because setContentView may have replaced the whole
	 * hierarchy since the last call; it rebuilds the adapter from scratch and swaps in a new
	 * drawer toggle. Call it after every setContentView, as the layout-configuring methods and tab
	 * listeners do.
	 */
	public void loadSlidingMenu() {
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.left_drawer);

		ViewGroup header = (ViewGroup) this.getLayoutInflater().inflate(R.layout.navigation_drawer_header, mDrawerList, false);
		// A new ListView from a fresh layout has no header, so the header is added once per list;
		// it is added as non-selectable.
		if (mDrawerList.getHeaderViewsCount() == 0) mDrawerList.addHeaderView(header, null, false);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		SlidingListAdapter adapter = new SlidingListAdapter(this);
		adapter.loadSlidingAdapterItems();
		mDrawerList.setAdapter(adapter);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
			// The view tag holds the ordinal of the SlidingMenuItem, so the mapping does not
			// depend on list positions, which are shifted by the header.
			onSlidingMenuItemSelected(SlidingMenuItem.values()[(Integer) view.getTag()]);

			// Choosing StartSynch while a sync is running leaves the drawer open and the item
			// unchecked; every other selection checks the item and closes the drawer.
			if(SlidingMenuItem.values()[(Integer) view.getTag()] == SlidingMenuItem.StartSynch && SyncUtils.GetSyncRunning(mApplication))
			{

			}
			else
			{
				// Highlight the selected item and close the drawer
				mDrawerList.setItemChecked(position, true);

				mDrawerLayout.closeDrawer(mDrawerList);
			}

		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The previous toggle is removed first so repeated rebuilds do not stack drawer listeners
		// on the same layout.
		if (mDrawerToggle != null) mDrawerLayout.removeDrawerListener(mDrawerToggle);
		// Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
		// drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(
				this, mDrawerLayout,
				R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	public void registerWithNotificationHubs() {
		// Registration starts only when Google Play services are available; a failure to start the
		// service is written to the log database instead of being thrown.
		if (Util.IsGooglePlayServicesAvailable(this)) {

			try
			{
				Intent intent = new Intent(this, RegistrationIntentService.class);
				startService(intent);
			}
			catch(Exception ex)
			{
				LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "RootViewActivity", "registerWithNotificationHubs", ex);
			}
		}
	}

	/**
	 * Clears the tab selection and the flexible container, empties the whole back stack, removes
	 * any earlier notification fragment, re-inflates the layout for the display mode, and then
	 * adds the notification fragment to the content pane. On tablets the detail pane is then
	 * filled with the default view.
	 */
	public void showNotificationViewFragment(NotificationElementModel optionalModel) {
		mTabContainer.setTabsUnselected();
		setCurrentFlexibleContainer(null);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Pending commits are run first so the following pop also covers them; popping with a null
		// name and POP_BACK_STACK_INCLUSIVE removes every entry.
		fragmentManager.executePendingTransactions();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		removePushFragment();
		fragmentManager.executePendingTransactions();

		if (DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
			configureDualPaneLayout();
		} else {
			configureSinglePaneLayout();
		}

		// Uses the root activity registered in the application, which onCreate sets to this
		// activity.
		FragmentManager fragmentManager2 = DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
		NotificationViewFragment fragmentPush = new NotificationViewFragment(optionalModel);

		// The back stack name equals the fragment tag, which lets the dual-pane back button pop
		// back to this entry by name and lets removePushFragment and onXBackPressed find the
		// fragment.
		fragmentTransaction2.addToBackStack("NOTIFICATIONS_FRAGMENT_TAG");
		fragmentTransaction2.add(R.id.fragment_content, fragmentPush, "NOTIFICATIONS_FRAGMENT_TAG");
		fragmentTransaction2.commit();
		if (DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET)
			showDefaultViewFragment(getSupportFragmentManager().beginTransaction());
	}

	public void setBarcodeResultHandler(IBarcodeResultHandler ibarcodeResultHandler) {
		barcodeResultHandler = ibarcodeResultHandler;
	}

	public void setBinarySelectionResultHandler(IBinarySelectionResultHandler ibinarySelectionResultHandler) {
		binarySelectionResultHandler = ibinarySelectionResultHandler;
	}

	public void addActivityOnPauseListener(IActivityOnPauseListener listener) {
		mOnPauseListeners.add(listener);
	}

	public void removeActivityOnPauseListener(IActivityOnPauseListener listener) {
		mOnPauseListeners.remove(listener);
	}

	/**
	 * Searches the current tab's record list from the end for the fragment now in the content
	 * pane, then looks further back for the nearest content-pane MetaViewFragment and returns its
	 * backStackEntryId. It returns -1 when the tab has no list, the shown fragment is not in it,
	 * or no such earlier meta view exists. Example: with [A content, B detail, C content] and C
	 * shown, B is skipped as a detail record and A's id is returned.
	 */
	private int findLastNavigationBackstackEntry(boolean removeOtherEntries) {
		Fragment fragmentLeft = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		List<FragmentBackstackRecord> existingStack = mApplication.fragmentStackMap.get(getSelectedTab());

		if (existingStack == null) {
			return -1;
		}

		int x = existingStack.size() - 1;
		int lastNavigationIdx = -1;
		int backStackId = -1;

		for (; x >= 0; --x) {
			FragmentBackstackRecord r = existingStack.get(x);
			if (r.getFragment() == fragmentLeft) {
				lastNavigationIdx = x;

				// Find previous meta view
				for (int y = x - 1; y >= 0; --y) {
					FragmentBackstackRecord r2 = existingStack.get(y);
					if (R.id.fragment_content == r2.getPanelId()) {
						if (r2.getFragment() instanceof MetaViewFragment) {
							backStackId = ((MetaViewFragment) r2.getFragment()).backStackEntryId;
							break;
						}
					}
				}

				break;
			}
		}

		// remove all other entries
		if (removeOtherEntries && lastNavigationIdx != -1) {
			// Removing at the same index repeatedly truncates the list to lastNavigationIdx
			// records; in the example above, [A, B] remain.
			while (existingStack.size() > lastNavigationIdx) {
				existingStack.remove(lastNavigationIdx);
			}
		}

		return backStackId;
	}

	/**
	 * Same search as findLastNavigationBackstackEntry but for the detail pane, and the record list
	 * is left unchanged; -1 means no earlier detail meta view was found.
	 */
	public int findFirstDetailBackstackEntry() {
		Fragment fragmentRight = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
		List<FragmentBackstackRecord> existingStack = mApplication.fragmentStackMap.get(getSelectedTab());
		for (int x = existingStack.size() - 1; x >= 0; --x) {
			FragmentBackstackRecord r = existingStack.get(x);
			if (r.getFragment() == fragmentRight) {
				// Find previous detail stack
				for (int y = x - 1; y >= 0; --y) {
					FragmentBackstackRecord r2 = existingStack.get(y);
					if (R.id.fragment_detail_content == r2.getPanelId()) {
						if (r2.getFragment() instanceof MetaViewFragment) {
							return ((MetaViewFragment) r2.getFragment()).backStackEntryId;
						}
					}
				}

				return -1;
			}
		}

		return -1;
	}

	private void changeBackRowVisibility(final boolean visible) {
		// The change is posted to the main looper, so the back row is looked up when the post
		// runs, after any pending layout change; if the current layout has no back row, nothing
		// happens.
		Handler handler = new Handler();
		handler.post(() -> {
			RelativeLayout backrowLayout = findViewById(R.id.backrowlayout);
			if (backrowLayout != null) {
				if (visible) {
					backrowLayout.setVisibility(View.VISIBLE);
				} else {
					backrowLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	private boolean isBackRowVisible() {
		RelativeLayout backRowLayout = findViewById(R.id.backrowlayout);
		if (backRowLayout != null) {
			if (backRowLayout.getVisibility() == View.VISIBLE) return true;
		}
		return false;
	}

	private void showReinitSelectionDialog() {
		// The application's reinit flag is cleared as soon as the dialog appears, so onResume does
		// not open it again; "yes" restarts this activity and cancel only resets the guard field.
		if (reinitSelectionDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.reinit_required)
					.setMessage(R.string.reinit_required_text)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							(dialog, id) -> restartRootActivity())
					.setNegativeButton(android.R.string.cancel,
							(dialog, id) -> reinitSelectionDialog = null);
			reinitSelectionDialog = builder.create();
			reinitSelectionDialog.show();
			mApplication.setReInitRequiredFromSettingsChange(false);
		}
	}

	private void restartRootActivity() {
		// Discards every tab's record list, since the new activity instance rebuilds its tabs and
		// fragments.
		mApplication.fragmentStackMap = new HashMap<>();
		SharedPreferences sp3 = PreferenceManager.getDefaultSharedPreferences(this);
		// Any stored value other than "TABLET" selects PHONE mode, and a missing preference means
		// TABLET.
		String prefVal = sp3.getString("displayMode", "TABLET");
		DashfaceApplication.DisplayMode dm;
		if (prefVal.equals("TABLET")) {
			dm = DashfaceApplication.DisplayMode.TABLET;
		} else {
			dm = DashfaceApplication.DisplayMode.PHONE;
		}
		mApplication.setDisplayMode(dm);
		Intent myIntent = new Intent();
		myIntent.setClass(this, RootViewActivity.class);
		// The current instance finishes before the new one starts, so the new instance runs
		// onCreate again with the display mode chosen above.
		finish();
		startActivity(myIntent);
	}

	private void showAskExitDialog() {
		if (askExitDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.ask_exit_dialog_title, getString(R.string.app_name)))
					.setMessage(getString(R.string.ask_exit_dialog_message, getString(R.string.app_name)))
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							(dialog, id) -> {

								SearchResult.closeDB();

								Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();

							})
					.setNegativeButton(android.R.string.cancel,
							(dialog, id) -> askExitDialog = null);
			askExitDialog = builder.create();
			askExitDialog.show();
		}
	}

	/**
	 * Lists the SearchMetaViewFragment names of the detail pane first and the content pane second.
	 * The chosen index is mapped back to a pane: index 0 goes to the detail pane and any other
	 * index to the content pane, whose fragment then gets addItem.
	 */
	private void showAddSelectionDialog() {
		List<String> entries = new ArrayList<>();

		// detail fragment
		Fragment fragment2 = getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
		if (fragment2 != null && fragment2 instanceof SearchMetaViewFragment) {
			SearchMetaViewFragment smvf = (SearchMetaViewFragment) fragment2;
			entries.add(smvf.getChildView().getName());
		}
		Fragment fragmentRight = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		if (fragmentRight != null && fragmentRight instanceof SearchMetaViewFragment) {
			SearchMetaViewFragment smvf = (SearchMetaViewFragment) fragmentRight;
			entries.add(smvf.getChildView().getName());
		}

		final CharSequence[] items = entries.toArray(new CharSequence[entries.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.add_entry));
		builder.setItems(items, (dialog, item) -> {
			int panelId = R.id.fragment_detail_content;
			if (item != 0) {
				panelId = R.id.fragment_content;
			}
			((SearchMetaViewFragment) this.getSupportFragmentManager().findFragmentById(panelId)).addItem();
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog alert = builder.create();

		alert.show();
	}

	private void configureSinglePaneLayout() {
		// setContentView throws away the current hierarchy, so the drawer has to be bound again to
		// the new views.
		setContentView(layoutId);
		loadSlidingMenu();
	}

	private void registerDownloadReceiver() {
		// Registered once in onCreate; onDestroy unregisters both receivers only when mCoreModel
		// is set, matching the early-return path of onCreate, which never reaches this call.
		registerReceiver(onComplete,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(onNotificationClick,
				new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	private void configureDualPaneLayout() {

		// Both the layout id and the left-width preference are read again on every call, so a
		// changed split takes effect the next time a tab is selected.
		setContentView(layoutId);

		try {
			// The "leftWidth" preference is used as a percentage weight: the left pane gets w and
			// the detail pane 100 - w, with zero widths so the weights decide. The default "25"
			// gives a 25:75 split; a non-numeric value throws inside the try and the XML layout
			// sizes stay.
			String width = CoreModel.getInstance().getSharedPreferences().getString("leftWidth", "25");
			int widthInt = Integer.parseInt(width);

			DashfaceApplication.getInstance().getRootActivity().findViewById(R.id.leftPane).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, widthInt));
			DashfaceApplication.getInstance().getRootActivity().findViewById(R.id.fragment_detail_content).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - widthInt));
		} catch (Exception ignored) {

		}

		loadSlidingMenu();
		Button backButton = findViewById(R.id.back_button);

		// The back button first asks CloseViewManager whether the open view may close; on CLOSE it
		// truncates the tab's record list and pops the FragmentManager to the previous
		// content-pane meta view, then refills the detail pane.
		backButton.setOnClickListener(v -> CloseViewManager.instance().requestViewClose(action -> {
			if (action == CloseViewAction.CLOSE) {
				int lastNavBack = findLastNavigationBackstackEntry(true);
				// With no earlier meta view, a notification fragment on the stack takes priority,
				// and the stack is popped back to its named entry; otherwise the target becomes
				// the oldest back stack entry.
				if (lastNavBack == -1) {

					if (getSupportFragmentManager().findFragmentByTag("NOTIFICATIONS_FRAGMENT_TAG") != null) {
						getSupportFragmentManager().popBackStack("NOTIFICATIONS_FRAGMENT_TAG", 0);
						showDefaultViewFragment(getSupportFragmentManager().beginTransaction());

						return;
					} else {
						lastNavBack = getSupportFragmentManager().getBackStackEntryAt(0).getId();
					}
				}


				// Flag 0 pops only the entries above the given id, so that entry stays on top.
				getSupportFragmentManager().popBackStack(lastNavBack, 0);
				showDefaultViewFragment(getSupportFragmentManager().beginTransaction());
			}
		}));
	}

	private void notifyReachabilityChanged(final boolean isReachable) {
		if (mCoreModel == null) {
			return;
		}

		// Resetting the flag once the server is reachable again lets the next offline event show
		// its dialog again.
		if (isReachable)
			mCoreModel.setDidShowOfflineDialog(false);

		// Callers may be the connection-test callback or the phone state listener, so the UI
		// updates are moved to the main thread; both panes get the new state if their fragment
		// implements IConnectionChangedReceiver.
		runOnUiThread(() -> {
			loadActionBarColor();
			loadSlidingMenu();

			Fragment panelFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
			if (panelFragment != null && panelFragment instanceof IConnectionChangedReceiver) {
				((IConnectionChangedReceiver) panelFragment).reachabilityChanged(isReachable);
			}

			panelFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
			if (panelFragment != null && panelFragment instanceof IConnectionChangedReceiver) {
				((IConnectionChangedReceiver) panelFragment).reachabilityChanged(isReachable);
			}
		});
	}

	// Callback
	@Override
	public void reachabilityChanged(final boolean isReachable1) {
		TestConnectionTask task;
		// A system report of connectivity is only a hint, so TestConnectionTask checks the server
		// on the thread pool and the result is ANDed with it: network up but server unreachable
		// gives false. A lost connection is passed on directly with no test.
		if (isReachable1) {
			task = new TestConnectionTask(mCoreModel);
			task.setTestedCallback((reachable) -> notifyReachabilityChanged(isReachable1 && reachable));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			notifyReachabilityChanged(isReachable1);
		}
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
		// Mirrors a child activity's title onto this activity.
		setTitle(title);
	}

	@Override
	public void onBackPressed() {
		// An open drawer consumes the back press and nothing is popped.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);

		} else {
			List<FragmentBackstackRecord> list = mApplication.fragmentStackMap.get(getSelectedTab());
			if (list != null && list.size() > 0) {
				Fragment fragmentLeft = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
				Fragment fragmentRight = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
				FragmentBackstackRecord curBackStackRecord = list.get(list.size() - 1);
				// When the newest record of the current tab is on screen in either pane,
				// CloseViewManager must agree before the back navigation runs; otherwise
				// onXBackPressed runs at once.
				if (curBackStackRecord.getFragment() == fragmentLeft || curBackStackRecord.getFragment() == fragmentRight) {
					CloseViewManager.instance().requestViewClose(action -> {
						if (action == CloseViewAction.CLOSE) {
							onXBackPressed();
						}
					});
					return;
				}
			}

			onXBackPressed();
		}
	}

	public void removePushFragment() {
		// Does nothing when no notification fragment is attached; otherwise it empties the back
		// stack and then removes the fragment in a separate transaction, because it was added as
		// well as pushed.
		Fragment notificationsFragment = getSupportFragmentManager().findFragmentByTag("NOTIFICATIONS_FRAGMENT_TAG");
		if (notificationsFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.executePendingTransactions();
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
			fragmentTransaction2.remove(notificationsFragment);
			fragmentTransaction2.commit();
		}
	}

	private void onXBackPressed() {

		// With an empty back stack, a shown notification fragment is removed and the last tab
		// reselected, or, if exit confirmation is enabled, the exit dialog is opened; neither case
		// reaches super.onBackPressed.
		int mystacksize = getSupportFragmentManager().getBackStackEntryCount();
		if (mystacksize == 0 && getSupportFragmentManager().findFragmentByTag("NOTIFICATIONS_FRAGMENT_TAG") != null) {
			removePushFragment();
			mTabContainer.reselectLastSelectedTab();
			return;
		} else if (mystacksize == 0 && mApplication.getSettings().isAskOnExit()) {
			showAskExitDialog();
			return;
		}

		// The top record is dropped before the system pop, so the tab's list stays one-to-one with
		// the back stack.
		List<FragmentBackstackRecord> list = mApplication.fragmentStackMap.get(getSelectedTab());
		if (list != null && list.size() > 0) {
			list.remove(list.size() - 1);
		}

		// Pops the FragmentManager back stack, or finishes the activity when it is empty.
		super.onBackPressed();

		// In tablet mode, outside a flexible view, an empty or departing detail pane means the pop
		// undid only half of a content/detail pair. One more record is dropped and one more entry
		// popped, and the default view then fills the detail pane. Example: a list of three
		// records shrinks to two after the first pop and to one here.
		if (mApplication.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET && !preventBackPop && !this.isInFlexibleScope()) {

			Fragment fragmentRight = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
			if (fragmentRight == null || fragmentRight.isRemoving()) {
				if (list != null && list.size() > 0) {
					list.remove(list.size() - 1);
				}
				getSupportFragmentManager().popBackStack();
				Log.v("dashface", "ShowDefaultView on BackPressed 1");
				showDefaultViewFragment(getSupportFragmentManager().beginTransaction());
				Log.d("Leere Detailmaske", "blubb");
			}
		}
		preventBackPop = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mApplication = DashfaceApplication.getInstance();
		// The application must know this activity before anything else, because the layout code
		// and the tab listeners reach it through DashfaceApplication.getRootActivity.
		mApplication.setRootActivity(this);
		mCoreModel = mApplication.getCoreModel();

		// Without a core model the app cannot build its tabs, so the launch activity is started
		// with CLEAR_TOP and this one finishes; super.onCreate is still called because Android
		// requires it even when the activity finishes at once.
		if (mCoreModel == null) {
			Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			// Stores the current night-mode bits so onConfigurationChanged can detect a theme
			// switch later.
			Theme.setUIMode(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M is API 23
			getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		} else {
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		// The display mode chooses both the fragment manager strategy and the layout; on tablets
		// layoutId has to be set before configureDualPaneLayout, which inflates it.
		if (mApplication.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
			mCoreModel.setMasterActivityManager(new TabletFragmentManager());
			layoutId = R.layout.dual_pane_root_view;
			configureDualPaneLayout();
		} else {
			mCoreModel.setMasterActivityManager(new SmartphoneFragmentManager());
			setContentView(R.layout.root_view);
			layoutId = R.layout.root_view;
		}

		// Without offline objects, offline mode is set to manual.
		if(!mCoreModel.getHasOfflineObjects())
		{
			mApplication.getSettings().setOfflineMode(Settings.OfflineMode.MANUALLY);
		}

		// The support action bar is read only after setContentView so it belongs to the inflated
		// layout.
		mActionBar = getSupportActionBar();
		loadActionBarColor();
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				13);

		// Tabs live in a ScrollingTabContainerView set as the action bar's custom view, not in the
		// action bar's own tab navigation.
		mTabContainer = new ScrollingTabContainerView(this);
		mActionBar.setCustomView(mTabContainer, layoutParams);
		mTabContainer.setContentHeight(mActionBar.getHeight());

		if (mApplication.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		} else {
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
			mActionBar.setDisplayShowTitleEnabled(false);
		}
		// After each back stack change the back row is shown when the content-pane
		// MetaViewFragment has a back stack entry id (commit ids are 0 or greater) and hidden when
		// it is negative. Its visibility changes only when it differs, and other fragment types
		// leave it as it is.
		getSupportFragmentManager().addOnBackStackChangedListener(() -> {

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
			if (fragment instanceof MetaViewFragment) {
				if (((MetaViewFragment) fragment).backStackEntryId < 0) {
					if (isBackRowVisible())
						changeBackRowVisibility(false);
				} else {
					if (!isBackRowVisible())
						changeBackRowVisibility(true);
				}

			}
		});

		registerDownloadReceiver();

		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		// The state argument is only logged; reachability is recomputed from Connectivity and then
		// confirmed by reachabilityChanged. onDestroy stops listening with LISTEN_NONE.
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);

				Log.i("dashface", "DataConnectionStateChanged: " + String.valueOf(state));

				reachabilityChanged(Connectivity.isConnected(RootViewActivity.this));
			}
		};
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		registerWithNotificationHubs();

		FirebaseService.createChannelAndHandleNotifications(getApplicationContext());

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Tabs are added here, after onCreate has finished the layout and tab container; a saved
		// "index" then restores the selected tab.
		configureActivities();

		if (savedInstanceState != null) {
			mTabContainer.setTabSelected(savedInstanceState.getInt("index", 0));
		}


		// Syncs the drawer indicator with the drawer's restored open or closed state.
		if (mDrawerToggle != null) mDrawerToggle.syncState();

		// Handles a push notification that launched the activity.
		dashfaceOnNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// For a running activity, push extras are merged into the current intent rather than
		// passed to super, so onPostResume, which runs after onNewIntent, picks them up through
		// getIntent.
		if (intent.hasExtra("IS_PUSH_INTENT")) {
			// Push intents are handled later by dashfaceOnNewIntent
			getIntent().putExtras(intent.getExtras());
		} else {
			super.onNewIntent(intent);
		}
	}

	/**
	 * Processes an intent only while it carries IS_PUSH_INTENT; both onPostCreate and onPostResume
	 * call this, and removing the marker first makes sure the notification is shown once.
	 */
	public void dashfaceOnNewIntent(Intent intent) {
		if (intent.hasExtra("IS_PUSH_INTENT")) {
			// Do not process the intent again
			intent.removeExtra("IS_PUSH_INTENT");

			// The display mode is read again from preferences before the notification view decides
			// between single- and dual-pane layout.
			SharedPreferences sp3 = CoreModel.getInstance().getSharedPreferences();
			String defaultDM = sp3.getString("displayMode", "TABLET");

			DashfaceApplication.DisplayMode dm;

			if (defaultDM.equals("TABLET")) {
				dm = DashfaceApplication.DisplayMode.TABLET;
			} else {
				dm = DashfaceApplication.DisplayMode.PHONE;
			}
			mApplication.setDisplayMode(dm);

			// With an "Id" extra, the matching system notification (tag = id, id 1) is cancelled
			// and that single stored notification is shown. Without it, the summary notification
			// is cancelled and the full list is shown by passing null.
			if (intent.hasExtra("Id")) {
				PushNotificationDatabaseService notificationStorageService = new PushNotificationDatabaseService(mCoreModel);
				String notificationId = intent.getStringExtra("Id");

				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
				notificationManager.cancel(notificationId, 1);

				NotificationElementModel model = notificationStorageService.getNotification(notificationId);

				if (intent.hasExtra("OPENED_WITH_TEMPLATE_LINK") && intent.getBooleanExtra("OPENED_WITH_TEMPLATE_LINK", false)) {
					model.setIsOpenedWithTemplateLink();
				}

				showNotificationViewFragment(model);
			} else {
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
				notificationManager.cancel("X_NEW_NOTIFICATIONS", 1);

				this.showNotificationViewFragment(null);
			}
		}
	}

	@Override
	protected void onResume() {
		// The keep-alive service is stopped as soon as the activity comes back to the foreground.
		if (keepMeAlive != null) {
			stopService(keepMeAlive);
			keepMeAlive = null;
		}
		super.onResume();

		// Rebuilt on every resume so drawer entries reflect changes made in other activities, such
		// as settings.
		loadSlidingMenu();

		if (DashfaceApplication.getInstance().isReInitRequiredFromSettingsChange()) {
			showReinitSelectionDialog();
		}

		// The sync-started receiver uses LocalBroadcastManager while the sync-finished receiver is
		// registered globally; onPause removes both the same way.
		LocalBroadcastManager.getInstance(this).registerReceiver(syncStartedReceiver, new IntentFilter("SYNC_STARTED"));
		registerReceiver(syncFinishedReceiver, new IntentFilter("SYNC_FINISHED"));
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		dashfaceOnNewIntent(getIntent());

		// Sync checks and fetching of undelivered notifications wait 2 seconds after resuming and
		// are skipped if the activity is finishing by then.
		new Handler().postDelayed(() -> {
			if (isFinishing()) return;

			if (SyncUtils.CheckSyncRequired(RootViewActivity.this)) {
				SyncUtils.TriggerRefresh(RootViewActivity.this, false);
			}

			if (mCoreModel.getPushNotificationsEnabled()) {
				BackendUndeliveredNotificationsLoader notificationsLoader = new BackendUndeliveredNotificationsLoader(mCoreModel, null);
				notificationsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		// Null entries in the listener list are skipped.
		for (IActivityOnPauseListener listener : mOnPauseListeners) {
			if (listener != null) {
				listener.onActivityPause();
			}
		}
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStartedReceiver);
		unregisterReceiver(syncFinishedReceiver);
	}

	@Override
	protected void onDestroy() {
		if (keepMeAlive != null) {
			stopService(keepMeAlive);
			keepMeAlive = null;
		}
		super.onDestroy();
		// Download receivers are unregistered only when mCoreModel is set, since the early-return
		// path of onCreate never registered them.
		if (mCoreModel != null) {
			unregisterReceiver(onComplete);
			unregisterReceiver(onNotificationClick);
		}
		if (mPhoneStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}

		// free memory
		mApplication = null;
		mCoreModel = null;
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Credentials update their language on every configuration change, whether or not the
		// night mode changed.
		DashfaceApplication.getInstance().getCoreModel().getCredentials().updateLanguage();
		mDrawerToggle.onConfigurationChanged(newConfig);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
			// On Android P and later, the night-mode bits choose the dark or light app theme for
			// this activity and the application context.
			switch (uiMode) {
				case Configuration.UI_MODE_NIGHT_YES:
					setTheme(R.style.DashfaceTheme_Dark);
					DashfaceApplication.getInstance().getApplicationContext().setTheme(R.style.DashfaceTheme_Dark);
					break;
				case Configuration.UI_MODE_NIGHT_NO:
					setTheme(R.style.DashfaceTheme_Light);
					DashfaceApplication.getInstance().getApplicationContext().setTheme(R.style.DashfaceTheme_Light);
					break;
			}

			DashfaceApplication.getInstance().setTheme(R.style.Theme_AppCompat_DayNight_DarkActionBar);

			// update theme
			if (uiMode != Theme.getCurrentUIMode()) {
				loadSlidingMenu();
				showReinitSelectionDialog();
				Theme.setUIMode(uiMode);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle consumes home presses that open or close the drawer, and the rest of
		// this method is skipped.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == R.id.add && this.hasMultipleAddFragments()) {

			this.showAddSelectionDialog();
			return true;
		}
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				// A home press blocks further home and drawer selections for 700 ms through
				// homeButtonSelectable.
				if (homeButtonSelectable) {
					homeButtonSelectable = false;
					final Handler handler = new Handler();
					handler.postDelayed(() -> homeButtonSelectable = true, 700);
				}
				break;
			case R.id.ddc:
				Intent myIntent = new Intent();
				myIntent.setClass(this, DownloadCenterActivity.class);
				this.startActivity(myIntent);
				break;
		}

		// Returns false even for items handled above.
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onPostCreate to reselect the same tab after the activity is recreated.
		outState.putInt("index", mTabContainer.getSelectedTabIndex());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A document image comes back through application fields, not through the result intent;
		// both fields are cleared after use so a later result cannot reuse them.
		if (requestCode == Util.DOCUMENT_IMAGE_ACTIVITY && resultCode == Activity.RESULT_OK
				&& DashfaceApplication.getInstance().getCurrentEditImage() != null) {
			DashfaceApplication.getInstance().getCurrentEditImage().setImageFromBase64(DashfaceApplication.getInstance().getImageTransferString());
			DashfaceApplication.getInstance().setImageTransferString(null);
			DashfaceApplication.getInstance().setCurrentEditImage(null);
		} else if (requestCode == Util.CHOOSE_FILE_ACTIVITY) {
			// A cancelled chooser often returns no intent, in which case the handler gets null.
			if (binarySelectionResultHandler != null) {
				binarySelectionResultHandler.handleBinarySelectionResult((data != null ? data.getData() : null));
			}
		} else {
			// Any other request is offered to the ZXing parser; a non-null IntentResult goes to
			// the barcode handler, and super also passes the result on to fragments.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				if (barcodeResultHandler != null) {
					barcodeResultHandler.handleBarcodeResult(scanResult);
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void nfcIntentDetected(Intent intent, String action) {
		Toast.makeText(this, "NFC Found", Toast.LENGTH_SHORT).show();

		// Records from every NDEF message are merged into one Message; a record that fails to
		// parse is wrapped as UnsupportedRecord so one bad record does not drop the others.
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

		if (rawMsgs != null) {
			NdefMessage[] msgs = new NdefMessage[rawMsgs.length];

			for (int i = 0; i < rawMsgs.length; i++) {
				msgs[i] = (NdefMessage) rawMsgs[i];
			}

			if (msgs.length > 0) {
				Message message = new Message();
				for (Parcelable rawMsg : rawMsgs) {
					for (NdefRecord record2 : ((NdefMessage) rawMsg).getRecords()) {
						try {
							Record nfcRecord = Record.parse(record2);
							message.add(nfcRecord);
						} catch (Exception e) {
							message.add(UnsupportedRecord.parse(record2));
						}
					}
				}

				// No records or a leading EmptyRecord means the tag carries no usable content, so
				// its hardware id is reported instead.
				if (message.size() == 0 || (message.get(0) instanceof EmptyRecord)) {
					readNdefTagId(intent);
				} else {
					readNdefMessage(message);
				}
			} else {
				readNdefTagId(intent);
			}
		} else {
			readNdefTagId(intent);
		}
	}

	private void readNdefTagId(Intent intent) {
		// The tag id bytes are turned into a string by Util.ByteArrayToHexString before being
		// passed to the handler.
		byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		String id = Util.ByteArrayToHexString(tagId);
		if (nfcResultHandler != null) {
			nfcResultHandler.handleNfcResult(id);
		}
	}

	private void readNdefMessage(Message message) {
		if (message != null) {
			// Each TextRecord is delivered separately, so one tag with several text records calls
			// the handler several times; other record types are ignored.
			for (int i = 0; i < message.size(); i++) {
				Record record = message.get(i);

				if (record instanceof TextRecord) {
					if (nfcResultHandler != null) {
						nfcResultHandler.handleNfcResult(((TextRecord) record).getText());
					}
				}
			}
		}
	}

	@Override
	public void onSlidingMenuItemSelected(final SlidingMenuItem item) {
		// Selections are debounced: the flag blocks new ones until the delayed action below
		// starts, and the action runs 300 ms after the tap. A second tap within that time is
		// ignored.
		if (!homeButtonSelectable)
			return;

		homeButtonSelectable = false;

		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			homeButtonSelectable = true;
			switch (item) {
				case About:
					AboutViewDialogFragment about = new AboutViewDialogFragment(mCoreModel);
					about.show(getSupportFragmentManager(), "aboutDialog");
					break;
				case Settings:
					Intent myIntent = new Intent();
					myIntent.setClass(this, SettingsActivity.class);
					this.startActivity(myIntent);
					break;
				case DownloadCenter:
					myIntent = new Intent();
					myIntent.setClass(this, DownloadCenterActivity.class);
					this.startActivity(myIntent);
					break;
				case OpenSource:
					myIntent = new Intent();
					myIntent.setClass(this, OpenSourceLicenseActivity.class);
					this.startActivity(myIntent);
					break;
				case ChangePassword:
					ChangePasswordDialogFragment changePasswordDialog = new ChangePasswordDialogFragment(mCoreModel);
					changePasswordDialog.show(getSupportFragmentManager(), "changePasswordDialog");
					break;
				case StartSynch:
					// Sync state is checked again when the action runs, so a sync started in the
					// meantime is not triggered twice.
					if (SyncUtils.GetSyncRunning(this)) {
					    return;
                    }
					LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Synchronisation händisch durch Benutzer gestartet");
					SyncUtils.TriggerRefresh(this, true);
					break;
				case Files:
					myIntent = new Intent();
					myIntent.setClass(this, FileManagerActivity.class);
					this.startActivity(myIntent);
					break;
				case Logout:
					// Logout needs CloseViewManager's consent; on CLOSE the search database is
					// closed and the app relaunched from its launch intent, otherwise the drawer
					// is rebuilt and the activity stays.
					CloseViewManager.instance().requestViewClose(action -> {
						if (action == CloseViewAction.CLOSE) {
							SearchResult.closeDB();

							Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							loadSlidingMenu();
						}
					});
					break;
				case SQLiteRaw:
					myIntent = new Intent();
					myIntent.setClass(this, SQLiteLogActivity.class);
					this.startActivity(myIntent);
					break;
				case ShowLog:
					myIntent = new Intent();
					myIntent.setClass(this, LogDebugActivity.class);
					this.startActivity(myIntent);
					break;
				case ToggleOfflineMode:
					// Flips cache use and then runs the reachability path so the action bar colour
					// and both panes reflect the new mode.
					mCoreModel.setUseCache(!mCoreModel.useCache());
					reachabilityChanged(Connectivity.isConnected(this));
					loadSlidingMenu();
					break;
				case ExportLog:
					LogExport ex = new LogExport(DashfaceApplication.getInstance().getRootActivity());
					ex.shareLog();
					break;
				case ClearLog:
					LogDatabaseService.INSTANCE.clearLog();
					break;
				case LeaveDebugmode:
					DashfaceApplication.getInstance().setHasDebugPermissions(false);
					loadSlidingMenu();
					break;
				case PushNotifications:
					showNotificationViewFragment(null);
					break;

			}
		}, 300);
	}

	public void setNfcResultHandler(INfcResultHandler infcResultHandler) {
		nfcResultHandler = infcResultHandler;
	}

	public FlexibleViewContainer getCurrentFlexibleContainer() {
		return mCurrentFlexibleContainer;
	}

	private void setCurrentFlexibleContainer(FlexibleViewContainer flexibleContainer) {
		mCurrentFlexibleContainer = flexibleContainer;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true only keeps the options menu enabled.
		return true;
	}

	/**
	 * One instance per tab, keeping that tab's fragment across selections; the tag is the meta
	 * view id or aggregation key, used both as the fragment tag and as the key into the core
	 * model's maps.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private final FragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final Bundle mArgs;
		private Fragment mFragment;

		public TabListener(FragmentActivity activity, String tag, Class<T> clz) {
			this(activity, tag, clz, null);
		}

		public TabListener(FragmentActivity activity, String tag, Class<T> clz,
						   Bundle args) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mArgs = args;

			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state. If so, deactivate it, because our
			// initial state is that a tab isn't shown.
			mFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = activity.getSupportFragmentManager()
						.beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		public void clearBackStack(FragmentManager mFragmentManager, Fragment f) {
			// For aggregation fragments, exactly as many pops run as there were entries at the
			// start; for others, popping repeats until popBackStackImmediate reports nothing left.
			if (f != null && f instanceof AggregationViewFragment) {
				for (int i = 0, n = mFragmentManager.getBackStackEntryCount(); i < n; ++i) {
					mFragmentManager.popBackStackImmediate();
				}
			} else {
				boolean result = true;
				try {
					while (result) {
						result = mFragmentManager.popBackStackImmediate();
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			DashfaceApplication app = DashfaceApplication.getInstance();

			if (!app.fragmentStackMap.containsKey(tab)) {
				app.fragmentStackMap.put(tab, new ArrayList<>());
			} else {
				// A copy is needed because the map entry is replaced with a fresh list while the
				// old records are being replayed.
				List<FragmentBackstackRecord> existingStack = new ArrayList<>(app.fragmentStackMap.get(tab));
				if (mFragment instanceof MetaViewFragment) {
					if (app.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
						((RootViewActivity) mActivity).configureDualPaneLayout();
						((RootViewActivity) mActivity).showDefaultViewFragment(mActivity.getSupportFragmentManager().beginTransaction());
					} else {
						((RootViewActivity) mActivity).configureSinglePaneLayout();
					}
				} else if (mFragment instanceof AggregationViewFragment) {
					mActivity.setContentView(R.layout.root_view);
					((RootViewActivity) mActivity).loadSlidingMenu();
				}

				FragmentManager mFragmentManager = mFragment.getFragmentManager();
				ft.attach(mFragment);
				ft.commit();

				mActivity.getSupportFragmentManager().executePendingTransactions();
				app.fragmentStackMap.remove(tab);
				app.fragmentStackMap.put(tab, new ArrayList<>());

				// The tab's own fragment always becomes the first record; the loop below skips it
				// for that reason.
				app.fragmentStackMap.get(tab).add(new FragmentBackstackRecord(R.id.fragment_content, DisplayType.ADD, mFragment));

				for (FragmentBackstackRecord r : existingStack) {

					if (r.getFragment() == mFragment) {
						continue;
					}

					app.fragmentStackMap.get(tab).add(new FragmentBackstackRecord(r.getPanelId(), r.getDisplayType(), r.getFragment()));

					try {
						Fragment fragment = r.getFragment();
						FragmentTransaction ftStack = mFragmentManager.beginTransaction();
						// A fragment not in the manager is put back into its pane with a new back
						// stack entry, while one still added is only shown again.
						if (!fragment.isAdded()) {
							ftStack.replace(r.getPanelId(), fragment);
							ftStack.addToBackStack(null);
						} else {
							ftStack.show(fragment);
						}

						// commit returns the back stack id when addToBackStack was called and a
						// negative value otherwise; the stored id drives back navigation and back
						// row visibility.
						if (fragment instanceof MetaViewFragment) {
							((MetaViewFragment) fragment).setBackStackEntryId(ftStack.commit());
						} else {
							ftStack.commit();
						}
						mFragmentManager.executePendingTransactions();

					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				}

				return;
			}

			// Check if the fragment is already initialized
			if (mFragment == null) {

				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName(),
						mArgs);

				// The record is added before configuration, so the early returns below leave it in
				// the list while the fragment is never added to the container.
				app.fragmentStackMap.get(tab).add(new FragmentBackstackRecord(R.id.fragment_content, DisplayType.ADD, mFragment));


				// Chart fragments are MetaViewFragments too but are excluded here because they
				// have their own branch below.
				if (mFragment instanceof MetaViewFragment && !(mFragment instanceof ChartViewFragment)) {
					if (app.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
						((RootViewActivity) mActivity).configureDualPaneLayout();
					} else {
						((RootViewActivity) mActivity).configureSinglePaneLayout();
					}
					MetaViewModel viewModel;
					try {
						viewModel = app.getCoreModel().getMetaViewsByKey()
								.get(mTag);
						if (viewModel != null)
							((MetaViewFragment) mFragment).setMetaViewModel(viewModel);
					} catch (Exception x) {
						return;
					}

					// These flags make the new fragment run its initial root search or empty-key
					// list when it starts.
					if (mFragment instanceof ListMetaViewFragment) {
						((ListMetaViewFragment) mFragment).setSearchKey("");
					}
					if (mFragment instanceof CommandMetaViewFragment) {
						((CommandMetaViewFragment) mFragment).setPerformRootSearch();
					}
					if (mFragment instanceof WebViewFragment) {
						((WebViewFragment) mFragment).setPerformRootSearch(true);
					}

					// Posted 200 ms later so the default detail view is requested after the
					// commitNow below has added the content fragment; calendar tabs get no default
					// detail view.
					if (app.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET && !(mFragment instanceof CalendarViewFragment)) {
						final Handler handler = new Handler();
						handler.postDelayed(() -> ((RootViewActivity) mActivity).showDefaultViewFragment(mFragment.getFragmentManager().beginTransaction()), 200);
					}
				} else if (mFragment instanceof AggregationViewFragment) {
					mActivity.setContentView(R.layout.root_view);
					((RootViewActivity) mActivity).loadSlidingMenu();

					AggregationRoot aggregation = app.getCoreModel().getAggregationsByKey().get(mTag);
					((AggregationViewFragment) mFragment).setAggregation(aggregation);
				} else if (mFragment instanceof ChartViewFragment) {
					if (app.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
						((RootViewActivity) mActivity).configureDualPaneLayout();
					} else {
						((RootViewActivity) mActivity).configureSinglePaneLayout();
					}

					((RootViewActivity) mActivity).loadSlidingMenu();

					MetaViewModel viewModel;
					try {
						viewModel = app.getCoreModel().getMetaViewsByKey()
								.get(mTag);
						((ChartViewFragment) mFragment).setMetaViewModel(viewModel);
					} catch (Exception x) {
						return;
					}
					((ChartViewFragment) mFragment).setSearchKey("");

					if (app.getDisplayMode() == DashfaceApplication.DisplayMode.TABLET) {
						final Handler handler = new Handler();
						handler.postDelayed(() -> ((RootViewActivity) mActivity).showDefaultViewFragment(mFragment.getFragmentManager().beginTransaction()), 200);
					}
				}

				// commitNow adds the fragment synchronously, so it exists in the content pane as
				// soon as this method returns.
				ft.add(R.id.fragment_content, mFragment, mTag);
				ft.commitNow();
			} else {
				// If it exists, add it again
				try {
					// Reached when the fragment exists but the tab has no record list, for example
					// after restartRootActivity replaced the map; the fragment is added again and
					// put on the back stack if the transaction allows it.
					ft.add(R.id.fragment_content, mFragment, mTag);
					if(ft.isAddToBackStackAllowed()) {
						ft.addToBackStack(null);
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			// A calendar fragment is told to stop before being detached.
			if (mFragment instanceof CalendarViewFragment) {
				((CalendarViewFragment) mFragment).hardStop();
			}
			FragmentManager mFragmentManager = mFragment.getFragmentManager();
			((RootViewActivity) mActivity).setTabSwitching(true);
			// The back stack is emptied before the detach so fragments from this tab do not stay
			// on the stack when another tab is selected.
			if (mFragmentManager.getBackStackEntryCount() > 0) {
				clearBackStack(mFragmentManager, mFragment);
			}

			if (mFragment != null) {
				// Detach the fragment, because another one is being attached
				ft.detach(mFragment).commit();
			}

			// Runs the detach and pops at once so the next tab starts with a settled
			// FragmentManager.
			mActivity.getSupportFragmentManager().executePendingTransactions();
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}

	/**
	 * Has no fragment: selecting the tab replaces the whole content view with flex_view, sets up
	 * the container from the meta view model and publishes it as the current flexible container.
	 */
	public static class FlexTabListener<T> implements ActionBar.TabListener {
		private final RootViewActivity mActivity;
		private final String mMetaViewId;

		public FlexTabListener(RootViewActivity activity, String metaViewId) {
			mActivity = activity;
			mMetaViewId = metaViewId;
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			mActivity.setContentView(R.layout.flex_view);

			FlexibleViewContainer flexibleViewContainer = mActivity.findViewById(R.id.flexViewContainer);
			flexibleViewContainer.setMetaViewModel(DashfaceApplication.getInstance().getCoreModel().getMetaViewsByKey().get(mMetaViewId));
			flexibleViewContainer.initFlexibleView();
			mActivity.setCurrentFlexibleContainer(flexibleViewContainer);
			// The new layout carries its own drawer views, so the drawer has to be rebuilt.
			mActivity.loadSlidingMenu();
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			// Clearing the container ends flexible scope for getCurrentFlexibleContainer, and
			// flushing around the inclusive pop removes every back stack entry made while the
			// flexible view was shown.
			mActivity.setCurrentFlexibleContainer(null);
			FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			fragmentManager.executePendingTransactions();
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentManager.executePendingTransactions();
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}
}
