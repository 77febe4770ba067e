/*
 * Shows a document belonging to a meta object as swipeable pages and saves the user's edits.
 * onCreate resolves the document. onCreateView builds a pager adapter that creates one
 * DocumentPageView per document page. The save item, reached from the options menu or the overflow
 * popup, runs saveChanges. saveChanges checks required fields on every page, writes page edits
 * back, and gathers key, foreign-key and copy values plus the document as XML. It then sends them
 * through a background SaveTask or stores them for offline sync. The adapter's view list is the
 * shared state that validation and saving both read.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.downloadcenter.DetailActivity;
import de.bralevel.dashface.features.offlineSync.SyncJobUtil;
import de.bralevel.dashface.fragments.MetaViewFragment;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.document.DocumentModel;
import de.bralevel.dashface.models.document.DocumentPageModel;
import de.bralevel.dashface.network.SaveNetworkTask;
import de.bralevel.dashface.scripting.ScriptingContainer;
import de.bralevel.dashface.views.document.DocumentFieldBaseView;
import de.bralevel.dashface.views.document.DocumentPageView;
import de.bralevel.dashface.views.document.DocumentSectionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentFormFragment extends MetaViewFragment implements PopupMenu.OnMenuItemClickListener
{
	/**
	 * Set in onCreateView only when a document exists. Validation and saving cast its adapter back
	 * to MyPagerAdapter.
	 */
	private ViewPager viewPager;
	/**
	 * Document built from the meta object in onCreate. Null means no valid document was found.
	 * When present, its pages drive the pager and its XML form is what gets saved.
	 */
	private DocumentModel mDocument;
	private CoreModel mMobileSales;
	private DashfaceApplication mApplication;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Copies the view model's object id onto the meta object before that meta object is handed
		// to DocumentModel.getDocument.
		mMetaObject.setMetaObjectId( mMetaViewModel.getMetaObjectId() );
		mDocument = DocumentModel.getDocument( getMetaObject() );
		mApplication = DashfaceApplication.getInstance();
		mMobileSales = mApplication.getCoreModel();

		// Needed so the fragment receives onCreateOptionsMenu and onPrepareOptionsMenu.
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.document_form_fragment_view, container, false );

		// Without a document the fragment shows a toast, pops itself, and returns the bare layout
		// without setting up the pager.
		if ( mDocument == null )
		{
			Toast.makeText( getActivity(), "No valid document found", Toast.LENGTH_LONG ).show();
			getActivity().getSupportFragmentManager().popBackStack();

			return v;
		}

		TextView titleText = (TextView) v.findViewById( R.id.textView1 );
		titleText.setText( mDocument.getTitle() );
		viewPager = (ViewPager) v.findViewById( R.id.viewPager );
		// The adapter constructor builds the views for all pages at once, not lazily per position.
		PagerAdapter adapt = new MyPagerAdapter( getActivity() );
		viewPager.setAdapter( adapt );
		CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById( R.id.indicator );
		indicator.setViewPager( viewPager );

		initViewHeader( v );

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Forces the menu to be rebuilt on resume, so prepareOptionsMenu re-evaluates the save
		// item's visibility.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	protected void showOverflowPopupMenu( View view )
	{
		// Overflow path: inflates add_menu into a popup and applies the same visibility rule.
		// Clicks come back through onMenuItemClick.
		PopupMenu popup = new PopupMenu( getActivity(), view );
		popup.setOnMenuItemClickListener( this );
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate( R.menu.add_menu, popup.getMenu() );
		prepareOptionsMenu( popup.getMenu() );
		popup.show();
	}

	private void prepareOptionsMenu( Menu menu )
	{
		// The template is looked up by the meta object id in the core model's template map.
		DataTemplateModel template = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get( mMetaObject.getMetaObjectId() );

		MenuItem subItem = menu.findItem( R.id.save );
		if ( subItem != null )
		{
			// Save is visible only when both the object and its template allow modification. For
			// example, a modifiable object with a read-only template hides it.
			subItem.setVisible( mMetaObject.getCanModify() && template.getCanModify() );
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		DashfaceApplication.clearMenuIfNeeded( menu );

		// In flexible scope the menu is left cleared and nothing is inflated.
		if ( mApplication != null && mApplication.getRootActivity() != null && mApplication.getRootActivity().isInFlexibleScope() )
		{
			return;
		}

		menu.removeItem( R.menu.document_form_menu );
		menu.removeGroup( R.menu.document_form_menu );

		inflater.inflate( R.menu.document_form_menu, menu );
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		prepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		if ( id == R.id.save )
		{
			this.saveChanges();
		}

		// Returns true for every item, including ones it does not handle, so the event counts as
		// consumed.
		return true;
	}

	@Override
	public boolean onMenuItemClick( MenuItem item )
	{
		// Popup clicks share the options-menu handler, so both paths reach saveChanges.
		return this.onOptionsItemSelected( item );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only the image-editing result is handled. The base64 image kept on the application
		// object is applied to the image currently being edited. Both shared slots are then
		// cleared so a later result cannot apply it again.
		if ( requestCode == Util.DOCUMENT_IMAGE_ACTIVITY )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				// Bild aus der Bildbearbeitung übernehmen
				if ( DashfaceApplication.getInstance().getCurrentEditImage() != null )
				{
					DashfaceApplication.getInstance().getCurrentEditImage().setImageFromBase64( DashfaceApplication.getInstance().getImageTransferString() );

					DashfaceApplication.getInstance().setImageTransferString( null );
					DashfaceApplication.getInstance().setCurrentEditImage( null );
				}
			}
		}
	}

	/**
	 * A null view is ignored. Otherwise the view gets the highlight drawable or a transparent
	 * background.
	 */
	private void highlightFieldView( boolean highlight, DocumentFieldBaseView fieldView )
	{
		if ( fieldView == null )
		{
			return;
		}

		if ( highlight )
		{
			fieldView.setBackgroundResource( R.drawable.highlight_background );
		}
		else
		{
			fieldView.setBackgroundColor( Color.TRANSPARENT );
		}
	}

	/**
	 * Visits every field of every section of every page without stopping at the first gap. This
	 * highlights all missing required fields and clears highlights on fields that are now filled.
	 * For example, three required fields with two empty give two highlights and a false result.
	 */
	private boolean checkAllRequiredRowsSet()
	{
		List<DocumentPageView> pageViews = ( (MyPagerAdapter) viewPager.getAdapter() ).getViews();

		boolean isFormValid = true;

		for ( DocumentPageView pageView : pageViews )
		{
			for ( DocumentSectionView sectionView : pageView.getSectionView() )
			{
				List<DocumentFieldBaseView> fieldViews = sectionView.getFieldsViews();

				for ( DocumentFieldBaseView fieldView : fieldViews )
				{
					if ( fieldView.getFieldModel().isRequired() && !fieldView.isFormFieldFilled() )
					{
						highlightFieldView( true, fieldView );
						isFormValid = false;
					}
					else
					{
						highlightFieldView( false, fieldView );
					}
				}
			}
		}

		return isFormValid;
	}

	private void saveChanges()
	{
		// Validation happens before anything is written, so an invalid form leaves the model
		// untouched.
		boolean isValidForm = checkAllRequiredRowsSet();

		if ( !isValidForm )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setCancelable( true ).setMessage( R.string.required_fields_not_set ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.cancel();
				}
			} );
			AlertDialog alert = builder.create();

			alert.show();
			return;
		}

		MyPagerAdapter pagerAdapter = (MyPagerAdapter) viewPager.getAdapter();

		// Each page writes its field views back into the document model. This must happen before
		// the document is serialized into the payload.
		for ( DocumentPageView documentPageView : pagerAdapter.getViews() )
		{
			documentPageView.saveChanges();
		}

		Map<String, String> fields = new HashMap<>();
		DataTemplateModel template = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get( mMetaObject.getMetaObjectId() );

		String primaryKeyFieldName = null;
		DataTemplateFieldModel documentField = null;
		// One pass over the template fields. The last DOCUMENT-typed field visited becomes the
		// document field, and key fields with a value go into the payload.
		for ( DataTemplateFieldModel field : template.getDataTemplateFields().values() )
		{
			if ( field.getFieldType() == DataTemplateFieldModel.FieldType.DOCUMENT )
			{
				documentField = field;
			}

			if ( field.getIsKeyField() )
			{
				String value = mMetaObject.getFields().get( field.getName() );
				if ( value != null )
				{
					fields.put( field.getName(), value );
					primaryKeyFieldName = field.getName();
					// With several key fields the last one visited that has a value sets the
					// primary key.
					mMetaObject.setPrimaryKey( value );
				}
			}

			// Foreign keys and copy fields not yet in the payload are sent along
			if ( field.getIsForeignKey() || ( field.getIsCopyField() && !fields.containsKey( field.getName() ) ) )
			{
				String value = mMetaObject.getFields().get( field.getName() );
				if ( value != null )
				{
					fields.put( field.getName(), value );
				}
			}
		}

		// When the template has no DOCUMENT field, the method ends here before anything is sent or
		// stored.
		if ( documentField == null )
		{
			return;
		}
		fields.put( documentField.getName(), mDocument.toXmlString() );

		// Saves online only when the core model allows it for this object id and the host is not a
		// DetailActivity. Otherwise the offline path runs.
		boolean saveDirect = mMobileSales.saveOnline( mMetaViewModel.getMetaObjectId() ) && !( getActivity() instanceof DetailActivity );

		// Stays -1 unless an offline update record is created. It is passed on to
		// storeToOfflineDB.
		int offlineId = -1;
		if ( saveDirect )
		{
			SaveTask task = new SaveTask( mMobileSales, getActivity(), fields, mMetaViewModel.getMetaObjectId(), mMetaViewModel.getMetaViewId(), mMetaObject.getIsNew(), mMetaObject, primaryKeyFieldName );
			task.execute();
		}
		else
		{
			showOfflineDialog();

			// Templates that use an offline table skip the SearchResult record, so
			// storeToOfflineDB receives -1.
			if ( !template.getUseOfflineTable() )
			{
				offlineId = SearchResult.saveUpdate( mMetaViewModel.getMetaObjectId(), mMetaObject.getIsNew(), false, fields, primaryKeyFieldName, mMetaViewModel.getName(), mMetaViewModel.getMetaViewId() );
			}
		}

		// Runs right after task.execute, so on the direct path the fields are merged locally
		// before the network reply arrives.
		mMetaObject.mergeFields( fields );
		mMetaObject.setLastSaveMetaViewId( mMetaViewModel.getMetaViewId() );
		mMetaObject.setMetaObjectId( mMetaViewModel.getMetaObjectId() );

		mMetaObject.storeToOfflineDB( template, mMetaViewModel.getMetaViewId(), offlineId, mMobileSales );

		// Triggered after the local store, so any upload sees the stored object.
		SyncJobUtil.triggerInstantUploadIfRequired( getContext(), mMobileSales );

		// The online path closes the view in SaveTask.onPostExecute after success. The offline
		// path closes it here straight away.
		if ( !saveDirect )
		{
			if ( mMetaViewModel.getCloseDocumentOnSave() )
			{
				popCurrentView();
			}
		}
	}

	private void popCurrentView()
	{
		try
		{
			// When the fragment has no fragment manager, the root activity's support manager is
			// popped instead. Any exception while popping is caught and ignored.
			if ( getFragmentManager() == null )
			{
				if ( DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager() != null )
				{
					DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStack();
				}
				return;
			}

			getFragmentManager().popBackStack();
		}
		catch ( Exception ex )
		{
		}
	}

	private void showOfflineDialog()
	{
		// The flag lives on the shared core model, so the dialog appears once for as long as that
		// model keeps the flag set, across all fragments using it.
		if ( !mMobileSales.getDidShowOfflineDialog() )
		{
			// Display AlertBox
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setTitle( R.string.network_disconnected ).setMessage( R.string.save_offline ).setCancelable( false ).setNegativeButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.cancel();
				}
			} );
			AlertDialog alert = builder.create();
			alert.show();

			// Set flag that alert was shown
			mMobileSales.setDidShowOfflineDialog( true );
		}
	}

	/**
	 * Runs the blocking SaveNetworkTask on a background thread and reports the outcome on the UI
	 * thread in onPostExecute.
	 */
	class SaveTask extends AsyncTask<Void, Integer, Object>
	{
		private final SaveNetworkTask mSaveNetworkTask;

		public SaveTask( CoreModel salesModel, Context context, Map<String, String> data, String metaObjectId, String metaViewId, boolean isNew, MetaObjectModel metaObject, String primaryKeyFieldName )
		{
			super();

			mSaveNetworkTask = new SaveNetworkTask( salesModel, data, metaObjectId, metaViewId, isNew, metaObject, primaryKeyFieldName );
		}

		@Override
		protected Object doInBackground( Void... params )
		{
			// start must run before getResponse, which reads the reply that start produced.
			mSaveNetworkTask.start();

			Object result;

			result = mSaveNetworkTask.getResponse();

			return result;
		}

		@Override
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );

			// Only a Map response is evaluated. Any other result, including null, gives no
			// feedback and leaves the view open.
			if ( result instanceof Map )
			{
				if ( mSaveNetworkTask.getSaveResult().getSucceed() )
				{
					// The fragment may already be detached when the reply arrives, so the toast is
					// shown only while an activity exists.
					if ( getActivity() != null )
					{
						Toast.makeText( getActivity(), ":-)", Toast.LENGTH_SHORT ).show();
					}

					if ( mMetaViewModel.getCloseDocumentOnSave() )
					{
						popCurrentView();
					}
				}
				else
				{
					if ( getActivity() != null )
					{
						Toast.makeText( getActivity(), ":'-(", Toast.LENGTH_SHORT ).show();
					}
				}
			}
		}
	}

	@Override
	protected ScriptingContainer getScriptingContainer()
	{
		// No scripting container is supplied for document forms.
		return null;
	}

	/*************************** PAGER ************************/
	private class MyPagerAdapter extends PagerAdapter
	{
		/**
		 * Filled once in the constructor, with the index matching the page position. The same
		 * instances are read by validation and saving.
		 */
		private final ArrayList<DocumentPageView> views = new ArrayList<>();

		public ArrayList<DocumentPageView> getViews()
		{
			return views;
		}

		@Override
		public int getCount()
		{
			return views.size();
		}

		@Override
		public boolean isViewFromObject( View arg0, Object arg1 )
		{
			// Page views serve as their own keys, so a view matches only itself.
			return arg0 == arg1;
		}

		/**
		 * Removes the view from the pager but keeps it in the list, so instantiateItem re-adds the
		 * same instance and its edits survive.
		 */
		@Override
		public void destroyItem( View container, int position, Object object )
		{
			( (ViewPager) container ).removeView( (View) object );
		}

		@Override
		public void startUpdate( View container )
		{

		}

		@Override
		public Object instantiateItem( View container, int position )
		{
			// Returns the prebuilt view for this position instead of creating a new one.
			View v = views.get( position );
			( (ViewPager) container ).addView( v );

			return v;
		}

		@Override
		public void finishUpdate( View container )
		{

		}

		@Override
		public Parcelable saveState()
		{
			// The adapter keeps no state to restore, so nothing is saved.
			return null;
		}

		@Override
		public void restoreState( Parcelable state, ClassLoader loader )
		{
		}

		public MyPagerAdapter( Context pcontext )
		{
			super();

			// Relies on mDocument being non-null, which onCreateView checks before constructing
			// the adapter.
			for ( DocumentPageModel page : mDocument.getPages() )
			{
				views.add( new DocumentPageView( pcontext, page ) );
			}
		}
	}
}
