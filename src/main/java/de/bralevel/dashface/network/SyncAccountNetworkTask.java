/*
 * Requests the aggregates for the current user, and adds a reference id only when the task was
 * built with LoadType.REFERENCE.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class SyncAccountNetworkTask extends WebServiceNetworkTask
{

 	private LoadType mLoadType;

	private String mReferenceId;

	/**
	 * Leaves the load type null, so start sends only the user id.
	 */
	public SyncAccountNetworkTask(CoreModel coreModel)
    {
        super(coreModel);
    }    

	public SyncAccountNetworkTask(CoreModel coreModel, LoadType loadType, String referenceId)
    {
        super(coreModel);
		mLoadType = loadType;
		mReferenceId = referenceId;
    }

    public void start()
    {   
    	try
        {
            mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
            
            // With GROUP or a null type, only the user id is sent and mReferenceId is ignored.
            if (mLoadType != null && mLoadType == LoadType.REFERENCE)
            {
            	mRequestParams.put("referenceId", mReferenceId);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        } 
    	
    	load("iphone/aggregates");
    }

	public static enum LoadType
	{
	    GROUP, REFERENCE	
	}
    
}
