package de.bralevel.dashface.models;

import de.bralevel.dashface.enums.SearchFieldType;

/**
 * One offline search filter of a saved search: the search key it answers to, its field type and
 * the SQL condition ("FilterQuery") in which {0} stands for the searched value.
 */
public class DataTemplateSearchFilterModel
{
    private SearchFieldType fieldType;
    private String optionKey;
    private String optionValue;

    public SearchFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(SearchFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setOptionKey(String optionKey) {
        this.optionKey = optionKey;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }
}
