/*
 * Shows a Base64-encoded image value, such as a signature. When the field is editable, a tap
 * registers this view with the application, hands over the current Base64 and starts
 * ImageEditActivity for a result; otherwise a tap opens the stored image in a zoom dialog.
 * setImageFromBase64 shows an image and remembers its string in originBase64, which saveChanges
 * writes back.
 */
package de.bralevel.dashface.views.document;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.ImageEditActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.document.DocumentFieldModel;
import de.bralevel.dashface.views.ImageZoomDialogView;

public class DocumentFieldSignatureImageView extends DocumentFieldBaseView {
    private ImageView imageView;
    /**
     * Stays null until setImageFromBase64 decodes a string successfully.
     */
    private String originBase64;


    public DocumentFieldSignatureImageView(Context context) {
        super(context);
    }

    public DocumentFieldSignatureImageView(Context context, DocumentFieldModel formFieldViewModel) {
        super(context, formFieldViewModel);

        initUI();
    }

    /**
     * Editable only for an enabled Signature field whose model holds no value yet; once a value is
     * stored, taps only zoom.
     */
    private boolean isFieldEditable() {
        return mFieldModel.getFieldType() == DocumentFieldModel.FieldType.Signature
                && (mFieldModel.getSelectedValues() == null || mFieldModel.getSelectedValues().size() == 0)
                && mFieldModel.isEnabled();
    }

    protected void initUI() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.document_field_signature_image_view, this, true);

        imageView = (ImageView) findViewById(R.id.imageView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFieldEditable()) {
                    DashfaceApplication.getInstance().setCurrentEditImage(DocumentFieldSignatureImageView.this);
                    Intent intent = new Intent();

                    intent.setClass(getContext(), ImageEditActivity.class);
                    // The requested image size, 800x500, is passed as intent extras.
                    intent.putExtra("ImageEditActivity.IMAGE_WIDTH", 800);
                    intent.putExtra("ImageEditActivity.IMAGE_HEIGHT", 500);
                    // On the first edit nothing has been set, so null is handed over.
                    DashfaceApplication.getInstance().setImageTransferString(originBase64);
                    DashfaceApplication.getInstance().getRootActivity().startActivityForResult(intent, Util.DOCUMENT_IMAGE_ACTIVITY);
                } else if (mFieldModel.getSelectedValues() != null && mFieldModel.getSelectedValues().size() > 0) {
                    new ImageZoomDialogView(mFieldModel.getSelectedValues().get(0)).show(DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager(), "zoom");
                }
            }
        });

        // Shows the stored image and also copies it into originBase64.
        if (mFieldModel.getSelectedValues() != null && mFieldModel.getSelectedValues().size() > 0) {
            setImageFromBase64(mFieldModel.getSelectedValues().get(0));
        }

        super.initUI();
    }

    public boolean isFormFieldFilled() {
        // A field that cannot be edited counts as filled, so disabled, non-signature or already
        // signed fields pass the check.
        return originBase64 != null || !isFieldEditable();
    }

    public void saveChanges() {
        super.saveChanges();
        // Without an image the list stays empty after super.saveChanges().
        if (originBase64 != null) {
            mFieldModel.getSelectedValues().add(originBase64);
        }
    }

    public void setImageFromBase64(String base64) {
        byte[] imageBytes;
        try {
            // On invalid Base64 the method returns before the view or originBase64 change.
            imageBytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            return;
        }

        Bitmap bitmap;
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inTempStorage = new byte[16 * 1024];
        bfOptions.inPurgeable = true;
        // If the bytes are not an image the bitmap is null and the view is cleared, but
        // originBase64 is still set below.
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bfOptions);

        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        originBase64 = new String(base64);

    }
}
