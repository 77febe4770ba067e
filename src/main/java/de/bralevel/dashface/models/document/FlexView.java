package de.bralevel.dashface.models.document;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout of a flexible view, read from the view's JSON definition:
 * {"Pages": [{"Sections": [{"Width", "Height", "OrientationVertical", "ViewRef", "SubSections"}]}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlexView {

    @JsonProperty("Pages")
    private List<Page> Pages = new ArrayList<>();

    @JsonProperty("Pages")
    public List<Page> getPages() {
        return Pages;
    }

    /**
     * Returns null when the definition cannot be read.
     */
    public static FlexView create(String definition) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.readValue(definition, FlexView.class);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }
}
