/*
 * Jackson model of a layout page whose one declared JSON key, "Sections", holds a list of Section
 * trees; null properties are left out when it is written.
 */
package de.bralevel.dashface.models.document;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({
        "Sections"
})
public class Page {

    @JsonProperty("Sections")
    private List<Section> Sections = new ArrayList<>();
    // The @JsonAnySetter gathers every JSON key other than Sections on read, and the
    // @JsonAnyGetter writes them back as top-level keys. Unknown keys therefore survive a
    // read-write round trip.
    private final Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("Sections")
    public List<Section> getSections() {
        return Sections;
    }

    @JsonProperty("Sections")
    public void setSections(List<Section> Sections) {
        this.Sections = Sections;
    }


    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
