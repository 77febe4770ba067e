/*
 * A horizontal or vertical LinearLayout that holds one document Page; the container sets it
 * through setPage and adds section views itself. load is a separate path that adds one large
 * TextView per top-level section showing its viewRef, so a section with viewRef 7 shows "7". load
 * reads mPage directly, so setPage must be called first.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.models.document.Page;
import de.bralevel.dashface.models.document.Section;

import java.util.Iterator;

public class FlexibleViewPage extends LinearLayout {
    private Page mPage;

    public FlexibleViewPage(Context context) {
        super(context);
    }

    public FlexibleViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexibleViewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Page getPage() {
        return this.mPage;
    }

    public void setPage(Page page) {
        this.mPage = page;
    }

    public void load() {
        Iterator it = this.mPage.getSections().iterator();
        while (it.hasNext()) {
            Section section = (Section) it.next();

            TextView textView = new TextView(getContext(), null);
            // -2 is WRAP_CONTENT width and -1 is MATCH_PARENT height, so each label is only as
            // wide as its text.
            textView.setLayoutParams(new LayoutParams(-2, -1));
            textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Holo_Large);
            textView.setText(String.valueOf(section.getViewRef()));

            addView(textView);
        }
    }
}
