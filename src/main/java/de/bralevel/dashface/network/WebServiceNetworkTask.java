/*
 * Base for request tasks that call one service path by POST through WebServiceHandler and collect
 * the outcome. loadWithCustomServer builds a fresh handler per request, passing this task's
 * parameters, listener, timeout and optional response format, then blocks in load. The handler
 * calls requestComplete first, which sets the success flag that handleWebResult then branches on.
 * Subclasses implement start and may override processResult.
 */
package de.bralevel.dashface.network;

import android.content.Context;
import android.util.Log;

import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.CoreModel;

import java.util.Map;

import org.json.JSONObject;

public abstract class WebServiceNetworkTask
{
	final CoreModel mCoreModel;
	final Context mContext;
	WebServiceHandler mWebServiceHandler;
	IDownloadProgressListener progressListener;
	/**
	 * Expected format of the response; the handler's default is used when null.
	 */
	WebServiceHandler.ResponseFormat responseFormat = null;

	/**
	 * Holds the parsed map, a value set by the handler, or the exception from a failure.
	 */
	Object mResponse;
	private boolean mSuccess;
	String mMessage;
	final JSONObject mRequestParams;

	public abstract void start();

	
	WebServiceNetworkTask(CoreModel coreModel)
	{
		mCoreModel = coreModel;
		mContext = coreModel.getCurrentContext();
		
		mRequestParams = new JSONObject();
	}

	public Object getResponse()
	{
		return mResponse;
	}

	public void setResponse(Object response)
	{
		mResponse = response;
	}
	
	/**
	 * Callback
	 */
	public void requestComplete(boolean success, String message)
	{
		mSuccess = success;
		mMessage = message;
	}

	/**
	 * Handles the parsed response map; it is null when the request failed.
	 */
	public void handleWebResult(Map<String, Object> map)
	{
		// When processResult returns true the subclass has handled the map itself and mResponse is
		// left unchanged; any exception it throws turns the result into a failure.
		if (mSuccess)
		{
			try
			{
				//Handle the result and create object
				if (!processResult(map))
				{
					requestSuccessful(map);
					
				}
			}
			catch(Exception e)
			{
				mSuccess = false;
				requestNotSuccessful(e);
			}
		}
		else
		{
			// Every failure except from a ping task starts a reachability test on its own thread.
			if( ! (this instanceof PingNetworkTask)){
			 	new Thread(() -> CoreModel.getInstance().testServiceReachable(false)).start();
			}
			requestNotSuccessful(new Exception(mMessage));
		}
	}

	void load(String serivcePath)
	{
		load(serivcePath, 0);
	}

	void load(String serivcePath, int timeout)
	{
		String url = mCoreModel.getCredentials().getServiceUrl();
		loadWithCustomServer(url, serivcePath, timeout);
	}

	void  loadWithCustomServer(String server, String serivcePath, int timeout)
	{
		// Server and path are joined as-is, so any slash between them must already be present in
		// one of them.
		String request = String.format("%s%s", server, serivcePath);

		mWebServiceHandler = new WebServiceHandler(WebServiceHandler.RequestMethod.POST, request, progressListener, timeout);
		mWebServiceHandler.setParams(mRequestParams);

		if (responseFormat != null)
		{
			mWebServiceHandler.setResponseFormat(responseFormat);
		}

		mWebServiceHandler.load(this);
	}
	
	public void cancelNetworkTask()
	{
		Log.d("Cancel1!", "cancelNetworkTask()");
		if (mWebServiceHandler != null)
			mWebServiceHandler.abortRequest();
	}

	void requestNotSuccessful(Exception e)
	{
		mResponse = e;
		mMessage = e.getLocalizedMessage();
	}
	
	private void requestSuccessful(Map<String, Object> map)
	{

		mResponse = map;
	}
	

	public void setProgressListener(IDownloadProgressListener listener)
	{

		progressListener = listener;
	}

	/**
	 * Hook for subclasses; returning false makes handleWebResult store the map as the response.
	 */
	boolean processResult(Map<String, Object> map)
	{
		return false;
	}

	public boolean isSuccess()
	{
		return mSuccess;
	}

	public String getMessage(){
		return mMessage;
	}
}
