package de.bralevel.dashface.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.helper.ImageLoader;
import de.bralevel.dashface.helper.Util;

/**
 * The view of one root tab: its icon above its name, with a badge on the icon for the count of the
 * tab's list. It is built on the root activity, which creates the tabs.
 */
public class UINavigationTabView extends LinearLayout {
    private final BadgeView mBadge;

    public UINavigationTabView(String tabName, String iconUrl, String metaViewId) {
        super(DashfaceApplication.getInstance().getRootActivity());
        Context context = getContext();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(Util.dpToPx(12, context), Util.dpToPx(2, context), Util.dpToPx(12, context), Util.dpToPx(2, context));

        // The icon stays hidden until the loader finds an image (cached as icon_<metaViewId>.png).
        ImageView icon = new ImageView(context);
        icon.setVisibility(GONE);
        addView(icon, new LayoutParams(Util.dpToPx(24, context), Util.dpToPx(24, context)));
        new ImageLoader().loadImageIntoView(icon, iconUrl, metaViewId, true);

        // The badge wraps its target, so the icon must have its parent first.
        mBadge = new BadgeView(context, icon);

        TextView title = new TextView(context);
        title.setText(tabName);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(title);
    }

    public BadgeView getBadge() {
        return mBadge;
    }
}
