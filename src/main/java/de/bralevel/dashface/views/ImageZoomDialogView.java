/*
 * Shows an image in a dialog without a title and closes when the image is tapped. If java.net.URL
 * accepts the constructor's string, the image is fetched through Util.getImage. Otherwise the
 * string is decoded as Base64 and the bytes become a bitmap, scaled down to 1024 pixels wide when
 * wider. Both loaders work on a background thread and hand the result to the root activity's UI
 * thread.
 */
package de.bralevel.dashface.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.helper.Util;

import java.net.MalformedURLException;
import java.net.URL;

public class ImageZoomDialogView extends DialogFragment {

    private String imageString;

    /**
     * The framework uses the no-argument constructor when it recreates the fragment; imageString
     * is then null and no image is loaded.
     */
    public ImageZoomDialogView() {

    }

    public ImageZoomDialogView(String imageString) {
        super();
        this.imageString = imageString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle has to run before the dialog is created, hence before super.onCreate; theme 0
        // keeps the default theme for that style.
        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        setStyle(style, theme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.image_zoom_view, container, false);

        if (this.imageString != null) {
            try {
                // The URL object serves only as a syntax check: a string with a protocol such as
                // http passes, while raw Base64 throws MalformedURLException and falls through to
                // decoding.
                URL url = new URL(this.imageString);
                this.loadImage(imageView, this.imageString);
            } catch (MalformedURLException ex) {

                try {
                    byte[] imageBytes = Base64.decode(this.imageString, 0);
                    // A decode that yields no bytes leaves the ImageView empty.
                    if (imageBytes != null) {
                        this.loadImage(imageView, imageBytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageZoomDialogView.this.dismiss();
            }
        });

        return imageView;
    }

    private void loadImage(final ImageView iv, final String iconUrl) {
        String ref = "";
        try {
            // The string hash of the URL, written as a decimal, is passed to Util.getImage along
            // with the URL.
            ref = String.valueOf(iconUrl.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String _ref = ref;
        if (iv != null) {
            new Thread(new Runnable() {
                public void run() {
                    // The fetch runs off the UI thread, and the ImageView is touched only inside
                    // runOnUiThread.
                    final Drawable drawable = Util.getImage(iconUrl, _ref);
                    DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            iv.setImageDrawable(drawable);
                            iv.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();
        }
    }

    private void loadImage(final ImageView iv, final byte[] iconBytes) {
        if (iv != null) {
            new Thread(new Runnable() {
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A fixed 16 KB scratch buffer is handed to the decoder.
                    options.inTempStorage = new byte[16384];
                    options.inPurgeable = true;
                    Bitmap bitmap = null;
                    bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, options);
                    // Bytes that are no decodable image
                    if (bitmap == null) {
                        return;
                    }

                    Bitmap scaledBitmap = null;
                    // Example: a 2048x1536 bitmap gives factor 0.5 and is scaled to 1024x768; a
                    // bitmap 1024 pixels wide or narrower is used unscaled.
                    if (bitmap.getWidth() > 1024) {
                        double width = 1024;
                        double factor = width / bitmap.getWidth();
                        double newHeight = bitmap.getHeight() * factor;
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) newHeight, true);
                    }

                    Bitmap result = (bitmap.getWidth() > 1024) ? scaledBitmap : bitmap;
                    final Bitmap bm = result;
                    DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            iv.setImageBitmap(bm);
                            iv.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();
        }

    }
}
