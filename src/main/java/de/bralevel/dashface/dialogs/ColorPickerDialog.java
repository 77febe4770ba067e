/*
 * Shows a color picker with shade and opacity sliders in an alert dialog and reports the chosen
 * color and opacity to a listener when OK is pressed. The constructor inflates the picker, wires
 * the sliders as decorators and restores the last accepted wheel and shade positions. Those
 * positions are held in static fields shared by every instance, and onClick stores them again
 * before calling the listener.
 */
package de.bralevel.dashface.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

import de.bralevel.dashface.R;

public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnColorSetListener {
		void onColorSet(int color, int opacity);
	}

	private final OnColorSetListener mOnColorSetListener;
	private final LobsterPicker mPicker;
	private final LobsterOpacitySlider mOpacitySlider;
	private final LobsterShadeSlider mShadeSlider;

	/**
	 * Minus one means no color has been accepted yet in this process, so the picker keeps its
	 * default position.
	 */
	private static int colorPosition = -1;
	private static int shade = -1;

	public ColorPickerDialog(Context context, OnColorSetListener onColorSetListener, int color, int opacity) {
		super(context);

		mOnColorSetListener = onColorSetListener;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.colorpicker, null);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

		mPicker = view.findViewById(R.id.lobsterpicker);
		mShadeSlider = view.findViewById(R.id.shadeslider);
		mOpacitySlider = view.findViewById(R.id.opacityslider);

		// The slider's scale runs opposite to the caller's opacity: an opacity of 0 sets the
		// slider to 255, and onClick reverses the same subtraction.
		mOpacitySlider.setOpacity(255 - opacity);
		mPicker.addDecorator(mShadeSlider);
		mPicker.addDecorator(mOpacitySlider);
		mPicker.setColorHistoryEnabled(true);
		mPicker.setHistory(color);

		if (colorPosition > -1) {
			mPicker.setColorPosition(colorPosition);
		}
		if (shade > -1) {
			mShadeSlider.setShadePosition(shade);
		}

		setView(view);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_bg_color_dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (mOnColorSetListener != null) {
				colorPosition = mPicker.getColorPosition();
				shade = mShadeSlider.getShadePosition();
				mOnColorSetListener.onColorSet(mPicker.getColor(), 255 - mOpacitySlider.getOpacity());
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			cancel();
			break;
		}
	}
}
