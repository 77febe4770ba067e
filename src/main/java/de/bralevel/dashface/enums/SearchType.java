package de.bralevel.dashface.enums;

public enum SearchType {
    EQUAL_VALUE,
    LIKE,
    FULLTEXT,

//TODO: If these differ from EQUAL_VALUE & LIKE more, maybe we cast them to these in the workspace, too! (From symfield the information gets lost and our webservice doesn't need to reinterpret ;))
    GREATER,
    LESS,
    GREATER_EQUAL,
    LESS_EQUAL,
    INTERVAL,
    PREDEFINED_INTERVAL,

    /**
     * Selection-based types, kept apart from the comparison and interval types above.
     */
    SELECTED_SINGLE,
    SELECTED_MULTIPLE,
    SELECTED_INVERS
}
