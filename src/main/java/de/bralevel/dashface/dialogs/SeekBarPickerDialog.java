/*
 * Shows a seek bar in an alert dialog, preset to a given value, and on OK hands its position to
 * the listener as a float with an empty tag. The second constructor also sets the bar's maximum.
 */
package de.bralevel.dashface.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import de.bralevel.dashface.R;

public class SeekBarPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public static interface OnStrokeChangedListener {
		void strokeChanged(String tag, float strokeWith);
	}

	final private SeekBar mSeekBar;
	private final OnStrokeChangedListener mListener;

	public SeekBarPickerDialog(Context context, String title, float value, OnStrokeChangedListener listener) {
		super(context);

		mListener = listener;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.edit_stroke_dialog, null);

		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (android.content.DialogInterface.OnClickListener) null);

		setTitle(title);

		mSeekBar = view.findViewById(R.id.seekBar1);
		// The float is truncated to whole steps, so 2.7 starts the bar at 2, and values above the
		// bar's current maximum are clamped to it.
		mSeekBar.setProgress((int) value);

		setView(view);

	}
	
	public SeekBarPickerDialog(Context context, String title, float value, OnStrokeChangedListener listener, int max) {
		super(context);

		mListener = listener;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.edit_stroke_dialog, null);

		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (android.content.DialogInterface.OnClickListener) null);

		setTitle(title);

		mSeekBar = view.findViewById(R.id.seekBar1);
		// The maximum is set before the progress because progress is clamped to whatever maximum
		// is in force when it is set.
		mSeekBar.setMax(max);
		mSeekBar.setProgress((int) value);

		setView(view);

	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			// The listener is called without a null check, so a listener must be passed whenever
			// OK can be pressed.
			mListener.strokeChanged("", (float) mSeekBar.getProgress());
		}

	}
	
	

}
