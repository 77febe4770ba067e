/*
 * A LinearLayout used as a section box: the container nests it, weights it and adds the
 * placeholder frame or sub-sections to it. setSection, load and the index setters have empty
 * bodies, so the instance keeps no section data.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.bralevel.dashface.models.document.Section;

public class FlexibleViewSection extends LinearLayout {

    public FlexibleViewSection(Context context) {
        super(context);
    }

    public FlexibleViewSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexibleViewSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSection(Section section) {
    }

    public void load() {
    }

    public void setColIndex(int colIndex) {
    }

    public void setRowIndex(int rowIndex) {
    }
}
