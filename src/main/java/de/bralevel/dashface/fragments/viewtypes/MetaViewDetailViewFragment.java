/*
 * Shows one meta object as a vertical list of detail sections and rows, fills every row from the
 * object's field values, and lets the user view, edit, save, delete, mail, print or add the object
 * to a calendar. onCreate decides whether anything is editable and loads the scripting container.
 * onCreateView builds the sections, then parseFieldsAndValues binds template fields to rows in
 * mFieldRowMapping, and loadViews adds them to the layout. Saving runs save, setEditing(false), an
 * onSave script or saveChanges, getChangedFields, SaveService and finally
 * saveTaskDidCompleteWithResult. Reference rows are resolved through queued SearchService calls
 * run one after another, and scripts drive the rows through setFieldValue, setRowValue and the
 * other interface methods.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FullScreenImageActivity;
import de.bralevel.dashface.ImageEditActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.dialogs.DateTimePickerDialog;
import de.bralevel.dashface.dialogs.TextDialog;
import de.bralevel.dashface.downloadcenter.DetailActivity;
import de.bralevel.dashface.enums.FileState;
import de.bralevel.dashface.enums.RowActionType;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.features.binary.BinaryDownloadService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.location.LocationHelper;
import de.bralevel.dashface.features.location.LocationUtils;
import de.bralevel.dashface.features.offlineSync.SyncJobUtil;
import de.bralevel.dashface.features.save.SaveService;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.fragments.DetailViewScriptingFragment;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IBarcodeResultHandler;
import de.bralevel.dashface.interfaces.IConnectionChangedReceiver;
import de.bralevel.dashface.interfaces.IDetailTextChangedListener;
import de.bralevel.dashface.interfaces.IKeyDownListener;
import de.bralevel.dashface.interfaces.INfcResultHandler;
import de.bralevel.dashface.interfaces.IReferenceSearchDelegate;
import de.bralevel.dashface.interfaces.ISwitchChangedListener;
import de.bralevel.dashface.interfaces.IWorkFinishedHandler;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateFieldModel.FieldType;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaFieldOption;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.MetaViewModel.ViewType;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.DeleteNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;
import de.bralevel.dashface.scripting.ScriptingContainer;
import de.bralevel.dashface.upload.UploadService;
import de.bralevel.dashface.views.DetailSection;
import de.bralevel.dashface.views.rows.BinaryDetailRow;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.HtmlDetailRow;
import de.bralevel.dashface.views.rows.ImageDetailRow;
import de.bralevel.dashface.views.rows.MultiColumnRow;
import de.bralevel.dashface.views.rows.ReferenceDetailRow;
import de.bralevel.dashface.views.rows.SwitchDetailRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the detail view for editable and readonly meta objects.
 */
public class MetaViewDetailViewFragment extends DetailViewScriptingFragment implements IBarcodeResultHandler, IReferenceSearchDelegate, 
		IConnectionChangedReceiver, ISwitchChangedListener, IDetailTextChangedListener, PopupMenu.OnMenuItemClickListener, INfcResultHandler {
    /**
     * Dialog ids understood by showDialog, whose switch picks the date picker, text dialog, option
     * list, date-time picker, external map view or time picker from them.
     */
    private static final int DATE_DIALOG_ID = 0;
    private static final int TEXT_DIALOG_ID = 1;
    private static final int LIST_DIALOG_ID = 2;
    private static final int DATETIME_DIALOG_ID = 3;
    private static final int GEOLOCATION_DIALOG_ID = 4;
    private static final int TIME_DIALOG_ID = 5;
    
	/**
	 * Computed in onCreate as "some template field is writable and both the template and the
	 * object allow modification", and narrowed again in reloadView when the object's permission
	 * has changed.
	 */
	private boolean mEditable;

	// stores the field keys with the corresponding rows (e.g. detail rows)
	private Map<String, DetailRow> mFieldRowMapping;
	/**
	 * The row that was clicked last; dialog, picker, barcode and NFC callbacks write their result
	 * into it, so it must be set before showDialog or a scan is started.
	 */
	private TextDetailRow mSelectedTextRow;
	/**
	 * Target for the image returned by ImageEditActivity; set in selectItem just before that
	 * activity is started and read in onActivityResult.
	 */
	private ImageDetailRow mSelectedImageDetailRow;
	CoreModel mCoreModel;
	DashfaceApplication mApplication;
	/**
	 * Every BinaryDetailRow met by parseFieldsAndValues; later used to add upload filenames to the
	 * save data, to upload files after a successful save and to poll finished downloads.
	 */
	private List<BinaryDetailRow> mDownloadRows;
	/**
	 * Set when a save result says new data only arrives after a reload.
	 */
	boolean performReload;
	/**
	 * Set by reloadView when the fragment is hidden or paused; onCreateView or onResume then
	 * performs the reload instead of their normal work.
	 */
	private boolean reloadViewOnStart;
	/**
	 * Set after a save that needs a reload, so the following onResume does not reopen edit mode
	 * just because the view is configured to open in edit mode.
	 */
	boolean restrictOpenInEditMode;
	// needed for small delay, otherwise the DetailViews of the Reference- or TabularDetailRow's 
	// get opened multiple times, depending on the double click speed
	boolean mViewIsReady;
	/**
	 * Tracks the pause state so reloadView can tell whether a reload must be postponed.
	 */
	private boolean mIsPaused;
	/**
	 * Scroll offset captured in selectItem before leaving the view; onResume scrolls back to it
	 * once the view is laid out again.
	 */
	int mCurrentScrollY;
	// Scripting
	ScriptingContainer scriptingContainer;
    /**
     * These four flags start permissive and are only changed by the script through setCanSave,
     * setCanEdit, setCanDelete and setCanPrint; each change rebuilds the options menu.
     */
    private boolean scriptingSaveEnable = true;
    private boolean scriptingAllowsEdit = true;
    private boolean scriptingAllowsDelete = true;
    private boolean scriptingAllowsPrint = true;
    /**
     * Options shown by the list dialog; the index the dialog reports is used directly as an index
     * into this list, so the list must stay unchanged while the dialog is open.
     */
    private List<MetaFieldOption> mCurrentMetaFieldOptions;
    /**
     * Both are copied from mSelectedTextRow right before a dialog opens; mText becomes the list
     * dialog title and mDetailText preselects the matching option or fills the text dialog.
     */
    private String mText; // helper for dialog
    private String mDetailText; // helper for dialog
    /**
     * Reset after every save result; while it is true the success path skips marking the first
     * view as done, the reload handling and create-follows-create.
     */
    boolean isAptSave = false;
	/**
	 * True from the moment saving starts until the save result arrives or the save script cancels;
	 * it hides the edit menu item meanwhile.
	 */
	private boolean isSaving = false;
	/**
	 * Switched on the first time save finds an empty required row; from then on every field change
	 * rechecks all required rows, so red highlights disappear as soon as the value is entered.
	 */
	private boolean checkRequiredRowsSetOnFieldChange = false;
	/**
	 * Snapshot of unsaved changes taken in selectItem or the long click detail action before
	 * another view is opened; parseFieldsAndValues lays it over the object's fields once and then
	 * clears it.
	 */
	Map<String, String> temporaryChangedFields;
	/**
	 * Cleared by validateAppointmentPlausibility when the appointment start lies after the end,
	 * which hides the save action.
	 */
	private boolean enableSaveButton = true;
	/**
	 * Location delivered to save by LocationHelper; saveChanges turns it into Latitude and
	 * Longitude entries.
	 */
	private Location mCurrentLocation;
	/**
	 * Kept so that handleNfcResult can write a scanned chip id into the text dialog while it is
	 * open.
	 */
	private Dialog mTextDialog;
	/**
	 * First-in, first-out queue of reference searches; searchReferenceExecuteTask starts the head
	 * and every completion callback calls it again, so only one search runs at a time.
	 */
	private List<SearchService> referenceSearchTasks;
	/**
	 * Filled by setFieldValue; saveChanges sends these values for fields that no row changed, and
	 * the map is cleared after a successful save and on reload.
	 */
	private Map<String, String> mScriptingSetFieldDict; // hold change fields for script and onSave to use
	private Map<String, String> m_saveFieldDict; // field values of the last collected changes
	private boolean mCloseWithoutSave; // set when the object gets deleted, so the changes are not saved

	// dictionary to store the instances of the reference rows with their unique ids
    private Map<String, ReferenceDetailRow> searchRefDict;

	/**
	 * Reports true only while the view is in edit mode.
	 */
	@Override
	protected boolean mayNeedCloseAction() {
		return mEditing;
	}

    /**
     * True only for a new object shown for the first time whose view asks for it; a successful
     * save then turns the same object into a fresh new one through createNewAfterSave.
     */
    boolean mCreateFollowsCreate;

	/**
	 * Only records the flag; saveTaskDidCompleteWithResult sets it when the save result needs a
	 * reload.
	 */
	public void setPerformReload(boolean performReload) {
		this.performReload = performReload;
	}

    /**
     * Reads the shared application and core model first, because later methods use them even when
     * the view has no model or object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = DashfaceApplication.getInstance();
		mCoreModel = mApplication.getCoreModel();

		// Without a view model or object nothing else is prepared, so mEditable stays false and no
		// scripting container is created.
		if (mMetaViewModel == null || mMetaObject == null) {
			return;
		}

		// the view is only editable if at least one field is not readonly
		boolean hasEditableField = false;
		// Stops at the first writable field; a template whose fields are all read-only makes the
		// whole view read-only.
		for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
			if (!field.getIsReadonly()) {
				hasEditableField = true;
				break;
			}
		}
        
        // For example, one writable field and a modifiable template but an object whose
        // getCanModify is false gives mEditable false, so neither the edit action nor
        // open-in-edit-mode applies.
        this.mEditable = hasEditableField && mDataTemplateModel.getCanModify() && mMetaObject.getCanModify();
        this.mCreateFollowsCreate = mMetaViewModel.isCreateFollowsCreate() && mMetaObject.getIsFirstView();
		// The container must exist before onCreateView, which calls its onCreateView and reads it
		// on later passes.
		loadScriptingContainerIfRequired();
        
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }

	/**
	 * The scripting container is disposed only when the root activity is missing or is not
	 * switching tabs, so script state survives a tab switch.
	 */
	@Override
	public void onDestroy() {
		if (DashfaceApplication.getInstance().getRootActivity() == null
				|| !DashfaceApplication.getInstance().getRootActivity().isTabSwitching()) {
			if (scriptingContainer != null) {
				scriptingContainer.Dispose();
			}
		}
		super.onDestroy();
	}

	/**
	 * Hands the base class the container created here, which may be null when the view has no
	 * script.
	 */
	@Override
	protected ScriptingContainer getScriptingContainer() {
		return scriptingContainer;
	}

	/**
	 * Takes one of three paths: a pending reload, a first build of all rows, or only refreshing
	 * scripts and subviews when an earlier view is kept.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mIsPaused = false;

		// A kept view still holds the rows, so the rows are not rebuilt and their unsaved state
		// stays in place.
		boolean hasCachedView = mCachedView != null;
		View view = getFragmentView(inflater, R.layout.meta_view_detail_view, container);
		if (mMetaViewModel == null) {
			return view;
		}

		if (reloadViewOnStart) {
			reloadViewOnStart = false;
			reloadView();
		} else {
            if (!hasCachedView) {
                // Sections and the field map are reset so parseFieldsAndValues binds fields
                // afresh; the map is created anew there.
                mSections = null;
                mSections = new ArrayList<>();
                mFieldRowMapping = null;

                mLinearLayout = view.findViewById(R.id.metaViewDetailViewLinearLayout);
                // The layout is emptied because loadViews adds every section and row again.
                mLinearLayout.removeAllViews();

                // Definitions from the view's plist are loaded before parseFieldsAndValues, which
                // walks mSections.
                Map<String, Object> plist = mMetaViewModel.getPlist();
                if (plist != null) {
                    loadDefinitions(plist);
                }

                parseFieldsAndValues();

                // In the flexible scope the actions live in a header bar with an overflow popup
                // instead of the activity's options menu.
                if (mApplication.getRootActivity() != null && mApplication.getRootActivity().isInFlexibleScope()) {
                    View optionsBar = view.findViewById(R.id.header_bar);
                    optionsBar.setVisibility(View.VISIBLE);
                    TextView headerTitle = view.findViewById(R.id.titleTextHeader);
                    headerTitle.setText(mMetaViewModel.getSubname());

                    ImageButton optionsButton = view.findViewById(R.id.moreOverflowButton);
                    optionsButton.setOnClickListener(this::showOverflowPopupMenu);
                }

                // The onCreateView script runs only after rows are added, so script calls such as
                // setRowValue find their rows.
                loadViews();

                if (mMetaViewModel.hasScriptForKey("onCreateView")) {
                    scriptingContainer.onCreateView();
                }

                loadSubviews();
            } else {
                // On a kept view only the script's global property is refreshed before the
                // subviews reload.
                if (scriptingContainer != null) {
                    scriptingContainer.refreshGlobalProperty();
                }

                reloadSubviews();
            }
		}

		return view;
	}

	/**
	 * Records the pause so reloadView postpones its work until the view is shown again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		this.mIsPaused = true;
	}

	/**
	 * Handles a pending reload first and returns, because the reload rebuilds the view and a later
	 * resume repeats the remaining steps.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mIsPaused = false;

		if (reloadViewOnStart) {
			reloadViewOnStart = false;
			this.reloadView();
	    	return;
	    } else {
	    	refreshOptionsMenu();
	    }
		
        // Registers for NFC results so chip scans reach handleNfcResult while this view is shown.
        if (DashfaceApplication.getInstance().getRootActivity() != null) {
        	DashfaceApplication.getInstance().getRootActivity().setNfcResultHandler(this);
        }
	    
		// The onViewIsShown script runs on every resume, before edit mode is opened.
		if (mMetaViewModel.hasScriptForKey("onViewIsShown")) {
            scriptingContainer.onViewIsShown();
        }

		// The && binds tighter than ||, so edit mode opens for a first view, for a view configured
		// to open in edit mode that is editable and not restricted after a reload, or when editing
		// was already on.
		if (mMetaObject.getIsFirstView() || 
			mMetaViewModel.isOpenInEditMode() && !restrictOpenInEditMode && mEditable || mEditing) {
			openEditMode();
		}

		// The title is built from the object's stored fields, not from values still being edited.
		setTitle(mMetaObject.getFields());

		// Rechecks required rows on resume once a save has failed, so highlights match values
		// changed in other views.
		if (checkRequiredRowsSetOnFieldChange) {
    		checkAllRequiredRowsSet();
    	}

	    // The scroll is restored 50 ms later because the rows have to be laid out before the
	    // offset can be applied.
	    if (getView().findViewById(R.id.metaViewDetailViewScrollView) != null) {
	        if ( mCurrentScrollY != 0 ) {
	        	// get scroll view
	            final View scrollView = getView().findViewById(R.id.metaViewDetailViewScrollView);
	            if (scrollView != null) {
	            	// restore the last scroll position after a short delay, once the view is laid out
	            	scrollView.postDelayed(() ->  scrollView.scrollTo(0, mCurrentScrollY), 50L);
	            }
	        }
	    }

	    // Clicks are ignored until 300 ms after resume, which keeps a fast double tap from opening
	    // the same reference view twice.
	    new Handler().postDelayed(() -> mViewIsReady = true, 300);
	}

	/**
	 * The popup uses the same menu resource and visibility rules as the options menu, and its
	 * clicks go through onMenuItemClick.
	 */
	@Override
	protected void showOverflowPopupMenu(final View view) {
        PopupMenu popup = new PopupMenu(this.getActivity(), view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.edit_delete_menu);
		prepareOptionsMenu(popup.getMenu());
        popup.show();
    }

	/**
	 * Creates the container at most once and only when the view defines at least one script; the
	 * field map for script-set values is created together with it.
	 */
	private void loadScriptingContainerIfRequired() {
        if (mMetaViewModel.hasAtLeastOneScript() && scriptingContainer == null) {
            scriptingContainer = new ScriptingContainer(this);
            mScriptingSetFieldDict = new HashMap<>();

            // A failed script load is only printed; the container stays assigned.
            try {
                scriptingContainer.loadDetailViewScripting(mCoreModel, mMetaObject, mMetaViewModel);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * The overflow button is shown only when at least one action the popup could offer is
	 * available, so an empty popup never appears.
	 */
	private void hideAndSeekFlexibleOptions() {
		if (getView() == null) {
			return;
		}

		ImageButton optionsButton = getView().findViewById(R.id.moreOverflowButton);
		// The conditions follow the popup's item rules: edit, save, delete, mail, calendar for
		// saved objects, and print when a template exists and the script allows it.
		if ((!mEditing && mEditable && scriptingAllowsEdit)
				|| (mEditing && (mEditable || scriptingAllowsEdit) && enableSaveButton && scriptingSaveEnable)
				|| (mMetaObject.getCanDelete() && scriptingAllowsDelete)
				|| canSendMail()
				|| (canCreateCalendarEvent() && !mMetaObject.getIsNew())
				|| (!TextUtils.isEmpty(mMetaViewModel.getPrintTemplate()) && scriptingAllowsPrint)) {

            optionsButton.setVisibility(View.VISIBLE);
        } else {
            optionsButton.setVisibility(View.GONE);
        }
	}

	/**
	 * A menu without the edit item was not inflated from the edit and delete menu, so there is
	 * nothing to configure.
	 */
	private void prepareOptionsMenu(Menu menu) {
        if (menu.findItem(android.R.id.edit) == null) {
            return;
        }

        menu.findItem(android.R.id.edit).setVisible(getShowEditButton());
        // Save needs edit mode, the plausibility check passed and the script allowing saving.
        menu.findItem(R.id.save).setVisible(mEditing && (mEditable || scriptingAllowsEdit) && enableSaveButton && scriptingSaveEnable);
        // Delete is hidden for a first view, since the object has not been stored yet.
        menu.findItem(R.id.delete).setVisible(mMetaObject.getCanDelete() && scriptingAllowsDelete && !mMetaObject.getIsFirstView());
        menu.findItem(R.id.send_mail).setVisible(canSendMail());
        menu.findItem(R.id.add_to_calendar).setVisible(canCreateCalendarEvent() && !mMetaObject.getIsNew());
        // Print needs a non-empty print template; the action itself only informs the script.
        menu.findItem(R.id.print).setVisible(mMetaViewModel.getPrintTemplate() != null && !mMetaViewModel.getPrintTemplate().equals("") && scriptingAllowsPrint);

    }

    /**
     * Forces the options menu to be rebuilt
     */
	private void refreshOptionsMenu() {
	    // Without an attached activity there is no menu to rebuild.
	    if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * Returns true if the original edit button should be shown
     */
    private boolean getShowEditButton() {
        // Edit is offered only outside edit mode, when the view is editable, the script allows
        // editing and no save is running.
        return !mEditing && mEditable && scriptingAllowsEdit && !isSaving;
    }

	/**
	 * In the flexible scope or while hidden the actions live in the header popup, so only the
	 * overflow button is updated; otherwise the edit and delete menu is inflated.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The application may clear stale items first, so items from an earlier view do not stay
		// in the menu.
		DashfaceApplication.clearMenuIfNeeded(menu);

        //flexible scope
        menu.removeItem(R.menu.edit_delete_menu);
        menu.removeGroup(R.menu.edit_delete_menu);
        if (mApplication == null || mApplication.getRootActivity() == null 
        		|| mApplication.getRootActivity().isInFlexibleScope() || !isVisible()) {
            hideAndSeekFlexibleOptions();
        } else {
            inflater.inflate(R.menu.edit_delete_menu, menu);
        }

	}

    /**
     * Visibility is recomputed every time the menu is shown, using the current editing and script
     * state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        prepareOptionsMenu(menu);
    }

    /**
     * Every action returns true, including ids it does not handle.
     */
    @Override	
    public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection;
		if (item.getItemId() == android.R.id.edit) {
			openEditMode();
			return true;
		} else if (item.getItemId() == R.id.save) {
			save();
			return true;
		} else if (item.getItemId() == R.id.delete) {
			delete();
			return true;
		} else if (item.getItemId() == R.id.print) {
			// Trigger the script to allow ajusting the print template
			if (scriptingContainer != null) {
				scriptingContainer.onPrintRequested();
			}
			return true;
		} else if (item.getItemId() == R.id.send_mail) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			String tempTo = createToFromTemplate();
			if (tempTo != null && !tempTo.equals("")) {
				sendIntent.putExtra(Intent.EXTRA_EMAIL, tempTo.split("[,;: ]"));
			}
			String tempCC = createCCFromTemplate();
			if (tempCC != null && !tempCC.equals("")) {
				sendIntent.putExtra(Intent.EXTRA_CC, tempCC.split("[,;: ]"));
			}
			String tempBCC = createBCCFromTemplate();
			if (tempBCC != null && !tempBCC.equals("")) {
				sendIntent.putExtra(Intent.EXTRA_BCC, tempBCC.split("[,;: ]"));
			}
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, createHeaderTextFromTemplate());
			// The body template is filled with HTML quoting and converted with Html.fromHtml, so
			// the mail app receives styled text.
			sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(createTextFromTemplate()));
		    startActivity(Intent.createChooser(sendIntent, getText(R.string.as_mail)));
			return true;
		} else if (item.getItemId() == R.id.add_to_calendar) {
			// All event parts come from the event templates with the object's values filled in; a
			// missing template gives an empty string.
			String title = createTitleFromEventTemplate(); 
		    String description = createDescriptionFromEventTemplate(); 
		    String organizer = createOrganizerFromEventTemplate();
		    String dateOfEventStart = createStartFromEventTemplate();
		    String dateOfEventEnd   = createEndFromEventTemplate();
		    String location = createLocationFromEventTemplate();
		    String allDayText = createAllDayFromEventTemplate();
		    int allDay = 0;
		    // Only "1" or "true", in any case, mark an all-day event.
		    if (allDayText.equalsIgnoreCase("1") || allDayText.equalsIgnoreCase("true")) allDay = 1;
		    Calendar startDate = null;
		    // The pattern MM/dd/yyyy HH:mm:ss yields exactly 19 characters, so a 19-character
		    // value is read in that form and any other value with the localized date-time format.
		    if (dateOfEventStart.length() == 19)
		    	startDate = Util.dateFromString(dateOfEventStart, "MM/dd/yyyy HH:mm:ss");
		    else
		    	startDate = Util.dateFromString(dateOfEventStart, getString(R.string.last_update_date_format));
		    
		    // An empty or unparsable start falls back to the current time, and the end does the
		    // same below.
		    if (startDate == null) startDate= Calendar.getInstance();
		    Calendar endDate = null;
		    if (dateOfEventEnd.length() == 19)
		    	endDate = Util.dateFromString(dateOfEventEnd, "MM/dd/yyyy HH:mm:ss");
		    else
		    	endDate = Util.dateFromString(dateOfEventEnd, getString(R.string.last_update_date_format));
		    
		    if (endDate == null) endDate = Calendar.getInstance();
		    // we now create the calendar intent
		    Intent calendarEventIntent = new Intent(Intent.ACTION_INSERT)
		            .setData(CalendarContract.Events.CONTENT_URI)
		            .putExtra(CalendarContract.Events.TITLE, title)
		            .putExtra(CalendarContract.Events.DESCRIPTION, description)
		            .putExtra("organizer", organizer)
		            .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
		            .putExtra(CalendarContract.Events.ALL_DAY, allDay)
		            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTimeInMillis())
		            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTimeInMillis());
		    // Without a calendar app the intent finds no activity, and a toast reports it instead
		    // of a crash.
		    try {
		        startActivity(calendarEventIntent);
		    } catch (ActivityNotFoundException e) {
		        Toast.makeText(getActivity(), getString(R.string.noActivityFound), Toast.LENGTH_SHORT).show();
		    }
		}
	    
		return true;		
    }

	/**
	 * Popup clicks share the options menu handling, so both paths behave the same.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// popup menu items are handled like the options menu items
		return onOptionsItemSelected(item);
	}

	/**
	 * Takes the head of the queue and starts it; nothing happens on an empty queue, and the next
	 * search starts only when the running one's callback calls this method again.
	 */
	private void searchReferenceExecuteTask() {
		// Executes the search for all depending references.
		// Auto Search on load, for references holding only the reference object primary key.
    	if (referenceSearchTasks != null && referenceSearchTasks.size() > 0) {
    		SearchService search = referenceSearchTasks.get(0);
    		referenceSearchTasks.remove(0);
			
        	search.search();
    	}
	}
	
	/**
	 * Try to Replace Fields in <b>textRow</b> if the details searchString
	 * exists as a field
	 */
	private void replaceTextDetailRowFields(TextDetailRow textRow, DataTemplateModel dataTemplateModel, Map<String, String> fields) {
		// Walks every field of the given template and replaces its placeholder, the field's search
		// string, in the row's id, icons, detail text and text. The detail text also binds the row
		// to that field: exactly one writable, not yet claimed field makes the row editable and
		// maps it, while none, several or an already claimed field leave it read-only. Reference
		// rows are passed their referenced template and object fields, and are mapped by their own
		// reference field instead.
		if (textRow != null && dataTemplateModel != null && fields != null) {
			// if the row points to a reference to another object we need to replace the keys with the return object's keys.
			List<String> fieldNames = new ArrayList<String>();
			boolean isReference = textRow instanceof ReferenceDetailRow;
			
			for (DataTemplateFieldModel field : dataTemplateModel.getDataTemplateFields().values()) {
           		final String fieldName = field.getName();
           		final String searchStr = field.getSearchString();
           			
       			// if row has set source
           		if (textRow.getRowId() != null && textRow.getRowId().contains(searchStr)) {
           			// The row id may carry placeholders too, so scripts and lookups use the
           			// filled-in id.
           			StringBuilder modStr = new StringBuilder(textRow.getRowId());
           			mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
               		textRow.setRowId(modStr.toString());
           		}
       			
       			// if row has an icon set, replace
       			if (textRow.getRowIcon() != null && textRow.getRowIcon().contains(searchStr)) {
       				StringBuilder modStr = new StringBuilder(textRow.getRowIcon());
           			mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
           			// For image fields the filled-in value is Base64 data decoded into the icon;
           			// other values become an icon only if they parse as a URL.
           			if (field.getFieldType() == FieldType.IMAGE) {
                           try {
                               textRow.loadIcon(Base64.decode(modStr.toString(), 0));
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       } else {
                           try {
                               // The URL is built only as a check; a malformed value leaves the
                               // icon unchanged.
                               new URL(modStr.toString());
                               textRow.loadIcon(modStr.toString());
                           } catch (MalformedURLException e) {
                           }
                       }
           		}
       			
       			// if row has an action icon set, replace
       			if (textRow.getActionIcon() != null && textRow.getActionIcon().contains(searchStr)) {
       				StringBuilder modStr = new StringBuilder(textRow.getActionIcon());
           			mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
           			if (field.getFieldType() == FieldType.IMAGE) {
                           try {
                               textRow.loadActionIcon(Base64.decode(modStr.toString(), 0));
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       } else {
                           try {
                               new URL(modStr.toString());
                               textRow.loadActionIcon(modStr.toString());
                           } catch (MalformedURLException e) {
                           }
                       }
           		}
           			
       			// Check if row has detail text
           		if (textRow.getDetailText() != null && textRow.getDetailText().contains(searchStr)) {
                   // Reference rows do not take the required flag from fields of the referenced
                   // template; their flag comes from their reference field in
                   // parseFieldsAndValues.
                   textRow.setRequired(textRow.isRequired() || (field.getIsRequired() && !isReference));

                   if (!isReference) {
                       if (!field.getIsReadonly()) {
                           fieldNames.add(field.getName());

                           // Rows that allow scanning while read-only keep the editable state they
                           // already have.
                           if (!textRow.isBarcodeScanReadonly()) {
                               // Option fields of type METAOPTION are shown but cannot be typed
                               // into, so such a row stays read-only.
                               textRow.setEditable(field.getFieldType() != DataTemplateFieldModel.FieldType.METAOPTION ? 1 : 0);
                           }
                       } else {
                           textRow.setEditable(0);
                       }

                       // The field type picks what a click does: a picker for date and time types,
                       // a browser for URLs, the dialer for phone numbers, an option list for
                       // selects and the mail app for addresses.
                       switch (field.getFieldType()) {
                           case DATE:
                           case APPOINTMENT_START:
                           case APPOINTMENT_END:
                           case TIME:
                           case DATETIME:
                           case DATEOFFSET:
                           case DATETIMEOFFSET:
                           case APPOINTMENTSTARTOFFSET:
                           case APPOINTMENTENDOFFSET:
                               textRow.setRowAction(RowActionType.DATEPICKER);
                               textRow.setOnLongClickListener(mItemLongClickHandler);
                               break;
                           case URL:
                               textRow.setRowAction(RowActionType.INET);
                               break;
                           case TELEPHONE:
                               textRow.setRowAction(RowActionType.CALL);
                               break;
                           case SELECT:
                               textRow.setRowAction(RowActionType.SELECT);
                               textRow.setOnLongClickListener(mItemLongClickHandler);
                               break;
                           case MAIL:
                               textRow.setRowAction(RowActionType.MAIL);
                               break;
                           default:
                               textRow.setRowAction(RowActionType.NONE);
                               break;
                       }

                   }

                   // The placeholder is replaced last, after the row's kind and editability have
                   // been set from the field.
                   StringBuilder modStr = new StringBuilder(textRow.getDetailText());
                   mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
                   // set values for the field into the approiate row.
                   textRow.setDetailText(modStr.toString());
               }
           			
       			// Check if row has text set
           		if (textRow.getText() != null && textRow.getText().contains(searchStr)) {
       				StringBuilder modStr = new StringBuilder(textRow.getText());
           			mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
               		textRow.setText(modStr.toString());
           		}	
           	}

			// A geolocation row always opens the location action, whatever its field type chose.
			if (textRow.isGeolocation()) {
				textRow.setRowAction(RowActionType.GEOLOCATION);
			}
		
			if (fieldNames.size() > 1 && !isReference) {
				// There are more than one possible key field,
				// than we won't be able to save afterwards, so set uneditable
				textRow.setEditable(0);
			}
			
			// Reference rows are keyed by their reference field, the field on this object that
			// stores the referenced key.
			if (isReference) {
				ReferenceDetailRow rref = (ReferenceDetailRow)textRow;
				if (mFieldRowMapping != null) {
					mFieldRowMapping.put(rref.getReferenceField(), rref);
				}
			} else if (fieldNames.size() == 1) {
				if (mFieldRowMapping != null && !mFieldRowMapping.containsKey(fieldNames.get(0))) {
					mFieldRowMapping.put(fieldNames.get(0), textRow);
				} else {
					textRow.setEditable(0);
				}
			} else {
				// Rows without a writable field are read-only.
				textRow.setEditable(0);
			}
		}
	}
	
	/**
	 * Try to Replace Fields in <b>MultiColumn</b> if the details searchString
	 * exists as a field
	 */	
	private void replaceMultiColumnRowFields(MultiColumnRow mcRow, DataTemplateModel dataTemplateModel, Map<String, String> fields) {
		// Also replaces icon placeholders; each column whose placeholder matches a field receives
		// the filled-in text and the field model, and the row is mapped under that field. A row
		// with several field columns is therefore stored under several keys of mFieldRowMapping.
		if (mcRow != null && dataTemplateModel != null && fields != null) {
			for (DataTemplateFieldModel field : dataTemplateModel.getDataTemplateFields().values()) {
           		final String fieldName = field.getName();
           		final String searchStr = field.getSearchString();
           		
       			// if row has an icon set, replace
       			if (mcRow.getRowIcon() != null && mcRow.getRowIcon().contains(searchStr)) {
       				StringBuilder modStr = new StringBuilder(mcRow.getRowIcon());
           			mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
           			if (field.getFieldType() == FieldType.IMAGE) {
                           try {
                               mcRow.loadIcon(Base64.decode(modStr.toString(), 0));
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                       } else {
                           try {
                               new URL(modStr.toString());
                               mcRow.loadIcon(modStr.toString());
                           } catch (MalformedURLException e) {
                           }
                       }
           		}
           			
       			// Check if row has detail text
           		if (mcRow.getHasFieldColumn(searchStr)) {
           			// The column text keeps any text around the placeholder, which is why the
           			// column value is edited instead of replaced outright.
           			StringBuilder modStr = new StringBuilder(mcRow.getColumnValue(searchStr));
           			mMetaViewModel.replaceString(modStr, fieldName, fields, field, false);
           			mcRow.setColumnText(searchStr, modStr.toString());
           			mcRow.setFieldModel(searchStr, field);
           			mFieldRowMapping.put(fieldName, mcRow);
           		}
           	}
		}
	}
	
	/**
	 * Reload the whole View and the corresponding data
	 */
	void reloadView() {
		// Does nothing when isSafe reports false.
		if (!isSafe()) {
			return;
		}

		// The container is thrown away so loadScriptingContainerIfRequired below builds a fresh
		// one for the new view.
		if (this.scriptingContainer != null) {
			this.scriptingContainer.Dispose();
			this.scriptingContainer = null;
		}
		if (mScriptingSetFieldDict != null) {
			mScriptingSetFieldDict.clear();
		}

		// only reload immediately if view is visible, otherwise reload it when created
		if (!isVisible() || mIsPaused) {
			reloadViewOnStart = true;
	        return;
		}

		// if view is visible 
		mSections = null;
		mFieldRowMapping = null;

        mCachedView = null;

        temporaryChangedFields = null;

		// Uses &= so editability can only be lost here, never gained.
		mEditable &= mMetaObject.getCanModify(); // editable might have changed
		
		loadScriptingContainerIfRequired();
		
		FragmentManager fragmentManager = getParentFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Detaching and then attaching the fragment, with the attach sent only after the detach
		// has been committed, makes the fragment manager create the view again.
		fragmentTransaction.detach(this);
		fragmentTransaction.runOnCommit(() -> {
			fragmentManager.beginTransaction().attach(this).commit();
		});
		fragmentTransaction.commit();
	}

	/**
	 * Sections and rows may be reused objects, such as reference rows kept in searchRefDict, so
	 * each is removed from its old parent first; a view with a parent cannot be added again.
	 */
	void loadViews() {
		for (DetailSection section : mSections) {
			if (section.getParent() != null) {
				((LinearLayout) section.getParent()).removeView(section);
			}

			mLinearLayout.addView(section, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// Rows are added to the same vertical layout right after their section, not inside it,
			// so the list is flat.
			for (DetailRow row : section.getRows()) {
				row.setOnClickListener(mItemClickHandler);

				if (row instanceof TextDetailRow) {
					TextDetailRow textRow = (TextDetailRow)row;

					if (textRow.getActionIcon() != null && !textRow.getActionIcon().equals("")) {
						// The accessory click reports the row's field to the onActionIconClicked
						// script; the field is found by identity in mFieldRowMapping and stays
						// empty for unmapped rows.
						textRow.getAccessoryView().setOnClickListener(view -> {
							if (textRow.getActionIcon() != null) {
								String aIcon = textRow.getActionIcon();
								if (!aIcon.equals("")) {
									if (mMetaViewModel.hasScriptForKey("onActionIconClicked")) {
										String field = "";
										if (mFieldRowMapping != null) {
											for (String key : mFieldRowMapping.keySet()) {
												if (mFieldRowMapping.get(key) == textRow) {
													field = key;
													break;
												}
											}
										}
										scriptingContainer.onActionIconClicked(textRow.getRowId(), field, textRow.getDetailText());
									}
								}
							}
						});
					}
				}

				// Long clicks on reference rows open the delete and detail dialog of
				// mItemLongClickHandler.
				if (row instanceof ReferenceDetailRow) {
					row.setOnLongClickListener(mItemLongClickHandler);
				}

				if (row.getParent() != null) {
					((LinearLayout) row.getParent()).removeView(row);
				}

				mLinearLayout.addView(row, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}
    
	/**
	 * Does nothing while the fragment is hidden; the onStartEditing script runs only when editing
	 * was off before, so repeated calls do not repeat it.
	 */
	private void openEditMode() {
		if (!isVisible()) {
			return;
		}

	    boolean needsEditModeOfScripting = mEditing == false;
        setEditing(true);
        
        if (this.scriptingContainer != null && needsEditModeOfScripting) {
            scriptingContainer.onStartEditing();
        }
        
        refreshOptionsMenu();
	}

	private boolean checkAllRequiredRowsSet() {
		// Without a field map no row is known to be filled, so the check fails and save keeps
		// refusing.
		if (mFieldRowMapping == null) {
			return false;
		}
		
		boolean allRequiredFieldsSet = true;
		// Every required mapped field is first cleared of its highlight and then marked red when
		// empty; the method returns true only when no required row was empty.
		for (String fieldname : mFieldRowMapping.keySet()) {
			DataTemplateFieldModel dtfm = mDataTemplateModel.getDataTemplateFields().get(fieldname);
			if (dtfm != null && dtfm.getIsRequired()) {
				DetailRow row = mFieldRowMapping.get(fieldname);
				
				highlightRow(false, row);

				if (row instanceof ReferenceDetailRow) {
					ReferenceDetailRow rref = (ReferenceDetailRow)row;
					// A reference counts as set only when it holds a reference; an empty reference
					// row is highlighted and blocks saving.
					if (!rref.hasRef()) {
						highlightRow(true, rref);
						allRequiredFieldsSet = false;
					}
				} if (row instanceof TextDetailRow && !(row instanceof ReferenceDetailRow)) {
					// references were handled above
					TextDetailRow textRow = (TextDetailRow)row;
					// Text rows count as empty only when their detail text is exactly empty.
					if (textRow.getDetailText().equals("")) {
						highlightRow(true, row);
						allRequiredFieldsSet = false;
					}
				}  if (row instanceof ImageDetailRow) {
					ImageDetailRow logoRow = (ImageDetailRow)row;
					String base64Value = String.format("%s", logoRow.getBase64StringFromImage());
					if (base64Value == null || base64Value.equals("")) {
						highlightRow(true, row);
						allRequiredFieldsSet = false;
					}
				}  if (row instanceof BinaryDetailRow) {
					BinaryDetailRow binRow = (BinaryDetailRow)row;
					// A required binary row blocks saving only for a newly created object without
					// a chosen upload file.
					if (mMetaObject.getIsFirstView() && !binRow.hasUploadFile()) { // Das Objekt ist gerade angelegt worden und es wurde noch kein Upload durchgeführt
						highlightRow(true, row);
						allRequiredFieldsSet = false;
					}
				}

			}

		}

		for (BinaryDetailRow binRow : mDownloadRows) {
			DataTemplateFieldModel dtfm = mDataTemplateModel.getDataTemplateFields().get(binRow.getSourceField());
			if (dtfm != null && dtfm.getIsRequired()) {
				//TODO ist nicht nötig solange die Download feld nicht mitgeändert werden
			}

			DataTemplateFieldModel dtfmPath = mDataTemplateModel.getDataTemplateFields().get(binRow.getSourcePathField());
			if (dtfmPath != null && dtfmPath.getIsRequired()) {
				//TODO ist nicht nötig solange die Download feld nicht mitgeändert werden
			}
		}

		return allRequiredFieldsSet;
	}

	private void save() {
		// A failed check shows a message and switches on rechecking after every field change.
		if (!this.checkAllRequiredRowsSet()) {
	    	checkRequiredRowsSetOnFieldChange = true;
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setCancelable(true)
	        	.setMessage(R.string.required_fields_not_set)
	        	.setPositiveButton(android.R.string.ok, (_dialog, _id) -> _dialog.cancel());
	        AlertDialog notSet = builder.create();
	        notSet.show();
	        return;
		}
		
		// With GPS saving, the save waits for the location callback, which runs the same steps as
		// the plain branch; a failed request still saves, and saveChanges then sends out-of-range
		// coordinates.
		if (mMetaViewModel.isEnableGPSSave()) {
			LocationHelper locationHelper = new LocationHelper();

			locationHelper.requestLocation((success, location) -> {
				// Empfangen der Koordinaten
				mCurrentLocation = location;

				isSaving = true;
				setEditing(false);

				refreshOptionsMenu();
			});

		} else {
			// setEditing(false) does the actual saving, through the onSave script or saveChanges;
			// isSaving hides the edit action until the result comes back.
			isSaving = true;
			setEditing(false);

			refreshOptionsMenu();
		}
	}

	private void delete() {
		// The confirmation cannot be dismissed by tapping outside; with an onDelete script the
		// script decides, and onDeleteScriptCompleted deletes when it was not cancelled.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false)
			.setPositiveButton(R.string.delete, (_dialog, _id) -> {
				if (mMetaViewModel.hasScriptForKey("onDelete")) {
					scriptingContainer.onDelete();
				} else {
					deleteItem();
				}
			}).setNegativeButton(android.R.string.cancel, (_dialog, _id) -> _dialog.cancel());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void scriptChangedValue(DetailRow row, String fieldValue) {
    	// Rows that are null are ignored.
    	if (row == null) {
    		return;
    	}
    	
    	// check if all required rows are set, so the save button can be activated
    	if (checkRequiredRowsSetOnFieldChange) {
    		checkAllRequiredRowsSet();
    	}
    	
    	// Only mapped rows are reported; the first field found by identity is passed to the
    	// onFieldChanged script.
    	if (mMetaViewModel.hasScriptForKey("onFieldChanged") && scriptingContainer != null) {
			// only rows mapped to a field are reported to the script
			for (String key : mFieldRowMapping.keySet()) {
				if (mFieldRowMapping.get(key) == row) {
					scriptingContainer.onFieldChanged(row.getRowId(), key, fieldValue);
					return;
				}
			}
    	}
    }

	private void highlightRow(boolean doHighlight, DetailRow row) {
		// Red marks a missing or invalid value, and transparent restores the normal look.
		if (row == null) {
			return;
		}
		
    	if (doHighlight) {
    		row.setBackgroundColor(Color.RED);
    	} else {
    		row.setBackgroundColor(Color.TRANSPARENT);
    	}
    }
    
    // Disables saving and highlights the rows if the appointment start lies after the appointment end
    private void validateAppointmentPlausibility() {
        // Collects the rows and dates of the mapped appointment start and end fields; dates are
        // parsed with the localized date-time format, so an empty or unparsable text leaves the
        // date null.
        DetailRow appointmentStartRow = null, appointmentEndRow = null;    
        Calendar appointmentStartDate = null, appointmentEndDate = null;
        
        boolean hasFoundAppointStart = false;
        boolean hasFoundAppointEnd = false;

        for (String field : mFieldRowMapping.keySet()) {
        	DataTemplateFieldModel dtfm = mDataTemplateModel.getDataTemplateFields().get(field);
        	if (dtfm == null) {
        		continue;
        	}
        	
            if (dtfm.getIsAppointmentStartField()) {
                hasFoundAppointStart = true;
                appointmentStartRow = mFieldRowMapping.get(field);
                
                if (appointmentStartRow instanceof TextDetailRow) {
                    appointmentStartDate = Util.dateFromString(((TextDetailRow) appointmentStartRow).getDetailText(), (String) getText(R.string.last_update_date_format));
                }
            }
            
            if (dtfm.getIsAppointmentEndField()) {
                hasFoundAppointEnd = true;
                appointmentEndRow = mFieldRowMapping.get(field);
                
                if (appointmentEndRow instanceof TextDetailRow) {
                    appointmentEndDate = Util.dateFromString(((TextDetailRow) appointmentEndRow).getDetailText(), (String) getText(R.string.last_update_date_format));
                }
            }
        }
        
        if (hasFoundAppointStart && appointmentStartRow != null) {
            // -10 means not compared; Calendar.compareTo gives 1 only when the start lies after
            // the end, so equal or earlier starts keep saving enabled.
            int compareResult = -10;
            
            if (appointmentStartDate != null && appointmentEndDate != null) {
                compareResult = appointmentStartDate.compareTo(appointmentEndDate);
            }
            
            // Saving is also disabled when there is a start field, no end field and no valid start
            // date.
            if (compareResult == 1 || (!hasFoundAppointEnd && appointmentStartDate == null)) {
                enableSaveButton = false;
                highlightRow(true, appointmentStartRow);
                highlightRow(true, appointmentEndRow);
            } else {
                enableSaveButton = true;
                highlightRow(false, appointmentStartRow);
                highlightRow(false, appointmentEndRow);
            }
            
            refreshOptionsMenu();
        }
    }

	private void deleteItem() {
		// The flag makes setEditing bypass the onSave script and makes saveChanges skip sending,
		// so leaving edit mode does not save the deleted object.
		mCloseWithoutSave = true;
		setEditing(false);

		if (!mApplication.getIsDemoMode()) {
			// The offline path is taken when this object type cannot be saved online or when the
			// view runs inside DetailActivity.
			if (!mCoreModel.saveOnline(mMetaViewModel.getMetaObjectId()) || this.getActivity() instanceof DetailActivity) {
				showOfflineDialog();
				// The offline record carries only the key field and its value, which is all a
				// delete needs.
				Map<String, String> mapForOffline = new HashMap<String, String>();
				DataTemplateFieldModel keyField = mDataTemplateModel.getKeyField();
				if (keyField != null) {
					String keyFieldspec = mMetaObject.getFields().get(keyField.getName());
					mapForOffline.put(keyField.getName(),keyFieldspec);
				}
				// Without an offline table the delete is stored as a saved update; for offline
				// objects a new object's pending record is dropped, while an existing one is
				// queued for deletion.
				if (!mDataTemplateModel.getUseOfflineTable()) {
					int id = SearchResult.saveUpdate(mMetaViewModel.getMetaObjectId(), mMetaObject.getIsNew(), true, mapForOffline,
							keyField.getName(), mMetaViewModel.getName(), mMetaViewModel.getMetaViewId());
					if (mDataTemplateModel.isOfflineObject()) {
						if (mMetaObject.getIsNew()) {
							SearchResult.deleteSavedObject(id);
							SearchResult.removeOfflineObject(mMetaObject.getMetaObjectId(), mMetaObject.getPrimaryKey());
						} else {
							SearchResult.deleteOfflineObject(mMetaViewModel.getMetaObjectId(), mMetaObject.getFields().get(keyField.getName()), id);
						}
					}
				} else {
					// With an offline table a new object is removed from the database, and an
					// existing one is flagged as deleted and stored again.
					OfflineDatabaseSaveService offlineDatabaseSaveService = new OfflineDatabaseSaveService(mCoreModel);
					if (mMetaObject.getIsNew()) {
						offlineDatabaseSaveService.deleteObject(mDataTemplateModel, mMetaObject.getPrimaryKey());
					} else {
						mMetaObject.setIsDeleted(true);
						mMetaObject.storeToOfflineDB(mDataTemplateModel, mMetaViewModel.getMetaViewId(),-1,mCoreModel);
					}
				}

				// A list that opened this object repeats its last search, so the deleted object
				// disappears from it.
				if (mMetaObject.getChangeDelegate() instanceof SearchMetaViewFragment) {
					((SearchMetaViewFragment) mMetaObject.getChangeDelegate()).reloadLastSearch();
				}

				// If ChangeDelegate is child detail then tell the list it has changed
				if ((mMetaObject.getChangeDelegate() instanceof ReferenceDetailRow)
						|| (mMetaObject.getChangeDelegate() instanceof CalendarViewFragment)) {
					mMetaObject.setIsDeleted(true);
					mMetaObject.getChangeDelegate().objectHasChanged(mMetaObject);
				}          

				// go back
				if (this.getActivity() instanceof DetailActivity) {
					// Reload is requested before leaving, either by finishing DetailActivity or by
					// popping the back stack.
					mApplication.setReloadRequired(true);
					((DetailActivity) this.getActivity()).finish();					
				} else {
					mApplication.setReloadRequired(true);					
					getFragmentManager().popBackStack();
				}

			} else {
				// Online deletes run in DeleteTask, which leaves the view only after the server
				// confirms.
				new DeleteTask(this.getActivity(), mMetaObject.getFields(), mMetaViewModel.getMetaObjectId()).execute();
			}
		} else {
			// if it is a demo, we also tell the delegate that it is deleted, though it is not 
            mApplication.setReloadRequired(true);				
			// Demo mode deletes nothing but still leaves the view with a reload request.
			getFragmentManager().popBackStack();
		}
	}
    
    protected Map<String, String> getChangedFields() {
    	// Without a field map or object the result is an empty map and m_saveFieldDict stays as it
    	// was.
    	if (mFieldRowMapping == null || mMetaObject == null) {
    		return new HashMap<String, String>();
    	}
    	
		// m_saveFieldDict starts as a full copy of the stored fields and receives every row's
		// current value, while the returned map holds only values to send: changed values, or all
		// values for a new object.
		this.m_saveFieldDict = new HashMap<>(mMetaObject.getFields());
    	
        Map<String, String> saveFieldDict = new HashMap<String, String>(mFieldRowMapping.size());

	    for (String field : mFieldRowMapping.keySet()) {
	    	final DataTemplateFieldModel fieldModel = mDataTemplateModel.getDataTemplateFields().get(field);
	    	
	    	// Fields missing from the template and METAOPTION fields are never sent.
	    	if (fieldModel == null) {
	    		continue;
	    	}
	    	
	    	if (fieldModel.getFieldType() == FieldType.METAOPTION) {
	    	    continue;
            }
	    	
    		DetailRow textRow = mFieldRowMapping.get(field);
    	    if (textRow instanceof ReferenceDetailRow) {
    	    	ReferenceDetailRow rref = (ReferenceDetailRow)textRow;
                String savedKey = "";

                // A reference sends the key-field value of the referenced object, or an empty
                // string when the reference was removed.
                if (rref.hasRef()) {
	                DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(rref.getReferenceObjectId());

	                try {
	    	           String fieldName = rModel.getKeyField().getName();
	    	           savedKey = rref.getReferencedObject().getFields().get(fieldName);
    	    	    } catch (Exception e) {
    	    	    	continue;
    	           }
                }

                String oldKey = mMetaObject.getFields().get(field);
                // Sent for a new object or when both keys exist and differ; for example a stored
                // "42" replaced by "43" sends "43", and a removed reference sends "".
                if (mMetaObject.getIsNew() || (oldKey != null && savedKey != null && !oldKey.equals(savedKey))) {
                	// for reference rows the reference field is sent
                    saveFieldDict.put(rref.getReferenceField(), savedKey);
    	        }

    	        this.m_saveFieldDict.put(field, savedKey);
    	    }
	    	
    		// It was a TextDetailRow 
    	    boolean isTextRow = textRow instanceof TextDetailRow;
    	    // Text rows, except references, and multi-column rows compare their shown text with
    	    // the stored value.
    	    if ((isTextRow && !(textRow instanceof ReferenceDetailRow)) || (textRow instanceof MultiColumnRow)) {
    	    	String detailText;
    	    	if (isTextRow) {
    	    		TextDetailRow tRow = (TextDetailRow)textRow;
    	    		detailText = tRow.getDetailText();
    	    	} else {
    	    		MultiColumnRow mcRow = (MultiColumnRow)textRow;
    	    		detailText = mcRow.getColumnValue(fieldModel.getSearchString());
    	    	}
	    		String fieldValue = mMetaObject.getFields().get(field);
	    		// A stored select value may be an option key, so it is turned into the option's
	    		// display value before comparing; an unchanged select is then not sent again.
	    		Map<String, MetaFieldOption> options = fieldModel.getMetaFieldOptions();
	    		if (options.size() > 0) {
	    			MetaFieldOption savedOption = options.get(fieldValue);
	    			if (savedOption != null) {
	    				fieldValue = savedOption.getValue();
	    			}
	    		}

	    		if (mMetaObject.getIsNew() || (fieldValue == null || !fieldValue.equals(detailText))) {
    	    		// Selects and script options send the key of the first writable option whose
    	    		// display value equals the text, never the text itself; when no option
    	    		// matches, nothing is sent for the field.
    	    		if (fieldModel.getFieldType() == FieldType.SELECT) {
    	    			// the key of the selected option is saved
    	    			for (MetaFieldOption option : fieldModel.getMetaFieldOptions().values()) {
    	    				if (option.getIsReadonly())
    							continue;

    	    				if (option.getValue().equals(detailText)) {
    	    					saveFieldDict.put(field, option.getKey());
    	    					this.m_saveFieldDict.put(field, option.getKey());
    	    					break;
    	    				}
    	    			}
    	    		} else if (isTextRow && ((TextDetailRow)textRow).getScriptingFieldOptions() != null 
								&& ((TextDetailRow)textRow).getScriptingFieldOptions().size() > 0) {
    	    			// Scripting Field Option
						for (MetaFieldOption option : ((TextDetailRow) textRow).getScriptingFieldOptions()) {
							if (option.getIsReadonly()) {
    	    					continue;
    	    				}

							if (option.getValue().equals(detailText)) {
    	    					saveFieldDict.put(field, option.getKey());
    	    					this.m_saveFieldDict.put(field, option.getKey());
    	    					break;
    	    				}
    	    			}
					} else if (mDataTemplateModel.isDateTimeField(fieldModel)) {
    	    			// convert date to other format to save
    	    			String saveValue = "";
						// Date and time types send a wire format as detailText, while saveValue
						// keeps the local display format for m_saveFieldDict.
						switch (fieldModel.getFieldType()) {
							case DATE: {
								// DATE is read in the localized date format and sent as
								// MM/dd/yyyy.
								Calendar cal = Util.dateFromString(detailText, (String) mApplication.getText(R.string.date_format));
								detailText = Util.stringFromDate(cal, "MM/dd/yyyy");
								saveValue = Util.stringFromDate(cal, (String) mApplication.getText(R.string.date_format));
								break;
							}
							case APPOINTMENT_START:
							case APPOINTMENT_END:
							case DATETIME: {
								Calendar cal;
								// the value may already be in the MM/dd/yyyy HH:mm:ss format
								if (detailText.length() == 19 && StringUtils.countMatches(detailText,"/") == 2) {
									// The value may already be in the 19-character MM/dd/yyyy
									// HH:mm:ss form with two slashes, or in the localized
									// date-time format; both are sent as MM/dd/yyyy HH:mm:ss.
									cal = Util.dateFromString(detailText, "MM/dd/yyyy HH:mm:ss");
								} else {
									cal = Util.dateFromString(detailText, (String) mApplication.getText(R.string.last_update_date_format));
								}
								detailText = Util.stringFromDate(cal, "MM/dd/yyyy HH:mm:ss");
								saveValue = Util.stringFromDate(cal, (String) mApplication.getText(R.string.last_update_date_format));
								break;
							}
							case TIME: {
								// TIME keeps HH:mm; an unparsable time is sent as an empty string.
								Calendar cal = Util.dateFromString(detailText, "HH:mm");
								if (cal != null) {
									detailText = Util.stringFromDate(cal, "HH:mm");
								} else {
									detailText = "";
								}
								if (cal != null) {
									saveValue = Util.stringFromDate(cal, "HH:mm");
								}
								break;
							}
							case DATEOFFSET: {
								// Empty values leave detailText empty and are not converted.
								if (detailText.isEmpty()) {
									break;
								}
								LocalDate dateTime = LocalDate.parse(detailText, DateTimeFormatter.ofPattern(mApplication.getString(R.string.date_format)));
								// The local midnight is converted to UTC and sent in ISO offset
								// form; for example midnight at UTC+02:00 is sent as 22:00 of the
								// previous day with offset Z.
								ZonedDateTime zonedDateTime = dateTime.atStartOfDay().atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC);
								detailText = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
								saveValue = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
								break;
							}
							case DATETIMEOFFSET:
							case APPOINTMENTSTARTOFFSET:
							case APPOINTMENTENDOFFSET: {
								if (detailText.isEmpty()) {
									break;
								}
								LocalDateTime dateTime = LocalDateTime.parse(detailText, DateTimeFormatter.ofPattern(mApplication.getString(R.string.last_update_date_format)));
								// Date-time offset types convert the local moment to UTC the same
								// way, keeping the time of day.
								ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC);
								detailText = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
								saveValue = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
								break;
							}
							default:
								break;
						}

    	    			// empty dates are not sent for new objects
    	    			if (mMetaObject.getIsNew() && detailText.length() <= 0) {
    	    				// Empty dates are not sent for new objects, so the backend keeps its
    	    				// own default.
    	    				continue;
    	    			}
    	    			
    	    			saveFieldDict.put(field, detailText);

    	    			this.m_saveFieldDict.put(field, saveValue);
	    			} else {
    	    			// Other field types are sent exactly as shown.
    	    			saveFieldDict.put(field, detailText);

    	    			this.m_saveFieldDict.put(field, detailText);
	    			}
    	    	}
    	    }

    	    if (textRow instanceof SwitchDetailRow) {
    	    	// Switches send "1" or "0", compared as strings with the stored value.
    	    	String switchValue = Integer.toString(((SwitchDetailRow) textRow).getValue());
    	    	String oldKey = mMetaObject.getFields().get(field);
    	    	if (mMetaObject.getIsNew() || (oldKey == null || !oldKey.equals(switchValue))) {
    	    	    saveFieldDict.put(field, switchValue);
    	    	}
				this.m_saveFieldDict.put(field, switchValue);
    	    }

    	    if (textRow instanceof ImageDetailRow) {
				// Images send their Base64 text whenever it differs from the stored value.
				String base64Value = String.format("%s", ((ImageDetailRow) textRow).getBase64StringFromImage());
				String oldKey = mMetaObject.getFields().get(field);
				if (base64Value != null && (oldKey == null || !oldKey.equals(base64Value))) {
					saveFieldDict.put(field, base64Value);
				}
				this.m_saveFieldDict.put(field, base64Value);
			}

    	    if (textRow instanceof HtmlDetailRow) {
				// HTML rows send the content read back from the row when it differs from the
				// stored value.
				String htmlValue = ((HtmlDetailRow) textRow).readHtmlContent();
				String oldKey = mMetaObject.getFields().get(field);
				if (htmlValue != null && (oldKey == null || !oldKey.equals(htmlValue))) {
					saveFieldDict.put(field, htmlValue);
				}
				this.m_saveFieldDict.put(field, htmlValue);
			}
    	    
	    }

		// also add a filename, if we try to save a file and the filename is not set//
		for (BinaryDetailRow binRow : mDownloadRows) {
			// A chosen upload file fills the filename field when no row sent a name or the sent
			// name is empty.
			if (binRow.hasUploadFile()) {
				if (!saveFieldDict.containsKey(binRow.getFilenameField())
						|| saveFieldDict.get(binRow.getFilenameField()).length() == 0) {
					saveFieldDict.put(binRow.getFilenameField(), binRow.getUploadFilename());
				}
			}
		}

		return saveFieldDict;
    }
    
    private void saveChanges() {
    	// Marks the object changed, builds the data to send, completes it with key, script,
    	// foreign-key and copy fields, then sends it through SaveService unless the object was
    	// deleted or demo mode is on.
    	mMetaObject.setHasChanged(true);
        
        // copy of the current fields, set back to the meta object below
        Map<String, String> newFields = new HashMap<String, String>(mMetaObject.getFields());
        // The copy of the stored fields is set back by setFields below, so building the save data
        // leaves the object's field map in its stored state.
        Map<String, String> saveFieldDict = getChangedFields();
		// In the dict we need to save, also the old primary key in case of an edit
        for (String field : mMetaObject.getFields().keySet()) {
        	DataTemplateFieldModel fieldModel = mDataTemplateModel.getDataTemplateFields().get(field);
        	
        	if (fieldModel == null) {
        		continue;
        	}
        	
			// A non-empty key field is always sent, and it also becomes the primary key of an
			// object that has none yet.
			if (fieldModel.getIsKeyField()) {
				// save the current key field after the save of a reference row may have overwritten it
				String keyValue = mMetaObject.getFields().get(field);
				if (keyValue != null && !keyValue.equals("")) {
					if (!saveFieldDict.containsKey(field)) {
						saveFieldDict.put(field, keyValue);
					}

					if (mMetaObject.getPrimaryKey() == null) {
						mMetaObject.setPrimaryKey(keyValue);
					}
				}
			}
			
			// Script-set values fill only fields that no row put into the save data.
			if (mScriptingSetFieldDict != null && mScriptingSetFieldDict.containsKey(field) && !saveFieldDict.containsKey(field)) {
				saveFieldDict.put(field, mScriptingSetFieldDict.get(field));
				this.m_saveFieldDict.put(field, mScriptingSetFieldDict.get(field));
			}
			
        	// foreign keys, and copy fields that were not changed, are sent with their stored value
        	if (!fieldModel.getIsForeignKey() && (!fieldModel.getIsCopyField() || saveFieldDict.containsKey(field))) {
        		// Foreign keys are always sent with their stored value, even over a changed one,
        		// and copy fields only when nothing else set them; all other fields skip this
        		// step.
        		continue;
        	}
        	
    		saveFieldDict.put(field, mMetaObject.getFields().get(field));
        }
        mMetaObject.setFields(newFields);

		// added for demo, so we don't want to send changes to backend for now

		if (mApplication.getIsDemoMode())  {
			// Demo mode only informs the user; the demo branch below then notifies the change
			// delegate without sending.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(R.string.information)
					.setMessage(R.string.demo_no_saving)
					.setCancelable(false)
					.setNegativeButton(android.R.string.ok, (_dialog, _id) -> _dialog.cancel());
			AlertDialog dialog = builder.create();
			dialog.show();

		}

		// only save if we should not close without save the changes
		if (!mCloseWithoutSave) {

			// use the temp object with the changed fields
			if (!mApplication.getIsDemoMode()) {

				// Check if this is the first save of the object
				if (mMetaObject.getIsFirstView()) {

					// Check if the object even has a key field
					if (mDataTemplateModel.getKeyField() != null) {

						// On a first save a non-empty key value from the save data becomes the
						// primary key; otherwise a random UUID is used as key and written into
						// both the object and the save data.
						if (saveFieldDict.containsKey(mDataTemplateModel.getKeyField().getName()) && saveFieldDict.get(mDataTemplateModel.getKeyField().getName()).length() > 0) {
							mMetaObject.setPrimaryKey(saveFieldDict.get(mDataTemplateModel.getKeyField().getName()));
						} else {
							String uuid = UUID.randomUUID().toString();

							mMetaObject.setPrimaryKey(uuid);
							mMetaObject.getFields().put(mDataTemplateModel.getKeyField().getName(), mMetaObject.getPrimaryKey());
							saveFieldDict.put(mDataTemplateModel.getKeyField().getName(), mMetaObject.getPrimaryKey());
						}

					}
				} else {
					if (mDataTemplateModel.getKeyField() != null) {
						// On later saves the primary key is refreshed from the stored key field.
						mMetaObject.setPrimaryKey(mMetaObject.getFields().get(mDataTemplateModel.getKeyField().getName()));
					}
				}

				if (mMetaViewModel.isEnableGPSSave()) {
					if (mCurrentLocation != null) {
						// Latitude and longitude are sent as text; the fallback values lie outside
						// the valid ranges of 90 and 180 degrees and so mark an unknown position.
						saveFieldDict.put("Latitude", String.valueOf(mCurrentLocation.getLatitude()));
						saveFieldDict.put("Longitude", String.valueOf(mCurrentLocation.getLongitude()));

						Log.d("dashface", "Location: " + mCurrentLocation.toString());
					} else {
						// Wenn der Standort nicht ermittelt werden konnte, werden ungültige Koordinaten mitgesendet
						saveFieldDict.put("Latitude", "91");
						saveFieldDict.put("Longitude", "181");
					}

				}

				// The object takes the view's object id so the save service addresses the right
				// type.
				mMetaObject.setMetaObjectId(mMetaViewModel.getMetaObjectId());

				// The wait dialog cannot be cancelled, so the user cannot interact until
				// saveTaskDidCompleteWithResult runs.
				SaveService saveService = new SaveService(getActivity(), mDataTemplateModel, mMetaObject, mMetaViewModel.getMetaViewId(), saveFieldDict);
				saveService.setShowWaitDialog(true);
				saveService.setCanCancelWaitDialog(false);

				saveService.setSaveCompletedCallback(this::saveTaskDidCompleteWithResult);

				// The async action saves list elements of DetailListMetaViewFragment and uploads
				// binary files only when the main save succeeded, because uploads need the stored
				// primary key.
				saveService.setAsyncAction((result) -> {
					// Execute async subviews save
					if (this instanceof DetailListMetaViewFragment) {
						try {
							((DetailListMetaViewFragment)this).saveMultiColumnListElements();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 

					if (result.getSucceed()) {
						this.uploadBinaries();
					}
				});

				saveService.save();

			} else {
				// added for demo, so we don't want to send changes to backend

				if (mMetaObject.getChangeDelegate() != null) {
					// If ChangeDelegate is parent navigation
					// tell the parent that it has changed
					mMetaObject.getChangeDelegate().objectHasChanged(mMetaObject);
				}

				// Demo saves finish right here, since no result callback will come.
				isSaving = false;
				refreshOptionsMenu();
			}
		}
		else {
			// The deletion flag is reset so later saves of this fragment send their data again.
			mCloseWithoutSave = false;
		}

        // Runs after every path, including the deleted and demo ones.
        updateEditingMode();
    }

	private void uploadBinaries() {

		// Files are stored under the object's key, so nothing is uploaded while the key field is
		// missing from the fields.
		String keyField = mDataTemplateModel.getKeyField().getName();

        if (!mMetaObject.getFields().containsKey(keyField)) {
            return;
        }

		String primaryKey = mMetaObject.getPrimaryKey();

		for (BinaryDetailRow binRow : mDownloadRows) {

			// Only rows with a chosen file take part; offline objects only keep the file for later
			// synchronisation, online ones also start an UploadService at once.
			if (binRow.hasUploadFile()) {
				if (!mCoreModel.saveOnline(this.mMetaViewModel.getMetaObjectId())) {

					// in das Upload Verzeichnis verschieben und gleichzeitig Datenbankeinträge setzen. Hochladen übernimmt dann der Synchronizer
					binRow.saveFile(this.mMetaViewModel.getMetaObjectId(), primaryKey);
				} else {

					binRow.saveFile(this.mMetaViewModel.getMetaObjectId(), primaryKey);

					UploadService uploadService = new UploadService(getActivity(), binRow.getBinaryFileModel(), false);
					uploadService.startUploadAsync();

				}
			}
		}
	}

	private void createNewAfterSave() {
		// Creating a new object with the store values
		mMetaObject.setIsNew(true);
		mMetaObject.setIsFirstView(true);
		mMetaObject.setIsClientCreated(true);

		mMetaObject.setPrimaryKey("");
		mMetaObject.getFields().put(mDataTemplateModel.getKeyField().getName(), "");

		// The script receives the changed object before onViewIsShown runs, so it sees the fresh
		// state.
		if (scriptingContainer != null) {
			scriptingContainer.updateMetaObject(mMetaObject);
		}

		if (mMetaViewModel.hasScriptForKey("onViewIsShown")) {
			scriptingContainer.onViewIsShown();
		}

        openEditMode();
	}

	@Override
	protected void setEditing(boolean shouldEdit) {
        this.mEditing = shouldEdit;
        if (this.mEditing) {
            updateEditingMode();
		} else {
			// manually turn off editing mode and use the saveScripting if available
			if (mMetaViewModel.hasScriptForKey("onSave")&& !mCloseWithoutSave) {
				// A delete bypasses the onSave script, so saveChanges only resets the deletion
				// flag.
				scriptingContainer.onSave();
			} else {
				saveChanges();
			}
		}
	}

	void showOfflineDialog() {
		// Only Show Dialog once
		if (!mCoreModel.getDidShowOfflineDialog() && mApplication.getSettings().getOfflineMode() == Settings.OfflineMode.MANUALLY) {
		   	final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.network_disconnected)
            	.setMessage(R.string.save_offline)
            	.setCancelable(false)
            	.setNegativeButton(android.R.string.ok, (_dialog, _id) -> _dialog.cancel());
	        final AlertDialog reloginAlert = builder.create();
	        reloginAlert.show();
			mCoreModel.setDidShowOfflineDialog(true); // Set to true so we don't show this another time
		}
	}

	// methods to check if the user can send an email or create a calendar event
	private boolean canSendMail() {
		// Mail is offered whenever a non-empty text template exists.
		String template = mMetaViewModel.getTextTemplate();
		return (template != null && !template.equalsIgnoreCase(""));
	}

	private boolean canCreateCalendarEvent() {
		return mMetaViewModel.canCreateCalendarEvent();
	}

	private String replaceStringWithFields(String source, boolean qouteHTMLFlag) {
		// A null template gives an empty string; otherwise every template field's placeholder is
		// replaced in turn with the stored object values, so values still being edited are not
		// used.
		if (source == null) {
			return "";
		}

		StringBuilder ret = new StringBuilder(source);
		for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
			final String fieldName = field.getName();

			// replace
			mMetaViewModel.replaceString(ret, fieldName, mMetaObject.getFields(), field, qouteHTMLFlag);
		}
    	
		return ret.toString();
	}

    String createTextFromTemplate() {
        // Only the body is filled with HTML quoting, because it is sent as HTML; the header and
        // address templates use plain values.
        if (mMetaViewModel.getTextTemplate() == null) return "";

        return replaceStringWithFields(mMetaViewModel.getTextTemplate(), true);
    }
    
    private String createHeaderTextFromTemplate() {
    	if (mMetaViewModel.getTextTemplateHeader() == null) return "";
    	
    	return replaceStringWithFields(mMetaViewModel.getTextTemplateHeader(), false);
    }
        
    String createCCFromTemplate() {
        if (mMetaViewModel.getTextTemplateCC() == null) return "";
        
        return replaceStringWithFields(mMetaViewModel.getTextTemplateCC(), false);
    }
    
    String createToFromTemplate() {
        if (mMetaViewModel.getTextTemplateTo() == null) return "";
        
        return replaceStringWithFields(mMetaViewModel.getTextTemplateTo(), false);
    }
    
    String createBCCFromTemplate() {
    	if (mMetaViewModel == null || mMetaViewModel.getTextTemplateBCC() == null) {
    		return "";
    	}
    	
    	return replaceStringWithFields(mMetaViewModel.getTextTemplateBCC(), false);
    }

	String createTitleFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateTitle() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateTitle(), false);
	}

	String createDescriptionFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateDescription() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateDescription(), false);
	}

	String createOrganizerFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateOrganizer() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateOrganizer(), false);
	}

	String createStartFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateStart() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateStart(), false);
	}

	String createEndFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateEnd() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateEnd(), false);
	}

	String createLocationFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateLocation() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateLocation(), false);
	}

	String createAllDayFromEventTemplate() {
		if (mMetaViewModel.getEventTemplateAllDay() == null) return "";
		return replaceStringWithFields(mMetaViewModel.getEventTemplateAllDay(), false);
	}
	
	private DetailRow getRowForKey(String keyField) {
		// Null or empty keys find nothing; a template field name is looked up in the field map
		// first, and anything else is compared with the row ids of all sections.
		if (keyField == null || keyField.equals("")) {
			return null;
		}
		
		// if the field name, as it really is in the data template is rquested
		if (mFieldRowMapping != null && mFieldRowMapping.containsKey(keyField)) {
			return mFieldRowMapping.get(keyField);
		}
		
		// its a uuid or custom field tag, so we prefer the main sections
		if (mSections != null) {
		    for (DetailSection sec : mSections) {
		        List<DetailRow> rows = sec.getRows();
		        for (DetailRow row : rows) {
		        	if (row.getRowId().equals(keyField)) {
		        		return row;
		        	}
		        }
		    }
		}
		
		return null;
	}
	
	private String getFieldNameForRow(DetailRow row) {

	    String field = (String)Util.getKeyFromValue(mFieldRowMapping, row);
	    return field;
	}

	private void parseFieldsAndValues() {
        // Binds all rows to fields: the field map and download list are rebuilt, placeholders in
        // section titles and rows are replaced, and reference searches are queued. The first
        // queued search starts at the end.
        mFieldRowMapping = new HashMap<String, DetailRow>();
        mDownloadRows = new ArrayList<>();
        // Pending unsaved edits override the stored values once and are then dropped; section
        // titles, HTML rows and the reference auto-search still read the stored fields.
        Map<String, String> sourceFields = new HashMap<String, String>(mMetaObject.getFields());
        if (temporaryChangedFields != null) {
        	sourceFields.putAll(temporaryChangedFields);
        	temporaryChangedFields = null;
        }
        for (DetailSection section : mSections) {
        	// Titles get their placeholders replaced; then a literal backslash-n becomes a line
        	// break and semicolons become spaces.
        	if (section.getHeaderTitle() != null && section.getHeaderTitle().length() != 0) {
	            for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
	                final String fieldName = field.getName();
	                
	                // if the section header title contains the search string, replace it by the object value 
	    			if (section.getHeaderTitle().contains(field.getSearchString())) {
		    			StringBuilder replaceStr = new StringBuilder(section.getHeaderTitle());
	                    mMetaViewModel.replaceString(replaceStr, fieldName, mMetaObject.getFields(), field, false);
	                    section.setHeaderTitle(replaceStr.toString());
	    			}
	            }
	            
	            section.setHeaderTitle(section.getHeaderTitle().replace("\\n", "\n"));
	            section.setHeaderTitle(section.getHeaderTitle().replace(";", " "));
        	}
    		
            for (DetailRow row : section.getRows()) {
            	if (row instanceof HtmlDetailRow) {
            		HtmlDetailRow htmlRow = (HtmlDetailRow)row;
                    for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
                   		final String fieldName = field.getName();
                   		
	           			// if row holds a html source field or constant string
	           			if (htmlRow.getHtmlSource() != null && htmlRow.getHtmlSource().length() != 0 &&
	           			htmlRow.getHtmlSource().contains(field.getSearchString())) {
		           			// An HTML row is mapped under every field whose placeholder it
		           			// contains, so several keys can point to it.
		           			StringBuilder modStr = new StringBuilder(htmlRow.getHtmlSource());
		           			mMetaViewModel.replaceString(modStr, fieldName, mMetaObject.getFields(), field, false);
		               		htmlRow.setHtmlSource(modStr.toString());
		               		mFieldRowMapping.put(field.getName(), htmlRow);
	           			}
	           				           			
	               	}
	
            	}
	            
            	if (row instanceof SwitchDetailRow) {
            		SwitchDetailRow switchRow = (SwitchDetailRow)row;
            		switchRow.setChangeDelegate(this);

                    for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
                   		final String fieldName = field.getName();
                   		final String searchStr = field.getSearchString();
                   		
	           			// switch rows holds a parsekey field
	           			if (switchRow.getParseKey() != null && switchRow.getParseKey().length() != 0 && searchStr.length() > 0 && searchStr.equals(switchRow.getParseKey())) {
	           				// A switch binds only when its parse key equals the field's
	           				// placeholder exactly.
	           				switchRow.setRequired(field.getIsRequired());
	           				String switchValue = sourceFields.get(fieldName);
	           				
	           				// if the switch value is 0 or null set it to false as string for parse convert
	           				if (switchValue == null || switchValue.equals("0")) {
	           					// Stored values "0", "1" and a missing value become "false" or
	           					// "true"; other text goes through Boolean.parseBoolean, so "yes"
	           					// gives 0.
	           					switchValue = "false";
	           				}
	           				
	           				// if switch value is 1 than set it to true string for parse convert
	           				if (switchValue.equals("1")) {
	           					switchValue = "true";
	           				}
	           				
	               		    switchRow.setValue(Boolean.parseBoolean(switchValue) ? 1 : 0);
	               		    
	               		    if (field.getIsReadonly()) {
	               		    	switchRow.setReadonly(true);
	        			    }
	               		    
	                		mFieldRowMapping.put(field.getName(), switchRow);
	           			}
	           			
		           		// if row has an icon set, replace
		       			if (switchRow.getRowIcon() != null && switchRow.getRowIcon().contains(searchStr)) {
		       				StringBuilder modStr = new StringBuilder(switchRow.getRowIcon());
				        	mMetaViewModel.replaceString(modStr, fieldName, sourceFields, field, false);
				        	if (field.getFieldType() == FieldType.IMAGE) {
		                        try {
		                            switchRow.loadIcon(Base64.decode(modStr.toString(), 0));
		                        } catch (IOException e) {
		                            e.printStackTrace();
		                        }
		                    } else {
		                        try {
		                            new URL(modStr.toString());
		                            switchRow.loadIcon(modStr.toString());
		                        } catch (MalformedURLException e) {
		                        }
		                    }
			        	}
	           			
		           		// if row has a title set, replace
		       			if (switchRow.getTitle() != null && switchRow.getTitle().contains(searchStr)) {
		       				StringBuilder cellLabel = new StringBuilder(switchRow.getTitle());
		       				mMetaViewModel.replaceString(cellLabel, fieldName, sourceFields, field, false);
		       				switchRow.setText(cellLabel.toString());
		       			}
	               	}
            	}
            	
            	if (row instanceof ImageDetailRow) {
            		ImageDetailRow logoRow = (ImageDetailRow)row;
            		
                    for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
                   		final String fieldName = field.getName();
                   		
	           			// logo rows holds a source field or constant string
	           			if (logoRow.getSourceField() != null && logoRow.getSourceField().contains(field.getSearchString())) {
	           				// The image row takes its required and read-only state from the field,
	           				// and the filled-in source becomes the Base64 image.
	           				logoRow.setRequired(field.getIsRequired());
	           				
	           			    if (field.getIsReadonly()) {
	           			    	logoRow.setReadonly(true);
	        			    }
		               		mFieldRowMapping.put(fieldName, logoRow);
	               			StringBuilder modStr = new StringBuilder(logoRow.getSourceField());
		           			mMetaViewModel.replaceString(modStr, fieldName, sourceFields, field, false);
		           			logoRow.setSourceField(modStr.toString());
		           			logoRow.setImageFromBase64(logoRow.getSourceField());
		           			logoRow.setOnLongClickListener(mItemLongClickHandler);
	           			}
	           			
	               	}
            	}
            	
            	if (row instanceof BinaryDetailRow) {
            		BinaryDetailRow binRow = (BinaryDetailRow)row;
            		// Every binary row is listed whether or not any of its fields match.
            		mDownloadRows.add(binRow);
            		
                    for (DataTemplateFieldModel field : mDataTemplateModel.getDataTemplateFields().values()) {
                   		final String fieldName = field.getName();
                   		final String searchStr = field.getSearchString();
                   		
		           		// the title field label
              			if (binRow.getTitle() != null && binRow.getTitle().contains(searchStr)) {
              				StringBuilder title = new StringBuilder(binRow.getTitle());
              				mMetaViewModel.replaceString(title, fieldName, sourceFields, field, false);
              				binRow.setTitle(title.toString());
              				binRow.setText(binRow.getTitle());
              			}

	           			// binRow holds the binary field
	           			if (binRow.getSourceField() != null && binRow.getSourceField().contains(searchStr)) {
		           			// Both the binary field and the path field map to the same row, and
		           			// the required flag becomes true if either field is required.
		           			binRow.setRequired(field.getIsRequired());

		           			// make replacement
	                 		mFieldRowMapping.put(fieldName, binRow);
	                 		binRow.setFieldEditable(!field.getIsReadonly());

	                 		StringBuilder modStr = new StringBuilder(binRow.getSourceField());
		                	mMetaViewModel.replaceString(modStr, fieldName, sourceFields, field, false);
	                 		binRow.setSourceFieldValue(modStr.toString());

	           			}
	           			
	           			// source path field
	           			if (binRow.getSourcePathField() != null && binRow.getSourcePathField().contains(searchStr)) {
	           				binRow.setRequired(binRow.isRequired() || field.getIsRequired());

	           				// make replacement
	                 		mFieldRowMapping.put(fieldName, binRow);
	                 		binRow.setFieldEditable(!field.getIsReadonly());

	                 		StringBuilder modStr = new StringBuilder(binRow.getSourcePathField());
		                	mMetaViewModel.replaceString(modStr, fieldName, sourceFields, field, false);
	                 		binRow.setSourcePathFieldValue(modStr.toString());
	           			}

						// thumbnail
	           			if (binRow.getThumbnailField() != null && binRow.getThumbnailField().contains(searchStr)) {
	           				
	           				// make replacement
	                 		StringBuilder modStr = new StringBuilder(binRow.getThumbnailField());
		                	mMetaViewModel.replaceString(modStr, fieldName, sourceFields, field, false);
	                 		binRow.setThumbnailField(modStr.toString());
	           				binRow.setImageFromBase64Async(binRow.getThumbnailField());
	           			}

	           			// thumbnailpath
	           			if (binRow.getThumbnailPathField() != null && binRow.getThumbnailPathField().contains(searchStr)) {
	           				// make replacement
	                 		StringBuilder modStr = new StringBuilder(binRow.getThumbnailPathField());
		                	mMetaViewModel.replaceString(modStr, fieldName,  sourceFields, field, false);
	                 		binRow.setThumbnailPathField(modStr.toString());
	           			}

	           			// filename
	           			if (binRow.getFileName() != null && binRow.getFileName().contains(searchStr)) {
	           				// make replacement
	                 		StringBuilder modStr = new StringBuilder(binRow.getFileName());
		                	mMetaViewModel.replaceString(modStr, fieldName,  sourceFields, field, false);
	                 		binRow.setFileName(modStr.toString());
	           			}

	           			// Content Type
	           			if (binRow.getContenttype() != null && binRow.getContenttype().contains(searchStr)) {
	           				// make replacement
	                 		StringBuilder modStr = new StringBuilder(binRow.getContenttype());
		                	mMetaViewModel.replaceString(modStr, fieldName, sourceFields, field, false);
		                	binRow.setContenttype(modStr.toString());
	           			}

		           	}
                    // The file model is loaded from the row and object; when checkModel fails it
                    // is saved as a waiting download with a new service id, when it is cached and
                    // online search is allowed it is refreshed by a download, and otherwise the
                    // row shows it as cached.
                    BinaryFileModel bfModel = new BinaryFileModel();
					binRow.setBinaryFileModel(bfModel);
					bfModel.setMetaObjectId(getMetaViewModel().getMetaObjectId());
					bfModel.loadFieldsFromRowAndObject(binRow, mMetaObject);
					if (!bfModel.checkModel()) {
						bfModel.setStatus(BinaryFileModel.Status.Downloading);
                        bfModel.setTransferStatus(BinaryFileModel.TransferStatus.Waiting);
						bfModel.setServiceId(UUID.randomUUID().toString());
						bfModel.saveModel();
                    } else if (bfModel.getStatus() == BinaryFileModel.Status.Cached && mCoreModel.searchOnline(bfModel.getMetaObjectId())) {
						// Aktualisieren
                        BinaryDownloadService downloadService = new BinaryDownloadService(getActivity(), bfModel);
                        downloadService.setShowNotification(true);
						downloadService.setProgressListener(binRow);
                        downloadService.load();
                    } else {
						binRow.setFileState(FileState.CACHED);
                    }

            	}

            	boolean isReference = row instanceof ReferenceDetailRow;
            	// Reference rows already known from an earlier build replace the new row in the
            	// section, so their selection and last search survive the rebuild.
            	if (isReference) {
            		ReferenceDetailRow rref = (ReferenceDetailRow)row;

            		boolean didFindExisiting = false;

            		// reuse already initialized reference rows when the view is created again
            		if (searchRefDict != null) {
            			// A known row matches on both its reference field and its referenced
            			// object type.
            			for (ReferenceDetailRow refRow : searchRefDict.values()) {
            				if (refRow.getReferenceField().equals(rref.getReferenceField()) && refRow.getReferenceObjectId().equals(rref.getReferenceObjectId())) {
            					int rowIndex = section.getRows().indexOf(row);
            					
            					section.getRows().set(rowIndex, refRow);
            					if (mFieldRowMapping != null && !mFieldRowMapping.containsKey(refRow.getReferenceField())) {
            						mFieldRowMapping.put(refRow.getReferenceField(), refRow);
            					}
            					if (refRow.getLastSearchString() != null) {
            						refRow.setSearchString(refRow.getLastSearchString());
            					}
            					
        						didFindExisiting = true;
        						break;
            				}
            			}
            		}
            		
            		if (!didFindExisiting) {
	            		// replace the text and detail text for the reference row
	            		DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(rref.getReferenceObjectId());
	            		if (rModel != null) {
	            			replaceTextDetailRowFields(rref, rModel, new HashMap<String, String>());
	            		}
	            		
	            		if (mDataTemplateModel.getDataTemplateFields().containsKey(rref.getReferenceField())) {
	            			boolean rel = mDataTemplateModel.getDataTemplateFields().get(rref.getReferenceField()).getIsRequired();
	            			rref.setRequired(rel);
	            		}
	            	
	            		// set action to find a linked object
	            		rref.setRowAction(RowActionType.SETREF);
	            		// The random 8-character search ref is the key under which the row is
	            		// stored and later found by select views and scripts.
	            		rref.setSearchRef(Util.generateString(8));
	            		
	            		// if row should use an inline search delegate it to detail TVC
	            		if (rref.isUseInlineSearch()) {
	            			rref.setSearchDelegate(this);
	            		}

	            		// store the reference row, so it can be used again in scripting or evaluating filters
	            		if (this.searchRefDict == null) {
	            			this.searchRefDict = new HashMap<String, ReferenceDetailRow>();
	            		}
	            		
	            		this.searchRefDict.put(rref.getSearchRef(), rref);
	            		
	            		// get the id for the first detail view
	            		MetaViewModel childMetaView = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(), rref.getReferenceObjectId(),
	            				ViewType.DETAIL, ViewType.DETAIL_WITH_LIST);
						// store the id for the first detailview if any
						if (childMetaView != null) {
							rref.setChildDetailViewId(childMetaView.getMetaViewId());
							rref.setHasDetailView(true);
						}
						
						// Get the first Select List View Id
						childMetaView = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(), rref.getReferenceObjectId(),
								 ViewType.SELECTLIST, ViewType.SEARCHSELECT, ViewType.EXTSEARCHSELECT);
						// store the id for the first select list view if any
                        if (childMetaView != null) {
                            if (childMetaView.isDenyEmptySearch()) {
                                rref.setDenyEmptySearch(true);
                            }
                            rref.setChildListViewId(childMetaView.getMetaViewId());
                        }

	            		// if reference model is valid, then fire auto search
	            		if (rModel != null) {
	            			// An empty string instead of null is stored, because the value is
	            			// passed on to SearchService.
	            			if (rref.getChildDetailViewId() == null) {
	            				rref.setChildDetailViewId("");
	            			}
	            			
	            			// for autosearch only the reference key is used.
	            			if (mMetaObject.getFields().containsKey(rref.getReferenceField())) {
	            				// if a value is set, create an reference object with the corresponding primary key to show search result
		            			String refId = mMetaObject.getFields().get(rref.getReferenceField());
		            			
		            			// A non-empty stored key queues an auto-search under the empty
		            			// criteria key and marks the row as referenced before the result
		            			// arrives; an empty key leaves the row editable only when all rows
		            			// it depends on are set.
		            			if (refId.length() > 0) {
		        					Map<String, String> searchCriteria = new HashMap<String, String>();
		        					searchCriteria.put("", refId);
		            				
		            				// holds all searches that are to be executed, sequentially
		        					if (referenceSearchTasks == null) {
		            					referenceSearchTasks = new ArrayList<SearchService>();
		            				}
		        					
		        					SearchService search = createReferenceSearch(rref, searchCriteria, false);
		        					referenceSearchTasks.add(search);
		        					rref.setHasRef(true);
		            			} else {
		            				rref.setEditable(rref.getAreAllDependingRowsSet(searchRefDict) ? 1 : 0);
		            				rref.setEditingStyle(mEditing);
		            				checkRowsDependingFrom(rref);
		            			}
	            			}
	            		}
            		}
            	}
            	
            	// Plain text rows report typing through onDetailTextValueChanged and get their
            	// placeholders filled from the overlaid values.
            	if (row instanceof TextDetailRow && !isReference) {
					TextDetailRow tRow = (TextDetailRow)row;
                tRow.setDetailTextChangeDelegate(this);
                replaceTextDetailRowFields(tRow, mDataTemplateModel, sourceFields);
        		
        	}

				if (row instanceof MultiColumnRow) {
					MultiColumnRow mcRow = (MultiColumnRow)row;
					replaceMultiColumnRowFields(mcRow, mDataTemplateModel, sourceFields);

					// Each multi-column row gets its own listener, which forwards changes and
					// keystrokes to the script.
					mcRow.setOnFieldChangedListener(new FieldChangedListener());
				}
            }
        }

	    // Starts only the first queued search; the rest follow one by one from the callbacks.
	    searchReferenceExecuteTask();
	}
	
	private SearchService createReferenceSearch(final ReferenceDetailRow rRow, Map<String, String> searchCriteria, boolean isScript) {
    	// Searches for one result page in the referenced type; isScript decides whether the script
    	// is told about the outcome.
    	SearchService rSearch = new SearchService(getActivity(), searchCriteria, rRow.getReferenceObjectId(), rRow.getChildDetailViewId(), rRow.getSearchRef(), 1, true);
    	rSearch.setSearchCompletedCallback((results, succeeded, resultCount) -> {

		    DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(rRow.getReferenceObjectId());
			// A null result list only moves on to the next queued search.
			if (results != null) {
				// No result resets the row to its hidden texts, removes the reference and icon,
				// updates rows depending on it and starts the next search.
				if (results.size() == 0) {
					// no result found, inform the row
					rRow.setText(rRow.getHiddenText());
					rRow.setDetailText(rRow.getHiddenDetailText());
					rRow.setHasRef(false);
					rRow.setReferencedObject(null);
					if (rRow.isUseInlineSearch()) {
						rRow.setAccessoryType(UITableViewCellAccessoryType.REMOVE);
					}
					rRow.loadIcon("");
					replaceTextDetailRowFields(rRow, rModel, new HashMap<String, String>());

					if (isScript && scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
						scriptingContainer.onFieldChanged(rRow.getRowId(), rRow.getReferenceField(), "");
					}

					checkRowsDependingFrom(rRow);

					searchReferenceExecuteTask();
					return;
				}

				// Results are cached for the child detail view before the first object is used.
				mCoreModel.saveSearchResult(results, rRow.getChildDetailViewId());

				MetaObjectModel modelObject = results.get(0);

				rRow.setEditable(rRow.getAreAllDependingRowsSet(searchRefDict) ? 1 : 0);

				MetaViewModel childViewModel = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(), rRow.getReferenceObjectId()
						, ViewType.SELECTLIST, ViewType.SEARCHSELECT, ViewType.EXTSEARCHSELECT);

				// take over the found object unless a select list has to be used to choose among several results
				if (!mEditing || results.size() == 1 || childViewModel != null && !childViewModel.isSelectAutoSave()) {
					rRow.setReferencedObject(modelObject);
					rRow.setText(rRow.getHiddenText());
					rRow.setDetailText(rRow.getHiddenDetailText());
					rRow.setHasRef(true);

					replaceTextDetailRowFields(rRow, rModel, rRow.getReferencedObject().getFields());

					String primaryKey = rRow.getReferencedObject().getPrimaryKey();

					// Rows depending on this one are rechecked only for a single result during
					// editing.
					if (mEditing && results.size() == 1) {
						checkRowsDependingFrom(rRow);
					}

					if (isScript && scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
						scriptingContainer.onFieldChanged(rRow.getRowId(), rRow.getReferenceField(), primaryKey);
					}
				}

				rRow.setRowAction(RowActionType.SETREF);

				if (mEditing) {
					rRow.setEditingStyle(true);
				}
			}
			
            // Chains the next queued search after a non-empty result.
            searchReferenceExecuteTask();
    	});
    	
    	return rSearch;
	}

    private void checkRowsDependingFrom(ReferenceDetailRow rRow) {
		// For performance reasons first collect all direct depending rows and set then all editable and styling
		List<ReferenceDetailRow> checkRows = new ArrayList<ReferenceDetailRow>();
		for (String searchRef : searchRefDict.keySet()) {
			ReferenceDetailRow dRow = searchRefDict.get(searchRef);

			if (dRow.getDependingFields().contains(rRow.getReferenceField()) && !checkRows.contains(dRow)) {
				checkRows.add(dRow);
			}
		}

		for (ReferenceDetailRow dRow : checkRows) {
			dRow.setEditable(dRow.getAreAllDependingRowsSet(searchRefDict) ? 1 : 0);
			dRow.setEditingStyle(mEditing);
		}
	}

    void selectItem(View v) {
		// The scroll offset is saved before navigating, since onResume restores it.
		mCurrentScrollY = 0;
		try {
			mCurrentScrollY = getView().findViewById(R.id.metaViewDetailViewScrollView).getScrollY();
		} catch (Exception ex) {
				ex.printStackTrace();
		}
		
		// Dispatches on the clicked view: reference rows open a select or detail view, text rows a
		// dialog or external app, the barcode icon a scanner, image rows an editor or full-screen
		// view, and binary rows a file or download.
		boolean isReferenceRow = v instanceof ReferenceDetailRow;
		
		if (isReferenceRow) {
			// Unsaved edits are snapshotted because the view is rebuilt when the user returns.
			temporaryChangedFields = getChangedFields();

			ReferenceDetailRow rref = (ReferenceDetailRow)v;
			
			// In edit mode an inline search row with a single result, or a row without an editing
			// accessory, does not navigate.
			if (mEditing && rref.isEditing()) {	
				if (rref.isUseInlineSearch() && !rref.getHasMultipleResults()) {
					return;
				}
				
				if (rref.getEditingAccessoryType() == UITableViewCellAccessoryType.NONE) {
					return;
				}

				// go to the select meta view
 				MetaViewModel childViewId = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(), rref.getReferenceObjectId()
 						, ViewType.SELECTLIST, ViewType.SEARCHSELECT, ViewType.EXTSEARCHSELECT);

				if (childViewId != null) {					
					String mainObjectKey = mCoreModel.getMetaObjectSearchKey(mMetaObject, mMetaViewModel.getMetaObjectId());
					
					// The main object's key is offered under its key field, under "filter" and
					// under the empty key, so the select view can link by whichever the backend
					// uses.
					Map<String, String> searchMap = new HashMap<String, String>();
					searchMap.put(mCoreModel.getMetaObjectKeyField(mMetaViewModel.getMetaObjectId()), mainObjectKey); // if we link to the key field of the main object
					searchMap.put("filter", mainObjectKey); // or set it with "filter"
					searchMap.put("", mainObjectKey);

                    // Values of fields this reference depends on are added, so the select view
                    // filters by them.
                    setSearchDictionary(searchMap, rref);

					// if the row should use an inline search, and text was entered and we're in a selectList fetch it
					if (rref.isUseInlineSearch()) {
						// add the inline search string. search service will check the right key for it (may be constraint key)
						searchMap.put("", rref.getLastSearchString());
					}

					SearchMetaViewFragment searchMetaViewFragment = null;
					
					// The select view type decides the fragment; every one gets the row's search
					// ref as parent name, which completedWithSelections uses to find the row.
					switch (childViewId.getViewType()) {
					case SELECTLIST:
					{
						SelectListViewFragment selVC = new SelectListViewFragment();
						selVC.setSelectionRequired(rref.isRequired());
						selVC.setMultiSelect(false);
						selVC.setParentName(rref.getSearchRef());

						searchMetaViewFragment = selVC;
						break;
					}
					case SEARCHSELECT:
					{
						SearchSelectViewFragment searchVC = new SearchSelectViewFragment();		
						searchVC.setSelectionRequired(rref.isRequired());
						searchVC.setMultiSelect(false);	
						searchVC.setParentName(rref.getSearchRef());
						searchVC.setInitialSearchString(rref.getLastSearchString());

						searchMetaViewFragment = searchVC;
						break;
					}
					case EXTSEARCHSELECT:
					{
						ExtSearchSelectMetaViewFragment searchVC = new ExtSearchSelectMetaViewFragment();		
						searchVC.setSelectionRequired(rref.isRequired());
						searchVC.setMultiSelect(false);	
						searchVC.setParentName(rref.getSearchRef());

						searchMetaViewFragment = searchVC;
						break;
					}
						
					default:
						break;
					}
					
					searchMetaViewFragment.setParentModel(mMetaObject);
					searchMetaViewFragment.setParentMetaObjectId(this.mMetaViewModel.getMetaObjectId());					
					searchMetaViewFragment.setMetaViewModel(childViewId);
					searchMetaViewFragment.setSearchMap(searchMap);

					// This fragment is registered as the application delegate before the select
					// view replaces it.
					mApplication.setDelegate(this);
					mApplication.getCoreModel().getMasterActivityManager().replaceFragment(this, searchMetaViewFragment, false); // Activity auf Detail Fragment legen
				}
			} else { // open detail view
				// Outside edit mode a set reference opens the first child detail view whose object
				// id matches the referenced type, compared case-insensitively.
				if (rref.hasRef() && rref.getReferencedObject() != null) {
					List<MetaViewModel> childViews = mCoreModel.getMetaViewChildren(this.mMetaViewModel.getMetaViewId(), ViewType.DETAIL, ViewType.DETAIL_WITH_LIST);
					
					// outer loop of the child views in order to get the one for the corresponding object ID
					if (childViews != null && childViews.size() > 0) {
						MetaViewDetailViewFragment nextMetaView;
						for (MetaViewModel child : childViews) {
                            if (child.getMetaObjectId().equalsIgnoreCase(rref.getReferenceObjectId())) {

								if (child.getViewType() == ViewType.DETAIL) {

									nextMetaView = new MetaViewDetailViewFragment();
								} else {
									nextMetaView = new DetailListMetaViewFragment();
								}

								nextMetaView.setMetaViewModel(child);
								nextMetaView.setMetaObject(rref.getReferencedObject());

								mApplication.getCoreModel().getMasterActivityManager().replaceFragment(this, nextMetaView, true); // Activity auf Detail Fragment legen

								break;
							}
                        }
					}
				}
			}
				
		}

		if (v instanceof TextDetailRow && !isReferenceRow) {
			mSelectedTextRow = (TextDetailRow) v;

			// Script options take precedence over the row action; options without key or marked
			// read-only are left out of the list.
			if (mEditing && mSelectedTextRow.getEditable() == 1
					&& mSelectedTextRow.getScriptingFieldOptions() != null && mSelectedTextRow.getScriptingFieldOptions().size() > 0) {
				// Scripting Fields Options
				List<MetaFieldOption> scriptingOptions = new ArrayList<>();
				for (MetaFieldOption option : mSelectedTextRow.getScriptingFieldOptions()) {
					if (option.getIsReadonly() || !(option.getKey().length() > 0)) {
						continue;
					}

					scriptingOptions.add(option);
				}

				// options shown by the list dialog
				this.mCurrentMetaFieldOptions = scriptingOptions;

				mText = mSelectedTextRow.getText();
				mDetailText = mSelectedTextRow.getDetailText();

				removeDialog(LIST_DIALOG_ID);
				showDialog(LIST_DIALOG_ID);
			} else {
				switch (mSelectedTextRow.getRowAction()) {
					case DATEPICKER:
						// show date picker
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							String field = getFieldNameForRow(mSelectedTextRow);

							// Rows that are not bound to a field open no picker.
							if (field == null) return;

							DataTemplateFieldModel fieldModel = mDataTemplateModel.getDataTemplateFields().get(field);

							// Date and date-offset fields use the date picker, TIME the time
							// picker, and all other date types the combined picker, each preset
							// from the current text.
							if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE || fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATEOFFSET) {
								showDialog(DATE_DIALOG_ID, Util.dateFromString(mSelectedTextRow.getDetailText(), (String) getText(R.string.date_format), true));
							} else if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.TIME) {
								showDialog(TIME_DIALOG_ID, Util.dateFromString(mSelectedTextRow.getDetailText(), "HH:mm", true));
							} else {
								showDialog(DATETIME_DIALOG_ID, Util.dateFromString(mSelectedTextRow.getDetailText(), (String) getText(R.string.last_update_date_format), true));
							}
						}
						break;
					case GEOLOCATION:
						// In edit mode the coordinates are typed into a text dialog; otherwise
						// they open in an external map app.
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							showDialog(TEXT_DIALOG_ID);
						} else {
							showDialog(GEOLOCATION_DIALOG_ID);
						}
						break;
					case INET:
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							showDialog(TEXT_DIALOG_ID);
						} else if (mSelectedTextRow.getDetailText() != null && !mSelectedTextRow.getDetailText().equals("")) {
							String uriStr = mSelectedTextRow.getDetailText();
							if (!mSelectedTextRow.getDetailText().toLowerCase(Locale.getDefault()).startsWith("http://") && !mSelectedTextRow.getDetailText().toLowerCase(Locale.getDefault()).startsWith("https://")) {
								uriStr = String.format("https://%s", mSelectedTextRow.getDetailText());
							}
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)));
						}
						break;
					case MAIL:
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							showDialog(TEXT_DIALOG_ID);
						} else {
							// Outside edit mode the address opens the mail app through a mailto
							// URI.
							String uriStr = String.format("mailto:%s", mSelectedTextRow.getDetailText());
							startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uriStr)));
						}
						break;
					case CALL:
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							showDialog(TEXT_DIALOG_ID);
						} else if (!mSelectedTextRow.getDetailText().equals("")) {
							// Devices without a dialer ignore the click.
							if (!Util.isIntentAvailable(this.getActivity(), Intent.ACTION_DIAL)) {
								return;
							}

							// Slashes, spaces and dashes are removed, so "0123 / 45-67" dials
							// tel:01234567.
							String uriStr = String.format("tel:%s", mSelectedTextRow.getDetailText().replace("/", "").replace(" ", "").replace("-", ""));
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uriStr)));
						}
						break;
					case SELECT:
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							String field = getFieldNameForRow(mSelectedTextRow);

							if (field == null) return;

							DataTemplateFieldModel fieldModel = mDataTemplateModel.getDataTemplateFields().get(field);

							if (fieldModel != null) {
							    // The list holds the field's sorted, selectable options, or stays
							    // empty for a row whose field is not in the template.
							    mCurrentMetaFieldOptions = fieldModel.getSortedAndSelectableOptions();
							} else {
							    mCurrentMetaFieldOptions = new ArrayList<MetaFieldOption>();
							}
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							removeDialog(LIST_DIALOG_ID);
							showDialog(LIST_DIALOG_ID);
						}
						break;
					case NONE:
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							// show text dialog
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							showDialog(TEXT_DIALOG_ID);
						}
						break;
					default:
						if (mEditing && mSelectedTextRow.getEditable() == 1) {
							mText = mSelectedTextRow.getText();
							mDetailText = mSelectedTextRow.getDetailText();
							showDialog(TEXT_DIALOG_ID);
						}
						break;
				}
			}

		} else if (v instanceof ImageView) {
			// the barcode scan request
			mSelectedTextRow = (TextDetailRow) v.getParent();

			// Scanning is allowed for editable rows in edit mode and for rows marked as scan-only
			// even outside it.
			boolean barcodeScanRequested = mEditing && mSelectedTextRow.getEditable() == 1;

			barcodeScanRequested = barcodeScanRequested || mSelectedTextRow.isBarcodeScanReadonly();

			// The fragment registers as the barcode handler before the scan starts, so
			// handleBarcodeResult receives the result.
			if (barcodeScanRequested) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setCancelable(false)
	            	.setPositiveButton(R.string.scan_barcode, (_dialog, _id) -> {
	            		((RootViewActivity)getActivity()).setBarcodeResultHandler(this); // here we register ourselves as delegate for results
	            		IntentIntegrator integrator = new IntentIntegrator(getActivity());
	            		integrator.initiateScan();
	            }).setNegativeButton(android.R.string.cancel, (_dialog, _id) -> _dialog.cancel());
		        AlertDialog alert = builder.create();
		        alert.show();	
			}
		} else if (v instanceof ImageDetailRow) {
			if (mEditing) {
				// In edit mode a writable image opens ImageEditActivity; the image travels through
				// the application's transfer string, and request code 111 is matched in
				// onActivityResult.
				ImageDetailRow logoRow = (ImageDetailRow)v;
				if (!logoRow.isReadonly()) {
					mSelectedImageDetailRow = logoRow;

					Intent intent = new Intent();
					intent.setClass(this.getActivity(), ImageEditActivity.class);
					intent.putExtra("ImageEditActivity.IMAGE_WIDTH", mSelectedImageDetailRow.getMaxImageWidth());
					intent.putExtra("ImageEditActivity.IMAGE_HEIGHT", mSelectedImageDetailRow.getMaxImageHeight());
					intent.putExtra("ImageEditActivity.EDIT_DEFAULT", mSelectedImageDetailRow.getEditDefault());
        			DashfaceApplication.getInstance().setImageTransferString(logoRow.getBase64StringFromImage());
					startActivityForResult(intent, 111);
					return;
				}
			}
			
			// Otherwise the image is shown full screen through the same transfer string.
			Intent intent = new Intent();
        	intent.setClass(this.getActivity(), FullScreenImageActivity.class);
        	    DashfaceApplication.getInstance().setImageTransferString(((ImageDetailRow)v).getBase64StringFromImage());
	        startActivity(intent);
        } else if (v instanceof BinaryDetailRow) {
        	//docs could be downloaded if we have internet connection and meta object exists
        	BinaryDetailRow binRow = (BinaryDetailRow)v;
        	// Cached or uploading files open from their local path.
        	if (binRow.getBinaryFileModel().getStatus() == BinaryFileModel.Status.Cached || binRow.getBinaryFileModel().getStatus() == BinaryFileModel.Status.Uploading) {
        		Util.openFile(this.getActivity(), new File(binRow.getBinaryFileModel().getLocalPath()));
        	}
        	else {
				// Check, ob wir gerade einen Download durchführen
				if (mMetaObject.getIsNew() || binRow.getBinaryFileModel().getTransferStatus() == BinaryFileModel.TransferStatus.Working) {
                    // New objects and files already being transferred start no second download.
                    return;
                }

                // a source path with scheme and host is loaded by the download manager, otherwise the download service is used
				Uri uri = null;
				try {
					uri = Uri.parse(binRow.getSourcePathFieldValue());
				} catch (Exception e) {
					// no valid uri, the download service is used
				}
                binRow.setFileState(FileState.DOWNLOADING);
				// A path with scheme and host is fetched by the system DownloadManager, whose id
				// is kept for downloadCompleted; anything else is loaded by BinaryDownloadService.
				if (uri == null || uri.getScheme() == null || uri.getHost() == null) {

					// Manuelle Service Nutzung

					binRow.getBinaryFileModel().setTransferStatus(BinaryFileModel.TransferStatus.Working);
                    binRow.getBinaryFileModel().setStatus(BinaryFileModel.Status.Downloading);
					BinaryDownloadService downloadService = new BinaryDownloadService(this.getActivity(), binRow.getBinaryFileModel());
					downloadService.setShowNotification(true);
					downloadService.setProgressListener(binRow);
					downloadService.load();
				} else {
					binRow.setDownloadID(Util.downloadFile(getActivity(), binRow.getSourcePathFieldValue(), binRow.getTitle(), binRow.getFileName(), true));
					binRow.trackDownload();
				}
        	}
		}
    } 

    /**
     * Ignores clicks until 300 ms after the previous one, so a fast double tap opens a view only
     * once.
     */
    private final View.OnClickListener mItemClickHandler = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// ignore further clicks until the delay has passed
    		if (!mViewIsReady) 
    			return;
    		
    		mViewIsReady = false;
	    	selectItem(v);

			new Handler().postDelayed(() -> mViewIsReady = true, 300);

    		return;
    	}
    };
	
    private final View.OnLongClickListener mItemLongClickHandler = new View.OnLongClickListener() {
    	@Override
    	public boolean onLongClick(View v) {
    		// The dialog offers delete only for an optional reference that is set, and detail when
    		// the referenced object is loaded.
    		if (v instanceof ReferenceDetailRow) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false)
                	.setNegativeButton(android.R.string.cancel, (_dialog, _id) -> _dialog.cancel());

    			ReferenceDetailRow rref = (ReferenceDetailRow)v;    			    			
    			
				if (!rref.isRequired() && rref.hasRef()) {
					// Deleting sends an empty selection to completedWithSelections, which clears
					// the row and all rows that depend on it.
					builder.setPositiveButton(R.string.delete, (_dialog, _id) ->
                   		completedWithSelections(new ArrayList<MetaObjectModel>(), rref.getSearchRef(), false, null));
				}
    			
    			if (rref.hasRef()) {
	    			// Handle View
	    			if (rref.getReferencedObject() != null) {
						builder.setNeutralButton(R.string.detail, (_dialog, _id) -> {

							// Detail View holen
							if (rref.hasRef() && rref.getReferencedObject() != null) {
								MetaViewModel childViewModel = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(), rref.getReferenceObjectId(), ViewType.DETAIL, ViewType.DETAIL_WITH_LIST);

								if (childViewModel != null) {

									// Handle View
									MetaViewDetailViewFragment subDetail;

									// Unsaved edits are snapshotted before the detail view
									// replaces this one, and the row becomes the referenced
									// object's change delegate so later changes update it.
									temporaryChangedFields = getChangedFields();

									if (childViewModel.getViewType() == ViewType.DETAIL) {
										subDetail = new MetaViewDetailViewFragment();
									} else {
										subDetail = new DetailListMetaViewFragment();
									}


									subDetail.setMetaViewModel(childViewModel);
									subDetail.setMetaObject(rref.getReferencedObject());
									rref.getReferencedObject().setChangeDelegate(rref);
									mApplication.getCoreModel().getMasterActivityManager().replaceFragment(MetaViewDetailViewFragment.this, subDetail, true); // Activity auf Detail Fragment legen
								}
							}
						});
	    			}
    			}
    			
    			AlertDialog diag = builder.create();
    			diag.show();
    		} else if (v instanceof TextDetailRow || v instanceof ImageDetailRow) {
    			// Text and image rows offer delete only when they are optional and writable;
    			// clearing is reported like any other change.
    			DetailRow row = (DetailRow)v;
    			
    			boolean hasDelete = true;
    			
    			if (row instanceof TextDetailRow) {
    				TextDetailRow tRow = (TextDetailRow)row;
	    			hasDelete = hasDelete && (tRow.getEditable() == 1);
    			}
    			else if (row instanceof ImageDetailRow) {
    				ImageDetailRow iRow = (ImageDetailRow)row;
    				hasDelete = hasDelete && (!iRow.isReadonly());
    			}
    			
    			if (!row.isRequired() && hasDelete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false)
                    	.setNegativeButton(android.R.string.cancel, (_dialog, _id) -> _dialog.cancel())
                    	.setPositiveButton(R.string.delete, (_dialog, _id) -> {
                            if (row instanceof TextDetailRow) {
                                ((TextDetailRow) row).setDetailText("");
                            } else {
                                ((ImageDetailRow) row).setImageFromBase64("");
                            }

                            scriptChangedValue(row, "");
                        });
			        AlertDialog alert = builder.create();
			        alert.show();
    			}
    		} 
    		return true;
    	}
    };
    
   private final DialogInterface.OnClickListener mDialogButtonClickHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// The tapped index picks an option; an index outside the list changes nothing and
        	// leaves the dialog open.
        	boolean changeWasPerformed = false;

        	if (mCurrentMetaFieldOptions != null) {
				if (mCurrentMetaFieldOptions.size() > which) {
					mSelectedTextRow.setDetailText(mCurrentMetaFieldOptions.get(which).getValue());
					changeWasPerformed = true;
				}
			}

        	if (changeWasPerformed) {
				// The dialog closes only after a real change, which is then reported.
				dialog.dismiss();

				scriptChangedValue(mSelectedTextRow, mSelectedTextRow.getDetailText());
			}
        }
    }; 
	
    private void removeDialog(int dialogId) {
	}
	
    private void showDialog(int dialogId) {
    	// Without a date only dialogs that need none may be shown.
    	showDialog(dialogId, null);
	}
    
    private void showDialog(int dialogId, Calendar dateTime) {
    	// DATE, TIME and DATETIME read the given date, so callers must pass one for them.
    	FragmentActivity context = this.getActivity();
    	
    	switch (dialogId) {
    	case DATE_DIALOG_ID:
		    DatePickerDialog datePicker;
		    int mDay;
		    int mMonth;
		    int mYear;
		    // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
		    mDay = dateTime.get(Calendar.DAY_OF_MONTH);
            mMonth = dateTime.get(Calendar.MONTH);
            mYear = dateTime.get(Calendar.YEAR);

            datePicker = new DatePickerDialog(context, 
            		(view, year, monthOfYear, dayOfMonth) -> {
				Calendar cal = Calendar.getInstance();
				// The picked day is set into the current time, and only the date part reaches the
				// text.
				cal.set(year, monthOfYear, dayOfMonth);
				TextDetailRow row = mSelectedTextRow;
				if (row == null) {
					return;
				}

				row.setDetailText(Util.stringFromDate(cal, (String) getText(R.string.date_format)));

				// Plausibility is checked before the change is reported, so save visibility
				// follows the new dates.
				validateAppointmentPlausibility();

				scriptChangedValue(mSelectedTextRow, mSelectedTextRow.getDetailText());
			}, mYear, mMonth, mDay);
            
            datePicker.show();
            break;
    	case TEXT_DIALOG_ID:
			// A text dialog needs the row's field for the number keyboard and maximum length, so
			// unmapped rows open none.
			String field = getFieldNameForRow(mSelectedTextRow);

    		if (field == null) return;
    		
    		DataTemplateFieldModel fieldModel = mDataTemplateModel.getDataTemplateFields().get(field);


            IKeyDownListener scriptingListener = null;
            if (mMetaViewModel.hasScriptForKey("onKeyDown")) {
            	final String fieldname = field;
            	final ScriptingContainer container = scriptingContainer;
                // With an onKeyDown script every key press in the dialog is forwarded with the row
                // id and field name.
                scriptingListener = (full, key, keyCode) -> container.onKeyDown(full, key, keyCode, mSelectedTextRow.getRowId(), fieldname);
			}

    		// The dialog uses the number keyboard for NUMBER fields, a single line when the row
    		// shows one detail line, and the field's maximum length.
    		mTextDialog = new TextDialog(context, (dialog, detailText) -> {
				mSelectedTextRow.setDetailTextPlain(detailText);
				mTextDialog.dismiss();
				scriptChangedValue(mSelectedTextRow, detailText);
			}, scriptingListener, mText, mDetailText, fieldModel.getFieldType() == FieldType.NUMBER, true, mSelectedTextRow.getNumberOfDetailTextLines() == 1,
                    fieldModel.getMaxLength());
			mTextDialog.show();

            break;
    	case LIST_DIALOG_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(mText);
            CharSequence[] itemArray = new CharSequence[0];

			// The current value is preselected by matching display text, and -1 leaves nothing
			// checked.
			int checkedItem = -1;
			if (mCurrentMetaFieldOptions != null) {
				itemArray = new CharSequence[mCurrentMetaFieldOptions.size()];
				for (int i=0; i < mCurrentMetaFieldOptions.size(); i++) {
					itemArray[i] = mCurrentMetaFieldOptions.get(i).getValue();
					if (itemArray[i].equals(mDetailText)) {
						checkedItem = i;
					}
				}
			}

            builder.setSingleChoiceItems(itemArray, checkedItem, mDialogButtonClickHandler); // Does not dismiss on action
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();

			break;
    	case GEOLOCATION_DIALOG_ID:
    		LocationUtils.openLocationExternal(getActivity(), mSelectedTextRow.getDetailText());
    		break;
    	case DATETIME_DIALOG_ID: {

			// The combined picker starts at the given date in 24-hour mode and writes back in the
			// localized date-time format.
			DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(context, cal -> {
				mSelectedTextRow.setDetailText(Util.stringFromDate(cal, (String) getText(R.string.last_update_date_format)));
				validateAppointmentPlausibility();
				scriptChangedValue(mSelectedTextRow, mSelectedTextRow.getDetailText());
			});
			dateTimePickerDialog.setIs24HourView();
			dateTimePickerDialog.updateDateTime(dateTime);
			dateTimePickerDialog.show();
		}
		break;
    	case TIME_DIALOG_ID: {
    		int mHour, mMinute;
    		mHour = dateTime.get(Calendar.HOUR_OF_DAY);
            mMinute = dateTime.get(Calendar.MINUTE);
            // Seconds are set to zero and the result is written as HH:mm.
            TimePickerDialog timePicker = new TimePickerDialog(context, (view, hourOfDay, minute) -> {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);
				mSelectedTextRow.setDetailText(Util.stringFromDate(cal, "HH:mm"));
				validateAppointmentPlausibility();
				scriptChangedValue(mSelectedTextRow, mSelectedTextRow.getDetailText());
			}, mHour, mMinute, true);
            timePicker.show();
    		break;
    	}
    	}
    }
    	
    /**
     * Called when the save service has finished
     */
    void saveTaskDidCompleteWithResult(SaveResult mSaveResult) {
    	// Handles the result of a save, on success or failure.
    	if (mSaveResult != null && mSaveResult.getSucceed()) {
        	if (!isAptSave) {
	    		// A successful non-APT save ends the first view, drops the collected field values
	    		// and either leaves the view, reloads it, or notifies the change delegate and
	    		// reload handler.
	    		mMetaObject.setIsFirstView(false); // the meta object has to be pushed to the server at first save view only

	    		this.m_saveFieldDict = null;

	    		// Objects opened to be edited once leave the view right after a save that needs no
	    		// reload.
	    		if (mMetaObject.isPopOnFinishEditing() && (!mSaveResult.getNeedsReload())) {
                    mApplication.getRootActivity().onBackPressed();
                    mMetaObject.setPopOnFinishEditing(false);
                    return;
                }
	        	
	    		// Wenn neue Daten erst nach einem Reload da sind, wird der Save-Vorgang in der View damit beendet
	        	if (mSaveResult.getNeedsReload()) {
	        		// When the server only delivers new data after a reload, edit mode is not
	        		// reopened and known reference rows are forgotten so they are rebuilt.
	        		this.setPerformReload(true);
	        		restrictOpenInEditMode = true;

	        		if (this.searchRefDict != null) {
	        			this.searchRefDict.clear();
	        		}

					isSaving = false;
					refreshOptionsMenu();

		            if (this.scriptingContainer != null) {
						// The script gets the stored fields as a Base64-encoded JSON object and
						// the reload flag; it reloads through onSaveFinishedScriptingCompleted,
						// while without a script the view reloads directly.
						this.scriptingContainer.onSaveFinished(true, Base64.encodeBytes(new JSONObject(mMetaObject.getFields()).toString().getBytes()), true);
					} else {
						reloadView();
	            	}
	        	} else {
					if (mMetaObject.getChangeDelegate() != null) {
						// let the change delegate know that the object has been changed
						mMetaObject.getChangeDelegate().objectHasChanged(mMetaObject);
					}
	        		
	        		if (mMetaObject.getReloadRequiredHandler() != null) {
		            	mMetaObject.getReloadRequiredHandler().reloadLastSearch();
		            }
	        		
	        		isSaving = false;
	        		refreshOptionsMenu();
	        	}
	        	
	        	this.isAptSave = false;
				if (mScriptingSetFieldDict != null) {
					mScriptingSetFieldDict.clear();
				}

				// A successful save may start an immediate upload of pending sync jobs.
				SyncJobUtil.triggerInstantUploadIfRequired(getContext(), mCoreModel);

            	// Do Create follows create
	        	if (mCreateFollowsCreate) {
	        		// Resets the object to a new one for the next entry.
	        		createNewAfterSave();
	        	}
        	}
        	
        	this.isAptSave = false;

        	// on a reload the script was already informed above
			if (!mSaveResult.getNeedsReload()) {
				// After a reload the script was already informed above, so only saves without
				// reload report here.
				if (this.scriptingContainer != null) {
					this.scriptingContainer.onSaveFinished(mSaveResult.getSucceed(),
							Base64.encodeBytes(new JSONObject(mMetaObject.getFields()).toString().getBytes()));
				}
			}
        } else {
        	// A failed save returns to edit mode so the user keeps the changes, and the error
        	// message from the result is shown.
        	this.isAptSave = false;
			isSaving = false;
        	this.setEditing(true);
        	refreshOptionsMenu();
        	
        	// If an error occured, alert user
        	if (this.getActivity() == null) {
        		return;
        	}

			Context themeWrapper = new ContextThemeWrapper(getActivity(), Theme.AlertDialogTheme());
        	AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        	builder.setTitle(R.string.error_header)
	        	.setMessage(String.format((String)this.getActivity().getText(R.string.error_body),mSaveResult.getMessage()))
	        	.setCancelable(false)
		    	.setNegativeButton(android.R.string.ok, (_dialog, _id) -> _dialog.cancel());
	        AlertDialog alert = builder.create();
	        alert.show();

			if (this.scriptingContainer != null) {
				this.scriptingContainer.onSaveFinished(false, Base64.encodeBytes(new JSONObject(mMetaObject.getFields()).toString().getBytes()));
			}
        }
    }
    
    @Override
    public void handleBarcodeResult(IntentResult scanResult) {
    	// The scanned text replaces the row's value and is reported like a typed change.
    	mSelectedTextRow.setDetailText(scanResult.getContents());

		scriptChangedValue(mSelectedTextRow, mSelectedTextRow.getDetailText());
    }    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Only the image editor's request with an OK result is handled; the edited image comes
    	// back through the application's transfer string.
    	if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
    		mSelectedImageDetailRow.setImageFromBase64(DashfaceApplication.getInstance().getImageTransferString());

			if (scriptingContainer != null
					&& mMetaViewModel.hasScriptForKey("onFieldChanged")) {
				String fieldname = "";
				// Unmapped image rows are reported with an empty field name.
				if (mFieldRowMapping.containsValue(mSelectedImageDetailRow)) {
					fieldname = (String)Util.getKeyFromValue(mFieldRowMapping, mSelectedImageDetailRow);
				}

				scriptingContainer.onFieldChanged(mSelectedImageDetailRow.getRowId(), fieldname, DashfaceApplication.getInstance().getImageTransferString());
			}
    	}
    	
    }
    
    public boolean wasPreviouslySelected(MetaObjectModel metaObject, String parentName) {
    	boolean wasSet = false;
    	
    	// True only when the row for this parent name references an object whose key-field value
    	// equals the given object's; false for unknown or empty rows.
    	if (searchRefDict != null && searchRefDict.containsKey(parentName)) {
	    	final ReferenceDetailRow rRow = searchRefDict.get(parentName);
	    	if (rRow != null && rRow.getReferencedObject() != null) {
		    	DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(rRow.getReferenceObjectId());
				DataTemplateFieldModel keyField = rModel.getKeyField();
				if (keyField != null) {
					String savedKey = rRow.getReferencedObject().getFields().get(keyField.getName());
					String metaObjectKey = metaObject.getFields().get(keyField.getName());
					wasSet = savedKey != null && savedKey.equals(metaObjectKey);
				}
	    	}
    	}
    	
    	return wasSet;
    }
    
	/**
	 * Detail views keep no list, so nothing counts as already selected.
	 */
	public boolean isAlreadyInList(MetaObjectModel metaObject, String parentName, boolean isMultiSelect) {
		// This doesn't do anything for Detail Views
		return false;
	}
    
	public void completedWithSelections(List<MetaObjectModel> returnedObjects, String mParentName, boolean isAPTSave, IWorkFinishedHandler handler) {
    	// Takes the first returned object as the reference, or clears it for an empty list; rows
    	// depending on this one are reset, recursively, and their editability recomputed.
    	if (returnedObjects != null && searchRefDict.containsKey(mParentName)) {
    		
	    	final ReferenceDetailRow rRow = searchRefDict.get(mParentName);

			rRow.setText(rRow.getHiddenText());
			rRow.setDetailText(rRow.getHiddenDetailText());

    		DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(rRow.getReferenceObjectId());
    		
    		List<ReferenceDetailRow> rowsToModify = new ArrayList<ReferenceDetailRow>();
			this.resetDependingRows(rRow.getReferenceField(), rowsToModify);
	    	
	    	// if there is no selected object we tell the refRow that no link exists
    		if (returnedObjects.size() == 0) {
		        rRow.setHasRef(false);
		        rRow.setReferencedObject(null);

		        replaceTextDetailRowFields(rRow, rModel, new HashMap<String, String>());

		        if (scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
		        	scriptingContainer.onFieldChanged(rRow.getRowId(), rRow.getReferenceField(), "");
		        }

		    } else {
		    	// If the row should use an inline search, update its last searched value representation
		    	if (rRow.isUseInlineSearch()) {
		    		rRow.setHasMultipleResults(false);
		    		rRow.setAccessoryType(UITableViewCellAccessoryType.ACCEPT);
		    	}
		    	
		    	MetaObjectModel modelObject = returnedObjects.get(0);
		    	rRow.setHasRef(true);
		    	rRow.setReferencedObject(modelObject);
		    	
		    	replaceTextDetailRowFields(rRow, rModel, modelObject.getFields());

				String savedKey = "";
				// The key sent to the script is the referenced object's key value, or empty when
				// the template cannot be read.
				if (rRow.hasRef()) {
					try {
						rModel = mCoreModel.getDataTemplatesByKey().get(rRow.getReferenceObjectId());
						savedKey = rRow.getReferencedObject().getFields().get(rModel.getKeyField().getName());
					} catch (Exception e) {
					}
				}

		    	if (scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
		    		scriptingContainer.onFieldChanged(rRow.getRowId(), rRow.getReferenceField(), savedKey);
		    	}
		    }
	    	
	    	for (ReferenceDetailRow dRow : rowsToModify) {
	    		// Depending rows stay read-only after a reference was removed.
	    		boolean isEditable = returnedObjects.size() > 0 && dRow.getAreAllDependingRowsSet(searchRefDict);
	    		dRow.setEditable(isEditable ? 1 : 0);
	    		dRow.setEditingStyle(mEditing);
	    	}

			if (checkRequiredRowsSetOnFieldChange) {
				checkAllRequiredRowsSet();
			}

		}
    	
    	// The handler runs even when the row was not found, so the caller's follow-up work always
    	// continues.
    	if (handler != null) { // After scripting has finished and the row information is updated, removeSelections are handled
    		handler.workFinished();
    	}
		return;
    }

    private void resetDependingRows(String mfieldName, List<ReferenceDetailRow> dependingRows) {
		// Clears every row that depends on the given field and recurses with that row's own field,
		// so clearing A also clears B depending on A and C depending on B.
		for (String rowId : searchRefDict.keySet()) {				
			ReferenceDetailRow dRow = searchRefDict.get(rowId);
			
			if (dRow.getDependingFields().contains(mfieldName)) {	
				dRow.setReferencedObject(null);
				dRow.setHasRef(false);
				dRow.setDetailText(dRow.getHiddenDetailText());
				dRow.setText(dRow.getHiddenText());

				DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(dRow.getReferenceObjectId());
				replaceTextDetailRowFields(dRow, rModel, new HashMap<String, String>());

				if (!dependingRows.contains(dRow)) {
					dependingRows.add(dRow);
				}
				
				if (scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
					scriptingContainer.onFieldChanged(dRow.getRowId(), dRow.getReferenceField(), "");
				}
				
				resetDependingRows(dRow.getReferenceField(), dependingRows);
			}
		}
	}

	@Override
	public void searchRequested(String searchString, final ReferenceDetailRow from) {
		from.setLastSearchString(searchString);
		
        MetaViewModel childViewId = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(), from.getReferenceObjectId(), 
        		ViewType.SELECTLIST, ViewType.SELECTLISTMULTI, ViewType.SEARCHSELECT, ViewType.SEARCHSELECTMULTI);
        
        final String mChildSelectListViewId = childViewId != null ? childViewId.getMetaViewId() : "00000000-0000-0000-0000-000000000000";
        
        String mainObjectKey = this.mCoreModel.getMetaObjectSearchKey(mMetaObject, this.mMetaViewModel.getMetaObjectId());
    	// The map keeps insertion order: depending field values first, then the search text under
    	// the empty key, then the main object's key under "filter" and under its key field.
    	Map<String, String> searchMap = new LinkedHashMap<String, String>();

		// This search was triggered from a reference field that depends on a other reference field
		// so we must add the reference fields in order to transmit it to the backend
		if (from.hasDependingFields()) {
    		// Depending values are added only when the row declares depending fields.
    		setSearchDictionary(searchMap, from);
    	}

    	searchMap.put("", searchString);
    	searchMap.put("filter", mainObjectKey);
    	searchMap.put(mCoreModel.getMetaObjectKeyField(this.mMetaViewModel.getMetaObjectId()), mainObjectKey); // if we link to the key field of the main object
    	
    	SearchService search = new SearchService(getActivity(), searchMap, from.getReferenceObjectId(), mChildSelectListViewId, from.getSearchRef(), 1, false);
    	search.setShowWaitDialog(false);
    	
    	search.setSearchCompletedCallback((results, succeeded, resultCount) -> {

		    DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(from.getReferenceObjectId());
			MetaObjectModel modelObject;
			String savedKey = "";

			if (results == null || results.size() == 0) {
				// no result found, inform the row
				from.setText(from.getHiddenText());
				// No result resets the row, shows the remove accessory, tells the script the field
				// is empty and updates depending rows.
				from.setDetailText(from.getHiddenDetailText());
				from.setHasRef(false);
				from.setReferencedObject(null);
				from.setAccessoryType(UITableViewCellAccessoryType.REMOVE);
				from.loadIcon("");
				replaceTextDetailRowFields(from, rModel, new HashMap<String, String>());

				if (scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
					scriptingContainer.onFieldChanged(from.getRowId(), from.getReferenceField(), "");
				}

				checkRowsDependingFrom(from);

				searchReferenceExecuteTask();

				return;
			}

			// update the representation of the last searched value
			from.setHasMultipleResults(resultCount > 1);
			// Several results show a disclosure indicator leading to the select view, and a single
			// one shows an accept mark.
			if (from.getHasMultipleResults()) {
				from.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
			} else {
				from.setAccessoryType(UITableViewCellAccessoryType.ACCEPT);
			}

			if (resultCount > 0) {
					MetaViewModel metaViewModel = mCoreModel.getFirstChildMetaView(mMetaViewModel.getMetaViewId(),
							from.getReferenceObjectId(), ViewType.SELECTLIST, ViewType.SEARCHSELECT, ViewType.EXTSEARCHSELECT);

					if (metaViewModel != null) {
						mCoreModel.saveSearchResult(results, metaViewModel.getMetaViewId());
					}

					modelObject = results.get(0);

					from.setEditable(from.getAreAllDependingRowsSet(searchRefDict) ? 1 : 0);

					// The first result is taken when it is the only one or when the select view
					// does not save automatically.
					if (resultCount == 1 || metaViewModel != null && !metaViewModel.isSelectAutoSave()) {
						from.setReferencedObject(modelObject);
						from.setText(from.getHiddenText());
						from.setDetailText(from.getHiddenDetailText());
						from.setHasRef(true);

						replaceTextDetailRowFields(from, rModel, from.getReferencedObject().getFields());

						DataTemplateModel linkedModel;
						try {
							linkedModel = rModel;
							savedKey = from.getReferencedObject().getFields().get(linkedModel.getKeyField().getName());
						} catch (Exception e) {
						}

						if (resultCount == 1) {
							checkRowsDependingFrom(from);
						}

						if (scriptingContainer != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
							scriptingContainer.onFieldChanged(from.getRowId(), from.getReferenceField(), savedKey);
						}
					}

					from.setRowAction(RowActionType.SETREF);

					if (mEditing) {
						from.setEditingStyle(true);

						// with several results the select view is opened to choose one
						if (from.getHasMultipleResults() && this.isVisible()) {
							// While editing, several results open the select view at once,
							// provided the fragment is visible.
							selectItem(from);
						}
					}

			}
    	});
    	
    	search.search();
    }

	private void setSearchDictionary(Map<String, String> searchMap, ReferenceDetailRow from) {
        // For every field the row depends on and the object has, the value comes from a reference
        // row's referenced key if one holds that field, or else from the matching row's text
        // converted to wire form.
        for (String searchField : from.getDependingFields()) {

        	// comparison strings, to be used later in the actual search
        	for (String dependingOn : mMetaObject.getFields().keySet()) {
        		if (!dependingOn.equals(searchField)) continue;
        		
        		// Only add the reference keyField when we depend on it 
        		boolean wasAddedFromReference = false;        		
        		for (String uuid : searchRefDict.keySet()) {
        			ReferenceDetailRow searchRefRow = searchRefDict.get(uuid);
        			
    				if (!searchRefRow.getReferenceField().equals(dependingOn)) {
    					continue;
    				}

    				DataTemplateModel rModel = mCoreModel.getDataTemplatesByKey().get(searchRefRow.getReferenceObjectId());
    				
					if (rModel != null) {
						for (DataTemplateFieldModel rField : rModel.getDataTemplateFields().values()) {
							if (rField.getIsKeyField() && searchRefRow.getReferencedObject() != null) {
								searchMap.put(dependingOn, searchRefRow.getReferencedObject().getFields().get(rField.getName()));
	    						wasAddedFromReference = true;
								break;
							}
						}
					}
        		}
        		
        		if (!wasAddedFromReference) {
	    			// search row with the field name and check for detail text
					DetailRow row = this.getRowForKey(searchField);
					DataTemplateFieldModel fieldModel = mDataTemplateModel.getDataTemplateFields().get(searchField);
					if (row == null) {
						continue;
					}

	    			
	    			if (row instanceof TextDetailRow && !(row instanceof ReferenceDetailRow)) {
	    				TextDetailRow textRow = (TextDetailRow)row;
	    				String fieldValue = textRow.getDetailText().trim();

	    				// Selects send the key of the option whose display text matches; without a
	    				// match nothing is added.
	    				if (fieldModel.getFieldType() == FieldType.SELECT) {
	    					for (MetaFieldOption option : fieldModel.getMetaFieldOptions().values()) {
	    						if (option.getValue().equals(fieldValue)) {
	    							fieldValue = option.getKey();
	    							searchMap.put(searchField, fieldValue);
	    							break;
	    						}
	    					}
	    				}  else if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE
                                || fieldModel.getFieldType() == FieldType.APPOINTMENT_START
                                || fieldModel.getFieldType() == FieldType.APPOINTMENT_END
                                || fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATETIME) {

							// DATE goes from the dd_MM_yyyy resource format to MM/dd/yyyy, and
							// other date-time types to MM/dd/yyyy HH:mm:ss.
							if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE) {
	    						Calendar cal = Util.dateFromString(fieldValue, (String) getText(R.string.dd_MM_yyyy));
	    						fieldValue = Util.stringFromDate(cal, "MM/dd/yyyy");
							} else {
	    						Calendar cal = Util.dateFromString(fieldValue, (String) getText(R.string.date_time_format));
	    						fieldValue = Util.stringFromDate(cal, "MM/dd/yyyy HH:mm:ss");
							}
							searchMap.put(searchField, fieldValue);
	    				} else if (fieldModel.isUsingIsoDateStringFormat()) {
							// DATEOFFSET is read in the localized date format and, by way of an
							// ISO string in the local zone, ends up as MM/dd/yyyy.
							if (fieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATEOFFSET) {
								fieldValue = LocalDate.parse(fieldValue, DateTimeFormatter.ofPattern(mApplication.getString(R.string.date_format)))
										.atStartOfDay().atZone(ZoneId.systemDefault())
										.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

								fieldValue = ZonedDateTime.parse(fieldValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
										.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
							} else {
								Calendar cal = Util.dateFromString(fieldValue, (String) getText(R.string.date_time_format));
								fieldValue = Util.stringFromDate(cal, "MM/dd/yyyy HH:mm:ss");
							}
							searchMap.put(searchField, fieldValue);
	    				} else {
	    					searchMap.put(searchField, fieldValue);
	    				}
	    			}
        		}
            	// Field names are unique keys, so the inner loop stops after the one match.
            	break;
        	}
        }
	}

	@Override
	public void reachabilityChanged(boolean isNetworkReachable) {
		// Rows are updated only while visible; the script learns the new network state in any
		// case.
		if (isVisible()) {
			updateEditingMode();
		}

		if (this.scriptingContainer != null) {
			this.scriptingContainer.onNetworkStateChanged(mCoreModel.isNetworkConnected());
		}
	}

	public void downloadCompleted() {
		System.out.println("download fertig");

		// Checks each row still marked as downloading against the system DownloadManager.
		if (mDownloadRows == null) {
			return;
		}

		for (BinaryDetailRow row : mDownloadRows) {
			if (row.getFileState() != FileState.DOWNLOADING) {
				continue;
			}

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(row.getDownloadID());

			Cursor c = Util.getDownloadManagerInstance().query(query);

			// An unknown download id gives no cursor, and the file is marked missing.
			if (c == null) {
				row.setFileState(FileState.MISSING);
			} else {
				c.moveToFirst();
				// A successful download marks the file cached and keeps its local URI.
				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == (DownloadManager.STATUS_SUCCESSFUL)) {
					row.setFileState(FileState.CACHED);
					row.setLocalUri(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
				} else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == (DownloadManager.STATUS_FAILED)) {
					// show the reason of the failed download
					row.setFileState(FileState.REQUESTED);
					// A failed download goes back to requested, and the numeric failure reason is
					// shown in a toast.
					Toast.makeText(getActivity(), String.valueOf(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))), Toast.LENGTH_LONG)
							.show();
				} else {
					Log.d("download", String.valueOf(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))));
				}
				c.close();
			}
		}
	}

	//region Interfaces
	@Override
	public void setFieldValue(String fieldName, String fieldValue, boolean formatStringToDate) {
		// With formatStringToDate the value is epoch milliseconds: the script map stores it as
		// MM/dd/yyyy HH:mm:ss in the local zone, and setRowValue shows it in the row's display
		// format.
		DataTemplateFieldModel dataTemplateFieldModel =  mDataTemplateModel.getDataTemplateFields().get(fieldName);
		if (formatStringToDate) {

			String dateString = Util.dateStringFromEpoch(Long.parseLong(fieldValue), "MM/dd/yyyy HH:mm:ss", TimeZone.getDefault());
			mScriptingSetFieldDict.put(fieldName, dateString);
			setRowValue(fieldName, fieldValue, null, true);
		} else {

			// Text longer than the field's maximum length is cut, so maximum 5 turns "abcdefg"
			// into "abcde"; a null value is stored as an empty string.
			if (fieldValue != null && (dataTemplateFieldModel != null && dataTemplateFieldModel.getMaxLength() > 0) && fieldValue.length() > dataTemplateFieldModel.getMaxLength()) {
				fieldValue = fieldValue.substring(0, dataTemplateFieldModel.getMaxLength());
			}
			// set fields for the saved fields for the object
			if (fieldValue != null) {
				mScriptingSetFieldDict.put(fieldName,fieldValue);
			} else {
				mScriptingSetFieldDict.put(fieldName,"");
			}
			setRowValue(fieldName, fieldValue, null, false);
		}
	}

	/**
	 * Finds the row by field name or row id and updates it according to its type; unknown keys
	 * change nothing.
	 */
	@Override
	public void setRowValue(String uuid, String newValue, Map<String, Object> options, boolean formatStringToDate) {
		DetailRow cRow = this.getRowForKey(uuid);

		if (cRow != null) {
			if (cRow instanceof TextDetailRow && !(cRow instanceof ReferenceDetailRow)) {
				TextDetailRow tRow = (TextDetailRow)cRow;

				String field = getFieldNameForRow(tRow);

				// Text values are cut to the field's maximum length and, when requested, turned
				// from epoch milliseconds into the field's display format: date, HH:mm or
				// date-time.
				if (newValue != null) {
					if (field != null) {
						DataTemplateFieldModel dataTemplateFieldModel = mDataTemplateModel.getDataTemplateFields().get(field);
						if (dataTemplateFieldModel.getMaxLength() > 0 && newValue.length() > dataTemplateFieldModel.getMaxLength()) {
							newValue = newValue.substring(0, dataTemplateFieldModel.getMaxLength());
						}
						if (formatStringToDate) {
							String dateFormat = mApplication.getString(R.string.last_update_date_format);
							if (dataTemplateFieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATE || dataTemplateFieldModel.getFieldType() == DataTemplateFieldModel.FieldType.DATEOFFSET) {
								dateFormat = mApplication.getString(R.string.date_format);
							} else if (dataTemplateFieldModel.getFieldType() == DataTemplateFieldModel.FieldType.TIME) {
								dateFormat = "HH:mm";
							}
							newValue = Util.dateStringFromEpoch(Long.parseLong(newValue), dateFormat, TimeZone.getDefault());
						}
					} else {
						if (formatStringToDate) {
							newValue = Util.dateStringFromEpoch(Long.parseLong(newValue), mApplication.getString(R.string.last_update_date_format), TimeZone.getDefault());
						}

					}
					tRow.setDetailTextPlain(newValue);
				}

				// Options may set detail alignment, text, text color and detail text color.
				if (options != null) {
					if (options.containsKey("detailTextAlignment")) {
						tRow.setDetailTextAlignment((Number) options.get("detailTextAlignment"));
					}

					if (options.containsKey("text")) {
						tRow.setText((String)options.get("text"));
					}

					if (options.containsKey("textColor")) {
						tRow.setTextColor((String)options.get("textColor"));
					}

					if (options.containsKey("detailTextColor")) {
						tRow.setDetailTextColor((String)options.get("detailTextColor"));
					}
				}

				// check if all required rows are set, so the save button can be activated
		    	if (checkRequiredRowsSetOnFieldChange) {
		    		checkAllRequiredRowsSet();
		    	}
		    	
		    	// Only a mapped row with a value is reported to the script.
		    	if (field != null && newValue != null && mMetaViewModel.hasScriptForKey("onFieldChanged")) {
					scriptingContainer.onFieldChanged(tRow.getRowId(), field, newValue);
				}
			} else if (cRow instanceof ReferenceDetailRow) {
				// change called from scripting backend
				// Achtung, ein Suchvorgang ist damit gemeint, kein direktes Einsetzen des Wertes im Detail Text Feld
				ReferenceDetailRow rref = (ReferenceDetailRow)cRow;

				// For references the value is searched, not shown: an empty value clears the
				// reference, any other is queued as a script search.
				if (newValue != null) {
					if (newValue.equals("")) {
						this.completedWithSelections(new ArrayList<MetaObjectModel>(), rref.getSearchRef(), false, null);
					} else {
						Map<String, String> searchCriteria = new HashMap<String, String>();
						searchCriteria.put("", newValue);

						// holds all searches that are to be executed, sequentially
						if (referenceSearchTasks == null) {
							referenceSearchTasks = new ArrayList<SearchService>();
						}

						SearchService search = createReferenceSearch(rref, searchCriteria, true);
						referenceSearchTasks.add(search);
						rref.setHasRef(true);

						// The search starts at once only when the queue was empty; otherwise the
						// running search's callback starts it in turn.
						if (referenceSearchTasks.size() == 1) {
							searchReferenceExecuteTask();
						}
					}
				}

				if (options != null) {
					if (options.containsKey("detailTextAlignment")) {
						rref.setDetailTextAlignment((Number) options.get("detailTextAlignment"));
					}

					if (options.containsKey("text")) {
						rref.setText((String)options.get("text"));
					}

					if (options.containsKey("textColor")) {
						rref.setTextColor((String)options.get("textColor"));
					}

					if (options.containsKey("detailTextColor")) {
						rref.setDetailTextColor((String)options.get("detailTextColor"));
					}
				}
			} else if (cRow instanceof HtmlDetailRow) {
				HtmlDetailRow hRow = (HtmlDetailRow)cRow;
				hRow.setHtmlSource(newValue);
			} else if (cRow instanceof SwitchDetailRow) {
				SwitchDetailRow sRow = (SwitchDetailRow)cRow;
				int value = 0;
				// Accepts "true", "false" or a whole number, which is stored as is.
				switch (newValue) {
				case "true":
					value = 1;
					break;
				case "false":
					value = 0;
					break;
				default:
					value = Integer.parseInt(newValue);
					break;
				}
				sRow.setValue(value);
				
				// Only mapped switches are reported, with an empty field name when the reverse
				// lookup finds none.
				if (mMetaViewModel.hasScriptForKey("onFieldChanged") && mFieldRowMapping.containsValue(sRow)) {
					String field = getFieldNameForRow(sRow);
					if (field == null) {
						field = "";
					}
					
					scriptingContainer.onFieldChanged(sRow.getRowId(), field, newValue);
		 		}
			} else if (cRow instanceof ImageDetailRow) {
				ImageDetailRow iRow = (ImageDetailRow) cRow;
				// Image rows take the value as Base64 data.
				iRow.setImageFromBase64(newValue);
			}
		}
	}

	@Override
	public void setDependingFields(String uuid, List<String> dependingFields) {
		// Only reference rows accept depending fields; their editability and that of rows
		// depending on them are recomputed at once.
		DetailRow cRow = this.getRowForKey(uuid);

		if (cRow instanceof ReferenceDetailRow) {
			ReferenceDetailRow rRow = (ReferenceDetailRow) cRow;
			try {
				rRow.setDependingFields(dependingFields);
			} catch (Exception e) {
				e.printStackTrace();
			}

			rRow.setEditable(rRow.getAreAllDependingRowsSet(searchRefDict) ? 1 : 0);
			rRow.setEditingStyle(mEditing);

			checkRowsDependingFrom(rRow);
		}
	}

	@Override
	public void setSectionText(String uuid, String newText, Map<String, Object> options) {
		for (DetailSection section : this.mSections) {
			// Every section with the given id gets the new title and optional color, alignment and
			// style.
			if (section != null && section.getSectionId() != null && section.getSectionId().equals(uuid)) {
				section.setHeaderTitle(newText);
				if (options != null) {
					if (options.containsKey("textColor")) {
						section.setHeaderTextColor(Util.colorFromHexColor((String) options.get("textColor")));
					}
					if (options.containsKey("textAlignment")) {
						section.setTextAlignment((Number) options.get("textAlignment"));
					}
					if (options.containsKey("textStyle")) {
						section.setTextStyle((Integer) options.get("textStyle"));
					}
				}
			}
		}
	}

	@Override
	public void setMetaFieldOptions(String fieldKey, List<MetaFieldOption> metaFieldOptions) {
		// Script options replace the field's own options for this row in the list dialog and when
		// saving.
		DetailRow row = getRowForKey(fieldKey);
		if (row instanceof TextDetailRow) {
			((TextDetailRow) row).setScriptingFieldOptions(metaFieldOptions);
		}
	}

	@Override
	public void setCanSave(Boolean canSave) {
		// Each script permission refreshes the menu right away.
		this.scriptingSaveEnable = canSave;
		this.refreshOptionsMenu();
	}

	@Override
	public void setCanEdit(Boolean canEdit) {

		this.scriptingAllowsEdit = canEdit;
		this.refreshOptionsMenu();

	}

	@Override
	public void setCanDelete(Boolean canDelete) {

		this.scriptingAllowsDelete = canDelete;
		this.refreshOptionsMenu();
	}

    @Override
    public void triggerSave() {
        // Script-triggered saves run only in edit mode and pass through the same required check as
        // the menu.
        if (mEditing) {
            this.save();
        }
    }

    @Override
    public void triggerEdit() {
        // Editing opens only under the same conditions as the edit menu item.
        if (!mEditing && mEditable && scriptingAllowsEdit) {
            this.openEditMode();
        }
    }

    @Override
    public void triggerDelete() {
        // Shows the same confirmation as the menu, so the user still decides.
        this.delete();
    }

	@Override
	public void highlightRowWithColor(String uuid, String color) {
		DetailRow row = this.getRowForKey(uuid);
		// A color the row cannot convert leaves the row unchanged.
		try {
			row.setBackgroundColor(color);
		} catch (Exception e) {
			// Something went wrong with the color conversion
		}
	}

	@Override
	public void setColumnHeader(String uuid, String columnHeader) {
		// Only header rows of a multi-column row take a column header.
		DetailRow row = this.getRowForKey(uuid);
		if (row == null || !(row instanceof MultiColumnRow)) {
			return;
		}

		MultiColumnRow mcRow = (MultiColumnRow) row;
		if (mcRow.isHeaderRow()) {
			mcRow.setHeaderText(columnHeader);
		}
	}

	@Override
	public void setRowColumns(String metaViewId, String uuid, JSONArray jsonArray) throws JSONException {
		// Each array entry needs a "column" number and may carry "text", "textcolor" and
		// "readonly".
		DetailRow row = this.getRowForKey(uuid);
		if (row == null || !(row instanceof MultiColumnRow)) {
			return;
		}

		MultiColumnRow mcRow = (MultiColumnRow) row;
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject colValue = (JSONObject) jsonArray.get(i);
			int colCount = colValue.getInt("column");

			String text = null;
			String hexColor = null;
			boolean readonly  = false;

			if (colValue.has("text")) {
				text = colValue.getString("text");
			}

			if (colValue.has("textcolor")) {
				hexColor = colValue.getString("textcolor");
			}

			if (colValue.has("readonly")) {
				readonly = colValue.getBoolean("readonly");
			}

			mcRow.formatColumn(colCount, text, hexColor, readonly);
		}
	}

	@Override
	public void highlightCellWithColor(String uuid, int column, String color) {
		// Rows that are missing or not multi-column are ignored.
		DetailRow row = this.getRowForKey(uuid);
		if (row == null || !(row instanceof MultiColumnRow)) {
			return;
		}

		((MultiColumnRow) row).setColumnColor(column, color);
	}

	@Override
	public void setRowDefaultColor(String uuid) {
		// Restores the normal background, removing any highlight.
		DetailRow row = this.getRowForKey(uuid);
		if (row != null) {
			row.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void startBlinkAnimation(String uuid) {
		DetailRow row = this.getRowForKey(uuid);
		if (row != null) {
			row.startBlinkAnimation();
		}
	}

	@Override
	public void animateView() {
		// Spins the whole view once around its center over 2000 ms and keeps the end state.
		RotateAnimation rotate = new RotateAnimation(0, 360, getView().getWidth() / 2, getView().getHeight() / 2);
		rotate.setDuration(2000);
		rotate.setRepeatCount(0);
		rotate.setRepeatMode(Animation.REVERSE);
		rotate.setFillAfter(true);
		getView().setAnimation(rotate);
	}

	@Override
	public void popCurrentView() {
		// Pops this fragment's manager, or the root activity's back stack when there is none;
		// errors on an empty stack are ignored.
		try {
			if (getFragmentManager() != null) {
				getFragmentManager().popBackStackImmediate();
			} else {
				DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStack();
			}
		} catch (Exception ex) {
			// No Fragment to Pop
		}
	}

	@Override
	public void changeRowVisibility(String uuid, boolean isVisible, boolean animated) {
		// Visibility changes apply only while the fragment is visible; the row is flagged and
		// updateEditingMode runs.
		if (!isVisible()) {
			return;
		}

		final DetailRow row = this.getRowForKey(uuid);
		if (row != null) {
			row.setIsInvisibleFromScripting(!isVisible);
			updateEditingMode();
		}
	}

	@Override
	public void changeSectionVisibility(String sectionId, boolean isVisible, boolean animated) {
		// Every section with the given id is flagged, and updateEditingMode runs for each.
		if (!isVisible() || mSections == null) {
			return;
		}

		for (DetailSection section : mSections) {
			if (section != null && section.getSectionId() != null && section.getSectionId().equals(sectionId)) {
				section.setIsInvisibleFromScripting(!isVisible);
				updateEditingMode();
			}
		}
	}

	@Override
	public void setRowEditable(String uuid, boolean isEditable) {
		// Text and reference rows switch editability and restyle for the current mode; switch,
		// HTML and image rows switch their read-only flag.
		final DetailRow row = this.getRowForKey(uuid);
		if (row instanceof TextDetailRow) {
			if (row instanceof ReferenceDetailRow) {
				((ReferenceDetailRow)row).setScriptingAllowsEdit(isEditable);
			}
			
			((TextDetailRow)row).setEditable(isEditable ? 1 : 0);
			row.setEditingStyle(mEditing);
		} else if (row instanceof SwitchDetailRow) {
			((SwitchDetailRow)row).setReadonly(!isEditable);
		} else if (row instanceof HtmlDetailRow) {
			((HtmlDetailRow)row).setReadonly(!isEditable);
		} else if (row instanceof ImageDetailRow) {
			((ImageDetailRow)row).setReadonly(!isEditable);
		}
		
	}

	@Override
	public void scrollToRow(String uuid) {
		// The scroll runs after layout so row positions are known; with offset 0 and a row at top
		// 800 and height 100 the view scrolls to 900, otherwise to the row's top.
		final DetailRow row = this.getRowForKey(uuid);
		if (row == null) {
			return;
		}

		((View)mLinearLayout.getParent()).post(() -> {
			if ((float)((View)mLinearLayout.getParent()).getScrollY() < row.getTop()) {
			    ((View)mLinearLayout.getParent()).scrollTo(0, row.getTop() + row.getHeight());
            } else {
			    ((View)mLinearLayout.getParent()).scrollTo(0, row.getTop());
            }


			updateEditingMode();
        });
	}

	//endregion

	//region ISwitchChangedListener implementation
	@Override
	public void onSwitchValueChanged(SwitchDetailRow switchRow, boolean value) {
		// Switch changes are reported as "true" or "false", with an empty field name for unmapped
		// switches.
		if (mMetaViewModel.hasScriptForKey("onFieldChanged")) {
			String field = getFieldNameForRow(switchRow);
			
			if (field == null) {
				field = "";
			}
			
			scriptingContainer.onFieldChanged(switchRow.getRowId(), field, Boolean.toString(value));
 		}
	}
	//endregion

	//region OnSaveScriptingCompletedListener implementation
		@Override
		public void onSaveScriptCompleted(boolean didCancel) {
			// The onSave script ends here: without cancellation the object is saved, while
			// cancelling returns to edit mode and clears the saving state.
			if (!didCancel) {
				saveChanges();
			} else {
				this.mEditing = true;
				this.isSaving = false;
				refreshOptionsMenu();
			}
		}
	//endregion

	//region OnDeleteScriptingCompletedListener implementation
	@Override
	public void onDeleteScriptCompleted(boolean didCancel) {
		// The onDelete script ends here and deletes only when not cancelled.
		if (!didCancel) {
			this.deleteItem();
		}
    }
	//endregion

	//region OnSaveFinishedScriptingCompletedListener implementation
	@Override
	public void onSaveFinishedScriptingCompleted(boolean willReload) {
		// Reloads only when the onSaveFinished script asks for it.
		if (willReload) {
			reloadView();
		}
	}
	//endregion

	// region IDetailTextChangedListener
	@Override
	public void onDetailTextValueChanged(TextDetailRow textDetailRow, String value) {
		// Typing rechecks required rows and reports the value for mapped rows with a non-empty
		// field name.
		if (checkRequiredRowsSetOnFieldChange) {
    		checkAllRequiredRowsSet();
    	}

		if (mMetaViewModel.hasScriptForKey("onFieldChanged")) {
			String field = getFieldNameForRow(textDetailRow);
			if (field != null && !field.equals("")) {
				scriptingContainer.onFieldChanged(textDetailRow.getRowId(), field, value);
			}
		}
	}
//endregion

	@Override
	public void handleNfcResult(String nfcUUID) {
		// A chip id scanned while the text dialog is open becomes its text; the onRFIDChipScanned
		// script also receives it.
		if (mTextDialog != null && mTextDialog.isShowing() && mTextDialog instanceof TextDialog) {
			((TextDialog) mTextDialog).setText(nfcUUID);
		}

		if (mMetaViewModel.hasScriptForKey("onRFIDChipScanned")) {
			scriptingContainer.onRFIDChipScanned(nfcUUID);
		}
	}

	@Override
	public void selectRow(String uuid) {
		// The click goes through mItemClickHandler, so it is ignored within 300 ms of an earlier
		// click.
		final DetailRow row = this.getRowForKey(uuid);
		if (row != null) {
			row.performClick();
		}
	}

	@Override
	public void setCanPrint(boolean canPrint) {
		this.scriptingAllowsPrint = canPrint;
		refreshOptionsMenu();
	}

	/**
	 * Hook for views with subviews; called after a first build, and does nothing here.
	 */
	protected void loadSubviews() {

	}

	@Override
	public void onViewLoadFinished() {

	}

	/**
	 * Hook for refreshing subviews of a kept view; does nothing here.
	 */
	protected void reloadSubviews() {

	}

	public void setReplaceDetailOnReload(boolean replaceDetailOnReload) {

	}

	@Override
	protected boolean getHasOptions() {

		return true;
	}

	/**
	 * Deletes the object online: a progress dialog appears after 10 ms, the network task runs in
	 * the background, and a confirmed delete informs the views that list the object and leaves
	 * this view.
	 */
	class DeleteTask extends AsyncTask<Void, Integer, Object> {
		
		private final DeleteNetworkTask mDeleteNetworkTask;

        public DeleteTask(Context context, Map<String, String> fields, String metaObjectId) {
			this.mDeleteNetworkTask = new DeleteNetworkTask(mCoreModel, fields, metaObjectId);
		}

		private ProgressDialog mDialog;
		private Handler dialogHandler;
	    private Runnable dialogRunner;
	    
	    /**
	     * When false, a finished delete closes only the dialog.
	     */
	    private boolean execPostAction = true;
	    
	    public void setExecPostAction(boolean execPostAction) {
	    	this.execPostAction = execPostAction;
	    }

		@Override
		protected void onPreExecute() {
			// Created in a runnable so removeCallbacks in onPostExecute can still skip it for
			// deletes that finish within 10 ms.
			dialogRunner = () -> {
				try {
					mDialog = new ProgressDialog(MetaViewDetailViewFragment.this.getActivity());
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(true);
					// Cancelling the dialog cancels the task.
					mDialog.setOnCancelListener(di -> cancel(true));
					
					mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), 
							(di, which) -> cancel(true));
	
					mDialog.setMessage(mDialog.getContext().getText(R.string.deleting_Data));
					mDialog.setIndeterminate(true);
					mDialog.show();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			};
			
			dialogHandler = new Handler();
			dialogHandler.postDelayed(dialogRunner, 10);
		}

		@Override
		protected Object doInBackground(Void... unused) {
			// The network task blocks this background thread until the response arrives.
			mDeleteNetworkTask.start();
			return mDeleteNetworkTask.getResponse();
		}
		
		@Override
		protected void onPostExecute(Object mdata) {
			
			super.onPostExecute(mdata);
			// Stops a dialog that has not appeared yet and closes one that has.
			dialogHandler.removeCallbacks(dialogRunner);
			
			if (mDialog != null) {
				mDialog.dismiss();
			}

			// Follow-up work needs a map response and a successful save result from the delete.
			if (execPostAction && mdata != null && mdata instanceof Map<?,?> && mDeleteNetworkTask.getSaveResult() != null && mDeleteNetworkTask.getSaveResult().getSucceed()) {


				mApplication.setReloadRequired(true);
				if (MetaViewDetailViewFragment.this.mMetaObject.getChangeDelegate() instanceof SearchMetaViewFragment) {
					((SearchMetaViewFragment)MetaViewDetailViewFragment.this.mMetaObject.getChangeDelegate()).reloadLastSearch();
				}

				if (MetaViewDetailViewFragment.this.mMetaObject.getChangeDelegate() instanceof CalendarViewFragment) {
					MetaViewDetailViewFragment.this.mMetaObject.getChangeDelegate().objectHasChanged(MetaViewDetailViewFragment.this.mMetaObject);
				}

				if ( MetaViewDetailViewFragment.this.mApplication.getDelegate() instanceof DetailListMetaViewFragment) {
					((DetailListMetaViewFragment)MetaViewDetailViewFragment.this.mApplication.
							getDelegate()).childObjectDeleted(MetaViewDetailViewFragment.this.mMetaObject);
				}

				// When the deleted object is this one and was opened from a reference row, the row
				// is told it was deleted.
				if (mDeleteNetworkTask.getMetaObjectId().equals(MetaViewDetailViewFragment.this.mMetaObject.getMetaObjectId())
						&& MetaViewDetailViewFragment.this.mMetaObject.getChangeDelegate() instanceof ReferenceDetailRow) {
						// the object was opened as detail of a reference row
						MetaViewDetailViewFragment.this.mMetaObject.setIsDeleted(true);
						MetaViewDetailViewFragment.this.mMetaObject.getChangeDelegate().objectHasChanged(MetaViewDetailViewFragment.this.mMetaObject);
				}
				getFragmentManager().popBackStack();
			}

			
			return;
		}
	}

	/**
	 * Forwards multi-column changes and keystrokes to the script, only when a matching script and
	 * container exist.
	 */
	class FieldChangedListener implements MultiColumnRow.OnFieldChangedListener {
		@Override
		public void onFieldChanged(MultiColumnRow multiColumnRow, DataTemplateFieldModel fieldModel, String value) {
			if (mMetaViewModel.hasScriptForKey("onFieldChanged") && scriptingContainer != null) {
				scriptingContainer.onFieldChanged(multiColumnRow.getRowId(),
						fieldModel.getName(), value);
			}
		}

		@Override
		public void onKeyDown(String fullKey, String internalKey, int keyCode, String fieldKey, String rowId) {
			if (mMetaViewModel.hasScriptForKey("onKeyDown") && scriptingContainer != null) {
				scriptingContainer.onKeyDown(fullKey, internalKey, keyCode, rowId, fieldKey);
			}
		}
	}
}
