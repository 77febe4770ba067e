/*
 * Holds five strings that describe a binary to save: a meta object id, a local path, two field
 * names and a load id. The object is immutable and can be sent through a Parcel.
 */
package de.bralevel.dashface.upload;

import android.os.Parcel;
import android.os.Parcelable;

public class SaveBinaryParameter implements Parcelable {

	private final String mLocalPath;
	private final String mMetaObjectId;
	private final String mMetaObjectLoadId;
	private final String mFieldNameData;
	private final String mFieldNamePath;

	/**
	 * Arguments come in the same order in which writeToParcel writes the fields.
	 */
	public SaveBinaryParameter(String metaObjectId, String localPath, String dataField, String pathField, String loadId) {
		mMetaObjectId = metaObjectId;
		mLocalPath = localPath;
		mFieldNameData = dataField;
		mFieldNamePath = pathField;
		mMetaObjectLoadId = loadId;
	}
	
	private SaveBinaryParameter(Parcel source) {		
		// Reads the five entries in the order writeToParcel wrote them. readStringArray needs the
		// array length to match the written length, so size and order must change together on both
		// sides.
		String[] data = new String[5];
		source.readStringArray(data);
		mMetaObjectId = data[0];
		mLocalPath = data[1];
		mFieldNameData = data[2];
		mFieldNamePath = data[3];
		mMetaObjectLoadId = data[4];
    }
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		String[] data = new String[] { mMetaObjectId, mLocalPath, mFieldNameData, mFieldNamePath, mMetaObjectLoadId };
		dest.writeStringArray(data);
	}
	
	public String getMetaObjectId() {
		return mMetaObjectId;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public String getMetaObjectLoadId() {
		return mMetaObjectLoadId;
	}

	public String getFieldNameData() {
		return mFieldNameData;
	}

	public String getFieldNamePath() {
		return mFieldNamePath;
	}

	/**
	 * The Parcelable contract requires this field; it rebuilds instances through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<SaveBinaryParameter> CREATOR = new Parcelable.Creator<SaveBinaryParameter>() {
		public SaveBinaryParameter createFromParcel(Parcel p) {
			return new SaveBinaryParameter(p);
		}

		public SaveBinaryParameter[] newArray(int size) {
			return new SaveBinaryParameter[size];
		}
	};
}
