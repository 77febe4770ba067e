/*
 * Wraps a map from string keys to lists of MetaObjectModel so the whole cache can be written and
 * read through Java serialization as one object.
 */
package de.bralevel.dashface;

import de.bralevel.dashface.models.MetaObjectModel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/*
 *
 * Serializable container for cached search results
 */
public class SearchCacheArchive implements Serializable {

	/**
	 * Changing this value makes previously serialized archives fail to deserialize with
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 3;

	private final Map<String, List<MetaObjectModel>> mData;

	// ----------------------------------------------------
	// Constructor
	// ----------------------------------------------------
	public SearchCacheArchive(Map<String, List<MetaObjectModel>> data) {
		mData = data;
	}

	// ----------------------------------------------------
	// Public methods
	// ----------------------------------------------------
	public Map<String, List<MetaObjectModel>> getData() {
		return mData;
	}

}
