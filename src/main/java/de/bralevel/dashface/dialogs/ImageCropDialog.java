/*
 * Prepares a bitmap for cropping to a fixed target size and returns the crop through a listener.
 * The constructor undoes the EXIF orientation, shrinks the image to fit the target box and pads it
 * with a dark border to fill that box. It then shows the result in a crop view locked to the
 * target's reduced aspect ratio. The neutral button rotates the working bitmap by 90 degrees, and
 * OK crops it and scales the result to exactly the target size.
 */
package de.bralevel.dashface.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;

import androidx.exifinterface.media.ExifInterface;

import com.edmodo.cropper.CropImageView;

import de.bralevel.dashface.R;

import java.io.IOException;

public class ImageCropDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnImageCroppedListener {
		void imageCropped(Bitmap cropped);
	}

	private final CropImageView mCropImageView;
	private final OnImageCroppedListener mListener;

	private Bitmap mBitmap;
	private int mTargetWidth, getmTargetHeight;

	public ImageCropDialog(Context context, Bitmap mOriginalBitmap, int targetWidth, int targetHeight, OnImageCroppedListener listener,
			ExifInterface exif) {
		super(context);

		this.mTargetWidth = targetWidth;
		this.getmTargetHeight = targetHeight;

		float ratioTarget = (float) targetWidth / (float) targetHeight;
		// ggt reduces the target to its smallest whole ratio; for example, 1920 by 1080 has a
		// divisor of 120, giving an aspect of 16 to 9.
		int ggt = ggt(targetWidth, targetHeight);
		int aspectX = targetWidth / ggt;
		int aspectY = targetHeight / ggt;

		// Oriented image?
		if (null != exif) {
			try {
				// If reading or applying the orientation throws, the exception is dropped and the
				// image keeps its stored orientation.
				mOriginalBitmap = rotateImageIfRequired(mOriginalBitmap, exif);
			} catch (Exception e) {
			}
		}

		mBitmap = resize(mOriginalBitmap, targetWidth, targetHeight, ratioTarget);
		// Half the leftover space goes on each side. For an 800 by 600 target and a 2000 by 1000
		// image, resize gives 800 by 400, so the border is 0 wide and 100 high and the padded
		// bitmap is 800 by 600.
		int border_width = Math.abs((targetWidth - mBitmap.getWidth()) / 2);
		int border_height = Math.abs((targetHeight - mBitmap.getHeight()) / 2);
		mBitmap = addWhiteBorder(mBitmap, border_width, border_height);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
		setButton(BUTTON_NEUTRAL, context.getText(R.string.rotate), (OnClickListener) null);

		// The rotate handler is attached only once the dialog is shown. A listener set through
		// setButton would close the dialog on each click, while replacing the button's own click
		// listener keeps it open.
		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button b = getButton(AlertDialog.BUTTON_NEUTRAL);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						mBitmap = rotateImage(mBitmap, 90);
						mCropImageView.setImageBitmap(mBitmap);
					}
				});
			}
		});

		// cropimage
		mListener = listener;

		mCropImageView = new CropImageView(context);
		mCropImageView.setFixedAspectRatio(true);
		mCropImageView.setAspectRatio(aspectX, aspectY);
		mCropImageView.setImageBitmap(mBitmap);
		mCropImageView.setBackgroundColor(Color.rgb(56, 62, 66));
		setView(mCropImageView);

	}

	private Bitmap addWhiteBorder(Bitmap bmp, int borderWidth, int borderHeight) {
		Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderWidth * 2, bmp.getHeight() + borderHeight * 2, bmp.getConfig());
		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(Color.rgb(56, 62, 66));
		canvas.drawBitmap(bmp, borderWidth, borderHeight, null);
		return bmpWithBorder;
	}

	/**
	 * Scales down by width first and then, if the image is still too tall, by height, keeping the
	 * aspect ratio each time. Images already within both limits come back unchanged, and no image
	 * is ever enlarged.
	 */
	private Bitmap resize(Bitmap image, int maxWidth, int maxHeight, float ratioMax) {

		if (image.getWidth() > maxWidth) {
			float scale = (((float) maxWidth / image.getWidth()));
			image = Bitmap.createScaledBitmap(image, maxWidth, (int) (image.getHeight() * scale), true);
		}
		if (image.getHeight() > maxHeight) {
			float scale = (((float) maxHeight / image.getHeight()));
			image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), maxHeight, true);
		}
		return image;
	}

	private Bitmap resizeToTarget(Bitmap image) {
		return Bitmap.createScaledBitmap(image, mTargetWidth, getmTargetHeight, true);
	}

	private Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	private Bitmap rotateImage(Bitmap source, Matrix matrix) {
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	private Bitmap rotateImageIfRequired(Bitmap img, ExifInterface exif) throws IOException {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Matrix matrix = fromOrientation(orientation);
		return rotateImage(img, matrix);
	}
	
	/**
	 * Turns an EXIF orientation code into the matrix that brings the image upright. Normal and
	 * unlisted codes leave the identity matrix.
	 */
	public static Matrix fromOrientation(final int pExifOrientation) {
		Matrix matrix = new Matrix();
		switch(pExifOrientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.preScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.preScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.preRotate(-90);
				matrix.preScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.preRotate(90);
				matrix.preScale(-1, 1);
				break;
		}
		return matrix;
	}

	public void onRotation() {
		mCropImageView.setImageBitmap(mBitmap);
		mCropImageView.invalidate();

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener != null) {

			// Only the OK button is registered with this handler, so the listener gets a crop only
			// on confirm. The crop is then scaled to the exact target width and height, whatever
			// its own pixel size.
			Bitmap cropped = mCropImageView.getCroppedImage();
			cropped = resizeToTarget(cropped);
			mListener.imageCropped(cropped);
		}
	}

	/**
	 * Finds the greatest common divisor by repeated subtraction. For example, 1920 and 1080 step
	 * through 840 and 1080, then 840 and 240, down to 120 and 120, after which n becomes 0 and 120
	 * is returned.
	 */
	private int ggt(int m, int n) {
		while (n != 0) {
			if (m > n) {
				m -= n;
			} else {
				n -= m;
			}
		}
		return m;
	}

}
