/*
 * Wraps a response map as a result carrying the success flag, the message and the "Data" string; a
 * null map or a missing key leaves that field unset.
 */
package de.bralevel.dashface.models;

import java.util.Map;

public class BinaryResult extends ServiceResult {

    private String mdata;

    public BinaryResult(Map<String, Object> aDic) {
        if (aDic == null)
            return;

        Object object = aDic.get("Succeed");
        if (object != null)
            this.mSucceed = (Boolean) object;

        object = aDic.get("Message");
        if (object != null)
            this.mMessage = (String) object;

        object = aDic.get("Data");
        if (object != null)
            this.mdata = (String) object;
    }

    public String getData()
    {
        return mdata;
    }
}
