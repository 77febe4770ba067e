/*
 * Shows an untitled About dialog with the installed version name, a text view whose links respond
 * to taps, and a log-out button. Logging out closes the search database through SearchResult,
 * relaunches this package's launch intent with CLEAR_TOP and finishes the current activity. A long
 * press on the same button shows the version code in a toast. Taps on the logo are counted in
 * mDebugClicks: taps eight to ten show a countdown, and the first tap past ten grants debug
 * permissions on the application singleton and reloads the root activity's sliding menu.
 */
package de.bralevel.dashface.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SearchResult;

public class AboutViewDialogFragment extends DialogFragment {

	/**
	 * Running count of logo taps for the life of this fragment instance; nothing resets it, so the
	 * countdown and unlock checks always see the total so far.
	 */
	private int mDebugClicks = 0;

	  public AboutViewDialogFragment() {
          // Empty constructor is required for DialogFragment
      }

      public AboutViewDialogFragment(CoreModel salesModel) {
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
          // Set before super.onCreate so the no-title style is in place before the dialog is
          // built; a theme of 0 keeps the default dialog theme.
          setStyle(DialogFragment.STYLE_NO_TITLE, 0);
          super.onCreate(savedInstanceState);
      }

      private final View.OnClickListener btnLogOffClick = new View.OnClickListener() {
  		public void onClick(View v) {

  			// logout
  			SearchResult.closeDB();

  			// Builds a fresh launch intent for this app's own package. CLEAR_TOP removes
  			// activities above the launch activity if it is already in the task, and finishing the
  			// current activity makes the app start again from its entry screen.
  			Intent i = getActivity().getBaseContext()
  					.getPackageManager()
  					.getLaunchIntentForPackage(
  							getActivity().getBaseContext()
  									.getPackageName());
  			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivity(i);
  			getActivity().finish();
  		}
  	};

  	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // Defines the xml file for the fragment
          getDialog().setTitle("About");
          View view = inflater.inflate(R.layout.about_view, container, false);
          Button btnLogOut =  (Button)view.findViewById(R.id.buttonLogOut);
            btnLogOut.setOnClickListener(btnLogOffClick);

          TextView tvVersion = (TextView)view.findViewById(R.id.textViewVersion);
          try {
  			// If the package lookup fails, the stack trace is printed and the text view keeps
  			// whatever text the layout gave it.
  			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
  			tvVersion.setText("Version " + versionName);
  		} catch (PackageManager.NameNotFoundException e) {
  			e.printStackTrace();
  		}

          TextView textViewBralevelLink = (TextView)view.findViewById(R.id.textViewBralevelLink);
          // Without a movement method, links inside this text view's content would not react to
          // taps.
          textViewBralevelLink.setMovementMethod(LinkMovementMethod.getInstance());

          btnLogOut.setOnLongClickListener(new View.OnLongClickListener() {
  			public boolean onLongClick(View v) {
  				try {
  					int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
  					Toast.makeText(getActivity(),"Version Code: " + versionCode, Toast.LENGTH_SHORT).show();
  				} catch (PackageManager.NameNotFoundException e) {
  					e.printStackTrace();
  				}
  				// Returning true consumes the long press, so the ordinary click listener (log out)
  				// does not also run.
  				return true;
  			}
  		});

          ImageView ivLogo = (ImageView)view.findViewById(R.id.imageButton1);

  		ivLogo.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View arg0) {
  				mDebugClicks++;

  				// Example: on taps 8, 9 and 10 the toast shows 2, 1 and 0.
  				if (mDebugClicks <= 10 && mDebugClicks > 7)
  					Toast.makeText(getActivity(), "" + (10 - mDebugClicks), Toast.LENGTH_SHORT).show();

  				// Checking the permission flag first makes the unlock happen once; later taps past
  				// ten do nothing while the flag stays set.
  				if (mDebugClicks > 10 && !DashfaceApplication.getInstance().hasDebugPermissions()) {
  					DashfaceApplication.getInstance().setHasDebugPermissions(true);
  					Toast.makeText(getActivity(), "Congrats! You entered developer stage!", Toast.LENGTH_SHORT).show();
  					DashfaceApplication.getInstance().getRootActivity().loadSlidingMenu();
  				}
  			}
  		});

          return view;
      }
}
