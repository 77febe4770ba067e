/*
 * Parses a save response map into the success and message fields inherited from ServiceResult,
 * plus a reload flag and an entity id.
 */
package de.bralevel.dashface.models;

import java.util.Map;

public class SaveResult extends ServiceResult {
    private boolean mNeedsReload;
    private String mEntityId;

    public String getEntityId() {
        return mEntityId;
    }

    public void setEntityId(String mEntityId) {
        this.mEntityId = mEntityId;
    }

    public boolean getNeedsReload() {
        return mNeedsReload;
    }

    public void setNeedsReload(boolean value) {
        mNeedsReload = value;
    }

    /**
     * Implicitly runs the package-private no-argument ServiceResult constructor, then reads each
     * key only when it is present, so missing keys keep false or null. Present values must be
     * Boolean or String.
     */
    public SaveResult(Map<String, Object> data) {
        if (data == null) return;
        Object succeed = data.get("Succeed");
        if (succeed != null)
            mSucceed = (Boolean) succeed;
        Object needsReload = data.get("NeedsReload");
        if (needsReload != null)
            mNeedsReload = (Boolean) needsReload;
        Object message = data.get("Message");
        if (message != null)
            mMessage = (String) message;
        Object entity = data.get("EntityId");
        if (entity != null)
            mEntityId = (String) entity;
    }
}
