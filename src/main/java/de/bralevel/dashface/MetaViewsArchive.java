package de.bralevel.dashface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serialized list of the raw meta view maps. CoreModel reads it when metaViews.json is missing or
 * unreadable. Changing serialVersionUID makes archives serialized earlier unreadable.
 */
public class MetaViewsArchive implements Serializable {
    static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> mData = new ArrayList<>();

    public List<Map<String, Object>> getData() {
        return mData;
    }
}
