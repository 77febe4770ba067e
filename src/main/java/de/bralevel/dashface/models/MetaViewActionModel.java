/*
 * Wraps one action entry, read from a key/value map, with an id, display text, help text and a
 * scripting flag. createActionsFromMap turns a list of such maps into models and returns an empty
 * list for null or empty input.
 */
package de.bralevel.dashface.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetaViewActionModel {

    private String mAktionId;
    private String mText;
    private String mHelpText;
    private boolean mIsActionTypeScripting;

    public String getAktionId() {
        return mAktionId;
    }

    public String getText() {
        return mText;
    }

    public String getHelpText() {
        return mHelpText;
    }

    public boolean isActionTypeScripting() {
        return mIsActionTypeScripting;
    }

    /**
     * Null data leaves every field null or false. Present values must be String or Boolean, or the
     * casts throw. The help text is read from the key "Helptext", and a missing scripting flag
     * means false.
     */
    public MetaViewActionModel(Map<String, Object> data) {
        if (data == null) return;
        mAktionId = (String) data.get("AktionId");
        mText = (String) data.get("Text");
        mHelpText = (String) data.get("Helptext");
        Object actionTypeScripting = data.get("IsActionTypeScripting");
        if (actionTypeScripting != null)
            mIsActionTypeScripting = (Boolean) actionTypeScripting;
    }

    public static List<MetaViewActionModel> createActionsFromMap(List<Map<String, Object>> data) {
        List<MetaViewActionModel> actions = new ArrayList<MetaViewActionModel>();
        if (data == null || data.isEmpty()) return actions;
        for (Map<String, Object> item : data) {
            actions.add(new MetaViewActionModel(item));
        }
        return actions;
    }
}
