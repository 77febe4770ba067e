/*
 * Resolves a request to close the current view. The fragment in the detail container is asked
 * first, otherwise the one in the main container; with neither present the answer is CLOSE. An
 * ASKUSER answer is turned into a yes/cancel dialog, so the callback only ever receives CLOSE or
 * CANCEL.
 */
package de.bralevel.dashface.features.closeView;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.fragments.MetaViewFragment;

public class CloseViewManager {

    private static CloseViewManager instance;

    public static CloseViewManager instance() {
        if (instance == null)
            instance = new CloseViewManager();

        return instance;
    }

    /**
     * When the dialog is shown, the callback runs later from a button press rather than before
     * this method returns.
     */
    public void requestViewClose(ICloseRequestCompletedCallback callback) {

        final MetaViewFragment fragment;

        final MetaViewFragment detailFragment = getDetailFragment();

        if (detailFragment != null)	{
            fragment = detailFragment;
        }
        else {
            fragment = getMasterFragment();
        }

        if (fragment != null) {
            fragment.requestViewClose(closeAction -> {
                if (closeAction == CloseViewAction.ASKUSER) {
                    showAskUserDialog(callback);
                }
                else {
                    callback.onCloseRequestCompleted(closeAction);
                }
            });
        }
        else {
            callback.onCloseRequestCompleted(CloseViewAction.CLOSE);
        }
    }

    private MetaViewFragment getDetailFragment() {
        // Gives null when the container is empty or holds a fragment that is not a
        // MetaViewFragment, which sends requestViewClose on to the main container.
        Fragment frag = DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);

        if (frag instanceof MetaViewFragment) {
            return (MetaViewFragment)frag;
        }
        else {
            return null;
        }
    }

    private MetaViewFragment getMasterFragment() {
        // Same lookup for the main container; null here means the request completes at once with
        // CLOSE.
        Fragment frag = DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_content);

        if (frag instanceof MetaViewFragment) {
            return (MetaViewFragment)frag;
        }
        else {
            return null;
        }
    }

    private void showAskUserDialog(ICloseRequestCompletedCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity());

        // The dialog cannot be dismissed by back or outside taps, so the callback waits for one of
        // the two buttons.
        builder.setTitle(builder.getContext().getString(R.string.close_view))
                .setMessage(builder.getContext().getString(R.string.close_view_message))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    callback.onCloseRequestCompleted(CloseViewAction.CLOSE);
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    callback.onCloseRequestCompleted(CloseViewAction.CANCEL);
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
