/*
 * Abstract base for one form field row, built around a DocumentFieldModel. Each subclass inflates
 * its own layout and then calls initUI() here to set the label, optional icon, background,
 * visibility and enabled state. saveChanges() here only swaps in a fresh empty selected-values
 * list, so subclasses call it first and then append their own values. Icons load on a background
 * thread, either from a URL or from Base64 bytes, and are applied through the root activity's UI
 * thread.
 */
package de.bralevel.dashface.views.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.bralevel.dashface.views.ImageZoomDialogView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public abstract class DocumentFieldBaseView extends LinearLayout {
    public DocumentFieldModel getFieldModel() {
        return mFieldModel;
    }

    /**
     * Package-private so subclasses read it directly; only the two-argument constructor sets it,
     * so after the one-argument constructor it stays null while initUI and saveChanges dereference
     * it.
     */
    DocumentFieldModel mFieldModel;
    /**
     * Captured once in the constructor and never updated; subclasses override isFormFieldFilled
     * with live checks instead.
     */
    private boolean mIsFormFieldFilled;

    public DocumentFieldBaseView(Context context) {
        super(context);
    }

    DocumentFieldBaseView(Context context,
                          DocumentFieldModel formFieldViewModel) {
        this(context);
        mFieldModel = formFieldViewModel;

        // True only when the list exists and holds at least one entry.
        mIsFormFieldFilled = formFieldViewModel.getSelectedValues() != null
                && mFieldModel.getSelectedValues().size() > 0;
    }

    public void saveChanges() {
        // Replaces the list rather than clearing it; subclasses then append to
        // getSelectedValues(), so they must call this before adding.
        mFieldModel.setSelectedValues(new ArrayList<String>());
    }

    public boolean isFormFieldFilled() {
        return mIsFormFieldFilled;
    }

    /**
     * Looks up textView1 and imageViewIcon with findViewById, so the subclass layout must already
     * be inflated; a required field labelled "Name" becomes "Name *".
     */
    void initUI() {
        String label = mFieldModel.getLabel();

        if (mFieldModel.isRequired()) {
            label += " *";
        }
        ((TextView) findViewById(R.id.textView1)).setText(label);

        // The icon is only loaded for visible fields with a non-empty image string.
        if (mFieldModel.isVisible() && mFieldModel.getImage() != null && !mFieldModel.getImage().equals("")) {
            final ImageView iv = (ImageView) findViewById(R.id.imageViewIcon);
            // Layouts without an imageViewIcon simply get no icon.
            if (iv != null) {
                try {
                    // A valid URL is loaded remotely, anything else is treated as Base64 image data
                    new URL(mFieldModel.getImage());
                    loadImage(iv, mFieldModel.getImage());
                } catch (MalformedURLException e1) {
                    try {
                        // A string that is not a URL is decoded with flag 0; on an IOException the
                        // icon stays unset.
                        loadImage(iv, Base64.decode(mFieldModel.getImage(), 0));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Set whether or not loading succeeded; the zoom dialog receives the raw image
                // string, URL or Base64.
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ImageZoomDialogView(mFieldModel.getImage()).show(DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager(), "zoom");
                    }
                });
            }
        }

        setBackgroundResource(R.color.list_bg);
        if (!mFieldModel.isVisible()) {
            // GONE so a hidden field takes no space in the form.
            setVisibility(GONE);
        }
        if (!mFieldModel.isEnabled()) {
            // Disables only this row; subclasses enable or disable their own child widgets.
            setEnabled(false);
        }

    }

    /**
     * Fetches a bitmap sized for a 30 dp square through Util.getBitmapFromUrl, tagged with the
     * URL's hash, then shows it on the UI thread.
     */
    private void loadImage(final ImageView iv, final String iconUrl) {
        String hash = "";
        try {
            // The decimal hashCode of the URL string becomes the tag passed to
            // Util.getBitmapFromUrl.
            hash = String.valueOf(iconUrl.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String iconBitmapHashTag = hash;
        final ImageView finalIv = iv;
        if (finalIv != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    int targetWidth = Util.dpToPx(30, getContext());
                    int targetHeight = Util.dpToPx(30, getContext());
                    final Bitmap bitmap = Util.getBitmapFromUrl(iconUrl, iconBitmapHashTag, targetWidth, targetHeight);
                    // The bitmap is produced on a worker thread, so the view update is posted back
                    // to the UI thread.
                    DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finalIv.setImageBitmap(bitmap);
                            finalIv.setVisibility(VISIBLE);
                        }
                    });
                }
            })).start();
        }
    }

    /**
     * Decodes the bytes off the UI thread and scales any image wider than 150 px down to that
     * width, keeping its aspect ratio.
     */
    private void loadImage(final ImageView iv, final byte[] iconBytes) {
        final ImageView finalIv = iv;
        if (iv != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    // A 16 KiB scratch buffer for BitmapFactory while decoding.
                    bfOptions.inTempStorage = new byte[16 * 1024];
                    final int maxImageWidth = 150;
                    bfOptions.inPurgeable = true;
                    bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, bfOptions);
                    Bitmap toBitmap = null;
                    // A null bitmap means the bytes could not be decoded; it is passed on
                    // unchanged, leaving the ImageView empty.
                    if (bitmap != null && bitmap.getWidth() > maxImageWidth) {
                        // For a 600x400 image the ratio is 150/600 = 0.25, giving a 150x100
                        // bitmap.
                        double myRatio = (double) maxImageWidth / (double) bitmap.getWidth();
                        toBitmap = Bitmap
                                .createScaledBitmap(
                                        bitmap,
                                        maxImageWidth,
                                        (int) (bitmap.getHeight() * myRatio),
                                        true);
                    }

                    // Images 150 px wide or narrower are used as decoded.
                    final Bitmap finalBitmap = toBitmap != null ? toBitmap : bitmap;

                    DashfaceApplication.getInstance().getRootActivity()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalIv.setImageBitmap(finalBitmap);
                                    finalIv.setVisibility(VISIBLE);
                                }
                            });

                }
            })).start();
        }
    }

}
