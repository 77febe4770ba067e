/*
 * Shows one table row with a title and a detail (summary) text, set up from a uistate map and then
 * drawn from one of several layouts. init reads the map into fields and inflates a layout for the
 * style, either at once (initUI) or on a background inflater (initUIAsync). Both paths end in
 * onUIInflated, which binds the title, summary and icon views, applies text, alignment, accessory
 * and icons, and then signals an inflate callback. setEditingStyle switches colors, the
 * required-field marker and the action icon between editing and viewing. The accessory icon can
 * start a barcode scan, whose result comes back through handleBarcodeResult, or a serial (RS232)
 * worker.
 */
package de.bralevel.dashface.views.rows;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.view.GestureDetectorCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.DashfaceApplication.DisplayMode;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.RS232InformationLevel;
import de.bralevel.dashface.enums.RowActionType;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.enums.UITableViewCellEditingStyle;
import de.bralevel.dashface.enums.UITableViewCellStyle;
import de.bralevel.dashface.enums.UITextAlignment;
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Device;
import de.bralevel.dashface.helper.RS232Worker;
import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IBarcodeResultHandler;
import de.bralevel.dashface.interfaces.IDetailTextChangedListener;
import de.bralevel.dashface.models.MetaFieldOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Implements IBarcodeResultHandler so the root activity can pass a scan result back to the row
 * that started the scan.
 */
public class TextDetailRow extends DetailRow implements IBarcodeResultHandler {
	/**
	 * Text shown in the summary view; it may contain newlines after separator replacement.
	 */
	private String mDetailText;
	/**
	 * Title text; getText turns null into "" on first read.
	 */
	private String mText;
	private RowActionType mRowAction;
	private boolean isGeolocation;
	private boolean isBarcodeCell;
	private boolean barcodeScanReadonly;
	private boolean isRS232Cell;
	/**
	 * Set only when inflation finishes while no callback is registered, so a later
	 * setInflateFinishedCallback runs at once instead of waiting.
	 */
	private boolean mInflateFinished;
	private String rowIcon;
	private String actionIcon;
	/**
	 * JSON array text that startRS232Worker parses into one command string per element.
	 */
	private String rs232DeviceCommands;

	/**
	 * Key/value pairs that setScriptingFieldOptions uses to swap the detail text between a key and
	 * its shown value.
	 */
	private List<MetaFieldOption> scriptingFieldOptions;

	private UITextAlignment mDetailTextAlignment;

	private String mDetailTextColor;

	/**
	 * Taken from the summary view right after inflation, so leaving editing mode can restore its
	 * colors after the grey read-only color.
	 */
	private ColorStateList mSummaryTextColors;

	/**
	 * 0 marks the row read-only and 1 editable, per the branches in setEditingStyle; scanBarcode
	 * and startRS232Worker act only on 1 (scanning also when barcodeScanReadonly).
	 */
	private int mEditable;

	private UITableViewCellAccessoryType mEditingAccessoryType;

	private UITableViewCellAccessoryType mAccessoryType = UITableViewCellAccessoryType.NONE;

	private UITableViewCellEditingStyle mEditingStyle;

	private UITableViewCellStyle mStyle;

	/**
	 * Only the value 1 turns on splitting or line breaking on mSeparator; any other value leaves
	 * it off.
	 */
	private int mBreakOnSeparator;

	private boolean mCanDelete;

	private String mSeparator;

	/**
	 * A value above 0 fixes the summary to that many lines and turns off text selection in
	 * onUIInflated.
	 */
	private int mNumberOfDetailTextLines;

	protected TextView mTitleTextView;

	TextView mSummaryTextView;

	private IDetailTextChangedListener mDetailTextChangeDelegate;

	private RS232InformationLevel rs232InformationLevel;

	/**
	 * Stored only while inflation is still pending; onUIInflated calls it once the views exist.
	 */
	private InflateFinishedCallback mInflateFinishedCallback;

	/**
	 * If inflation has already finished, the callback runs right away and is not stored; otherwise
	 * onUIInflated calls it later.
	 */
	public void setInflateFinishedCallback(InflateFinishedCallback inflateFinishedCallback) {
		if (mInflateFinished && inflateFinishedCallback != null) {
			inflateFinishedCallback.onInflateFinished();
		} else {
			mInflateFinishedCallback = inflateFinishedCallback;
		}
	}

	public String getRowIcon() {
		return rowIcon;
	}

	public void setRowIcon(String rowIcon) {
		this.rowIcon = rowIcon;
	}

	public String getActionIcon() {
		return actionIcon;
	}

	public void setActionIcon(String actionIcon) {
		this.actionIcon = actionIcon;
	}

	@Override
	public UITableViewCellAccessoryType getAccessoryType() {
		return mAccessoryType;
	}

	public int getBreakOnSeparator() {
		return mBreakOnSeparator;
	}

	public boolean isGeolocation() {
		return isGeolocation;
	}

	public void setGeolocation(boolean isGeolocation) {
		this.isGeolocation = isGeolocation;
	}

	public boolean getCanDelete() {
		return mCanDelete;
	}

	/**
	 * The action icon is looked up lazily because this can run before the layout is inflated, and
	 * then no icon changes.
	 */
	public void setCanDelete(boolean canDelete) {
		this.mCanDelete = canDelete;
		if (mRowActionIcon == null)
			mRowActionIcon = (ImageView) this.findViewById(R.id.rowActionIcon);
		if (mRowActionIcon != null) {
			if (canDelete) {
				mRowActionIcon.setImageResource(android.R.drawable.ic_delete);
				mRowActionIcon.setMinimumWidth(0);
				mRowActionIcon.setVisibility(VISIBLE);
			} else {
				mRowActionIcon.setVisibility(GONE);
			}
		}
		// Keeps the editing style in step with the flag: DELETE turns into NONE and NONE into
		// DELETE, while INSERT is left as is.
		if (canDelete == false && mEditingStyle == UITableViewCellEditingStyle.DELETE) {
			mEditingStyle = UITableViewCellEditingStyle.NONE;
		}
		if (canDelete && mEditingStyle == UITableViewCellEditingStyle.NONE) {
			mEditingStyle = UITableViewCellEditingStyle.DELETE;
		}
	}

	public String getDetailText() {
		return mDetailText;
	}

	/**
	 * Set text without separator replacement
	 */
	public void setDetailTextPlain(String detailText) {
		mDetailText = detailText;
		if (mSummaryTextView != null)
			mSummaryTextView.setText(mDetailText);
	}

	/**
	 * With breaking on and a non-empty separator, the separator is replaced literally, e.g. "A|B"
	 * with "|" becomes "A" and "B" on two lines.
	 */
	public void setDetailText(String detailText) {
		if (detailText != null && mBreakOnSeparator == 1 && mSeparator != null && !mSeparator.equals(""))
			detailText = detailText.replace(mSeparator, "\n");
		setDetailTextPlain(detailText);
	}

	public UITextAlignment getDetailTextAlignment() {
		return mDetailTextAlignment;
	}

	public int getEditable() {
		return mEditable;
	}

	public void setEditable(int editable) {
		this.mEditable = editable;
	}

	public UITableViewCellEditingStyle getEditingStyle() {
		return mEditingStyle;
	}

	void setEditingAccessoryType(UITableViewCellAccessoryType editingAccessoryType) {
		mEditingAccessoryType = editingAccessoryType;
	}

	public UITableViewCellAccessoryType getEditingAccessoryType() {
		return mEditingAccessoryType;
	}

	/**
	 * Adds " *" to required titles when editing starts and strips it again afterwards, e.g. "Name"
	 * becomes "Name *" and then "Name". The endsWith("*") check stops a second marker from being
	 * added.
	 */
	private void indicateRequired(boolean editing) {
		if (isRequired()) {
			if (editing) {
				if (!getText().endsWith("*")) {
					setText(String.format("%s *", getText()));
				}
			} else {
				if (getText().endsWith(" *")) {
					setText(getText().substring(0, getText().length() - 2));
				}
			}
		}
	}

	/**
	 * The order of checks sets precedence: an ADD row gets INSERT, then a deletable row gets
	 * DELETE, and only then does the editable flag pick read-only or normal colors.
	 */
	@Override
	public void setEditingStyle(boolean enterEditingMode) {
		this.indicateRequired(enterEditingMode);

		if (mRowActionIcon == null)
			mRowActionIcon = (ImageView) findViewById(R.id.rowActionIcon);

		if (enterEditingMode) {
			if (mRowAction == RowActionType.ADD) {
				mEditingStyle = UITableViewCellEditingStyle.INSERT;
				if (mRowActionIcon != null) {
					mRowActionIcon.setMinimumWidth(0);
					mRowActionIcon.setImageResource(R.drawable.create_contact);
					mRowActionIcon.setVisibility(VISIBLE);
				}
			} else if (mCanDelete) {
				mEditingStyle = UITableViewCellEditingStyle.DELETE;
				if (mRowActionIcon != null) {
					mRowActionIcon.setImageResource(android.R.drawable.ic_delete);
					mRowActionIcon.setMinimumWidth(0);
					mRowActionIcon.setVisibility(VISIBLE);
				}
			} else if (mEditable == 0) {
				// A background color is set only when getBackgroundColor reports none, so a
				// configured background is kept.
				if (getBackgroundColor() == null) {
					setBackgroundColor(getResources().getColor(R.color.color_background_readonly));
				}
				mTitleTextView.setEnabled(false);
				// Read-only rows use a fixed mid-grey for both title and summary.
				mTitleTextView.setTextColor(Color.argb(0xff, 0x84, 0x84, 0x84));
				mSummaryTextView.setTextColor(Color.argb(0xff, 0x84, 0x84, 0x84));
			} else if (mEditable == 1) {
				if (getBackgroundColor() == null) {
					setBackgroundColor(Color.TRANSPARENT);
				}
				mTitleTextView.setTextColor(Theme.textColorPrimary());
				mTitleTextView.setEnabled(true);
				mSummaryTextView.setEnabled(true);
			}

			if (isBarcodeCell) {
				setAccessoryType(UITableViewCellAccessoryType.BARCODE);
			}
			// Checked after the barcode flag, so a row flagged for both ends up with the RS232
			// accessory.
			if (isRS232Cell) {
				setAccessoryType(UITableViewCellAccessoryType.RS232);
			}

		} else {
			if (getBackgroundColor() == null) {
				setBackgroundColor(Color.TRANSPARENT);
			}
			mTitleTextView.setEnabled(true);
			mSummaryTextView.setEnabled(true);
			mTitleTextView.setTextColor(Theme.textColorPrimary());
			if (mSummaryTextColors != null)
				mSummaryTextView.setTextColor(mSummaryTextColors);
			mEditingStyle = UITableViewCellEditingStyle.NONE;

			// The left icon is hidden only when no rowIcon was configured, so a configured icon
			// stays visible outside editing mode.
			if (mIcon1 != null && (rowIcon == null || rowIcon.equals(""))) {
				mIcon1.setVisibility(GONE);
			}
			if (mRowActionIcon != null) {
				mRowActionIcon.setVisibility(GONE);
			}

		}
	
		// Colors stored by setTextColor and setDetailTextColor are applied again last, because the
		// branches above overwrite the text colors.
		if (mTextColor != null) {
			setTextColor(mTextColor);
		}

		if (mDetailTextColor != null) {
			setDetailTextColor(mDetailTextColor);
		}
	}

	public ImageView getIcon1() {
		return mIcon1;
	}

	public int getNumberOfDetailTextLines() {
		return mNumberOfDetailTextLines;
	}

	public void setNumberOfDetailTextLines(int numberOfDetailTextLines) {
		this.mNumberOfDetailTextLines = numberOfDetailTextLines;
	}

	public RowActionType getRowAction() {
		return mRowAction;
	}

	/**
	 * Each following if can replace the accessory set before it, so MAIL, INET, CALL and
	 * GEOLOCATION each end with their own icon and DISCLOSURE_INDICATOR never stays for them. The
	 * ADD icon is shown only if the action icon view was already found.
	 */
	public void setRowAction(RowActionType rowAction) {
		mRowAction = rowAction;

		if (mRowAction == RowActionType.ADD && mRowActionIcon != null) {
			mRowActionIcon.setMinimumWidth(0);
			mRowActionIcon.setImageResource(R.drawable.create_contact);
			mRowActionIcon.setVisibility(VISIBLE);
		}

		if (mRowAction == RowActionType.MAIL || mRowAction == RowActionType.INET
				|| mRowAction == RowActionType.CALL || mRowAction == RowActionType.GEOLOCATION) {
			this.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
		}

		if (mRowAction == RowActionType.GEOLOCATION) {
			this.setAccessoryType(UITableViewCellAccessoryType.LOCATION);
		}

		if (mRowAction == RowActionType.CALL) {
			// CALL falls back to no accessory when no app on the device handles ACTION_DIAL.
			if (Util.isIntentAvailable(getContext(), Intent.ACTION_DIAL)) {
				this.setAccessoryType(UITableViewCellAccessoryType.CALL);
			} else {
				this.setAccessoryType(UITableViewCellAccessoryType.NONE);
			}
		}

		if (mRowAction == RowActionType.INET) {
			this.setAccessoryType(UITableViewCellAccessoryType.INET);
		}

		if (mRowAction == RowActionType.MAIL) {
			this.setAccessoryType(UITableViewCellAccessoryType.MAIL);
		}
	}

	public String getSeparator() {
		return mSeparator;
	}

	public UITableViewCellStyle getStyle() {
		return mStyle;
	}

	/**
	 * Inflates into viewGroup with attachToRoot set, so inflate returns viewGroup and the lookups
	 * below search all of it. Unlike initUI, this picks neither phone layouts nor the subtitle
	 * layout for split text, and it does not run onUIInflated.
	 */
	public void setStyle(UITableViewCellStyle style, ViewGroup viewGroup) {
		mStyle = style;
		LayoutInflater vi = LayoutInflater.from(DashfaceApplication.getInstance());
		View v = null;
		switch (mStyle) {
			case DEFAULT:
				v = vi.inflate(R.layout.text_detail_row_default, viewGroup, true);
				break;

			case VALUE1:
				v = vi.inflate(R.layout.text_detail_row_value1, viewGroup, true);
				break;

			case VALUE2:
				v = vi.inflate(R.layout.text_detail_row_value2, viewGroup, true);
				break;

			case SUBTITLE:
				v = vi.inflate(R.layout.text_detail_row_subtitle, viewGroup, true);
				break;
		}

		if (v != null) {
			mTitleTextView = (TextView) v.findViewById(android.R.id.title);
			mSummaryTextView = (TextView) v.findViewById(android.R.id.summary);
			mIcon1 = (ImageView) v.findViewById(android.R.id.icon1);
			mIcon2 = (ImageView) v.findViewById(android.R.id.icon2);
		}
	}

	public void setStyle(UITableViewCellStyle style) {
		setStyle(style, this);
	}

	/**
	 * Never returns null, so callers such as indicateRequired can call string methods on the
	 * result directly.
	 */
	public String getText() {
		if (mText == null) {
			mText = "";
		}
		return mText;
	}

	/**
	 * In DEFAULT style with breaking on, the text splits into a title and a summary. For
	 * "Name;Street;City" with ";", the title is "Name" and the summary is "Street, City". Two
	 * tokens give the summary "Street". A single token leaves the summary untouched. Both
	 * branches treat mSeparator literally.
	 */
	public void setText(String text) {
		// This branch writes to the title and summary views directly, so the layout must already
		// be inflated.
		if (mBreakOnSeparator == 1 && mSeparator != null && !mSeparator.equals("") && mStyle == UITableViewCellStyle.DEFAULT) {
			String[] tokens = text.split(Pattern.quote(mSeparator));
			// Turns the two characters backslash and n into a real line break.
			mTitleTextView.setText(tokens[0].replace("\\n", "\n"));
			// mText keeps only the first token, not the whole input.
			mText = (String) mTitleTextView.getText();

			if (tokens.length > 1) {
				if (tokens.length > 2) {
					StringBuilder builder = new StringBuilder(tokens[1]);
					for (int i = 2; i < tokens.length; i++) {
						builder.append(", ").append(tokens[i]);
					}
					mSummaryTextView.setText(builder.toString());
				} else {
					mSummaryTextView.setText(tokens[1]);
				}
			}
		} else {
			// In other styles with breaking on, each separator becomes a line break and the title
			// may wrap over several lines.
			if (mBreakOnSeparator == 1 && mSeparator != null && !mSeparator.equals("")) {
				mTitleTextView.setSingleLine(false);
				text = text.replace(mSeparator, "\n");
			} else
				text = text.replace(";", " ");

			// mText is stored even before the layout exists; onUIInflated passes it through
			// setText again once the views are bound.
			mText = text.replace("\\n", "\n");

			if (mTitleTextView != null) {
				if (mText.contains("\n"))
					mTitleTextView.setSingleLine(false);
				mTitleTextView.setText(mText);
			}
		}
	}

	public void setTextColor(int color) {
		if (mTitleTextView != null)
			mTitleTextView.setTextColor(color);
	}

	/**
	 * Keeps the hex string so setEditingStyle can apply it again after resetting colors.
	 */
	public void setTextColor(String color) {
		mTextColor = color;
		setTextColor(Util.colorFromHexColor(color));
	}

	public void setDetailTextColor(String color) {
		mDetailTextColor = color;
		if (mSummaryTextView != null)
			mSummaryTextView.setTextColor(Util.colorFromHexColor(color));
	}

	@Override
	public void init(Map<String, ? extends Object> uistate) {
		if (uistate == null)
			return;

		Object o_style = uistate.get("style");
		if (o_style != null)
			mStyle = UITableViewCellStyle.values()[((Number) o_style).intValue()];

		o_style = uistate.get("numberOfDetailTextLines");
		if (o_style != null)
			mNumberOfDetailTextLines = ((Number) o_style).intValue();

		o_style = uistate.get("accessoryType");
		if (o_style != null)
			mAccessoryType = UITableViewCellAccessoryType.values()[((Number) o_style).intValue()];

		// The map keys "breakOnSeperator" and "seperator" must match exactly as written here.
		o_style = uistate.get("breakOnSeperator");
		if (o_style != null)
			mBreakOnSeparator = ((Number) o_style).intValue();

		o_style = uistate.get("seperator");
		if (o_style != null)
			mSeparator = ((String) o_style);

		o_style = uistate.get("text");
		// The title is stored raw; escape and separator handling happens when onUIInflated calls
		// setText.
		if (o_style != null)
			mText = (String) o_style;

		o_style = uistate.get("detailText");
		// The detail text has its escaped newlines turned into real ones here, before any
		// separator handling.
		if (o_style != null)
			mDetailText = ((String) o_style).replace("\\n", "\n");

		o_style = uistate.get("editable");
		if (o_style != null)
			mEditable = ((Number) o_style).intValue();

		o_style = uistate.get("detailTextAlignment");
		if (o_style != null)
			mDetailTextAlignment = UITextAlignment.values()[((Number) o_style).intValue()];
		else
			mDetailTextAlignment = UITextAlignment.RIGHT;

		o_style = uistate.get("isGeoLocationCell");
		if (o_style != null)
			isGeolocation = (((Number) o_style).intValue() == 1);

		o_style = uistate.get("isBarcodeCell");
		if (o_style != null)
			setBarcodeCell(((Number) o_style).intValue() == 1);
		
		o_style = uistate.get("barCodeScanReadonly");
		if (o_style != null)
			setBarcodeScanReadonly(((Number) o_style).intValue() == 1);
		
		o_style = uistate.get("rowId");
		if (o_style != null)
			setRowId((String) o_style);

		o_style = uistate.get("rowIcon");
		if (o_style != null)
			rowIcon = (String) o_style;

		o_style = uistate.get("actionIcon");
		if (o_style != null)
			actionIcon = (String) o_style;

		o_style = uistate.get("isRS232Cell");
		if (o_style != null)
			isRS232Cell = (((Number) o_style).intValue() == 1);

		o_style = uistate.get("rs232DeviceCommands");
		if (o_style != null)
			rs232DeviceCommands = (String) o_style;

		o_style = uistate.get("rs232InformationLevel");
		if (o_style != null)
			rs232InformationLevel = RS232InformationLevel.values()[((Number) o_style).intValue()];
		else
			rs232InformationLevel = RS232InformationLevel.NOTHING;

		// With the action reset to NONE, the action-specific accessory branches in onUIInflated do
		// nothing unless setRowAction runs before an async inflation finishes.
		mRowAction = RowActionType.NONE;

		// When inflation is async, the view fields stay null until onUIInflated runs;
		// setInflateFinishedCallback lets callers wait for that point.
		if (mInflateAsync) {
			initUIAsync();
		} else {
			initUI();
		}
	}

	@Override
	public boolean isVisibleDuringEditing(boolean editing) {
		if (editing == false) {
			if (mRowAction != null && (mRowAction == RowActionType.ADD || mRowAction == RowActionType.EDIT)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * AsyncLayoutInflater builds the view off the main thread without attaching it and calls the
	 * listener on the main thread, so the listener must add the view before binding its children.
	 */
	void initUIAsync() {
		AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(DashfaceApplication.getInstance());
		AsyncLayoutInflater.OnInflateFinishedListener listener = (view, resid, parent) -> {
			TextDetailRow.this.addView(view);
			TextDetailRow.this.onUIInflated(view);
		};
		switch (mStyle) {
			case DEFAULT:
				// DEFAULT with breaking uses the subtitle layout so there is a separate summary
				// view to take the split tokens.
				if (mBreakOnSeparator == 1)
					asyncLayoutInflater.inflate(R.layout.text_detail_row_subtitle, this, listener);
				else
					asyncLayoutInflater.inflate(R.layout.text_detail_row_default, this, listener);
				break;

			case VALUE1:
				// Phone display mode selects the phone variants of the VALUE1 and VALUE2 layouts.
				asyncLayoutInflater.inflate((DashfaceApplication.getInstance().getDisplayMode() == DisplayMode.PHONE) ? R.layout.text_detail_row_value1_phone
						: R.layout.text_detail_row_value1, this, listener);
				break;

			case VALUE2:
				asyncLayoutInflater.inflate((DashfaceApplication.getInstance().getDisplayMode() == DisplayMode.PHONE) ? R.layout.text_detail_row_value2_phone
						: R.layout.text_detail_row_value2, this, listener);
				break;
			case SUBTITLE:
				asyncLayoutInflater.inflate(R.layout.text_detail_row_subtitle, this, listener);
				break;
		}
	}

	/**
	 * Shared final step of both inflation paths; everything here needs the inflated title and
	 * summary views.
	 */
	protected void onUIInflated(View view) {
		mTitleTextView = (TextView) view.findViewById(android.R.id.title);
		mSummaryTextView = (TextView) view.findViewById(android.R.id.summary);
		mSummaryTextColors = mSummaryTextView.getTextColors();
		mIcon1 = (ImageView) view.findViewById(android.R.id.icon1);
		mIcon2 = (ImageView) view.findViewById(android.R.id.icon2);

		String text = mText;
		if (text == null) {
			text = "";
		}

		// For DEFAULT with breaking, setText already fills the summary from the tokens, so
		// setDetailText is skipped, since it would overwrite that summary.
		if (mBreakOnSeparator == 1 && mStyle == UITableViewCellStyle.DEFAULT) {
			setText(text);
		} else {
			setText(text);
			setDetailText(mDetailText);
		}

		// In SUBTITLE style with a title and a fixed number of detail lines, the title is kept to
		// one line.
		if (text.length() != 0 && mStyle == UITableViewCellStyle.SUBTITLE && mNumberOfDetailTextLines > 0)
			mTitleTextView.setLines(1);

		// A VALUE1 row with a blank title hides the title view so the detail can take the space.
		if (StringUtils.isBlank(text) && mStyle == UITableViewCellStyle.VALUE1)
			mTitleTextView.setVisibility(View.GONE);

		if (mNumberOfDetailTextLines > 0) {
			mSummaryTextView.setLines(mNumberOfDetailTextLines);
			mSummaryTextView.setTextIsSelectable(false);
		}
		
		// init always assigns an alignment, so this switch has a value to act on after init.
		switch (mDetailTextAlignment) {
			case LEFT:
				mSummaryTextView.setGravity(Gravity.LEFT);
				break;

			case CENTER:
				mSummaryTextView.setGravity(Gravity.CENTER);
				break;

			case RIGHT:
				mSummaryTextView.setGravity(Gravity.RIGHT);
				break;
		}


		// The stored accessory is applied again now that the accessory view exists, since
		// setAccessoryType skips the view while it is missing. The action checks below repeat
		// setRowAction's precedence.
		this.setAccessoryType(mAccessoryType);
		if (mRowAction == RowActionType.MAIL || mRowAction == RowActionType.INET
				|| mRowAction == RowActionType.CALL || mRowAction == RowActionType.GEOLOCATION) {
			this.setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
		}

		if (mRowAction == RowActionType.GEOLOCATION) {
			this.setAccessoryType(UITableViewCellAccessoryType.LOCATION);
		}

		if (mRowAction == RowActionType.CALL) {
			if (Util.isIntentAvailable(getContext(), Intent.ACTION_DIAL)) {
				this.setAccessoryType(UITableViewCellAccessoryType.CALL);
			} else {
				this.setAccessoryType(UITableViewCellAccessoryType.NONE);
			}
		}

		if (mRowAction == RowActionType.INET) {
			this.setAccessoryType(UITableViewCellAccessoryType.INET);
		}

		if (mRowAction == RowActionType.MAIL) {
			this.setAccessoryType(UITableViewCellAccessoryType.MAIL);
		}

		// An offline file reference or network URL is loaded by reference; any other value is
		// decoded as Base64 image bytes, and a decode failure only prints a stack trace.
		if (rowIcon != null && !rowIcon.equals("")) {
			if (OfflineFileHelper.isOfflineFileReference(rowIcon) || URLUtil.isNetworkUrl(rowIcon)) {
				loadIcon(rowIcon);
			} else {
				try {
					loadIcon(Base64.decode(rowIcon, 0));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (actionIcon != null && !actionIcon.equals("")) {
			if (OfflineFileHelper.isOfflineFileReference(actionIcon) || URLUtil.isNetworkUrl(actionIcon)) {
				loadActionIcon(actionIcon);
			} else {
				try {
					loadActionIcon(Base64.decode(actionIcon, 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Posted to the view's message queue, so the touch hook is installed on a later pass of
		// the main loop.
		view.post(this::addGestureClickCombat);

		// Either the waiting callback runs or the flag is set; not both, so a callback registered
		// later still runs once.
		if (mInflateFinishedCallback != null) {
			mInflateFinishedCallback.onInflateFinished();
		} else {
			mInflateFinished = true;
		}
	}

	/**
	 * Inflates with attachToRoot set, so v is this row itself and the lookups in onUIInflated
	 * search the whole row. v stays null only when no style case matched.
	 */
	void initUI() {
		View v = null;

		LayoutInflater vi = LayoutInflater.from(DashfaceApplication.getInstance());
		switch (mStyle) {
			case DEFAULT:
				if (mBreakOnSeparator == 1)
					v = vi.inflate(R.layout.text_detail_row_subtitle, this, true);
				else
					v = vi.inflate(R.layout.text_detail_row_default, this, true);
				break;

			case VALUE1:
				v = vi.inflate((DashfaceApplication.getInstance().getDisplayMode() == DisplayMode.PHONE) ? R.layout.text_detail_row_value1_phone
								: R.layout.text_detail_row_value1, this, true);
				break;

			case VALUE2:
				v = vi.inflate((DashfaceApplication.getInstance().getDisplayMode() == DisplayMode.PHONE) ? R.layout.text_detail_row_value2_phone
								: R.layout.text_detail_row_value2, this, true);
				break;
			case SUBTITLE:
				v = vi.inflate(R.layout.text_detail_row_subtitle, this, true);
				break;
		}

		if (v == null)
			return;

		onUIInflated(v);
	}

	/**
	 * The type is always stored, even before inflation; without an accessory view the method
	 * returns early and onUIInflated applies the stored type later.
	 */
	@Override
	public void setAccessoryType(UITableViewCellAccessoryType accessoryType) {
		this.mAccessoryType = accessoryType;
		if (mIcon2 == null)
			return;

		switch (mAccessoryType) {
			case NONE:
				// INVISIBLE rather than GONE keeps the accessory's space in the layout.
				mIcon2.setImageResource(0);
				mIcon2.setVisibility(INVISIBLE);
				break;
			case BARCODE:
				mIcon2.setImageResource(R.drawable.barcode_icon);
				mIcon2.setVisibility(VISIBLE);
				// The barcode icon starts scanBarcode, which checks the editable and
				// read-only-scan flags itself.
				mIcon2.setOnClickListener(view -> scanBarcode());
				break;

			case DISCLOSURE_INDICATOR:
			case DETAIL_DISCLOSURE_BUTTON:
				mIcon2.setImageResource(R.drawable.navigation_next_item);
				mIcon2.setVisibility(VISIBLE);
				break;

			case CHECKMARK:
				mIcon2.setImageResource(R.drawable.ic_checkmark);
				mIcon2.setVisibility(VISIBLE);
				break;

			case LOCATION:
				mIcon2.setImageResource(R.drawable.location_place);
				mIcon2.setVisibility(VISIBLE);
				break;

			case CALL:
				mIcon2.setImageResource(R.drawable.device_access_call);
				mIcon2.setVisibility(VISIBLE);
				break;

			case INET:
				mIcon2.setImageResource(R.drawable.location_web_site);
				mIcon2.setVisibility(VISIBLE);
				break;

			case MAIL:
				mIcon2.setImageResource(R.drawable.content_email_dark);
				mIcon2.setVisibility(VISIBLE);
				break;

			case ACCEPT:
				mIcon2.setImageResource(R.drawable.navigation_accept);
				mIcon2.setVisibility(VISIBLE);
				break;

			case HELP:
				mIcon2.setImageResource(R.drawable.action_help);
				mIcon2.setVisibility(VISIBLE);
				break;

			case REFRESH:
				mIcon2.setImageResource(R.drawable.navigation_refresh);
				mIcon2.setVisibility(VISIBLE);
				break;

			case REMOVE:
				mIcon2.setImageResource(R.drawable.content_remove);
				mIcon2.setVisibility(VISIBLE);
				break;

			case RS232:
				mIcon2.setImageResource(R.drawable.rs232_icon);
				mIcon2.setVisibility(VISIBLE);
				mIcon2.setOnClickListener(view -> {
					// Start RS232
					if (Device.supportsUSBHostMode()) {
						startRS232Worker();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
						builder.setTitle(R.string.rs232_feature_not_supportet_title).setMessage(R.string.rs232_feature_not_supportet_message)
								.setCancelable(false).setNegativeButton(android.R.string.ok, (dialog, id) -> dialog.cancel());
						builder.create().show();
					}
				});
				break;
			case CHECKBOX:
				// Swaps the accessory image for a new CheckBox at the same index in the same
				// parent; mIcon2 still refers to the removed image.
				final ViewGroup parent = ((ViewGroup) mIcon2.getParent());
				int indexOfAccessoryView = parent.indexOfChild(mIcon2);
				parent.removeView(mIcon2);
				mSelectionCheckBox = new CheckBox(getContext());
				parent.addView(mSelectionCheckBox, indexOfAccessoryView);
				// Posted so the checkbox has been laid out and has a real hit rectangle, which is
				// then grown by 100 pixels on each side and handed to a TouchDelegate on the
				// parent.
				parent.post(() -> {
					Rect hitRect = new Rect();
					mSelectionCheckBox.getHitRect(hitRect);
					hitRect.top -= 100;
					hitRect.left -= 100;
					hitRect.bottom += 100;
					hitRect.right += 100;
					parent.setTouchDelegate(new TouchDelegate(hitRect, mSelectionCheckBox));
				});
		}
	}

	/**
	 * Scanning is offered when the row is editable or explicitly allows scanning while read-only.
	 * The row registers itself as the result handler before the scan starts, so the root activity
	 * can pass the result to handleBarcodeResult.
	 */
	private void scanBarcode() {
		if (getEditable() == 1 || isBarcodeScanReadonly()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());
			builder.setCancelable(false).setPositiveButton(R.string.scan_barcode, (dialog, id) -> {
						DashfaceApplication.getInstance().getRootActivity().setBarcodeResultHandler(TextDetailRow.this);
						IntentIntegrator integrator = new IntentIntegrator(DashfaceApplication.getInstance().getRootActivity());
						integrator.initiateScan();
					})
					.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());
			builder.create().show();
		}
	}

	/**
	 * Only editable rows start the worker. Each JSON element's toString becomes one command, e.g.
	 * ["A","B"] gives two commands. If parsing fails, the message is printed and the worker starts
	 * with whatever was collected before the failure.
	 */
	private void startRS232Worker() {
		if (getEditable() == 1) {
			RS232Worker worker = new RS232Worker(this);
			List<String> commands = new ArrayList<>();
			try {
				JSONArray tempJsonArray = new JSONArray(rs232DeviceCommands);
				int arrayLength = tempJsonArray.length();
				for (int i = 0; i < arrayLength; i++) {
					commands.add(tempJsonArray.get(i).toString());
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			worker.setCommands(commands);
			worker.start();
		}
	}

	public ImageView getAccessoryView() {
		return mIcon2;
	}

	private void setBarcodeCell(boolean isBarcodeCell) {
		this.isBarcodeCell = isBarcodeCell;
	}

	/**
	 * The shown text goes through setDetailText, so separator replacement applies, while the
	 * listener gets the scan contents unchanged.
	 */
	@Override
	public void handleBarcodeResult(IntentResult scanResult) {
		setDetailText(scanResult.getContents());
		if (mDetailTextChangeDelegate != null) {
			mDetailTextChangeDelegate.onDetailTextValueChanged(this, scanResult.getContents());
		}
	}

	/**
	 * The number is an index into UITextAlignment.values(); the summary view must already be
	 * inflated.
	 */
	public void setDetailTextAlignment(Number alignment) {
		mDetailTextAlignment = UITextAlignment.values()[alignment.intValue()];
		switch (mDetailTextAlignment) {
			case LEFT:
				mSummaryTextView.setGravity(Gravity.LEFT);
				break;

			case CENTER:
				mSummaryTextView.setGravity(Gravity.CENTER);
				break;

			case RIGHT:
				mSummaryTextView.setGravity(Gravity.RIGHT);
				break;
		}
	}

	/**
	 * The cache filename is the URI's hashCode as decimal text, e.g. a hash of -123 gives "-123".
	 * The image is fetched on a new thread. A usable bitmap is shown on the UI thread through the
	 * root activity; otherwise the icon is hidden.
	 */
	public void loadActionIcon(final String uri) {
		// Captures the accessory view now, so the result goes to that view even if mIcon2 changes
		// later.
		final ImageView view = mIcon2;
		String hash = "";
		try {
			hash = String.valueOf(uri.hashCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String filename = hash;
		if (view != null) {
			new Thread(() -> {
				BitmapDrawable d = (BitmapDrawable) Util.getImage(uri, filename, false);
				if (d != null && d.getBitmap() != null && d.getBitmap().getWidth() > 0) {
					DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
						view.setImageDrawable(d);
						view.setVisibility(VISIBLE);
					});
				} else {
					view.post(() -> view.setVisibility(GONE));
				}
			}).start();
		}
	}

	/**
	 * Decodes on a new thread; bytes that do not decode leave the icon as it was. Images wider
	 * than 150 pixels are scaled to width 150 with the same aspect ratio, e.g. 600x300 gives a
	 * ratio of 0.25 and a 150x75 bitmap; narrower images are used unchanged.
	 */
	public void loadActionIcon(final byte[] rawResource) {
		final ImageView view = mIcon2;
		if (view != null) {
			new Thread(() -> {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Gives the decoder a 16 KiB scratch buffer.
				options.inTempStorage = new byte[16 * 1024];
				options.inPurgeable = true;
				Bitmap b = BitmapFactory.decodeByteArray(rawResource, 0, rawResource.length, options);
				if (b == null)
					return;

				Bitmap smallBitmap = null;
				if (b.getWidth() > 150) {
					double ratio = 150.0 / b.getWidth();
					int height = (int) (b.getHeight() * ratio);
					smallBitmap = Bitmap.createScaledBitmap(b, 150, height, true);
				}

				if (b.getWidth() <= 150) {
					smallBitmap = b;
				}

				final Bitmap bitmap = smallBitmap;
				DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
					view.setImageBitmap(bitmap);
					view.setVisibility(VISIBLE);
				});
			}).start();
		}
	}


	/**
	 * Helper method to forward click events to row, even on text area. Otherwise the view does not pass performClick() and does not fire OnItemClickListener
	 */
	public void addGestureClickCombat() {
		// The base listener does nothing; the detector is used only for its double-tap listener,
		// which reports confirmed single taps.
		GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(DashfaceApplication.getInstance(), new GestureDetector.SimpleOnGestureListener());
		gestureDetectorCompat.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A confirmed single tap, i.e. one not followed by a second tap, is forwarded as a
				// click on the whole row.
				TextDetailRow.this.performClick();
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});
		// Returning false lets the summary view go on handling the touch, e.g. for text selection,
		// while the detector only watches it.
		mSummaryTextView.setOnTouchListener((view, event) -> { 
				gestureDetectorCompat.onTouchEvent(event);
				return false;
		});
	}

	public boolean isBarcodeScanReadonly() {
		return barcodeScanReadonly;
	}

	private void setBarcodeScanReadonly(boolean barcodeScanReadonly) {
		this.barcodeScanReadonly = barcodeScanReadonly;
	}

	public IDetailTextChangedListener getDetailTextChangeDelegate() {
		return mDetailTextChangeDelegate;
	}

	public void setDetailTextChangeDelegate(IDetailTextChangedListener detailTextChangeDelegate) {
		this.mDetailTextChangeDelegate = detailTextChangeDelegate;
	}

	public RS232InformationLevel getRs232InformationLevel() {
		return rs232InformationLevel;
	}

	public List<MetaFieldOption> getScriptingFieldOptions() {
		return scriptingFieldOptions;
	}

	/**
	 * First maps the shown value back to its key using the old options, then maps that key to its
	 * value using the new options. For example, with old {k1: "One"} the shown "One" becomes "k1",
	 * and with new {k1: "Eins"} it becomes "Eins". Only the first match counts, and
	 * setDetailTextPlain skips separator replacement.
	 */
	public void setScriptingFieldOptions(List<MetaFieldOption> scriptingFieldOptions) {
		if (this.scriptingFieldOptions != null) {
			for (MetaFieldOption option : this.scriptingFieldOptions) {
				if (option.getValue().equals(mDetailText)) {
					this.setDetailTextPlain(option.getKey());
					break;
				}
			}
		}

		this.scriptingFieldOptions = scriptingFieldOptions;

		for (MetaFieldOption option : this.scriptingFieldOptions) {
			if (option.getKey().equals(mDetailText)) {
				this.setDetailTextPlain(option.getValue());
				break;
			}
		}
	}

}
