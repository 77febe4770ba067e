/*
 * Shows a Base64-encoded image in a detail row and returns image data as Base64. init copies
 * sizing and edit options from a parameter map and then inflates the layout, so the image view and
 * accessory icon exist only after init has run with a non-null map. setImageFromBase64 decodes a
 * downsampled bitmap for display and keeps the original string. getBase64StringFromImage returns
 * that string while paintView is null; otherwise it renders paintView to JPEG. The editing style
 * toggles a disclosure arrow through setAccessoryType.
 */
package de.bralevel.dashface.views.rows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.UITableViewCellAccessoryType;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.views.PaintView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class ImageDetailRow extends DetailRow {
    private String sourceField;
    /**
     * Given in dp; converted to pixels both for the image view's maximum height and for the decode
     * target height.
     */
    private int maxCellHeight;
    private int defaultWidth;
    private int defaultHeight;
    private int maxImageWidth;
    private int maxImageHeight;
    private boolean useAspectRatio;
    private boolean editable;
    private boolean isReadonly;
    private ImageView imageView;
    private ImageView mIcon2;
    /**
     * EditDefault selects by ordinal: 0 DRAWING, 1 CAMERA, 2 GALLERY.
     */
    private EDIT_DEFAULT editDefault = EDIT_DEFAULT.DRAWING;
    public enum EDIT_DEFAULT {
        DRAWING, CAMERA, GALLERY
    }
    /**
     * Last string accepted by setImageFromBase64, returned unchanged while paintView is null.
     */
    private String originBase64;
    private PaintView paintView;

    @Override
    public void init(Map<String, ?> params) {
        if (params == null)
            return;

        Object sourceField = params.get("SourceField");
        if (sourceField != null)
            setSourceField((String) sourceField);

        Object defaultWidth = params.get("DefaultWidth");
        if (defaultWidth != null)
            setDefaultWidth(((Number)defaultWidth).intValue());

        Object defaultHeight = params.get("DefaultHeight");
        if (defaultHeight != null)
            setDefaultHeight(((Number)defaultHeight).intValue());

        Object maxCellHeight = params.get("MaxCellHeight");
        if (maxCellHeight != null)
            setMaxCellHeight(((Number)maxCellHeight).intValue());

        Object maxImageWidth = params.get("MaxImageWidth");
        if (maxImageWidth != null)
            setMaxImageWidth(((Number)maxImageWidth).intValue());

        Object maxImageHeight = params.get("MaxImageHeight");
        if (maxImageHeight != null)
            setMaxImageHeight(((Number)maxImageHeight).intValue());

        // ImageWidth and ImageHeight are read after the Max keys and write the same fields, so
        // when both keys are present the Image value wins.
        Object imageWidth = params.get("ImageWidth");
        if (imageWidth != null)
            setMaxImageWidth(((Number)imageWidth).intValue());

        Object imageHeight = params.get("ImageHeight");
        if (imageHeight != null)
            setMaxImageHeight(((Number)imageHeight).intValue());

        Object useAspectRatio = params.get("UseAspectRatio");
        if (useAspectRatio != null)
            setUseAspectRatio(((Number)useAspectRatio).intValue() == 1);

        Object editable = params.get("editable");
        if (editable != null)
            setEditable(((Number)editable).intValue() == 1);

        Object rowId = params.get("rowId");
        if (rowId != null)
            setRowId((String) rowId);

        Object editDefaultObject = params.get("EditDefault");
        if (editDefaultObject != null)
            editDefault = EDIT_DEFAULT.values()[((Number)editDefaultObject).intValue()];

        // Inflation comes last, so maxCellHeight is already set when initUI sizes the image view.
        initUI();
    }

    @Override
    public void setEditingStyle(boolean editing) {
        if(editing)
            setAccessoryType(UITableViewCellAccessoryType.DISCLOSURE_INDICATOR);
        else
            setAccessoryType(UITableViewCellAccessoryType.NONE);
    }

    /**
     * If Base64 decoding throws, the method returns early, leaving both the shown image and
     * originBase64 unchanged.
     */
    public void setImageFromBase64(String base64) {
        byte[] raw;
        try {
            raw = Base64.decode(base64);
        } catch (Exception e) {
            return;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass with inJustDecodeBounds only fills the image's width and height into
        // options. Util.calculateInSampleSize uses those bounds to choose the reduction factor for
        // the second, real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, options);

        // The target width is fixed at 1000 px; the target height is maxCellHeight converted from
        // dp.
        options.inSampleSize = Util.calculateInSampleSize(options, 1000, Util.dipToPx(getContext(), maxCellHeight));
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
        // imageView is null until init has inflated the layout. The string is still stored so it
        // can be returned later.
        if(imageView != null)
            imageView.setImageBitmap(bm);

        originBase64 = base64;
    }

    public String getBase64StringFromImage() {
        if(paintView == null)
            return originBase64;

        paintView.setDrawingCacheEnabled(true);
        // Measured without limits, then laid out at a fixed 500 by 300 pixels, so the captured
        // bitmap is that size whatever the view's on-screen size.
        paintView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0 /* any */, MeasureSpec.UNSPECIFIED));
        paintView.layout(0, 0, 500, 300);
        paintView.buildDrawingCache();
        // The cache is copied before it is disabled, because disabling the cache releases the
        // cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(paintView.getDrawingCache());
        paintView.setDrawingCacheEnabled(false); // clear drawing cache

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80 has no alpha channel, so any transparent pixels are not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] byte_arr = stream.toByteArray();

        return Base64.encodeBytes(byte_arr);
    }

    @Override
    public void setAccessoryType(UITableViewCellAccessoryType type) {
        // DISCLOSURE_INDICATOR and DETAIL_DISCLOSURE_BUTTON show the same arrow. Any other value
        // leaves the icon as it was.
        switch(type) {
            case NONE:
                mIcon2.setImageResource(0);
                mIcon2.setVisibility(View.GONE);
                break;
            case DISCLOSURE_INDICATOR:
                mIcon2.setImageResource(R.drawable.navigation_next_item);
                mIcon2.setVisibility(View.VISIBLE);
                break;
            case DETAIL_DISCLOSURE_BUTTON:
                mIcon2.setImageResource(R.drawable.navigation_next_item);
                mIcon2.setVisibility(View.VISIBLE);
                break;
            case CHECKMARK:
                mIcon2.setImageResource(R.drawable.ic_checkmark);
                mIcon2.setVisibility(View.VISIBLE);
                break;
            case BARCODE:
                mIcon2.setImageResource(R.drawable.barcode_icon);
                mIcon2.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void initUI() {
        LayoutInflater inflater = LayoutInflater.from(DashfaceApplication.getInstance());
        View v = inflater.inflate(R.layout.image_detail_row, this, true);
        if (v == null)
            return;

        imageView = (ImageView) v.findViewById(R.id.imageView);
        imageView.setMaxHeight(Util.dipToPx(getContext(), maxCellHeight));
        // The accessory icon uses the platform id android.R.id.icon2 inside the inflated layout.
        mIcon2 = (ImageView) v.findViewById(android.R.id.icon2);
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public int getMaxCellHeight() {
        return maxCellHeight;
    }

    private void setMaxCellHeight(int maxCellHeight) {
        this.maxCellHeight = maxCellHeight;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    private void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    private void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public int getMaxImageWidth() {
        return maxImageWidth;
    }

    private void setMaxImageWidth(int maxImageWidth) {
        this.maxImageWidth = maxImageWidth;
    }

    public int getMaxImageHeight() {
        return maxImageHeight;
    }

    private void setMaxImageHeight(int maxImageHeight) {
        this.maxImageHeight = maxImageHeight;
    }

    public boolean isUseAspectRatio() {
        return useAspectRatio;
    }

    private void setUseAspectRatio(boolean useAspectRatio) {
        this.useAspectRatio = useAspectRatio;
    }

    public boolean isEditable() {
        return editable;
    }

    private void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setReadonly(boolean isReadonly) {
        this.isReadonly = isReadonly;
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    public EDIT_DEFAULT getEditDefault() {
        return editDefault;
    }
}
