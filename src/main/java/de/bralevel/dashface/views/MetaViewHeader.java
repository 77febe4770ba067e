package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import de.bralevel.dashface.databinding.MetaViewHeaderBinding;

/**
 * The title bar of a meta view: titleTextHeader and moreOverflowButton from meta_view_header,
 * merged into this view. Fragments look both up by id.
 */
public class MetaViewHeader extends RelativeLayout {
    private final MetaViewHeaderBinding mBinding;

    public MetaViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBinding = MetaViewHeaderBinding.inflate(LayoutInflater.from(context), this);
    }

    public void setTitle(String title) {
        mBinding.titleTextHeader.setText(title);
    }
}
