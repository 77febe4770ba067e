/*
 * Sends the given field map and meta object id to the smartCRM delete service, and keeps the
 * answer as a SaveResult. start() turns the map into an array of Key/Value objects and adds the
 * user, meta object, language and device. processResult() wraps DeleteResult and, when it reports
 * no success, shows a modal error dialog with the service's message.
 */
package de.bralevel.dashface.network;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SaveResult;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteNetworkTask extends WebServiceNetworkTask {
    private SaveResult mSaveResult;

    /**
     * Maps field names to values. start() reads it, and getFields() returns it as is.
     */
    private final Map<String, String> mData;
    private final String mMetaObjectId;

    public DeleteNetworkTask(CoreModel coreModel, Map<String, String> data, String metaObjectId) {
        super(coreModel);
        this.mData = data;
        this.mMetaObjectId = metaObjectId;
    }

    public SaveResult getSaveResult() {
        return this.mSaveResult;
    }

    public String getMetaObjectId() {
        return this.mMetaObjectId;
    }

    public Map<String, String> getFields() {
        return this.mData;
    }

    @Override
    public void start() {
        JSONArray data = new JSONArray();
        // Pairs follow the map's iteration order, and an empty map sends an empty data array. A
        // pair whose put fails is printed and left out, while the rest are still sent.
        for (String key : this.mData.keySet()) {
            JSONObject keyVal = new JSONObject();
            try {
                keyVal.put("Key", key);
                keyVal.put("Value", this.mData.get(key));
                data.put(keyVal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("metaObjectId", this.mMetaObjectId);
            this.mRequestParams.put("data", data);
            this.mRequestParams.put("languageKey", Util.getServiceLanguageKey());
            this.mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.load("smartCRM/delete");
    }

    @Override
    protected boolean processResult(Map<String, Object> result) {
        Map<String, Object> deleteResult = (Map<String, Object>) result.get("DeleteResult");
        mSaveResult = new SaveResult(deleteResult);
        if (!mSaveResult.getSucceed() && mSaveResult != null) {
            // The error text fills error_delete with the service message via String.format.
            // Because the dialog is not cancelable, back presses and outside taps do not close it;
            // only its OK button does, by cancelling it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setTitle(R.string.error_header)
                    .setMessage(String.format((String) this.mContext.getText(R.string.error_delete),
                            mSaveResult.getMessage()))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        }
        // Returns false whether or not the delete succeeded; callers read getSaveResult() to learn
        // the outcome.
        return false;
    }
}
