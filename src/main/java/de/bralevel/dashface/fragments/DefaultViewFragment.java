/*
 * Shows the client image from the core model's credentials in a full-size ImageView inside a
 * layout built in code. Each resume posts a runnable, 20 ms later on a Handler for the current
 * thread, that starts an AsyncTask; the task fetches the drawable in doInBackground and hands it
 * to initWithImage on this fragment in onPostExecute. When the view is destroyed, background
 * drawable callbacks are detached, child views are removed recursively and imageView is set to
 * null, so a result that arrives later is ignored.
 */
package de.bralevel.dashface.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;

public class DefaultViewFragment extends Fragment {
	
	private ImageView imageView;
	
	public void initWithImage(Drawable image)
	{
		// Ignores a null image, and also a result arriving before onCreateView or after
		// onDestroyView, when imageView is null.
		if (image != null && imageView != null)
			imageView.setImageDrawable(image);
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		
		LinearLayout l = new LinearLayout(getActivity());
		l.setPadding(0, 0, 0, 0);
		imageView = new ImageView(getActivity());
		// CENTER_CROP keeps the aspect ratio, fills the whole area and trims whatever overflows at
		// the edges.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        l.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        return l;
    }
	
	@Override
	public void onResume() {
	 
	    super.onResume();
	 
	    new Handler().postDelayed(new Runnable() {
	    @Override
	    public void run() {
	        DefaultViewFragment.LoadImageTask loadImage = new DefaultViewFragment.LoadImageTask();
	        // The fragment is passed as the task parameter, and the task keeps it so that
	        // onPostExecute, on the UI thread, can call back into it.
	        loadImage.execute(new DefaultViewFragment[] {DefaultViewFragment.this});
	    }
	    }, 20);
	}
		
	 
	public class LoadImageTask extends AsyncTask<DefaultViewFragment, Void, Drawable> {
	 
		private DefaultViewFragment fragment;
		
	    @Override
	    protected Drawable doInBackground(DefaultViewFragment... fragment) {
	 
	        this.fragment = fragment[0];
	        
	      // Runs on a background thread; the returned drawable, which may be null, is passed to
	      // onPostExecute.
	      return DashfaceApplication.getInstance().getCoreModel().getCredentials().getClientImage();
	    }
	 
	    @Override
	    protected void onPostExecute(Drawable Drawable) {
	 
	        fragment.initWithImage(Drawable);
	    }
	}
	
	@Override
	public void onDestroyView() {
		// Walks the current view tree before super.onDestroyView, while getView still returns this
		// fragment's layout.
		unbindDrawables(getView());
		super.onDestroyView();
		imageView = null;
		
		System.gc();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        
    }
	
	/**
	 * Depth first: children are visited before their parent's removeAllViews, so every
	 * descendant's background callback is cleared; a null view ends the recursion.
	 */
	private void unbindDrawables(View view) {
        if (view == null)
            return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	
}
