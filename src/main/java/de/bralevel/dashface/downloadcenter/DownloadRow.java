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
import de.bralevel.dashface.enums.DLC_DownloadStatus;
import de.bralevel.dashface.interfaces.ICheckedChangeListener;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.DLCDownloadObject;

/**
 * Verbindung zwischen Layout und Daten eines Download-Objekts (Template oder Aggregation) fuer das
 * DownloadCenter
 *
 */
public class DownloadRow extends LinearLayout implements
		IDownloadProgressListener {
	private final TextView detailText;
	private final ProgressBar progress;

	private final CheckBox checkBox;

	private final ImageView statusIcon;
	private DLC_DownloadStatus mStatus = DLC_DownloadStatus.DLC_Status_Unknown;

	private DLCDownloadObject downloadModel;
	/**
	 * An aggregation reports its progress only through this row, so the row reads its text and
	 * status from the model itself.
	 */
	private boolean mAggregateRow = false;

	public DLCDownloadObject getDownloadModel() {
		return downloadModel;
	}

	public void setDownloadModel(DLCDownloadObject downloadModel) {
		this.downloadModel = downloadModel;
	}

	public void setAggregateRow(boolean aggregateRow) {
		this.mAggregateRow = aggregateRow;
	}

	/**
	 * Inflates the row layout into this view through the application instance, like UploadRow.
	 * The bar is scaled 0 to 100; the primary progress shows the transfer, the secondary one the
	 * packets of a sync.
	 */
	public DownloadRow(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(DashfaceApplication
				.getInstance());
		View v = inflater.inflate(R.layout.download_center_download_row, this, true);

		this.progress = v.findViewById(R.id.progressBar1);
		this.progress.setMax(100);
		this.statusIcon = v.findViewById(android.R.id.icon2);
		this.statusIcon.setImageResource(R.drawable.bullet_ball_grey);
		this.detailText = v.findViewById(android.R.id.summary);
		this.checkBox = v.findViewById(R.id.checkBox);
	}

	/**
	 * Cancels the check or sync task of the row's object. Rows that are not in progress keep their
	 * state.
	 */
	public void cancelSync() {
		if (mStatus == DLC_DownloadStatus.DLC_Status_InProgress && downloadModel != null) {
			downloadModel.cancelCurrentSyncTask();
			setStatus(downloadModel.getDlcStatus());
		}
		setIndeterminate(false);
	}

	/**
	 * May be called from a worker thread, so the update is posted to the UI thread. The row's
	 * context must be an Activity or the cast throws.
	 */
	@Override
	public void downloadProgressChanged(final float percentage, long down,
                                        long contentLength) {
		((Activity) this.getContext()).runOnUiThread(() -> {
			DownloadRow.this.progress.setIndeterminate(false);
			DownloadRow.this.progress.setProgress((int) percentage);
			if (mAggregateRow) {
				DownloadRow.this.detailText.setText(downloadModel.getDlcText());
			}
		});
	}

	/**
	 * Resets the bar when the transfer ends. An aggregation has stored its new status and text
	 * before it calls this.
	 */
	@Override
	public void downloadProgressFinished() {
		((Activity) this.getContext()).runOnUiThread(() -> {
			DownloadRow.this.progress.setProgress(0);
			if (mAggregateRow) {
				setStatus(downloadModel.getDlcStatus());
				setDetailText(downloadModel.getDlcText());
			}
		});
	}

	@Override
	public void secondaryProgressChanged(final float percentage, long down,
                                         long contentLength) {
		((Activity) this.getContext()).runOnUiThread(() -> DownloadRow.this.progress.setSecondaryProgress((int) percentage));
	}

	@Override
	public void secondaryProgressFinished() {
		((Activity) this.getContext()).runOnUiThread(() -> DownloadRow.this.progress.setSecondaryProgress(0));
	}

	public void setIndeterminate(boolean indeterminate) {
		this.progress.setIndeterminate(indeterminate);
	}

	/**
	 * The listener gets this row, not the CheckBox, so the caller can reach the row's model
	 * through it.
	 */
	public void setOnCheckChangeListener(final ICheckedChangeListener listener) {
		this.checkBox
				.setOnCheckedChangeListener((button, newState) -> listener.checkChanged(DownloadRow.this, newState));
	}

	public void setChecked(boolean newState) {
		this.checkBox.setChecked(newState);
	}

	/**
	 * The main row text is shown as the CheckBox label.
	 */
	public void setText(String text) {
		this.checkBox.setText(text);
	}

	public void setDetailText(String text) {
		this.detailText.setText(text);
	}

	/**
	 * Stores the status and picks the matching bullet colour: red when there is something to
	 * download, green when up to date, blue while working and grey while unknown. An aggregation
	 * loaded from the server has no status yet (null), which counts as unknown.
	 */
	public void setStatus(DLC_DownloadStatus status) {
		this.mStatus = status == null ? DLC_DownloadStatus.DLC_Status_Unknown : status;
		switch (this.mStatus) {
		case DLC_Status_New:
		case DLC_Status_Changed:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_red);
			break;
		case DLC_Status_Unchanged:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_green);
			break;
		case DLC_Status_InProgress:
		case DLC_Status_SaveToDB:
		case DLC_Status_Check:
		case DLC_Status_Binary:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_blue);
			break;
		default:
			this.statusIcon.setImageResource(R.drawable.bullet_ball_grey);
			break;
		}
	}
}
