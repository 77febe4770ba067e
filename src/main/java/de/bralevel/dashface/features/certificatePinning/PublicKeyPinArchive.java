/*
 * Serializable wrapper around a map from hostname to its list of pin strings; the loader fills it
 * and reads the map straight back out.
 */
package de.bralevel.dashface.features.certificatePinning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PublicKeyPinArchive implements Serializable {

    static final long serialVersionUID = 2L;

    private Map<String, ArrayList<String>> mData = new HashMap<>();

    public void setData(Map<String, ArrayList<String>> data) {
        this.mData = data;
    }

    public Map<String, ArrayList<String>> getData() {
        return mData;
    }

}
