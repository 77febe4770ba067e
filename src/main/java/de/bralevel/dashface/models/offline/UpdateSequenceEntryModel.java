/*
 * Plain mutable record for one entry of an update sequence: meta object name, row id, primary key,
 * created and changed stamps kept as unparsed strings, and a flag for client-created rows. The
 * constructor sets all six values at once, and each setter replaces one of them. No value is
 * checked, converted or defaulted anywhere in the class.
 */
package de.bralevel.dashface.models.offline;

public class UpdateSequenceEntryModel {
    private String mMetaObjectName;
    private long mRowId;
    private String mPrimaryKey;
    private String mCreated;
    private String mChanged;
    private boolean mIsClientCreated;

    /**
     * Stores every argument exactly as given, nulls included.
     */
    public UpdateSequenceEntryModel(String metaObjectName, long rowId, String primaryKey, String created, String changed, boolean isClientCreated) {
        mMetaObjectName = metaObjectName;
        mRowId = rowId;
        mPrimaryKey = primaryKey;
        mCreated = created;
        mChanged = changed;
        mIsClientCreated = isClientCreated;
    }

    public String getMetaObjectName() {
        return mMetaObjectName;
    }

    public void setMetaObjectName(String metaObjectName) {
        mMetaObjectName = metaObjectName;
    }

    public long getRowId() {
        return mRowId;
    }

    public void setRowId(long rowId) {
        mRowId = rowId;
    }

    public String getPrimaryKey() {
        return mPrimaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        mPrimaryKey = primaryKey;
    }

    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

    public String getChanged() {
        return mChanged;
    }

    public void setChanged(String changed) {
        mChanged = changed;
    }

    public boolean isClientCreated() {
        return mIsClientCreated;
    }

    public void setIsClientCreated(boolean isClientCreated) {
        mIsClientCreated = isClientCreated;
    }
}
