/*
 * Holds the success flag and message of a service call, read from the "Succeed" and "Message" keys
 * of a response map.
 */
package de.bralevel.dashface.models;

import java.util.Map;

public class ServiceResult {
    /**
     * Package-private so that subclasses such as SaveResult can fill them directly.
     */
    boolean mSucceed;
    String mMessage;

    public String getMessage() {
        // A missing message is returned as an empty string, never as null.
        return mMessage == null ? "" : mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public boolean getSucceed() {
        return mSucceed;
    }

    public void setSucceed(boolean succeed) {
        this.mSucceed = succeed;
    }

    ServiceResult() {
    }

    public ServiceResult(Map<String, Object> data) {
        if (data == null) return;
        Object succeed = data.get("Succeed");
        if (succeed != null)
            mSucceed = (Boolean) succeed;
        Object message = data.get("Message");
        if (message != null)
            mMessage = (String) message;
    }
}
