/*
 * Package-private Jackson model with the same JSON keys and order as Section. Its children are
 * SubSection objects, and its sizes are nullable Integer values returned as stored. A missing
 * Width or Height stays null and is not written back under NON_NULL. Unlike Section, it replaces
 * no missing size with 100.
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
        "Width",
        "Height",
        "OrientationVertical",
        "ViewRef",
        "SubSections"
})
class SubSection {

    @JsonProperty("Width")
    private Integer Width;
    @JsonProperty("Height")
    private Integer Height;
    @JsonProperty("OrientationVertical")
    private Boolean OrientationVertical;
    // Holds the raw JSON value, so its Java type depends on the input.
    @JsonProperty("ViewRef")
    private Object ViewRef;
    // Starts as an empty list, so a node without SubSections has no children rather than null,
    // unless the JSON sets the key to null explicitly.
    @JsonProperty("SubSections")
    private List<SubSection> SubSections = new ArrayList<SubSection>();
    // Gathers unrecognised keys on read and writes them back on output through the any-getter.
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("Width")
    public Integer getWidth() {
        return Width;
    }

    @JsonProperty("Width")
    public void setWidth(Integer Width) {
        this.Width = Width;
    }

    @JsonProperty("Height")
    public Integer getHeight() {
        return Height;
    }

    @JsonProperty("Height")
    public void setHeight(Integer Height) {
        this.Height = Height;
    }

    @JsonProperty("OrientationVertical")
    public Boolean getOrientationVertical() {
        return OrientationVertical;
    }

    @JsonProperty("OrientationVertical")
    public void setOrientationVertical(Boolean OrientationVertical) {
        this.OrientationVertical = OrientationVertical;
    }

    @JsonProperty("ViewRef")
    public Object getViewRef() {
        return ViewRef;
    }

    @JsonProperty("ViewRef")
    public void setViewRef(Object ViewRef) {
        this.ViewRef = ViewRef;
    }

    @JsonProperty("SubSections")
    public List<SubSection> getSubSections() {
        return SubSections;
    }

    @JsonProperty("SubSections")
    public void setSubSections(List<SubSection> SubSections) {
        this.SubSections = SubSections;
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
