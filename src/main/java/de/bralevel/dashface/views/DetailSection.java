/*
 * One titled section of a detail screen: a header text view from section_header, a list of rows
 * and a separate list of visible rows. Rows are added only to the full list. Callers fill the
 * visible list through the live list that getVisibleRows returns, and removeRow drops a row from
 * both lists. A static helper reads from a settings map whether the first section is editable; the
 * remaining setters style the header or hold identifiers.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.UITextAlignment;
import de.bralevel.dashface.views.rows.DetailRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailSection extends LinearLayout {
    private final TextView mTitleTextView;
    private final List<DetailRow> mRows;
    /**
     * Subset of mRows. This class never adds to it, it only removes rows from it.
     */
    private final List<DetailRow> mVisibleRows;
    private String mHeaderTitle;
    private boolean mIsInvisibleFromScripting;

    private String subViewName;
    private String subViewId;
    private String sectionId;

    private boolean sectionIsEditable;


    public DetailSection(Context context)
    {
        super(context);

        final LayoutInflater vi = LayoutInflater.from(context);
        final View view = vi.inflate(R.layout.section_header, this, true);
        final TextView v = view.findViewById(R.id.title);

        mTitleTextView = v;
        // Long titles are cut with an ellipsis at the end.
        mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);

        mRows = new ArrayList<>();
        mVisibleRows = new ArrayList<>();
    }

    public boolean IsInvisibleFromScripting() {
        return mIsInvisibleFromScripting;
    }

    public void setIsInvisibleFromScripting(boolean mIsInvisibleFromScripting) {
        this.mIsInvisibleFromScripting = mIsInvisibleFromScripting;
    }

    /**
     * The section is hidden only when all three hold: a non-empty subview id, editing, and a new
     * item. Every other combination keeps it visible.
     */
    public boolean IsVisibleDuringEditing(boolean editing, boolean isNew) {
        final boolean hasSubViewId = (subViewId != null) && (subViewId.length() > 0);
        if (hasSubViewId && isNew && editing) {
            return false;
        }
        return true;
    }

    public String getHeaderTitle() {
        return mHeaderTitle;
    }

    public void setHeaderTitle(String title) {
        mHeaderTitle = title;
        mTitleTextView.setText(title);
    }

    public void setHeaderTextColor(int color) {
        mTitleTextView.setTextColor(color);
    }

    public String getSubViewName() {
        return subViewName;
    }

    public void setSubViewName(String subViewName) {
        this.subViewName = subViewName;
    }

    public String getSubViewId() {
        return subViewId;
    }

    public void setSubViewId(String subViewId) {
        this.subViewId = subViewId;
    }

    /**
     * Returns the live list, so a caller's changes act directly on this section.
     */
    public List<DetailRow> getRows() {
        return mRows;
    }

    public List<DetailRow> getVisibleRows() {
        return mVisibleRows;
    }

    public void addRow(DetailRow r) {
        mRows.add(r);
    }

    public void insertRow(DetailRow r, int idx) {
        mRows.add(idx,r);
    }

    /**
     * The row is fetched first so it can be removed from the visible list by identity. An invalid
     * index throws from get before either list changes.
     */
    public void removeRow(int idx) {
        final DetailRow r = mRows.get(idx);
        mVisibleRows.remove(r);
        mRows.remove(idx);
    }

    public void removeRow(DetailRow r) {
        mVisibleRows.remove(r);
        // remove(Object) drops only the first equal entry in each list, so a duplicate stays
        // behind.
        mRows.remove(r);
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public boolean isSectionEditable() {
        return sectionIsEditable;
    }

    public void setSectionIsEditable(boolean sectionIsEditable) {
        this.sectionIsEditable = sectionIsEditable;
    }

    public static boolean IsFirstSectionEditable(Map<String, Object> settings) {
        boolean firstSection = false;
        if (settings == null)
            return false;

        // "sections" is expected to be a list of maps. A missing or empty list gives false.
        List<Map<String,Object>> sectionProperties = (List<Map<String,Object>>) settings.get("sections");
        int sectionCount = 0;
        if (sectionProperties != null) {
            sectionCount = sectionProperties.size();
        }
        if (sectionCount > 0) {
            Map<String,Object> sectionSettings = sectionProperties.get(0);
            if (sectionSettings.containsKey("sectionIsEditable") &&
                    Boolean.parseBoolean((String) sectionSettings.get("sectionIsEditable"))) {
                firstSection = true; // the first section is editable
            }
        }
        return firstSection;
    }

    public void setTextAlignment(Number alignment) {

        // The number is an ordinal of UITextAlignment, and one out of range throws
        // ArrayIndexOutOfBoundsException. Constants other than LEFT, CENTER and RIGHT leave the
        // gravity unchanged.
        UITextAlignment uiAlignment = UITextAlignment.values()[alignment.intValue()];

        switch (uiAlignment) {
            case LEFT:
                mTitleTextView.setGravity(Gravity.LEFT);
                break;
            case CENTER:
                mTitleTextView.setGravity(Gravity.CENTER);
                break;
            case RIGHT:
                mTitleTextView.setGravity(Gravity.RIGHT);
                break;
            default:
                break;
        }
    }

    public void setTextStyle(int flags) {

        // The flags follow the Typeface style values: 0 normal, 1 bold, 2 italic, 3 bold italic.
        // Any other value leaves the typeface unchanged.
        switch (flags) {
            case 2:
                mTitleTextView.setTypeface(null, Typeface.ITALIC);
                break;
            case 1:
                mTitleTextView.setTypeface(null, Typeface.BOLD);
                break;
            case 3:
                mTitleTextView.setTypeface(null, Typeface.BOLD_ITALIC);
                break;
            case 0:
                mTitleTextView.setTypeface(null, Typeface.NORMAL);
            default:
                break;
        }
    }

}
