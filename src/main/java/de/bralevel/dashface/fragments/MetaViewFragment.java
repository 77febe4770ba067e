/*
 * Base fragment for screens driven by a MetaViewModel, holding that model, the meta object shown
 * and the data template found in the core model under the model's object id. The fragment is
 * retained across activity recreation, and getFragmentView inflates the layout once into
 * mCachedView and reuses it, detaching it from any old parent first; onDestroy drops the cache
 * unless the root activity is switching tabs. initViewHeader shows a title bar with an overflow
 * button in flexible scope or when this is the tablet's content fragment. requestViewClose answers
 * a close request with CLOSE, the default close action, or the onCloseRequested script.
 */
package de.bralevel.dashface.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.closeView.CloseViewAction;
import de.bralevel.dashface.features.closeView.ICloseRequestCompletedCallback;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.scripting.ScriptingContainer;

import java.util.Map;

public abstract class MetaViewFragment extends Fragment {
    protected MetaViewModel mMetaViewModel;
    protected MetaObjectModel mMetaObject;
    protected DataTemplateModel mDataTemplateModel;
    protected View mCachedView;
    /**
     * Stays -1 until setBackStackEntryId is called.
     */
    public int backStackEntryId = -1;
    
    protected MetaObjectModel getMetaObject()
    {
        return this.mMetaObject;
    }
    
    public void setMetaObject(MetaObjectModel mObject)
    {
    	mMetaObject = mObject;
    }
    
    public MetaViewModel getMetaView()
    {
        return this.mMetaViewModel;
    }
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The instance, with its models and cached view, survives activity recreation instead of
    	// being created again.
    	setRetainInstance(true);
    }
    
    @Override
    public void onDestroy() {
    	// The cached view is kept only when a root activity exists and reports a tab switch, so
    	// getFragmentView can reuse the inflated layout afterwards.
    	if(DashfaceApplication.getInstance().getRootActivity() == null ||  !DashfaceApplication.getInstance().getRootActivity().isTabSwitching())
    		mCachedView = null;
    	    	
    	super.onDestroy();
    }
    
    public MetaViewModel getMetaViewModel() {
        return mMetaViewModel;
    }
    
    public void setMetaViewModel(MetaViewModel metaView) {
        this.mMetaViewModel = metaView;

        // A null or empty object id leaves mDataTemplateModel as it was.
        if (mMetaViewModel.getMetaObjectId() != null && !mMetaViewModel.getMetaObjectId().equals(""))
        {
            mDataTemplateModel = CoreModel.getInstance().getDataTemplatesByKey().get(mMetaViewModel.getMetaObjectId());
        }
    }
    
    protected void initViewHeader(View view)
	{		
		// When either condition holds, the view must contain header_bar, titleTextHeader and
		// moreOverflowButton.
		if (DashfaceApplication.getInstance().getRootActivity().isInFlexibleScope() || this.isLeftSplitPaneView())
		{
			View headerLayout = view.findViewById(R.id.header_bar);
			headerLayout.setVisibility(View.VISIBLE);
			
			TextView tv = (TextView) view.findViewById(R.id.titleTextHeader);
			tv.setText(this.mMetaViewModel.getName());
	
			ImageButton overflow = ((ImageButton)view.findViewById(R.id.moreOverflowButton));
			overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOverflowPopupMenu(v);			
				}
			});
	
			// The overflow button is hidden only when a subclass returns false from getHasOptions;
			// the default is true.
			if (!getHasOptions())
				overflow.setVisibility(View.GONE); 
		}
	}
	
	protected void showOverflowPopupMenu(View view)
	{
		
	}
	
	protected boolean isLeftSplitPaneView()
	{
		// True only in tablet display mode and only when the fragment registered at
		// fragment_content is this very instance.
		if (DashfaceApplication.getInstance() != null && DashfaceApplication.getInstance().getDisplayMode() == DashfaceApplication.DisplayMode.TABLET)
		{
			Fragment f = getFragmentManager().findFragmentById(R.id.fragment_content);
			
			if (f != null && f == this)
				return true;
		}
		
		return false;
	}
	
	protected void setTitle(Map<String, String> dictionary)
	{
		// Needs the fragment's view to exist; returns without change when the title view, the
		// object id or its data template is missing.
		TextView tv = (TextView) getView().findViewById(R.id.titleTextHeader);
		
		if (tv == null || this.mMetaViewModel.getMetaObjectId() == null)
			return;
		
		DataTemplateModel dataTemplate = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(this.mMetaViewModel.getMetaObjectId());
		
		if (dataTemplate == null)
			return;
		
		// The view model replaces the placeholders in its name from the dictionary, using the data
		// template.
		String name = this.mMetaViewModel.getPlaceHolderReplacedName(dataTemplate, dictionary);
		tv.setText(name);
	}
	
	protected View getFragmentView(LayoutInflater inflater, int layout, ViewGroup container)
	{
		if (mCachedView == null)
		{
			mCachedView = inflater.inflate(layout, container, false);
		}
		else
		{
			// A reused view may still sit in the container from an earlier pass, and Android
			// refuses to add a view that already has a parent. Clearing the layout transition
			// first keeps the removal from being animated.
			if (mCachedView.getParent() != null)
			{
				if (mCachedView.getParent() instanceof ViewGroup)
				{
					ViewGroup parentView = (ViewGroup)mCachedView.getParent();
					parentView.setLayoutTransition(null);
					parentView.removeView(mCachedView);
				}
			}
		}
				
		return mCachedView;
	}
	
	protected abstract ScriptingContainer getScriptingContainer();
	
	protected boolean getHasOptions()
	{
		return true;
	}

	/**
	 * Off by default, so requestViewClose answers CLOSE directly unless a subclass opts in.
	 */
	protected boolean mayNeedCloseAction()
	{
		return false;
	}

	/**
	 * True only while the fragment is added to an activity and is neither being removed nor
	 * detached.
	 */
	protected boolean isSafe()
	{
		return (!isRemoving() && getActivity() != null && !isDetached() && isAdded());
	}
	
	public int getBackStackEntryId() {
		return backStackEntryId;
	}

	public void setBackStackEntryId(int backStackEntryId) {
		this.backStackEntryId = backStackEntryId;
	}

	public void requestViewClose(final ICloseRequestCompletedCallback callback)
	{
		if (mayNeedCloseAction())
		{
			ScriptingContainer scriptingContainer = getScriptingContainer();
			// Without a scripting container or an onCloseRequested script, the credentials'
			// default close action goes to the callback at once.
			if (scriptingContainer == null || !mMetaViewModel.hasScriptForKey("onCloseRequested"))
			{
				CloseViewAction defaultAction = CoreModel.getInstance().getCredentials().getDefaultCloseViewAction();
	    		callback.onCloseRequestCompleted(defaultAction);
	    		return;
			}
			
			// Otherwise the callback is handed to the scripting container's onCloseRequested.
			scriptingContainer.onCloseRequested(callback);	    		
	    		return;
		}
    	
		callback.onCloseRequestCompleted(CloseViewAction.CLOSE);
	}
}
