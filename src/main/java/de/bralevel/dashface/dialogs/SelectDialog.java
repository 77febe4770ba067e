/*
 * Alert dialog that only stores its title and shows it, adding no content or buttons of its own.
 */
package de.bralevel.dashface.dialogs;

import android.app.AlertDialog;
import android.content.Context;

class SelectDialog extends AlertDialog {

	private final String mTitle;

	protected SelectDialog(Context context, String title) {
		super(context);
		mTitle = title;
		setTitle(title);
	}
}
