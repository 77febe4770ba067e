/*
 * Shows one record in detail together with the lists of its child records, and lets the user open,
 * add, delete and edit list entries. loadSubviews derives a search key from the record and starts
 * one paged search per LIST child view. Each result goes through searchComplete into
 * mSearchResults, and only when every list has reported are the sections built, in
 * compare-sequence order, by addListItemsForChildView and displayRows. Row taps run through
 * selectItem into pushSubviewForSelectedRow, deleteMetaObjectForRow or doAddProcedure, and picks
 * from select views come back through completedWithSelections. These methods and the script hooks
 * near the end rely on each list in mSearchResults being in the same order as the non-header data
 * rows of its section, so a row is turned into an object by counting rows and skipping header
 * rows.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.downloadcenter.DetailActivity;
import de.bralevel.dashface.enums.RowActionType;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.enums.UITableViewCellEditingStyle;
import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.features.save.SaveService;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IWorkFinishedHandler;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaFieldOption;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.SaveNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;
import de.bralevel.dashface.views.DetailSection;
import de.bralevel.dashface.views.FlexibleViewContainer;
import de.bralevel.dashface.views.rows.DetailRow;
import de.bralevel.dashface.views.rows.MultiColumnRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Extends the record detail view. The list state below is keyed either by list view name (results,
 * option mappings, child views) or by list view id (the three scripting maps), so each lookup must
 * use the matching key.
 */
public class DetailListMetaViewFragment extends MetaViewDetailViewFragment {
	/**
	 * Loaded objects per list view name. Each list must stay in the same order as the data rows of
	 * its section, because rows are mapped back to objects by position. loadSubviews creates the
	 * map only if it is absent, so it survives reloads; a first-page result replaces a list, and
	 * later pages append to it.
	 */
	private Map<String, List<MetaObjectModel>> mSearchResults;
	/**
	 * Per list view name, the parent record field that holds that list's semicolon-separated
	 * values. A list with an entry here is treated as an APT list: its objects are dummies built
	 * by checkForListAPTValues, and deleting or adding entries rewrites this parent field instead
	 * of saving child records.
	 */
	private Map<String, String> mMetaOptionMappings;
	/**
	 * Value taken from the parent record by getMetaObjectSearchKey. It filters each list search
	 * and is written into the foreign key fields of new child objects. While it is null or empty,
	 * loadSubviews runs fresh searches; otherwise it redraws from cached results, which is why
	 * reloadView and reloadSubviews clear it.
	 */
	private String mSearchKey;
	/**
	 * LIST child views of the current view, keyed by name, without those placed into a flexible
	 * container. Its size is the number of first-page completions searchComplete waits for before
	 * it builds any section.
	 */
	private Map<String,MetaViewModel> mChildViews;
	/**
	 * Script choices per list view id. They are kept so that the add row built by
	 * addListItemsForChildView picks up the choice again after the sections are rebuilt.
	 */
	private Map<String,Boolean> scriptingCanCreateDict;
	/**
	 * Script choices per list view id and then per primary key value. displayRows reads them on
	 * each rebuild, and a view id mapped to null counts as deletable.
	 */
	private Map<String,Map<String,Boolean>> scriptingCanDeleteDict;
	/**
	 * Script row colours per list view id and then per primary key value, stored as parsed colour
	 * ints. displayRows reapplies them to text rows on each rebuild.
	 */
	private Map<String,Map<String,Integer>> scriptingColorDict;
	/**
	 * Sections created for the lists; getSection searches them by header title. loadSubviews
	 * replaces the list with an empty one, and each addListItemsForChildView run adds its section
	 * again.
	 */
	private List<DetailSection> mSublistSections;
	/**
	 * Set when a child object reports a change, when picks arrive in completedWithSelections, or
	 * when editing changes on an unsaved record. reloadSubviews and saveTaskDidCompleteWithResult
	 * clear it before reloading, so each flagged change triggers one reload.
	 */
	private boolean reloadSubviews = false;
	/**
	 * The show-next row the user tapped; searchComplete removes it once the next page has arrived.
	 */
	private View mMoreView = null;
	/**
	 * Cache id from SearchResult.saveUpdate, handed to storeToOfflineDB in
	 * completedWithSelections. It starts at -1 and changes only on the offline save path.
	 */
	private int savecacheId = -1;

	/**
	 * Counts first-page completions since loadSubviews reset it. Sections are built only when it
	 * equals mChildViews.size().
	 */
	private int m_completedSublistLoads;
	/**
	 * Handler bound to the looper of the thread that creates the fragment; it delays the sublist
	 * reload after a save.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	public void onDestroy() {
		DashfaceApplication app = DashfaceApplication.getInstance();
		// Loaded objects are released with MetaObjectModel.Destroy unless a root activity exists
		// and is only switching tabs; when there is no root activity they are released as well.
		if (app.getRootActivity() == null || !app.getRootActivity().isTabSwitching()) {
			if (mSearchResults != null) {
				for (List<MetaObjectModel> l : mSearchResults.values()) {
					MetaObjectModel.Destroy(l);
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public DetailSection getSection(String name) {
		// Only sublist sections are searched, matched by header title ignoring case, and the first
		// match wins. The result is null before loadSubviews has run or when nothing matches, and
		// several callers then fall back to getSubviewSection.
		if (mSublistSections == null) {
			return null;
		}
		DetailSection returnSection = null;
		for (DetailSection section : mSublistSections) {
			if (section.getHeaderTitle() != null) {
				if (section.getHeaderTitle().equalsIgnoreCase(name)) {
					returnSection = section;
					break;
				}
			}
		}
		return returnSection;
	}

	private DetailSection getSubviewSection(String title) {
		if (mSections == null) {
			return null;
		}
		// Searches every section, not only sublist sections, and compares the stored subview name
		// case-sensitively; the first match is returned.
		for (DetailSection artificialSection : mSections) {
			if (artificialSection.getSubViewName() != null) {
				if (artificialSection.getSubViewName().equals(title)) {
					return artificialSection;
				}
			}
		}
		return null;
	}

	private int getInsertIndex(DetailSection section) {
		// Starting after the section, scans forward to the next section or the first row whose
		// action is ADD and returns that index, so new rows land inside their own section and
		// before its add row. Example: children [S0, r, r, ADD, S1] with S0 give 3. When neither
		// is found, the end of the layout is returned.
		int position = mLinearLayout.indexOfChild(section);

		while (position < (mLinearLayout.getChildCount() - 1)) {
			position++;
			if (mLinearLayout.getChildAt(position) instanceof DetailSection) {
				return position;
			} else {
				if (mLinearLayout.getChildAt(position) instanceof TextDetailRow) {
					if (((TextDetailRow)mLinearLayout.getChildAt(position)).getRowAction() == RowActionType.ADD) {
						return position;
					}
				}
			}
		}
		return mLinearLayout.getChildCount();
	}

	/**
	 * Builds one row per object in searchResults and appends it to the list's section, both in the
	 * section model and in the layout, then adds a show-next row when more pages exist.
	 * addListItemsForChildView passes the whole first page, while searchComplete passes only the
	 * newly fetched page.
	 */
	private void displayRows(final MetaViewModel metaView, List<MetaObjectModel> searchResults) {
		Map<String,?> definition;
		DetailRow rowInstance;
		DetailSection section = null;
		// A section whose subview id equals this view's id is preferred, with the last such
		// section winning, and it receives the view name so later name lookups find it. Otherwise
		// the sublist section titled with the view name is used.
		for (DetailSection artificialSection : mSections) {
			if (artificialSection.getSubViewId() != null) {
				if (artificialSection.getSubViewId().equalsIgnoreCase(metaView.getMetaViewId())) {
					artificialSection.setSubViewName(metaView.getName());
					section = artificialSection;
				}
			}
		}

		if (section == null) {
			section = getSection(metaView.getName());
		}

		DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId());
		List<MetaViewModel> metaViewChildren = mCoreModel.getMetaViewChildren(metaView.getMetaViewId());

		int metaObjectArraySize = searchResults.size();

		for (int i = 0; i < metaObjectArraySize; i++) {
			MetaObjectModel metaObject = searchResults.get(i);

			// Only the first foreign key field met in the template is looked at. If the object
			// lacks it, a copy of the fields with mSearchKey added replaces the object's map. The
			// loop stops at that field either way.
			for (DataTemplateFieldModel field : newTemplate.getDataTemplateFields().values()) {
				if (field.getIsForeignKey()) {
					if (!metaObject.getFields().containsKey(field.getName())) {
						Map<String,String> temp = new HashMap<>(metaObject.getFields());
						temp.put(field.getName(), mSearchKey);
						metaObject.setFields(temp);
					}
					break;
				}
			}
			rowInstance = null;
			// Multi-column rows are built from the view definition alone and get their values
			// later from replaceMultiColumnsRowFields; if the definition cannot be read, the
			// object gets no row. Other rows are built from a definition already filled with this
			// object's values, using index 0, while the header row uses 1.
			if (metaView.getIsMultiColumnList()) {
				try {
					definition = metaView.getPlist();
				} catch (Exception e) {
					continue;
				}
				rowInstance = loadMultiColumnDefinitions(definition, newTemplate);
			} else {
				rowInstance = metaView.loadDefinitions(metaView.getParsedPlist(metaObject.getFields(), newTemplate), 0);
			}

			// Scripts can only forbid deleting. canDelete stays true unless the script map has an
			// entry for this view and for this object's key-field value.
			boolean canDelete = true;

			if (scriptingCanDeleteDict != null && scriptingCanDeleteDict.containsKey(metaView.getMetaViewId())) {
				// um den Primary Key aus MetaObjectModel nutzen zu koennen muss der Eintrag in der Datenbank ein Key-Field haben und man
				// muss das auch die Spaltenueberschrift sein.
				String primaryKey = metaObject.getFields().get(newTemplate.getKeyField().getName());
				if (scriptingCanDeleteDict.get(metaView.getMetaViewId()) == null) {
					canDelete = true;
				}
				else if (scriptingCanDeleteDict.get(metaView.getMetaViewId()).containsKey(primaryKey)) {
					canDelete = scriptingCanDeleteDict.get(metaView.getMetaViewId()).get(primaryKey);
				}
			}

			if (rowInstance != null) {
				if (rowInstance instanceof MultiColumnRow) {
					MultiColumnRow mcRow = (MultiColumnRow) rowInstance;
					mcRow.setTemplateModel(newTemplate);

					replaceMultiColumnsRowFields(mcRow, metaView, metaObject);

					// A multi-column row is deletable only when the template, the object and the
					// script all allow it; the current editing flag is passed along.
					if (newTemplate.getCanDelete() && metaObject.getCanDelete() && canDelete) {
						mcRow.setCanDelete(true, mEditing);
					}
					// Listeners are attached only when the parent view has one of the two scripts.
					// The primary key is read from the object when the event fires, not when the
					// row is built.
					if (this.mMetaViewModel.hasScriptForKey("onSublistFieldChanged") || this.mMetaViewModel.hasScriptForKey("onSublistKeyDown")) {
						mcRow.setOnFieldChangedListener(new MultiColumnRow.OnFieldChangedListener() {
							@Override
							public void onFieldChanged(MultiColumnRow row, DataTemplateFieldModel field, String newValue) {
								if (scriptingContainer != null) {
									scriptingContainer.onSublistFieldChanged(metaView.getMetaViewId(), metaObject.getPrimaryKey(), row.getRowId(), field.getName(), newValue);
								}
							}

							@Override
							public void onKeyDown(String full, String key, int char_code, String fieldName, String rowId) {
								if (mMetaViewModel.hasScriptForKey("onSublistKeyDown")) {
									if (scriptingContainer != null) {
										scriptingContainer.onSublistKeyDown(metaView.getMetaViewId(), metaObject.getPrimaryKey(), rowId, fieldName, full, key, char_code);
									}
								}
							}
						});
					}
				}
			}

			if (rowInstance != null) {
				if (rowInstance instanceof TextDetailRow) {
					// Colours set earlier by highlightSublistRowWithColor are looked up by the
					// object's key-field value, which is how they survive a rebuild of the rows.
					if (scriptingColorDict!= null && scriptingColorDict.containsKey(metaView.getMetaViewId())) {
						String primaryKey = metaObject.getFields().get(newTemplate.getKeyField().getName());
						if (scriptingColorDict.get(metaView.getMetaViewId())!=null && scriptingColorDict.get(metaView.getMetaViewId()).containsKey(primaryKey)) {
							rowInstance.setBackgroundColor(scriptingColorDict.get(metaView.getMetaViewId()).get(primaryKey));
						}
					}
					TextDetailRow textRowInstance = (TextDetailRow)rowInstance;
					textRowInstance.setRowAction(RowActionType.SUBVIEW);

					// APT dummy rows are deletable whatever the template, object or script flags
					// say; deleting one rewrites the parent's field through saveAPTValue.
					if (metaObject.isAptDummy()||(newTemplate.getCanDelete() && metaObject.getCanDelete() && canDelete)) {
						textRowInstance.setCanDelete(true);
					}

					// Outside editing, the disclosure indicator appears when the view has
					// children, except when its only child is one of the six select types.
					// Example: a single SEARCHSELECT child gives no indicator, while two children
					// of any types give one.
					if (!mEditing && metaViewChildren != null && metaViewChildren.size() > 0) {
						if (metaViewChildren.size() != 1 || (metaViewChildren.get(0).getViewType() != MetaViewModel.ViewType.SELECTLIST
								&& metaViewChildren.get(0).getViewType() != MetaViewModel.ViewType.SEARCHSELECT && metaViewChildren.get(0).getViewType() != MetaViewModel.ViewType.SELECTLISTMULTI
								&& metaViewChildren.get(0).getViewType() != MetaViewModel.ViewType.SEARCHSELECTMULTI && metaViewChildren.get(0).getViewType() != MetaViewModel.ViewType.EXTSEARCHSELECT
								&& metaViewChildren.get(0).getViewType() != MetaViewModel.ViewType.EXTSEARCHSELECTMULTI)) {
							textRowInstance.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
						}
					}
				}
			}
			if (rowInstance != null) {
				// If the section ends with its add row, the new row is inserted just before it in
				// the model, and getInsertIndex gives the matching layout position, so the add row
				// stays last.
				DetailRow row = section.getRows().size() > 0 ? section.getRows().get(section.getRows().size() - 1) : null;
				if (row != null && (row instanceof TextDetailRow) && ((TextDetailRow) row).getRowAction() == RowActionType.ADD) {
					section.insertRow(rowInstance, section.getRows().size() - 1);
				} else {
					section.addRow(rowInstance);
				}
				rowInstance.setOnClickListener(mItemClickHandler);
				mLinearLayout.addView(rowInstance, getInsertIndex(section), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

		}
		// More pages remain. A show-next row is added and tagged with this view, so
		// mNextSearchHandler knows which list to page and addListItemsForChildView can find the
		// row and remove it later.
		if (metaView.getCurrentSearchPage() < metaView.getTotalSearchPages()) {
			View v = LayoutInflater.from(DashfaceApplication.getInstance()).inflate(R.layout.text_detail_row_subtitle, null);

			v.setPadding(0, 15, 0, 15);
			v.setBackgroundResource(R.color.list_bg);
			v.setTag(metaView);
			v.setOnClickListener(mNextSearchHandler);

			TextView t = v.findViewById(android.R.id.title);

			// On the last remaining page the label shows the exact rest: for example, 60 total
			// results with 50 loaded gives 10. Otherwise it shows the template's page size, or 25
			// when that is 0. The loaded count already includes the new page, because
			// searchComplete appends it before calling here.
			if (metaView.getTotalSearchPages() - metaView.getCurrentSearchPage() == 1) {
				int nextPageCount = metaView.getTotalSearchResults() - mSearchResults.get(metaView.getName()).size();
				t.setText(String.format((String) getText(R.string.show_next), nextPageCount));
			} else {
				t.setText(String.format((String) getText(R.string.show_next), newTemplate.getNumResults() == 0 ? 25
						: newTemplate.getNumResults()));
			}

			mLinearLayout.addView(v, getInsertIndex(section), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		updateEditingMode();
	}

	/**
	 * Builds an empty row from sections[0].rows[0] of a view definition, creating it by its class
	 * attribute. It returns null when any level, the class or the created instance is missing. A
	 * multi-column row receives the template before init runs on the row attributes.
	 */
	@SuppressWarnings("unchecked")
	private DetailRow loadMultiColumnDefinitions(Map<String,?> definition, DataTemplateModel newTemplate) {
		List<Map<String, ?>> sections = (List<Map<String, ?>>) definition.get("sections");
		if (sections == null) {
			return null;
		}
		Map<String, ?> section = sections.get(0);
		if (section == null) {
			return null;
		}
		List<Map<String, ?>> rows = (List<Map<String, ?>>) section.get("rows");
		if (rows == null) {
			return null;
		}
		Map<String, ?> rowSpec = rows.get(0);
		if (rowSpec == null) {
			return null;
		}
		String rowClass = (String) rowSpec.get("class");
		DetailRow rowInstance = DetailRow.getInstance(rowClass);
		if (rowInstance == null) {
			return null;
		}
		if (rowInstance instanceof MultiColumnRow) {
			MultiColumnRow mcRow = (MultiColumnRow) rowInstance;
			mcRow.setTemplateModel(newTemplate);
		}

		Map<String, String> rowAttributes = (Map<String, String>) rowSpec.get("attributes");

		rowInstance.init(rowAttributes);
		return rowInstance;
	}

	/**
	 * For every field of the list's template, the row id, the icon string and any column that
	 * contain the field's search string are passed through metaView.replaceString with the
	 * object's values. Columns also receive the field model, which getMultiColumnChangedFields
	 * needs to read edits back by the same search string.
	 */
	private void replaceMultiColumnsRowFields(MultiColumnRow mcRow, MetaViewModel metaView, MetaObjectModel metaObject) {
		Map<String,DataTemplateFieldModel> fields;

		String metaObjectId = metaView.getMetaObjectId();
		DataTemplateModel fromTemplate = mCoreModel.getDataTemplatesByKey().get(metaObjectId);

		fields = fromTemplate.getDataTemplateFields();

		for (DataTemplateFieldModel field : fields.values()) {
			String fieldName = field.getName();
			String searchString = field.getSearchString();

			if (mcRow.getRowId() != null && mcRow.getRowId().contains(searchString)) {
				StringBuilder sb = new StringBuilder(mcRow.getRowId());
				metaView.replaceString(sb, fieldName, metaObject.getFields(), field, false);
				mcRow.setRowId(sb.toString());
			}
			if (mcRow.getRowIcon() != null && mcRow.getRowIcon().contains(searchString)) {
				StringBuilder icon = new StringBuilder(mcRow.getRowIcon());
				metaView.replaceString(icon, fieldName, metaObject.getFields(), field, false);
				// An IMAGE field holds the icon as Base64 bytes. Any other field's icon is loaded
				// only if the text parses as a URL.
				if (field.getFieldType() == DataTemplateFieldModel.FieldType.IMAGE) {
					try {
						mcRow.loadIcon(Base64.decode(icon.toString(), 0));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						new URL(icon.toString());
						mcRow.loadIcon(icon.toString());
					} catch (MalformedURLException e) {
						// invalid url or resource name behave as though no url was returned
					}

				}
			}
			if (mcRow.getHasFieldColumn(searchString)) {
				StringBuilder updatedColumnText = new StringBuilder(mcRow.getColumnValue(searchString));
				metaView.replaceString(updatedColumnText, fieldName, metaObject.getFields(), field, false);
				mcRow.setColumnText(searchString, updatedColumnText.toString());
				mcRow.setFieldModel(searchString, field);
			}

		}

	}

	/**
	 * Builds or refreshes the section of one list after its results are in. It sets the title,
	 * removes old rows, adds an optional header, then placeholder or data rows, then an add row.
	 * searchComplete calls it for every list, in compare-sequence order, once all first pages have
	 * arrived.
	 */
	private void addListItemsForChildView(MetaViewModel metaView) {
		// Nothing is built for a detached fragment or one without a context; getText further down
		// needs an attached fragment.
		if (this.isDetached()) {
			return;
		}
		if (getContext() == null) {
			return;
		}
		DataTemplateFieldModel field;
		List<DetailRow> visibleRows;
		Map<String,DataTemplateFieldModel> fields;
		String subviewName;
		String searchString;

		subviewName = metaView.getName();

		DataTemplateModel fromTemplate;
		DetailSection artificialSection;

		try {
			artificialSection = null;

			// The section title is the view name run through replaceString once for every field of
			// the parent's template, using the parent record's values.
			fromTemplate = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
			fields = fromTemplate.getDataTemplateFields();
			for (String key : fields.keySet()) {
				field = fields.get(key);
				String fieldName = field.getName();
				searchString = field.getSearchString();

				StringBuilder sb = new StringBuilder(subviewName);
				mMetaViewModel.replaceString(sb, fieldName, searchString, mMetaObject.getFields(), field, false);
				subviewName = sb.toString();
			}
			// The section is found by subview id (the last match wins), else by stored subview
			// name; otherwise a new one is created and appended at the end of the layout. Its
			// editable flag comes from the first section of the view's definition.
			for (DetailSection section : mSections) {
				if (section.getSubViewId() != null) {
					if (section.getSubViewId().equalsIgnoreCase(metaView.getMetaViewId())) {
						section.setSubViewName(metaView.getName());
						artificialSection = section;
					}
				}
			}

			if (artificialSection == null) {
				artificialSection = getSubviewSection(metaView.getName());
				if (artificialSection == null) {
					artificialSection = addSection(subviewName);
					artificialSection.setSubViewName(metaView.getName());
					artificialSection.setSectionIsEditable(DetailSection.IsFirstSectionEditable(metaView.getPlist()));
					mLinearLayout.addView(artificialSection, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			} else {
				artificialSection.setSectionIsEditable(DetailSection.IsFirstSectionEditable(metaView.getPlist()));
			}

			if(mSublistSections == null) {
				mSublistSections = new ArrayList<DetailSection>();
			}

			// Each run adds the section again; loadSubviews starts a new list before the sections
			// are rebuilt.
			mSublistSections.add(artificialSection);

		} catch (Exception e) {
			// Any exception while resolving the title or the section ends the method here, so this
			// list is not drawn.
			return;
		}

		// APT expansion has to run first, because it replaces this list in mSearchResults; the
		// list is fetched only after it.
		checkForListAPTValues(metaView);
		List<MetaObjectModel> searchResults = mSearchResults.get(metaView.getName());
		int last = searchResults.size();
		// At most one unsaved first-view object is dropped, namely the first one found. The loop
		// stops right after removing, so the bound taken before it is never passed.
		for(int i = 0; i < last; i++) {
			MetaObjectModel obj = searchResults.get(i);
			if (obj.getIsFirstView()) {
				searchResults.remove(obj);
				break;
			}

		}
		// Rows from an earlier build are removed from the layout and the model, together with this
		// list's show-next row, which is found because its tag is this view. This keeps a rebuild
		// from duplicating rows.
		for (DetailRow row : artificialSection.getRows()) {
			mLinearLayout.removeView(row);
		}
		final int childCount = mLinearLayout.getChildCount();
		// remove the "show next" row of this list if it still exists
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View v = mLinearLayout.getChildAt(i);
				if (v.getTag() == metaView) {
					mLinearLayout.removeView(v);
					break;
				}
			}
		}

		artificialSection.getRows().clear();
		artificialSection.getVisibleRows().clear();

		// A multi-column list gets a header row from the view attributes only if the row reports a
		// header. Errors here are printed, and the list continues without a header.
		if (metaView.getIsMultiColumnList()) {
			try {
				Map<String, Object> definition = metaView.getPlist();

				MultiColumnRow rowInstance = new MultiColumnRow();
				Map<String, Object> rowAttributes = metaView.getAttributes(definition);

				rowInstance.init(rowAttributes);
				if (rowInstance.hasHeader()) {
					rowInstance.setIsHeaderRow();
					artificialSection.addRow(rowInstance);
					mLinearLayout.addView(rowInstance, getInsertIndex(artificialSection), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		if (getContext() == null) {
			return;
		}

		// With no results, a single not-found row naming the list is shown.
		if (searchResults.size() == 0) {
			TextDetailRow textRowInstance = new TextDetailRow();
			textRowInstance.setStyle(UITableViewCellStyle.DEFAULT);
			textRowInstance.setText(String.format((String) getText(R.string.not_found), metaView.getName()));
			textRowInstance.setRowAction(RowActionType.NONE);
			artificialSection.addRow(textRowInstance);
			mLinearLayout.addView(textRowInstance, getInsertIndex(artificialSection), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			// The header row is filled from the first object's values with index 1 and tagged
			// Header. The row counting in deleteMetaObjectForRow, pushSubviewForSelectedRow and
			// the script hooks skips rows with that tag.
			MetaObjectModel metaObject = searchResults.get(0);
			Map<String, Object> definition;
			DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId());
			definition = metaView.getParsedPlist(metaObject.getFields(), newTemplate);
			DetailRow rowInstance = metaView.loadDefinitions(definition, 1);
			if (rowInstance != null) {
				if (rowInstance instanceof TextDetailRow) {
					TextDetailRow textRowInstance = (TextDetailRow) rowInstance;
					textRowInstance.setRowAction(RowActionType.NONE);

					if (!mEditing) {
						textRowInstance.setAccessoryType(UITableViewCellAccessoryType.NONE);
					}
				}
			}
			if (rowInstance != null) {
				rowInstance.setTag("Header");
				artificialSection.addRow(rowInstance);
				mLinearLayout.addView(rowInstance, getInsertIndex(artificialSection), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			displayRows(metaView, searchResults);
		}
		DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId());
		// Only select, detail and detail-with-list children count toward offering an add row.
		List<MetaViewModel> metaViewChildren = mCoreModel.getMetaViewChildren(metaView.getMetaViewId(), MetaViewModel.ViewType.SELECTLIST, MetaViewModel.ViewType.SEARCHSELECT,
				MetaViewModel.ViewType.SELECTLISTMULTI, MetaViewModel.ViewType.SEARCHSELECTMULTI,
				MetaViewModel.ViewType.EXTSEARCHSELECT, MetaViewModel.ViewType.EXTSEARCHSELECTMULTI,
				MetaViewModel.ViewType.DETAIL, MetaViewModel.ViewType.DETAIL_WITH_LIST);

		boolean hasAddRow = false;
		visibleRows = artificialSection.getRows();
		if (visibleRows.size() > 0) {
			DetailRow row = visibleRows.get(visibleRows.size() - 1);
			if ((row != null) && (row instanceof TextDetailRow) && (((TextDetailRow)row).getRowAction() == RowActionType.ADD)) {
				hasAddRow = true;
			}
		}
		// An add row is built only if three conditions hold: the section does not already end with
		// one, there is at least one such child or the section is editable, and the template
		// allows creating. The row is added hidden, an editable section gets no disclosure
		// indicator, and a stored script choice is reapplied.
		if (!hasAddRow && (metaViewChildren.size() >= 1 || artificialSection.isSectionEditable())) {
			if (newTemplate.getCanCreate()) {
				TextDetailRow addRowInstance = new TextDetailRow();

				addRowInstance.setStyle(UITableViewCellStyle.DEFAULT);
				addRowInstance.setText((String) getText(R.string.add_entry));
				addRowInstance.setAccessoryType(artificialSection.isSectionEditable()?UITableViewCellAccessoryType.NONE:UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
				addRowInstance.setRowAction(RowActionType.ADD);
				addRowInstance.setVisibility(View.GONE);
				artificialSection.addRow(addRowInstance);
				addRowInstance.setOnClickListener(mItemClickHandler);
				if (scriptingCanCreateDict!= null && scriptingCanCreateDict.containsKey(metaView.getMetaViewId())) {
					addRowInstance.setIsInvisibleFromScripting(!scriptingCanCreateDict.get(metaView.getMetaViewId()));
				}

				mLinearLayout.addView(addRowInstance, getInsertIndex(artificialSection), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		this.updateEditingMode();
	}

	// if the list stores APT values, replace its results with one dummy object per value
	private void checkForListAPTValues(MetaViewModel metaView) {
		DataTemplateFieldModel field;
		// When findDataTemplateFieldInSubview finds no field, the results stay untouched.
		// Otherwise each object's value in that field is split on semicolons, and each piece
		// becomes a dummy tagged with the raw piece. The dummy carries a copy of the source
		// fields, where the field holds the option's display value when one is found. Example: A;B
		// where only A has the option value Alpha gives dummies tagged A and B that show Alpha and
		// B. Objects with an empty or missing value produce no dummy.
		field = metaView.findDataTemplateFieldInSubview(mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId()));
		if (field != null) {
			mMetaOptionMappings.put(metaView.getName(), field.getName());
			List<MetaObjectModel> searchResults = mSearchResults.get(metaView.getName());
			List<MetaObjectModel> newResults = new ArrayList<>(searchResults.size());
			for (MetaObjectModel metaObject : searchResults) {
				String aptValues = metaObject.getFields().get(field.getName());
				if (aptValues == null || aptValues.length() == 0) {
					continue;
				}
				String [] values = aptValues.split(";");
				for (String value : values) {
					MetaObjectModel dummyModel = new MetaObjectModel();
					dummyModel.setTag(value);
					dummyModel.setIsAptDummy(true);
					String stringValue = MetaFieldOption.findValueForKeyInMap(value, field.getMetaFieldOptions());
					if (stringValue != null && stringValue.length() != 0) {
						value = stringValue;
					}
					Map<String,String> temp = new HashMap<>(metaObject.getFields());
					temp.put(field.getName(), value);
					dummyModel.setFields(temp);
					newResults.add(dummyModel);
				}
			}
			mSearchResults.put(metaView.getName(), newResults);
		}
	}

	// the option keys (tags) of an APT list go back into the record's field as one value, e.g. "A;B", and the record is saved
	private void saveAPTValue(List<MetaObjectModel> aptObjects, MetaViewModel metaView, IWorkFinishedHandler finishedHandler) {
		// Tags are joined in list order, so an empty list writes an empty string into the parent
		// field.
		StringBuilder value = new StringBuilder();
		for (MetaObjectModel aptObject : aptObjects) {
			if (value.length() > 0) {
				value.append(";");
			}
			value.append(aptObject.getTag());
		}
		mMetaObject.getFields().put(mMetaOptionMappings.get(metaView.getName()), value.toString());

		// isAptSave keeps saveTaskDidCompleteWithResult from ending the edit of the record
		isAptSave = true;
		// The parent record is saved through SaveTask with append off and the parent as
		// sub-object. The task runs asynchronously, so finishedHandler is called as soon as the
		// task starts, not when the save ends.
		SaveTask task = new SaveTask(mCoreModel, this.getActivity(), mMetaObject.getFields(),
				metaView.getMetaObjectId(), metaView.getMetaViewId(), false, mMetaObject, null, true);
		task.execute();

		if (finishedHandler != null) {
			finishedHandler.workFinished();
		}
	}

	/**
	 * Removes the object from every list that holds it, comparing by identity and removing at most
	 * the first occurrence per list. Rows and sections are left unchanged.
	 */
	public void childObjectDeleted(MetaObjectModel p_metaObject) {
		int c;
		for (List<MetaObjectModel> results : mSearchResults.values()) {
			c = results.size();
			for (int i = 0; i < c; i++) {
				if (results.get(i) == p_metaObject) {
					results.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Deletes the object behind a row: it persists the deletion where needed, then removes the row
	 * and the object, and shows the not-found row if the list became empty.
	 */
	private void deleteMetaObjectForRow(DetailRow row) {

		DetailSection section = null;
		List<DetailRow> rows;
		int realPos = 0;

		for (DetailSection s : mSections) {
			rows = s.getRows();
			int minus = 0;
			// The object index is the row index minus the header rows seen so far, counting both
			// Header-tagged rows and multi-column header rows. Example: rows [Header, r0, r1] and
			// r1 give 2 - 1 = 1.
			for (int j = 0; j < rows.size(); j++) {
				if (rows.get(j) != null && rows.get(j).getTag() != null && rows.get(j).getTag().equals("Header")) {
					minus++;
				}
				if (rows.get(j) != null) {
					if (rows.get(j) instanceof MultiColumnRow && ((MultiColumnRow) rows.get(j)).isHeaderRow()) {
						minus++;
					}
				}
				if (rows.get(j) == row) {
					section = s;
					realPos = j - minus;
					break;
				}
			}
			if (section != null) {
				break;
			}
		}
		if (section == null) {
			return;
		}

		MetaViewModel metaView = getViewModelForSection(section);

		List<MetaObjectModel> childObjects;
		MetaObjectModel m;

		childObjects = mSearchResults.get(metaView.getName());

		m = childObjects.get(realPos);
		boolean isAPT = mMetaOptionMappings.containsKey(metaView.getName());

		// Nothing is persisted for APT lists, in demo mode, or for a first-view object that was
		// never saved. Objects saved online go through DeleteTask without its post action, unless
		// the activity is a DetailActivity; all other objects take the offline path.
		if (!isAPT && !mApplication.getIsDemoMode() && !m.getIsFirstView()) {
			if (mCoreModel.saveOnline(metaView.getMetaObjectId()) && !(getActivity() instanceof DetailActivity)) {
				DeleteTask task = new DeleteTask(this.getActivity(), m.getFields(), metaView.getMetaObjectId());
				task.setExecPostAction(false);
				task.execute();
			} else {
				Map<String,String> primaryKey = new HashMap<>();
				String foreignKeyFieldName = null;
				DataTemplateFieldModel field;

				DataTemplateModel childTemplate = mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId());

				// The first field whose template entry is a key field supplies the key, and its
				// name is kept in foreignKeyFieldName. Without such a field, only the offline
				// dialog is shown and nothing is stored offline.
				for (String key : m.getFields().keySet()) {
					field = childTemplate.getDataTemplateFields().get(key);
					if (field != null && field.getIsKeyField()) {
						primaryKey.put(key, m.getFields().get(key));
						foreignKeyFieldName = key;
						break;
					}
				}
				showOfflineDialog();
				if (foreignKeyFieldName != null) {
					// With the offline table, a new object is deleted from the offline database,
					// and an existing one is stored with its deleted flag set. Other objects are
					// recorded with SearchResult.saveUpdate. For offline objects the returned
					// cache id is then used: a new object has its saved entry and offline copy
					// removed, and an existing one goes through deleteOfflineObject.
					if (childTemplate.getUseOfflineTable()) {
						OfflineDatabaseSaveService db = new OfflineDatabaseSaveService(mCoreModel);
						if(m.getIsNew()) {
							db.deleteObject(childTemplate, m.getPrimaryKey());
						}
						else {
							// add object to offline internal db with IsDeleted Flag
							m.setIsDeleted(true);
							m.storeToOfflineDB(childTemplate, metaView.getMetaViewId(), -1, mCoreModel);
						}
					} else {

						int cacheId = SearchResult.saveUpdate(metaView.getMetaObjectId(), m.getIsNew(), true, primaryKey,
								foreignKeyFieldName, metaView.getName(), metaView.getMetaViewId());

						if (childTemplate.isOfflineObject()) {
							if(m.getIsNew()) {
								SearchResult.deleteSavedObject(cacheId);
								SearchResult.removeOfflineObject(m.getMetaObjectId(),primaryKey.get(foreignKeyFieldName));
							}
							else {
								SearchResult.deleteOfflineObject(metaView.getMetaObjectId(), primaryKey.get(foreignKeyFieldName), cacheId);
							}
						}
					}
				}
			}
		}
		// Model and layout are updated right away, without waiting for the asynchronous delete. An
		// APT list then writes its remaining tags back into the parent.
		section.removeRow(row);
		childObjects.remove(m);
		if (isAPT) {
			saveAPTValue(childObjects, metaView, null);
		}

		mLinearLayout.removeView(row);
		// The not-found row goes first in the section, or after a multi-column header row. Its
		// layout index is the section's index plus 1 plus that offset; for example, a section at 4
		// with a header row gives 6.
		if (childObjects.size() == 0) {
			int pos = 0;
			if (section.getRows().size() > 0) {
				DetailRow r = section.getRows().get(0);
				if (r instanceof MultiColumnRow && ((MultiColumnRow) r).isHeaderRow()) {
					pos++;
				}
			}
			TextDetailRow textRowInstance = new TextDetailRow();
			textRowInstance.setStyle(UITableViewCellStyle.DEFAULT);
			textRowInstance.setText(String.format((String) getText(R.string.not_found), metaView.getName()));
			textRowInstance.setRowAction(RowActionType.NONE);
			section.insertRow(textRowInstance, pos);
			int endPos = mLinearLayout.indexOfChild(section);
			endPos += 1 + pos;
			mLinearLayout.addView(textRowInstance, endPos, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			updateEditingMode();
		}

		// The script is told of the deletion after the row is gone, with the list id and the
		// deleted object's primary key.
		if(this.mMetaViewModel.hasScriptForKey("onSublistItemDeleted")) {
			String metaViewId = metaView.getMetaViewId();
			String metaObId = m.getPrimaryKey();
			this.scriptingContainer.onSublistItemDeleted(metaViewId, metaObId);
		}
	}

	/**
	 * Builds an unsaved child object for a list view. Every template field starts empty except
	 * foreign keys, which get mSearchKey, and then every copy field of the parent template is
	 * filled from the parent record. The object is flagged new, client-created, modifiable and
	 * first-view, with deletability taken from the template. With presetPrimaryKey, a random UUID
	 * becomes its primary key and, if the template has a key field, that field's value.
	 */
	private MetaObjectModel getNewObjectForView(MetaViewModel lmetaView, boolean presetPrimaryKey) {
		MetaObjectModel returnVal = new MetaObjectModel();
		DataTemplateModel toTemplate;
		DataTemplateFieldModel dataTemplateField, key;
		Map<String,String> fields;

		toTemplate = mCoreModel.getDataTemplatesByKey().get(lmetaView.getMetaObjectId());

		fields = new HashMap<>(toTemplate.getDataTemplateFields().size());
		for (Object object : toTemplate.getDataTemplateFields().values()) {
			dataTemplateField = (DataTemplateFieldModel) object;
			if (dataTemplateField.getIsForeignKey()) {
				fields.put(dataTemplateField.getName(), mSearchKey);
			} else {
				fields.put(dataTemplateField.getName(), "");
			}
		}

		DataTemplateModel fromTemplate = mCoreModel.getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
		for(String key2 : fromTemplate.getDataTemplateFields().keySet()) {
			DataTemplateFieldModel dataTemplateField2 = fromTemplate.getDataTemplateFields().get(key2);
			if(dataTemplateField2.getIsCopyField()) {
				fields.put(key2,mMetaObject.getFields().get(key2));
			}
		}

		returnVal.setFields(fields);
		returnVal.setIsNew(true);
		returnVal.setIsClientCreated(true);
		returnVal.setCanModify(true);
		returnVal.setCanDelete(toTemplate.getCanDelete());
		returnVal.setIsFirstView(true);
		returnVal.setMetaObjectId(lmetaView.getMetaObjectId());
		if(presetPrimaryKey) {
			returnVal.setPrimaryKey(UUID.randomUUID().toString());
			key = toTemplate.getKeyField();
			if (key != null) {
				returnVal.getFields().put(key.getName(), returnVal.getPrimaryKey());
			}
		}
		return returnVal;
	}

	/**
	 * Saves the inline edits of every editable multi-column list. Non-header rows are numbered in
	 * order and mapped to objects by getMetaObjectForRow. For each object, changed fields are
	 * collected and key, foreign and copy fields added, then the object is saved through
	 * saveMultiColumnObject.
	 */
	void saveMultiColumnListElements() {
		if (mSections == null) {
			return;
		}
		for (DetailSection section : mSections) {
			MetaViewModel metaView = getViewModelForSection(section);
			if (!section.isSectionEditable() || metaView == null || !metaView.getIsMultiColumnList()) {
				continue;
			}
			List<DetailRow> rows = section.getRows();
			int pos = 0;
			for (DetailRow row : rows) {
				if (!(row instanceof MultiColumnRow)) {
					continue;
				}
				MultiColumnRow mcRow = (MultiColumnRow) row;
				if (mcRow.isHeaderRow()) {
					continue;
				}

				// pos advances for every non-header row, even when no object is found for it, so
				// later rows keep their positions.
				MetaObjectModel metaObject = getMetaObjectForRow(section, pos++);
				if (metaObject == null) {
					continue;
				}
				Map<String,String> changed = getMultiColumnChangedFields(mcRow, metaObject);
				DataTemplateFieldModel key;
				DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaObject.getMetaObjectId());
				for(String fieldName : metaObject.getFields().keySet()) {
					DataTemplateFieldModel entry = newTemplate.getDataTemplateFields().get(fieldName);
					if(entry == null) {
						continue;
					}
					if(entry.getIsKeyField()) {
						String tvalue = metaObject.getFields().get(fieldName);
						changed.put(fieldName,tvalue);
						metaObject.setPrimaryKey(tvalue);
					}
					if(entry.getIsForeignKey() || (entry.getIsCopyField() && !changed.containsKey(fieldName))) {
						changed.put(fieldName, metaObject.getFields().get(fieldName));
					}

				}

				// A first-view object without a key value gets a random UUID, written both into
				// its fields and into the changed fields; one that has a key value keeps it.
				// Objects that were saved before take their primary key from the key field.
				if(metaObject.getIsFirstView()) {
					key = newTemplate.getKeyField();
					if (key != null) {
						if(!(changed.containsKey(key.getName())) || changed.get(key.getName()).length() == 0) {
							metaObject.setPrimaryKey(UUID.randomUUID().toString());
							metaObject.getFields().put(key.getName(), metaObject.getPrimaryKey());
							changed.put(key.getName(), metaObject.getPrimaryKey());
						}
						else {
							metaObject.setPrimaryKey(changed.get(key.getName()));
						}
					}
				}
				else {
					key = newTemplate.getKeyField();
					if (key != null) {
						metaObject.setPrimaryKey(metaObject.getFields().get(key.getName()));
					}
				}
				saveMultiColumnObject(metaObject, metaView, changed, newTemplate.getKeyField().getName());
			}
		}
	}

	/**
	 * Collects the values to send for one multi-column row. A column is taken when the object is
	 * new or its text differs from the stored value, after a stored option key has been turned
	 * into its display value. A missing stored value on an existing object counts as unchanged.
	 * Key, foreign key and copy fields are then added from the stored values.
	 */
	private Map<String,String> getMultiColumnChangedFields(MultiColumnRow mcRow, MetaObjectModel metaObject) {
		Map<String,String> changedFields = new HashMap<>();
		String updatedValue;

		Map <String,DataTemplateFieldModel> fields;
		DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaObject.getMetaObjectId());
		fields = newTemplate.getDataTemplateFields();

		for (DataTemplateFieldModel field : fields.values()) {
			String searchString = field.getSearchString();
			if (mcRow.getHasFieldColumn(searchString)) {
				updatedValue = mcRow.getColumnValue(searchString);
				String oldUpdatedValue = metaObject.getFields().get(field.getName());

				// compare against the displayed option value instead of the stored key
				Map<String,MetaFieldOption> options = field.getMetaFieldOptions();
				if(options.size() > 0) {
					MetaFieldOption keyValue = options.get(oldUpdatedValue);
					if (keyValue != null) {
						oldUpdatedValue = keyValue.getValue();
					}
				}
				if (metaObject.getIsNew() || (oldUpdatedValue != null && !oldUpdatedValue.equals(updatedValue))) {
					// For SELECT fields, the display text is mapped back to the key of the first
					// writable option with that value; if none matches, the field is left out.
					if (field.getFieldType() == DataTemplateFieldModel.FieldType.SELECT) {

						for (MetaFieldOption entry : field.getMetaFieldOptions().values()) {
							if (entry.getIsReadonly()) {
								continue;
							}
							if (entry.getValue().equals(updatedValue)) {
								updatedValue = entry.getKey();
								changedFields.put(field.getName(), updatedValue);
								break;
							}
						}
						continue;
					}
					if (newTemplate.isDateTimeField(field)) {
						Calendar value;

						switch(field.getFieldType()) {
							case DATETIME:
							case APPOINTMENT_START:
							case APPOINTMENT_END:
								// DATETIME-like text with 19 characters and exactly two slashes is
								// read as MM/dd/yyyy HH:mm:ss, and any other text in the app's
								// update date format. Both are written back as MM/dd/yyyy
								// HH:mm:ss.
								if (updatedValue.length() == 19 && StringUtils.countMatches(updatedValue, "/") == 2) {
									value = Util.dateFromString(updatedValue, "MM/dd/yyyy HH:mm:ss");
								} else {

									value = Util.dateFromString(updatedValue,
											(String) getText(R.string.last_update_date_format));
								}
								updatedValue = Util.stringFromDate(value, "MM/dd/yyyy HH:mm:ss");
								break;
							case DATETIMEOFFSET:
							case APPOINTMENTSTARTOFFSET:
							case APPOINTMENTENDOFFSET:
								// local time converted to UTC, ISO 8601
								try {
									// The text is read as local time in the update date format, so
									// the UTC result ends in Z. Text that does not parse becomes
									// empty and is then left out.
									LocalDateTime dt = LocalDateTime.parse(updatedValue, DateTimeFormatter.ofPattern(getString(R.string.last_update_date_format)));
									ZonedDateTime localTime = dt.atZone (ZoneId.systemDefault ());
									ZonedDateTime serverTime = localTime.withZoneSameInstant (ZoneOffset.UTC );
									updatedValue = serverTime.format( DateTimeFormatter.ISO_OFFSET_DATE_TIME);
								} catch (DateTimeParseException e) {
									updatedValue = "";
								}
								break;
							case DATE:
								value = Util.dateFromString(updatedValue, (String) getText(R.string.date_format));
								updatedValue = Util.stringFromDate(value, "MM/dd/yyyy");
								break;
							case DATEOFFSET:
								// local start of day, ISO 8601 with offset
								try {
									// Text that does not parse in the app's date format becomes
									// empty and is then left out.
									LocalDate ld = LocalDate.parse(updatedValue, DateTimeFormatter.ofPattern(getString(R.string.date_format)));
									ZonedDateTime localDate = ld.atStartOfDay().atZone(ZoneId.systemDefault ());
									updatedValue = localDate.format( DateTimeFormatter.ISO_OFFSET_DATE_TIME);
								} catch (DateTimeParseException e) {
									updatedValue = "";
								}
								break;
							case TIME:
								// Text that does not parse as HH:mm becomes empty and is left out.
								value = Util.dateFromString(updatedValue, "HH:mm");
								if (value != null) {
									updatedValue = Util.stringFromDate(value, "HH:mm");
								} else {
									updatedValue = "";
								}
								break;
							default:
								break;
						}
						// Date and time values that ended up empty are not sent.
						if(updatedValue.length() != 0) {
							changedFields.put(field.getName(), updatedValue);
						}
						continue;
					}
					changedFields.put(field.getName(), updatedValue);
				}
			}
			// The key field is always sent with its stored value, which also becomes the object's
			// primary key.
			if(field.getIsKeyField()) {
				String foreignValue = metaObject.getFields().get(field.getName());
				changedFields.put(field.getName(),foreignValue);
				metaObject.setPrimaryKey(foreignValue);
			}
			// Foreign keys are always sent with their stored values, overriding any column text.
			// Copy fields are added only when no column supplied them.
			if(field.getIsForeignKey() || (field.getIsCopyField() && !changedFields.containsKey(field.getName()))) {
				String foreignValue = metaObject.getFields().get(field.getName());
				changedFields.put(field.getName(), foreignValue);
			}
		}

		return changedFields;
	}

	/**
	 * Saves one object through SaveService.saveSync. The completion callback clears the first-view
	 * flag and records this view as the one last saved from.
	 */
	private void saveMultiColumnObject(final MetaObjectModel metaObject, final MetaViewModel metaView, Map<String,String> changedFields,
									   String keyName) {

		DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaObject.getMetaObjectId());
		SaveService service = new SaveService(getActivity(), newTemplate, metaObject,
				metaView.getMetaViewId(), changedFields);

		service.setSaveCompletedCallback(result -> {
			metaObject.setIsFirstView(false);
			metaObject.setLastSaveMetaViewId(metaView.getMetaViewId());
		});

		service.saveSync();
	}

	/**
	 * Maps a data-row position to its list object. The position is used directly when the
	 * section's visible row count equals the list size. Otherwise it is used only when it lies
	 * inside the list, with a negative position treated as 0. The result is null when the list
	 * view is unknown or the position is past the end.
	 */
	private MetaObjectModel getMetaObjectForRow(DetailSection section, int position) {
		MetaObjectModel metaObject = null;
		MetaViewModel metaView = getViewModelForSection(section);
		if (metaView == null) {
			return null;
		}

		List <MetaObjectModel> objects = mSearchResults.get(metaView.getName());

		if (section.getVisibleRows().size() == objects.size()) {
			metaObject = objects.get(position);
		} else {
			if(objects.size() > position) {
				metaObject = objects.get(Math.max(position, 0));
			}
		}

		return metaObject;
	}

	/**
	 * Handles a tap on a list's add row. Without select-type children, it either opens a
	 * non-select child view with a new object or, for an editable multi-column list, appends an
	 * inline row. With exactly one select-type child, it opens the matching picker, whose picks
	 * come back in completedWithSelections.
	 */
	private void doAddProcedure(TextDetailRow selectedRow) {
		DetailSection selectedSection = null;
		for (DetailSection artificialSection : mSections) {
			List<DetailRow> rows = artificialSection.getRows();
			for (int j = 0; j < rows.size(); j++) {
				if (rows.get(j) == selectedRow) {
					selectedSection = artificialSection;
					break;
				}
			}
			if (selectedSection != null) {
				break;
			}

		}
		if (selectedSection == null) {
			return;
		}
		MetaViewModel metaView = getViewModelForSection(selectedSection);
		List<MetaObjectModel> metaObjects = mSearchResults.get(metaView.getName());
		List<MetaViewModel> metaViewChildren = mCoreModel.getMetaViewChildren(metaView.getMetaViewId(), MetaViewModel.ViewType.SELECTLIST, MetaViewModel.ViewType.SEARCHSELECT,
				MetaViewModel.ViewType.SELECTLISTMULTI, MetaViewModel.ViewType.SEARCHSELECTMULTI,
				MetaViewModel.ViewType.EXTSEARCHSELECT, MetaViewModel.ViewType.EXTSEARCHSELECTMULTI);

		int numberChildren = metaViewChildren.size();

		if (numberChildren == 0) {
			MetaViewModel childView = getChildView(metaView);
			if (childView != null) {
				MetaObjectModel metaObject = getNewObjectForView(childView, false);
				// Any change of the new object flags the lists for reload. When the child view
				// edits the same object type as the list, the object is appended at once, and
				// create-follows-create clears mSearchKey so the next loadSubviews searches again.
				// Unsaved parent edits are kept in temporaryChangedFields before leaving.
				metaObject.setChangeDelegate(changedObject -> reloadSubviews = true);

				if (childView.getMetaObjectId().equals(metaView.getMetaObjectId())) {
					metaObjects.add(metaObjects.size(), metaObject);

					if (childView.isCreateFollowsCreate()) {
						mSearchKey = null;
					}
				}
				temporaryChangedFields = getChangedFields();

				mApplication.getCoreModel().getMasterActivityManager().loadActivity(metaView, metaObject, this);
			} else if (selectedSection.isSectionEditable() && metaView.getIsMultiColumnList()) {
				// An empty list shows a not-found row, which is removed first. It sits at index 0,
				// or at 1 behind a header row.
				if (metaObjects.size() == 0) {
					DetailRow row = selectedSection.getRows().get(0);
					int rowIndex = 0;
					if (row instanceof MultiColumnRow && ((MultiColumnRow) row).isHeaderRow()) {
						rowIndex++;
					}

					mLinearLayout.removeView(selectedSection.getRows().get(rowIndex));
					selectedSection.removeRow(rowIndex);
				}

				DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId());

				// The new object gets a random primary key at once, so onSublistItemCreated and
				// the field-change scripts receive a key. The definition is parsed from XML here,
				// and the object is dropped again if parsing fails.
				MetaObjectModel metaObject = getNewObjectForView(metaView, true);
				metaObjects.add(metaObjects.size(), metaObject);

				Map<String, ?> definition;
				try {
					definition = Plist.fromXml(metaView.getDefinition());
				} catch (XmlParseException e) {
					metaObjects.remove(metaObject);
					return;
				}

				final MultiColumnRow row = (MultiColumnRow) loadMultiColumnDefinitions(definition, newTemplate);
				if (this.mMetaViewModel.hasScriptForKey("onSublistFieldChanged") || this.mMetaViewModel.hasScriptForKey("onSublistKeyDown")) {
					row.setOnFieldChangedListener(new MultiColumnRow.OnFieldChangedListener() {
						@Override
						public void onFieldChanged(MultiColumnRow row, DataTemplateFieldModel field, String newValue) {
							if (scriptingContainer != null) {
								scriptingContainer.onSublistFieldChanged(metaView.getMetaViewId(), metaObject.getPrimaryKey(), row.getRowId(), field.getName(), newValue);
							}
						}

						@Override
						public void onKeyDown(String full, String key, int char_code, String fieldName, String rowId) {
							if (mMetaViewModel.hasScriptForKey("onSublistKeyDown")) {
								if (scriptingContainer != null) {
									scriptingContainer.onSublistKeyDown(metaView.getMetaViewId(), metaObject.getPrimaryKey(), rowId, fieldName, full, key, char_code);
								}
							}
						}
					});
				}
				row.setTemplateModel(newTemplate);
				replaceMultiColumnsRowFields(row, metaView, metaObject);

				if (newTemplate.getCanDelete() && metaObject.getCanDelete()) {
					row.setCanDelete(true, mEditing);
				}

				// The new row is inserted before the add row when the section ends with one,
				// switched into editing at once, and then announced to the script.
				DetailRow addRow = selectedSection.getRows().size() > 0 ? selectedSection.getRows().get(selectedSection.getRows().size() - 1) : null;

				if (addRow != null && (addRow instanceof TextDetailRow) && ((TextDetailRow) addRow).getRowAction() == RowActionType.ADD) {
					selectedSection.insertRow(row, selectedSection.getRows().size() - 1);
				} else {
					selectedSection.addRow(row);
				}
				row.setOnClickListener(mItemClickHandler);
				row.setEditing(true);
				row.setEditingStyle(true);
				mLinearLayout.addView(row, getInsertIndex(selectedSection), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				if(this.mMetaViewModel.hasScriptForKey("onSublistItemCreated")) {
					this.scriptingContainer.onSublistItemCreated(metaView.getMetaViewId(), metaObject.getPrimaryKey());
				}
			}
		} else {        // we have one or more selectlists
			// Only a single select child is handled; with two or more, nothing opens.
			// numberChildren is 1 here, so the nested choice yields false and multi-select is on
			// only for the MULTI view types.
			if (metaViewChildren.size() == 1) {
				MetaViewModel childView = metaViewChildren.get(0);

				switch (childView.getViewType()) {
					case SELECTLIST:
					case SELECTLISTMULTI: {
						// Registers this fragment as the application delegate before the picker
						// replaces it.
						mApplication.setDelegate(this);

						SelectListViewFragment selectListView = new SelectListViewFragment();
						selectListView.setMetaViewModel(childView);
						selectListView.setSearchKey(mSearchKey);
						selectListView.setSelectionRequired(false);
						selectListView.setMultiSelect(childView.getViewType() == MetaViewModel.ViewType.SELECTLISTMULTI ? true : (numberChildren == 1) ? false : true);
						selectListView.setParentName(metaView.getName());
						mCoreModel.getMasterActivityManager().replaceFragment(this, selectListView, true);
						break;
					}
					case SEARCHSELECT:
					case SEARCHSELECTMULTI: {
						mApplication.setDelegate(this);
						SearchSelectViewFragment searchSelectView = new SearchSelectViewFragment();
						searchSelectView.setMetaViewModel(childView);
						searchSelectView.setFilterKey(mSearchKey);
						searchSelectView.setMultiSelect(childView.getViewType() == MetaViewModel.ViewType.SEARCHSELECTMULTI ? true : (numberChildren == 1) ? false : true);
						searchSelectView.setParentName(metaView.getName());
						mCoreModel.getMasterActivityManager().replaceFragment(this, searchSelectView, true);
						break;
					}
					case EXTSEARCHSELECT:
					case EXTSEARCHSELECTMULTI: {
						mApplication.setDelegate(this);
						ExtSearchSelectMetaViewFragment searchSelectView = new ExtSearchSelectMetaViewFragment();
						searchSelectView.setMetaViewModel(childView);
						searchSelectView.setFilterKey(mSearchKey);
						searchSelectView.setMultiSelect(childView.getViewType() == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI ? true : (numberChildren == 1) ? false : true);
						searchSelectView.setParentName(metaView.getName());
						mCoreModel.getMasterActivityManager().replaceFragment(DetailListMetaViewFragment.this, searchSelectView, true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the first child view of the given view that is not one of the six select types, or
	 * null when there is none.
	 */
	private MetaViewModel getChildView(MetaViewModel childView) {
		List<MetaViewModel> children = mCoreModel.getMetaViewChildren(childView.getMetaViewId());

		if (children == null || children.size() == 0) {
			return null;
		}
		int ccount = children.size();

		MetaViewModel model;

		for (int i = 0; i < ccount; i++) {
			model = children.get(i);
			MetaViewModel.ViewType tempViewType = model.getViewType();
			if(tempViewType == MetaViewModel.ViewType.SELECTLIST || tempViewType == MetaViewModel.ViewType.SELECTLISTMULTI ||
					tempViewType == MetaViewModel.ViewType.SEARCHSELECT || tempViewType == MetaViewModel.ViewType.SEARCHSELECTMULTI ||
					tempViewType == MetaViewModel.ViewType.EXTSEARCHSELECT || tempViewType == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI) {
				continue;
			}
			return model;
		}
		return null;
	}

	/**
	 * Finds a list view by the object id it shows, ignoring case. mChildViews is a HashMap, so if
	 * two lists show the same object type, which one is returned is not fixed.
	 */
	private MetaViewModel getViewModelForId(String metaObjectId) {
		for (String name : mChildViews.keySet()) {
			MetaViewModel metaView = mChildViews.get(name);
			if (metaView.getMetaObjectId().equalsIgnoreCase(metaObjectId)) {
				return metaView;
			}
		}
		return null;
	}

	/**
	 * A section with a subview id is matched on view id, ignoring case; otherwise its header title
	 * is used as the view name key. The result is null before loadSubviews has filled mChildViews.
	 */
	private MetaViewModel getViewModelForSection(DetailSection selectedSection) {
		if (mChildViews == null) {
			return null;
		}

		MetaViewModel metaView = null;
		if (selectedSection.getSubViewId() != null) {
			for (String name : mChildViews.keySet()) {
				MetaViewModel candidate = mChildViews.get(name);
				if (candidate.getMetaViewId().equalsIgnoreCase(selectedSection.getSubViewId())) {
					metaView = candidate;
					break;
				}
			}
		} else {
			metaView = mChildViews.get(selectedSection.getHeaderTitle());
		}
		return metaView;
	}

	/**
	 * Ignores taps while a previous one is being handled. mViewIsReady is cleared before
	 * selectItem runs, so a quick double tap opens only one view.
	 */
	private final View.OnClickListener mItemClickHandler = v -> {
		if (!mViewIsReady) {
			return;
		}

		mViewIsReady = false;
		selectItem(v);

		// accept clicks again after 300 ms
		Handler handler = new Handler();
		handler.postDelayed(() -> {
			mViewIsReady = true;
		}, 300);
	};

	/**
	 * The tag is the list view set in displayRows. The tapped row is kept so searchComplete can
	 * remove it when the next page is in.
	 */
	private final View.OnClickListener mNextSearchHandler = v -> {
		MetaViewModel metaView = (MetaViewModel) v.getTag();

		mMoreView = v;

		loadItems(metaView, metaView.getCurrentSearchPage() + 1);
	};

	/**
	 * Page 1 resets the view's paging through newSearch. The filter map holds mSearchKey under an
	 * empty key. A null result arrives as an empty list with fromNetworkTask false, so
	 * searchComplete appends when the view's current page is above 1 and replaces the list
	 * otherwise.
	 */
	private void loadItems(final MetaViewModel metaView, int pageNum) {
		if (pageNum == 1) {
			metaView.newSearch();
		}

		Map<String, String> searchFilterMap = new HashMap<>();

		searchFilterMap.put("", mSearchKey);

		SearchService search = new SearchService(getActivity(), searchFilterMap, metaView, pageNum);
		search.setSearchCompletedCallback((sr, succeeded, totalResults) ->
			searchComplete(sr == null ? new ArrayList<>() : sr, metaView, false));
		search.search();
	}

	/**
	 * Runs fresh searches when the record has been saved and no search key is set, and redraws
	 * from cached results when a key is already there. Nothing happens for a first-view record.
	 */
	@Override
	protected void loadSubviews() {
		if (mMetaObject == null) {
			return;
		}
		mSublistSections = new ArrayList<>();
		// On the fresh path, the key is derived from the record. Each child view that has a
		// placeholder in the current flexible container is loaded there and dropped from the views
		// handled here.
		if (!mMetaObject.getIsFirstView() && (mSearchKey == null || mSearchKey.length() == 0)) {
			reloadSubviews = false;
			mSearchKey = mCoreModel.getMetaObjectSearchKey(mMetaObject, mMetaViewModel.getMetaObjectId());
			List<MetaViewModel> children = new ArrayList<>(mCoreModel.getMetaViewChildren(mMetaViewModel.getMetaViewId()));

			if (mApplication.getRootActivity().isInFlexibleScope()) {
				List<MetaViewModel> newChildren = new ArrayList<>();

				FlexibleViewContainer flexibleViewContainer = mApplication.getRootActivity().getCurrentFlexibleContainer();

				for (MetaViewModel subModel : children) {
					if (flexibleViewContainer.getMetaViewIdPlaceholderDict().containsKey(subModel.getMetaViewId())) {
						mApplication.getCoreModel().getMasterActivityManager().loadFragmentToFlexView(subModel, mMetaObject, flexibleViewContainer,
								flexibleViewContainer.getMetaViewIdPlaceholderDict().get(subModel.getMetaViewId()), true, this);
						newChildren.add(subModel);
					}
				}
				children.removeAll(newChildren);
			}

			// Earlier results are kept, but child views and option mappings start over, and the
			// completion counter is reset before the page-1 searches start. Children that are not
			// LIST views are not registered.
			if (children.size() > 0) {
				mChildViews = new HashMap<>(children.size());
				if (mSearchResults == null) {
					mSearchResults = new HashMap<>(children.size());
				}
				mMetaOptionMappings = new HashMap<>(children.size());
				m_completedSublistLoads = 0;
				for (int i = 0; i < children.size(); i++) {
					MetaViewModel metaView = children.get(i);
					if (metaView.getViewType() == MetaViewModel.ViewType.LIST) { // hier werden die definierten Listen geladen

						mChildViews.put(metaView.getName(), metaView);
					}
				}
				for (MetaViewModel metaView : mChildViews.values()) {
					loadItems(metaView, 1); // load items
				}
			}
		} else if (!mMetaObject.getIsFirstView()) {
			// On the cached path, searchComplete is called with fromNetworkTask true, which takes
			// its first-page branch. Each cached list is therefore counted again, and once all are
			// counted, the sections are rebuilt.
			List<MetaViewModel> metaViews = new ArrayList<>(mCoreModel.getMetaViewChildren(mMetaViewModel.getMetaViewId(), MetaViewModel.ViewType.LIST));
			if (metaViews.size() > 0) {
				m_completedSublistLoads = 0;
				for (int i = 0; i < metaViews.size(); i++) {
					MetaViewModel metaView = metaViews.get(i);
					searchComplete(mSearchResults.get(metaView.getName()), mChildViews.get(metaView.getName()), true); // handle results that are already in the Map
				}
			}
		}
	}

	@Override
	protected void reloadSubviews() {
		// Runs only after a change was flagged. Clearing mSearchKey makes loadSubviews search
		// again instead of redrawing from cache.
		if (reloadSubviews) {
			reloadSubviews = false;
			mSearchKey = null;
			this.loadSubviews();
		}
	}

	/**
	 * Opens the detail of the object behind a list row. The row's position is found by subtracting
	 * header rows, as in deleteMetaObjectForRow, and mapped to an object as in
	 * getMetaObjectForRow.
	 */
	private void pushSubviewForSelectedRow(DetailRow selectedRow) {
		DetailSection selectedSection = null;

		List<DetailRow> rows;
		int pos = 0;
		for (DetailSection artificialSection : mSections) {
			rows = artificialSection.getRows();
			int minus = 0;
			for (int j = 0; j < rows.size(); j++) {
				if (rows.get(j) != null && rows.get(j).getTag() != null && rows.get(j).getTag().equals("Header")) {
					minus++;
				}
				if (rows.get(j) != null) {
					if (rows.get(j) instanceof MultiColumnRow && ((MultiColumnRow) rows.get(j))
							.isHeaderRow()) {
						minus++;
					}
				}
				if (rows.get(j) == selectedRow) {
					selectedSection = artificialSection;
					pos = j - minus;
					break;
				}
			}
			if (selectedSection != null) {
				break;
			}
		}
		if (selectedSection == null) {
			return;
		}

		MetaViewModel metaView = getViewModelForSection(selectedSection);

		if (metaView == null) {
			return;
		}
		List<MetaObjectModel> searchResults = mSearchResults.get(metaView.getName());
		MetaObjectModel metaObject = null;

		if (selectedSection.getVisibleRows().size() == searchResults.size()) {
			metaObject = searchResults.get(pos);
		} else {
			if(searchResults.size() > pos){
				metaObject = searchResults.get(Math.max(pos, 0));
			}
		}

		if (metaObject == null) {
			return;
		}

		// Unsaved parent edits are kept in temporaryChangedFields before navigating, and any
		// change of the child object flags the lists for reload.
		temporaryChangedFields = getChangedFields();

		metaObject.setChangeDelegate(changedObject -> reloadSubviews = true);

		mApplication.setDelegate(this);
		mApplication.getCoreModel().getMasterActivityManager().loadActivity(metaView, metaObject, this);
	}

	/**
	 * Replaces each {listName.fieldName} in the template with that field's values over all objects
	 * of the list, joined by commas. Example: a list Items whose objects have the names A and B
	 * turns {Items.Name} into A,B. A missing value is appended as the text null, and an empty list
	 * gives an empty string.
	 */
	private String replaceSubKeys(String template) {
		if (mChildViews == null || mChildViews.size() == 0) {
			return template;
		}
		for (String name : mChildViews.keySet()) {
			DataTemplateModel template2;
			MetaViewModel childView = mChildViews.get(name);
			template2 = mCoreModel.getDataTemplatesByKey().get(childView.getMetaObjectId());

			for (DataTemplateFieldModel field : template2.getDataTemplateFields().values()) {
				String fieldName = field.getName();
				String replaceString = String.format("{%s.%s}", name, fieldName);
				if (template.contains(replaceString)) {
					String replaceValue = "";
					for (int j = 0; j < mSearchResults.get(name).size(); j++) {
						if (j > 0) {
							replaceValue += ",";
						}
						replaceValue += mSearchResults.get(name).get(j).getFields().get(fieldName);
					}
					template = template.replace(replaceString, replaceValue);
				}
			}
		}
		return template;
	}

	/**
	 * To, CC and BCC, like the event fields below, get the list placeholders replaced after the
	 * parent class has filled in its own.
	 */
	@Override
	protected String createToFromTemplate() {
		return replaceSubKeys(super.createToFromTemplate());
	}

	@Override
	protected String createCCFromTemplate() {
		return replaceSubKeys(super.createCCFromTemplate());
	}

	@Override
	protected String createBCCFromTemplate() {
		return replaceSubKeys(super.createBCCFromTemplate());
	}

	/**
	 * Besides single placeholders, the text supports one block [name]...[/name] per list. The
	 * inner text is repeated once per object, each copy passed through replaceString with that
	 * object's values, and the whole block, tags included, is replaced by the result. Only the
	 * first block per list is located, and String.replace swaps every identical copy of it. A list
	 * without a results entry removes the block.
	 */
	@Override
	protected String createTextFromTemplate() {
		String template = super.createTextFromTemplate();
		if (mChildViews == null || mChildViews.size() == 0) {
			return template;
		}
		for (String name : mChildViews.keySet()) {
			String tag = String.format("[%s]", name);
			String end_tag = String.format("[/%s]", name);
			// Lists whose start or end tag is missing are skipped, and their text is left as it
			// is.
			if (!template.contains(tag) || !template.contains(end_tag)) {
				continue;
			}
			String listFormat = template.substring(template.indexOf(tag) + tag.length(), template.indexOf(end_tag));
			String listFormatted = "";
			if (mSearchResults.containsKey(name)) {
				StringBuilder rows = new StringBuilder();
				for (int j = 0; j < mSearchResults.get(name).size(); j++) {
					StringBuilder rowFormatted = new StringBuilder(listFormat);
					MetaObjectModel selectedObject = mSearchResults.get(name).get(j);
					for (String objectFieldName : selectedObject.getFields().keySet()) {
						DataTemplateModel template2;
						MetaViewModel childView = mChildViews.get(name);
						template2 = mCoreModel.getDataTemplatesByKey().get(childView.getMetaObjectId());

						for (DataTemplateFieldModel field : template2.getDataTemplateFields().values()) {
							String fieldName = field.getName();
							String replaceString = String.format("{%s.%s}", name, fieldName);
							int start = rowFormatted.indexOf(replaceString);
							if (start != -1) {
								mMetaViewModel.replaceString(rowFormatted, fieldName, replaceString, selectedObject.getFields(), field, false);
							}
						}
					}
					rows.append(rowFormatted);
				}
				listFormatted = rows.toString();
			}
			int dstart = template.indexOf(tag);
			int dend = template.indexOf(end_tag);
			String substring = template.substring(dstart, dend + end_tag.length());
			template = template.replace(substring, listFormatted);
		}
		return template;
	}

	@Override
	protected String createTitleFromEventTemplate() {
		return replaceSubKeys(super.createTitleFromEventTemplate());
	}

	@Override
	protected String createDescriptionFromEventTemplate() {
		return replaceSubKeys(super.createDescriptionFromEventTemplate());
	}

	@Override
	protected String createOrganizerFromEventTemplate() {
		return replaceSubKeys(super.createOrganizerFromEventTemplate());
	}

	@Override
	protected String createStartFromEventTemplate() {
		return replaceSubKeys(super.createStartFromEventTemplate());
	}

	@Override
	protected String createEndFromEventTemplate() {
		return replaceSubKeys(super.createEndFromEventTemplate());
	}

	@Override
	protected String createLocationFromEventTemplate() {
		return replaceSubKeys(super.createLocationFromEventTemplate());
	}

	@Override
	protected String createAllDayFromEventTemplate() {
		return replaceSubKeys(super.createAllDayFromEventTemplate());
	}

	/**
	 * Clearing the search key makes the next loadSubviews run fresh searches.
	 */
	@Override
	protected void reloadView() {
		mSearchKey = null;

		super.reloadView();
	}

	@Override
	protected void loadViews() {
		super.loadViews();
	}

	/**
	 * Returns a new instance showing the same view and record, with the same edit-mode
	 * restriction. It starts with no loaded lists, so its lists are searched again.
	 */
	protected Fragment getReloadFragment() {
		DetailListMetaViewFragment metaViewFragment = new DetailListMetaViewFragment();
		metaViewFragment.setMetaViewModel(mMetaViewModel);
		metaViewFragment.setMetaObject(mMetaObject);
		metaViewFragment.restrictOpenInEditMode = restrictOpenInEditMode;
		return metaViewFragment;
	}

	@Override
	protected void setEditing(boolean editing) {
		// Any editing change on an unsaved record flags the lists, so
		// saveTaskDidCompleteWithResult loads them after the first successful save.
		if (mMetaObject.getIsFirstView()) {
			reloadSubviews = true;
		}
		super.setEditing(editing);
	}

	@Override
	protected void saveTaskDidCompleteWithResult(SaveResult saveResult) {
		super.saveTaskDidCompleteWithResult(saveResult);
		// Lists are reloaded only when flagged, the save succeeded, the result does not ask for a
		// reload and performReload is off. The flag is cleared first, and loadSubviews runs 100 ms
		// later on uiHandler.
		if (reloadSubviews && saveResult.getSucceed() && !saveResult.getNeedsReload() && !performReload) {
			reloadSubviews = false;
			uiHandler.postDelayed(DetailListMetaViewFragment.this::loadSubviews, 100);
		}
	}

	@Override
	protected void selectItem(final View v) {
		if (v == null || getView() == null) {
			return;
		}
		// The scroll position is saved so searchComplete can restore it after the lists are
		// rebuilt.
		mCurrentScrollY = getView().findViewById(R.id.metaViewDetailViewScrollView).getScrollY();

		if (v instanceof TextDetailRow || v instanceof MultiColumnRow) {
			DetailRow row = (DetailRow) v;

			// Outside editing, a multi-column row opens its object. In editing, only rows with
			// DELETE style react, with a dialog to delete, cancel or open the detail.
			if (row instanceof MultiColumnRow) {
				MultiColumnRow textRow = (MultiColumnRow) row;
				if (!mEditing) {
					pushSubviewForSelectedRow(textRow);
				} else {
					if (textRow.getEditingStyle() == UITableViewCellEditingStyle.DELETE) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());

						alert.setCancelable(false)
								.setPositiveButton(R.string.delete, (dialog, id) -> deleteMetaObjectForRow(textRow))
								.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel())
								.setNeutralButton(R.string.detail, (dialog, id) -> pushSubviewForSelectedRow(textRow));

						alert.create().show();
					}
				}
			}

			if (row instanceof TextDetailRow) {
				TextDetailRow textRow = (TextDetailRow) row;
				// Text rows act on their row action. SUBVIEW opens the object outside editing; in
				// editing, a DELETE-style row offers the same dialog and any other row opens. ADD
				// starts doAddProcedure. Other actions, including NONE on header and not-found
				// rows, go to the parent class.
				switch (textRow.getRowAction()) {
					case SUBVIEW: {
						if (!mEditing) {
							pushSubviewForSelectedRow(textRow);
						} else {
							if (textRow.getEditingStyle() == UITableViewCellEditingStyle.DELETE) {
								AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());

								alert.setCancelable(false)
										.setPositiveButton(R.string.delete, (dialog, id) -> deleteMetaObjectForRow(textRow))
										.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel())
										.setNeutralButton(R.string.detail, (dialog, id) -> pushSubviewForSelectedRow(textRow));

								alert.create().show();
							} else {
								pushSubviewForSelectedRow(textRow);
							}
						}
						break;
					}
					case ADD:
						doAddProcedure(textRow);
						break;
					default:
						super.selectItem(v);
						break;
				}
			}
		} else {
			super.selectItem(v);
		}
	}

	/**
	 * Receives rows picked in a select view; lists not known here go to the parent class. For APT
	 * lists, the picks are appended and the parent field is rewritten. Otherwise each pick becomes
	 * a new child object with a random key and the pick's values, which is saved and appended.
	 */
	@Override
	public void completedWithSelections(List<MetaObjectModel> selections, String metaViewName, boolean isApt, IWorkFinishedHandler finishedHandler) {
		if (mChildViews == null) {
			super.completedWithSelections(selections, metaViewName, isApt, finishedHandler);
			return;
		}
		MetaViewModel metaView = mChildViews.get(metaViewName);

		if (metaView == null) {
			super.completedWithSelections(selections, metaViewName, isApt, finishedHandler);
			return;
		}
		List<MetaObjectModel> searchResults = mSearchResults.get(metaViewName);

		if(isApt) {
			searchResults.addAll(selections);
			reloadSubviews = true;
			saveAPTValue(searchResults, metaView, finishedHandler);
		}
		else {
			Map<String,DataTemplateFieldModel> fields;
			int j;
			DataTemplateModel newTemplate = mCoreModel.getDataTemplatesByKey().get(metaView.getMetaObjectId());
			for (j = 0; j < selections.size(); j++) {
				MetaObjectModel object = selections.get(j);
				MetaObjectModel lnewObject = getNewObjectForView(metaView, true);

				fields = newTemplate.getDataTemplateFields();

				// Non-key, non-foreign fields are copied from the pick when the new object lacks
				// them or when the pick has them. A field present only in the new object keeps its
				// empty value.
				for (DataTemplateFieldModel field : fields.values()) {
					if (!field.getIsKeyField() && !field.getIsForeignKey()) {
						if (!lnewObject.getFields().containsKey(field.getName())) {
							lnewObject.getFields().put(field.getName(), object.getFields().get(field.getName()));
						} else if (object.getFields().containsKey(field.getName())) {
							lnewObject.getFields().put(field.getName(), object.getFields().get(field.getName()));
						}
					}
				}

				// In demo mode the object is neither saved nor appended.
				if (isApt || mApplication.getIsDemoMode()) {
					continue;
				}
				// When the object is not saved online, or the activity is a DetailActivity, the
				// offline dialog is shown, and unless the template uses the offline table,
				// SearchResult.saveUpdate records the object and its cache id is kept. Online,
				// SaveTask sends the object with the pick as sub-object, an offline copy is
				// written for offline objects, and the object then counts as not new.
				if (!mCoreModel.saveOnline(metaView.getMetaObjectId()) || (getActivity() instanceof DetailActivity)) {
					// offline Speicherung und kein Netzwerktask
					showOfflineDialog();
					if (!newTemplate.getUseOfflineTable()) {
						savecacheId = SearchResult.saveUpdate(metaView.getMetaObjectId(), lnewObject.getIsNew(), false,
								lnewObject.getFields(), newTemplate.getKeyField().getName(), metaView.getName(), metaView.getMetaViewId());
					}
				} else {
					SaveTask task = new SaveTask(mCoreModel, this.getActivity(), lnewObject.getFields(),
							metaView.getMetaObjectId(), metaView.getMetaViewId(), true, object, null, false);
					task.execute();
					if (newTemplate.isOfflineObject()) {
						if (newTemplate.getUseOfflineTable()) {
							OfflineDatabaseSaveService db = new OfflineDatabaseSaveService(mCoreModel);
							db.storeToOfflineDB(lnewObject, true, newTemplate, metaView.getMetaViewId(), false);
						} else {
							SearchResult.storeToOfflineDB(lnewObject, -1, mCoreModel, true, newTemplate, false, false);
						}
					}
					lnewObject.setIsNew(false);
				}
				// Every appended object is also stored offline with the current savecacheId and
				// marked as no longer first-view.
				lnewObject.storeToOfflineDB(newTemplate, metaView.getMetaViewId(), savecacheId, mCoreModel);

				lnewObject.setIsFirstView(false);
				searchResults.add(lnewObject);

				// The handler is called once, after the first pick, with the lists flagged for
				// reload.
				if (j == 0 && finishedHandler != null) {
					reloadSubviews = true;
					finishedHandler.workFinished();
				}
			}
		}
	}

	/**
	 * Tells a picker whether an object is already in a list. APT lists compare tags. Other lists
	 * first look for a matching non-empty CRC and then for a matching key field value. Unknown
	 * lists, and objects without a key value and no CRC match, give false.
	 */
	@Override
	public boolean isAlreadyInList(MetaObjectModel metaObject, String metaViewName, boolean isAPT) {
		if (mChildViews == null) {
			return false;
		}
		MetaViewModel addView = mChildViews.get(metaViewName);

		if (addView == null) {
			return false;
		}
		List<MetaObjectModel> searchResults = mSearchResults.get(metaViewName);

		if (isAPT) {
			int c = searchResults.size();
			for (int i = 0; i < c; i++) {
				MetaObjectModel mobject = searchResults.get(i);
				String val = metaObject.getTag();
				String val2 = mobject.getTag();
				if (val2.equals(val)) {
					return true;
				}
			}
		} else {
			int c;
			if(metaObject.getCrc() != null && !metaObject.getCrc().equals("")) {
				c = searchResults.size();

				for (int i = 0; i < c; i++) {
					String entry = searchResults.get(i).getCrc();
					if (entry != null && !entry.equals("") && metaObject.getCrc().equals(entry)) {
						// same crc means same metaobject
						return true;
					}
				}
			}

			DataTemplateModel objectTemplate = mCoreModel.getDataTemplatesByKey().get(addView.getMetaObjectId());
			DataTemplateFieldModel field = objectTemplate.getKeyField();

			if (field != null) {

				// Suchen des neuen Elements in der aktuellen liste
				String key = metaObject.getFields().get(field.getName());
				if (key == null) {
					return false;
				}

				for (MetaObjectModel mo : searchResults) {
					String key2 = mo.getFields().get(field.getName());
					if ((key2 != null) && (key2.equals(key))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Steps to the previous or next object in the list that holds the given object, compared by
	 * identity, and opens it with the list view that shows its object type. Example: asking for
	 * next on the last object moves past the end, and nothing happens.
	 */
	public void selectElement(boolean next, MetaObjectModel object) {
		List<MetaObjectModel> searchResult;
		int i;
		for (List<MetaObjectModel> results : mSearchResults.values()) {
			int c = results.size();
			for (i = 0; i < c; i++) {
				if (results.get(i) == object) {
					searchResult = results;
					if (next) {
						i++;
					} else {
						i--;
					}
					if (i < 0 || i >= searchResult.size()) {
						return;
					}
					MetaObjectModel selectObject = searchResult.get(i);
					if(selectObject == null) {
						return;
					}

					mApplication.setDelegate(this);

					mApplication.getCoreModel().getMasterActivityManager().loadActivity(getViewModelForId(selectObject.getMetaObjectId()),
							selectObject, this);
					break;
				}
			}
		}
	}

	/**
	 * Runs a SaveNetworkTask in the background under a cancellable progress dialog, and passes the
	 * save result to saveTaskDidCompleteWithResult when the response is a Map.
	 */
	class SaveTask extends AsyncTask<Void,Integer,Object> {

		private final SaveNetworkTask mSaveNetworkTask;
		private ProgressDialog mDialog;
		private Handler dialogHandler;
		private Runnable dialogRunner;

		public SaveTask(CoreModel salesModel, Context context, Map<String, String> fields,
						String metaObjectId, String metaView, boolean append,
						MetaObjectModel subObject, String oldData, boolean isApt) {
			super();
			mSaveNetworkTask = new SaveNetworkTask(salesModel, fields, metaObjectId, metaView, append,
					subObject, oldData);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown 10 ms after the start. Back or the cancel button cancels the
			// task, but touching outside does not.
			dialogRunner = () -> {
				try {
					mDialog = new ProgressDialog(DetailListMetaViewFragment.this.getActivity());
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(true);
					mDialog.setOnCancelListener(dialog -> cancel(true));
					mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, DetailListMetaViewFragment.this.getString
							(android.R.string.cancel), (dialog, which) ->
							SaveTask.this.cancel(true));
					mDialog.setMessage(mDialog.getContext().getText(R.string.saving_Data));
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
		protected Object doInBackground(Void... arg0) {
			mSaveNetworkTask.start();
			return mSaveNetworkTask.getResponse();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			SaveResult saveResult;
			// Removing the pending runnable keeps the dialog from appearing when the save finished
			// within those 10 ms. Responses of other types are not reported. After a cancel,
			// AsyncTask calls onCancelled instead of this method.
			dialogHandler.removeCallbacks(dialogRunner);
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (result instanceof Map) {
				SaveResult tempSaveResult = mSaveNetworkTask.getSaveResult();

				saveResult = tempSaveResult;
				saveTaskDidCompleteWithResult(saveResult);
			}
		}
	}

	/**
	 * Entry point for results delivered by view id. They are handled like a search callback, so a
	 * view on page 2 or above gets them appended.
	 */
	public void searchComplete(List<MetaObjectModel> searchResults, String metaViewId) {
		for (MetaViewModel metaView : mChildViews.values()) {
			if (metaView.getMetaViewId().equals(metaViewId)) {
				searchComplete(searchResults, metaView, false);
				break;
			}
		}
	}

	/**
	 * Merges one list's results and, once all lists have reported, builds the sections. Null
	 * results and a detached fragment end it at once.
	 */
	private void searchComplete(List<MetaObjectModel> searchResults, MetaViewModel metaView, boolean fromNetworkTask) {
		if (searchResults == null || isDetached()) {
			return;
		}

		// A later page from a search callback is appended. Every item of the whole list is
		// registered with the script again at its index, the tapped show-next row is removed, and
		// only the new items are drawn.
		if (metaView.getCurrentSearchPage() > 1 && !fromNetworkTask) {
			List<MetaObjectModel> results = mSearchResults.get(metaView.getName());
			if (results != null) {
				results.addAll(searchResults);
			}
			if (scriptingContainer != null) {
				int c = results.size();
				for (int i=0; i<c; i++) {
					scriptingContainer.addSublistSearchResultItem(metaView.getMetaViewId(), i, results.get(i).getJavaScriptObject());
				}
			}
			if (mMoreView != null) {
				mLinearLayout.removeView(mMoreView);
				mMoreView = null;
			}
			displayRows(metaView, searchResults);
			updateEditingMode();
		} else {
			// For a first page or a cached redraw, the list is replaced by a copy, so in-place
			// changes such as removing a first-view object leave the caller's list alone. The
			// script is told each item and a count that excludes unsaved first-view objects.
			m_completedSublistLoads++;
			List<MetaObjectModel> results = mSearchResults.get(metaView.getName());
			ArrayList<MetaObjectModel> resultsCopy = new ArrayList<>(searchResults);
			mSearchResults.put(metaView.getName(), resultsCopy);
			if (scriptingContainer != null) {
				for (int i = 0; i < searchResults.size(); i++) {
					scriptingContainer.addSublistSearchResultItem(metaView.getMetaViewId(), i, searchResults.get(i).getJavaScriptObject());
				}
			}
			if(this.mMetaViewModel.hasScriptForKey("onSublistLoadCompleted")) {
				results = mSearchResults.get(metaView.getName());
				int realLength = 0;
				for(int i = 0; i < results.size(); i++) {
					if(!results.get(i).getIsFirstView()) {
						realLength += 1;
					}
				}
				scriptingContainer.onSublistLoadCompleted(metaView.getMetaViewId(), realLength);
			}
			// Sections are built only after the last list has reported, sorted by ascending
			// compare sequence, so their order does not depend on which search finished first. The
			// saved scroll position is restored after layout, unless it is 0.
			if (m_completedSublistLoads == mChildViews.size()) {
				List<MetaViewModel> metaViews = new ArrayList<>(mChildViews.values());
				Collections.sort(metaViews, (arg0, arg1) -> {
					if (arg0.getCompareSequence() < arg1.getCompareSequence()) {
						return -1;
					} else if (arg0.getCompareSequence() > arg1.getCompareSequence()) {
						return 1;
					}
					return 0;
				});

				for (MetaViewModel mv : metaViews) {
					addListItemsForChildView(mv);
				}
				if (getView() != null) {
					if (getView().findViewById(R.id.metaViewDetailViewScrollView) != null && mCurrentScrollY != 0) {
						final View scrollView = getView().findViewById(R.id.metaViewDetailViewScrollView);
						if (scrollView != null) {
							scrollView.post(() -> scrollView.scrollTo(0, mCurrentScrollY));
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the colour for later rebuilds, then colours the existing row of the object whose
	 * key-field value equals rowId. The section is found by header title only. The object's list
	 * index is matched by counting data rows and skipping header rows. Example: rows [Header, a,
	 * b] and index 1 colour b.
	 */
	@Override
	public void highlightSublistRowWithColor(String subviewId, String rowId, String colorInHex) {
		if(scriptingColorDict == null) {
			scriptingColorDict = new HashMap<>();
		}
		if (!scriptingColorDict.containsKey(subviewId)) {
			scriptingColorDict.put(subviewId, new HashMap<>());
		}
		int bgColor = Util.colorFromHexColor(colorInHex);
		scriptingColorDict.get(subviewId).put(rowId, bgColor);

		List<MetaObjectModel> objects = null;
		DetailSection detSection = null;
		boolean isMultiColumn = false;
		String key = null;
		for(MetaViewModel metaView : mChildViews.values()) {
			if (metaView.getMetaViewId().equalsIgnoreCase(subviewId)) {
				objects = mSearchResults.get(metaView.getName());

				key = metaView.getMetaObjectId();
				detSection = getSection(metaView.getName());
				isMultiColumn = metaView.getIsMultiColumnList();
				break;
			}
		}

		if (objects == null || detSection == null) {
			return;
		}

		MetaObjectModel obj = getMetaObjectByKey(rowId, key, objects);
		int sectionRow = objects.indexOf(obj);

		int counter = -1;
		for(DetailRow row : detSection.getRows()) {

			if (!isMultiColumn) {
				TextDetailRow textRow  = (TextDetailRow) row;
				if (textRow.getTag() != null && textRow.getTag().equals("Header")) {
					continue;
				}
				counter++;
				if (sectionRow != counter){
					continue;
				}
				textRow.setBackgroundColor(bgColor);
			}
			else {
				MultiColumnRow mcRow = (MultiColumnRow) row;
				if (mcRow.isHeaderRow()) {
					continue;
				}
				counter++;
				if (sectionRow != counter){
					continue;
				}
				mcRow.setBackgroundColor(bgColor);
			}
			break;
		}
	}

	/**
	 * Clicks the row of the object with the given key as if it were tapped, which goes through
	 * mItemClickHandler and selectItem. When no title matches, the section is looked up by its
	 * stored subview name. Rows are counted as in highlightSublistRowWithColor, and in
	 * multi-column lists other row types are skipped.
	 */
	@Override
	public void selectSublistRow(String subviewId, String rowId) {
		List<MetaObjectModel> objects = null;
		DetailSection detSection = null;
		boolean isMultiColumn = false;
		String key = null;
		for(MetaViewModel metaView : mChildViews.values()) {
			if(metaView.getMetaViewId().equalsIgnoreCase(subviewId)) {
				objects = mSearchResults.get(metaView.getName());
				key = metaView.getMetaObjectId();
				detSection = getSection(metaView.getName());
				// falls die Section noch nicht da ist hole ich diese jetzt
				if(detSection == null) {
					detSection = getSubviewSection(metaView.getName());
				}
				isMultiColumn = metaView.getIsMultiColumnList();
				break;
			}
		}

		if(objects == null || detSection == null) {
			return;
		}

		MetaObjectModel obj = getMetaObjectByKey(rowId,key,objects);
		int sectionRow =objects.indexOf(obj);

		int counter = -1;
		for (DetailRow row : detSection.getRows()) {
			if(isMultiColumn) {
				if(!(row instanceof MultiColumnRow)) {
					continue;
				}
				if(((MultiColumnRow) row).isHeaderRow()) {
					continue;
				}
				counter++;
				if(sectionRow != counter) {
					continue;
				}
				row.performClick();
			}
			else {
				TextDetailRow textRow  = (TextDetailRow) row;
				if (textRow.getTag() != null && textRow.getTag().equals("Header")) {
					continue;
				}
				counter++;
				if(sectionRow != counter) {
					continue;
				}
				textRow.performClick();
			}
			break;
		}
	}

	/**
	 * Returns the first object whose key-field value, taken from the template of metaObjectId,
	 * equals key. Objects without fields are skipped, and a null or empty list gives null.
	 */
	private MetaObjectModel getMetaObjectByKey(String key, String metaObjectId, List<MetaObjectModel> objects) {
		if(objects == null || objects.size() == 0) {
			return null;
		}
		DataTemplateFieldModel field;
		DataTemplateModel dataTemplate = mCoreModel.getDataTemplatesByKey().get(metaObjectId);
		field = dataTemplate.getKeyField();
		String keyName = field.getName();

		for (MetaObjectModel object : objects) {
			if (object.getFields() == null) {
				continue;
			}
			if (object.getFields().containsKey(keyName) && object.getFields().get(keyName).equals(key)) {
				return object;
			}
		}
		return null;
	}

	/**
	 * Colours one column of a multi-column row, found as in highlightSublistRowWithColor. Unlike
	 * row colours, the colour is not kept in a map, so rows built later do not get it.
	 */
	@Override
	public void highlightSublistCellWithColor(String subViewId, String rowId, int cellPosition, String colorName) {
		List<MetaObjectModel> objects = null;
		DetailSection detSection = null;
		String key = null;
		for(MetaViewModel metaView : mChildViews.values()) {
			if(metaView.getMetaViewId().equalsIgnoreCase(subViewId)) {
				objects = mSearchResults.get(metaView.getName());
				key = metaView.getMetaObjectId();
				detSection = getSection(metaView.getName());
				break;
			}
		}
		if(objects == null || detSection == null) {
			return;
		}
		MetaObjectModel object = getMetaObjectByKey(rowId,key,objects);
		int sectionRow = objects.indexOf(object);

		int counter = -1;
		for (DetailRow row : detSection.getRows()) {
			if(!(row instanceof MultiColumnRow)) {
				continue;
			}
			MultiColumnRow mcRow = (MultiColumnRow) row;
			if (mcRow.isHeaderRow()) {
				continue;
			}
			counter++;
			if (sectionRow != counter){
				continue;
			}
			mcRow.setColumnColor(cellPosition, colorName);
			break;
		}
	}

	/**
	 * A null or empty view id formats the parent view's own rows through the parent class.
	 * Otherwise each JSON entry formats one column of the matched row: column is required, text
	 * and textcolor are optional, and readonly sets the strike flag. Example: {column: 2,
	 * readonly: true} calls formatColumn(2, null, null, true). A missing column makes getInt throw
	 * JSONException, which propagates to the caller.
	 */
	@Override
	public void setRowColumns(String subViewId, String rowID, JSONArray metaFormat) throws JSONException {
		if(subViewId == null || subViewId.equals("")) {
			super.setRowColumns(subViewId, rowID, metaFormat);
			return;
		}
		List<MetaObjectModel> objects = null;
		DetailSection detSection = null;
		String key = null;
		for(MetaViewModel metaView : mChildViews.values()) {
			if(metaView.getMetaViewId().equalsIgnoreCase(subViewId)) {
				objects = mSearchResults.get(metaView.getName());
				key = metaView.getMetaObjectId();
				detSection = getSection(metaView.getName());
				if(detSection == null) {
					detSection = getSubviewSection(metaView.getName());
				}
				break;
			}
		}
		if(objects == null || detSection == null) {
			return;
		}
		MetaObjectModel object = getMetaObjectByKey(rowID, key, objects);
		int sectionRow = objects.indexOf(object);

		int counter = -1;
		for (DetailRow row : detSection.getRows()) {
			if(!(row instanceof MultiColumnRow)) {
				continue;
			}
			MultiColumnRow mcRow = (MultiColumnRow) row;
			if (mcRow.isHeaderRow()) {
				continue;
			}
			counter++;
			if (sectionRow != counter){
				continue;
			}
			for (int i = 0; i < metaFormat.length(); i++) {
				JSONObject formatment = (JSONObject) metaFormat.get(i);
				int column = formatment.getInt("column");
				String text = formatment.has("text") ? formatment.getString("text") : null;
				String color = formatment.has("textcolor") ? formatment.getString("textcolor") : null;
				boolean strike = formatment.has("readonly") ? formatment.getBoolean("readonly") : false;
				mcRow.formatColumn(column, text, color, strike);
			}
			break;
		}
	}

	/**
	 * Stores the choice so displayRows respects it on rebuilds, then updates the existing row,
	 * found by counting data rows as in highlightSublistRowWithColor, and refreshes the editing
	 * mode.
	 */
	@Override
	public void setCanDeleteObject(String metaViewId, String primaryKey, boolean canDelete) {
		if (scriptingCanDeleteDict == null) {
			scriptingCanDeleteDict = new HashMap<>();
		}
		if (!scriptingCanDeleteDict.containsKey(metaViewId)) {
			scriptingCanDeleteDict.put(metaViewId, new HashMap<>());
		}

		scriptingCanDeleteDict.get(metaViewId).put(primaryKey, canDelete);

		boolean isMultiColumn = false;

		List<MetaObjectModel> objects = null;
		DetailSection detSection = null;
		String key = null;
		for(MetaViewModel metaView : mChildViews.values()) {
			if(metaView.getMetaViewId().equalsIgnoreCase(metaViewId)) {
				objects = mSearchResults.get(metaView.getName());
				key = metaView.getMetaObjectId();
				detSection = getSection(metaView.getName());
				isMultiColumn = metaView.getIsMultiColumnList();
				if(detSection == null) {
					detSection = getSubviewSection(metaView.getName());
				}
				break;
			}
		}
		if(objects == null || detSection == null) {
			return;
		}
		MetaObjectModel object = getMetaObjectByKey(primaryKey, key, objects);
		int sectionRow = objects.indexOf(object);

		int counter = -1;
		for (DetailRow row : detSection.getRows()) {
			if(!isMultiColumn) {
				TextDetailRow textRow  = (TextDetailRow) row;
				if (textRow.getTag() != null && textRow.getTag().equals("Header")) {
					continue;
				}
				counter++;
				if (sectionRow != counter){
					continue;
				}
				textRow.setCanDelete(canDelete);
				updateEditingMode();
			}
			else {
				MultiColumnRow mcRow = (MultiColumnRow) row;
				if (mcRow.isHeaderRow()) {
					continue;
				}
				counter++;
				if (sectionRow != counter){
					continue;
				}
				mcRow.setCanDelete(canDelete, mEditing);
				updateEditingMode();
			}
			break;
		}

	}

	/**
	 * Stores the choice for rebuilds, then shows or hides the first add row of the list's section
	 * through its scripting flag, and refreshes the editing mode.
	 */
	@Override
	public void setCanCreateObject(String subViewId, boolean canCreate) {
		if (scriptingCanCreateDict == null) {
			scriptingCanCreateDict = new HashMap<>();
		}
		scriptingCanCreateDict.put(subViewId, canCreate);

		List<DetailRow> rows;
		DetailSection selectedSection = null;

		for (MetaViewModel metaView : mChildViews.values()) {
			if (metaView.getMetaViewId().equalsIgnoreCase(subViewId)) {
				selectedSection = getSection(metaView.getName());
				if(selectedSection == null) {
					selectedSection = getSubviewSection(metaView.getName());
				}
				break;
			}
		}
		if (selectedSection == null) {
			return;
		}

		rows = selectedSection.getRows();
		for (int j = 0; j < rows.size(); j++) {
			if(rows.get(j) instanceof TextDetailRow) {
				TextDetailRow textRow = (TextDetailRow) rows.get(j);
				if (textRow.getRowAction() == RowActionType.ADD) {
					textRow.setIsInvisibleFromScripting(!canCreate);
					break;
				}
			}
		}
		updateEditingMode();
	}

}
