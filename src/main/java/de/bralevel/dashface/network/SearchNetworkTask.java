/*
 * Builds a search request from the criteria map, the meta object and view ids, an optional search
 * id and a page number, and posts it to the search endpoint. start reads every field at call time,
 * so the setters for criteria and search id take effect on the next start.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a page of meta objects matching the search criteria.
 */
public class SearchNetworkTask extends WebServiceNetworkTask
{

    private Map<String, String> mSearchCriteria;

    private final String mMetaObjectId;

    private String mMetaViewId;

    private String mSearchId;

    private final int mPage;
    
    /**
     * Only the seven-argument constructor sets this; otherwise false is sent.
     */
    private boolean mIsReload = false;

    public SearchNetworkTask(CoreModel coreModel, final Map<String, String> searchCriteria,
                             final String metaObjectId, String metaViewId,
                             final String searchId, final int page)
    {
        super(coreModel);

        mSearchCriteria = searchCriteria;
        mMetaObjectId = metaObjectId;
        mMetaViewId = metaViewId;
        mSearchId = searchId;
        mPage = page;
    }
    
    public SearchNetworkTask(CoreModel coreModel, final Map<String, String> searchCriteria,
                             final String metaObjectId, String metaViewId,
                             final String searchId, final int page, boolean isReload)
    {
        this(coreModel, searchCriteria, metaObjectId, metaViewId, searchId, page);
        mIsReload = isReload;
    }

    public void setSearchCriteria(Map<String, String> searchCriteria)
    {
        mSearchCriteria = searchCriteria;
    }

    public void setSearchId(String newSearchId) {
        mSearchId = newSearchId;
    }

    public void start()
    {
        // Each criterion becomes a Key/Value object, e.g. city=Berlin is sent as
        // [{"Key":"city","Value":"Berlin"}]. An entry that fails is logged and skipped.
        final JSONArray searchCriteria = new JSONArray();
        for (final String key : mSearchCriteria.keySet())
        {
            final JSONObject field = new JSONObject();
            try
            {
                field.put("Key", key);
                field.put("Value", mSearchCriteria.get(key));
                searchCriteria.put(field);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            mRequestParams.put("searchCriteria", searchCriteria);
            mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
            // A null meta object id is sent as an empty string, so the key is always present.
            mRequestParams.put("metaObjectId", mMetaObjectId == null ? "" : mMetaObjectId);
            mRequestParams.put("metaViewId", mMetaViewId);
            // The search id is left out entirely when it is null or empty, rather than sent blank.
            if (mSearchId != null && !mSearchId.equals(""))
                mRequestParams.put("searchId", mSearchId);
	        // The page goes out as a string, e.g. 2 becomes "2", while isReload below stays a JSON
	        // boolean.
	        mRequestParams.put("page", Integer.valueOf(mPage).toString());
	        mRequestParams.put("languageKey", Util.getServiceLanguageKey());
	        mRequestParams.put("isReload", mIsReload);
            mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        load("smartCRM/search");
    }
}
