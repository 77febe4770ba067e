/*
 * Serializable holder for a list of string-keyed maps that starts empty. setData keeps the given
 * list itself, so later add calls append to it.
 */
package de.bralevel.dashface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataTemplateSyncstateArchive implements Serializable {
    static final long serialVersionUID = 2L;
    private List<Map<String, Object>> mData = new ArrayList<>();

    public void setData(List<Map<String, Object>> data) {
        mData = data;
    }

    public List<Map<String, Object>> getData() {
        return mData;
    }

    public void add(Map<String, Object> map) {
        mData.add(map);
    }
}
