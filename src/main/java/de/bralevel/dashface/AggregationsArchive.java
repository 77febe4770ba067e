/*
 * Serializable holder that appends map entries to one list, kept in the order they were added.
 */
package de.bralevel.dashface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AggregationsArchive implements Serializable {
    static final long serialVersionUID = 4;
    private final List<Map<String, Object>> mData = new ArrayList();

    /**
     * Returns the live list, so callers' changes alter the archive.
     */
    public List<Map<String, Object>> getData() {
        return this.mData;
    }

    public void add(Map<String, Object> entry) {
        this.mData.add(entry);
    }
}
