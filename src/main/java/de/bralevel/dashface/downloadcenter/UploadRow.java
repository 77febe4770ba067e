/*
 * A list row in the download center for one pending upload. It inflates its layout into itself and
 * offers setters for the checkbox label, the detail line, the check state and a coloured status
 * bullet. It implements IDownloadProgressListener, so upload progress callbacks move its progress
 * bar. Each progress callback posts its change through the hosting Activity's runOnUiThread, so
 * the row must be built with an Activity context. getTemplateModel and getObjectModel read through
 * the UploadRowModel, so setUploadRowModel must be called first.
 */
package de.bralevel.dashface.downloadcenter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.DLC_UploadStatus;
import de.bralevel.dashface.interfaces.ICheckedChangeListener;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;

/**
 * Verbindung zwischen Layout und Daten fuer das DownloadCenter
 *
 */
public class UploadRow extends LinearLayout implements
		IDownloadProgressListener {
	private TextView text;
	private final TextView detailText;
	private final ProgressBar progress;

	private final CheckBox checkBox;

	private final ImageView statusIcon;
	/**
	 * Holds the last value passed to setStatus. It starts as neutral to match the grey bullet the
	 * constructor sets.
	 */
	private DLC_UploadStatus mStatus = DLC_UploadStatus.DLC_Status_UP_Neutral;

	/**
	 * Reads through uploadRowModel, which throws NullPointerException if no model has been set
	 * yet.
	 */
	public DataTemplateModel getTemplateModel() {
		return uploadRowModel.getTemplateModel();
	}

	public MetaObjectModel getObjectModel() {
		return uploadRowModel.getObjectModel();
	}

	private UploadRowModel uploadRowModel;

	public void setUploadRowModel(UploadRowModel objectModel) {
		this.uploadRowModel = objectModel;
	}

	public UploadRowModel getUploadRowModel() {
		return this.uploadRowModel;
	}

	public UploadRow(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(DashfaceApplication
				.getInstance());
		// With attachToRoot set to true, the layout's children are added to this LinearLayout and
		// the returned view is this row, so the lookups below search the row itself.
		View v = inflater.inflate(R.layout.download_center_upload_row, this, true);

		this.progress = v.findViewById(R.id.progressBar1);
		// A maximum of 100 lets downloadProgressChanged pass percentages straight through: 42.7 is
		// cut to 42 by the int cast.
		this.progress.setMax(100);
		this.statusIcon = v.findViewById(android.R.id.icon2);
		this.statusIcon.setImageResource(R.drawable.bullet_ball_grey);
		this.detailText = v.findViewById(android.R.id.summary);
		this.checkBox = v.findViewById(R.id.checkBox);
	}

	/**
	 * Casts the context to Activity, which throws ClassCastException for any other context. The
	 * percentage is truncated toward zero, not rounded.
	 */
	@Override
	public void downloadProgressChanged(final float percentage, long down,
                                        long contentLength) {
		((Activity) this.getContext()).runOnUiThread(() -> UploadRow.this.progress.setProgress((int) percentage));
	}

	/**
	 * Wraps the listener so it receives this row instead of the CompoundButton. This replaces any
	 * earlier listener, and setChecked also fires it when the state really changes.
	 */
	public void setOnCheckChangeListener(final ICheckedChangeListener listener) {
		this.checkBox
				.setOnCheckedChangeListener((button, newState) -> listener.checkChanged(UploadRow.this, newState));
	}

	public void setChecked(boolean newState) {
		this.checkBox.setChecked(newState);
	}

	public boolean isChecked() {
		return this.checkBox.isChecked();
	}

	/**
	 * Only clickability changes: the box does not look disabled, and setChecked still changes it.
	 */
	public void setCheckEnabled(boolean enableState) {
		this.checkBox.setClickable(enableState);
	}

	/**
	 * The main label is shown on the checkbox itself.
	 */
	public void setText(String text) {
		this.checkBox.setText(text);
	}

	public void setDetailText(String text) {
		this.detailText.setText(text);
	}

	/**
	 * Stores the status, then picks the bullet: Failed gives red, Success gives green, InProgress
	 * gives blue and Neutral gives grey. Any other value keeps the current icon, and a null status
	 * throws in the switch.
	 */
	public void setStatus(DLC_UploadStatus status) {
		this.mStatus = status;
		switch (status) {
		case DLC_Status_UP_Failed:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_red);
			break;
		case DLC_Status_UP_Success:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_green);
			break;
		case DLC_Status_UP_InProgress:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_blue);
			break;
		case DLC_Status_UP_Neutral:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_grey);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the bar to 0 when a transfer ends, so the next transfer starts empty.
	 */
	@Override
	public void downloadProgressFinished() {
		((Activity) this.getContext()).runOnUiThread(() -> UploadRow.this.progress.setProgress(0));
	}

	/**
	 * Secondary progress is not shown by this row.
	 */
	@Override
	public void secondaryProgressChanged(float percentage, long down,
                                         long contentLength) {
	}

	@Override
	public void secondaryProgressFinished() {
	}
}
