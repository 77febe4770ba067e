/*
 * Jackson-bound bean for one layout subsection, holding width, height, a vertical-orientation
 * flag, a view reference and nested subsections. Properties are written in the fixed order listed,
 * and null fields are left out. Any JSON property without a matching field goes into
 * additionalProperties through the any-setter, and the any-getter writes it back out. As a result,
 * unknown keys survive a read-then-write round trip.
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

@JsonPropertyOrder({
    "Width",
    "Height",
    "OrientationVertical",
    "ViewRef",
    "SubSections"
})
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
class SubSection_ {

    @JsonProperty("Width")
    private Integer Width;
    @JsonProperty("Height")
    private Integer Height;
    @JsonProperty("OrientationVertical")
    private Boolean OrientationVertical;
    @JsonProperty("ViewRef")
    private Integer ViewRef;
    @JsonProperty("SubSections")
    private List<Object> SubSections = new ArrayList<Object>();
    // Final and only ever added to; a repeated unknown key keeps the last value read.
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
    public Integer getViewRef() {
        return ViewRef;
    }

    @JsonProperty("ViewRef")
    public void setViewRef(Integer ViewRef) {
        this.ViewRef = ViewRef;
    }

    @JsonProperty("SubSections")
    public List<Object> getSubSections() {
        return SubSections;
    }

    @JsonProperty("SubSections")
    public void setSubSections(List<Object> SubSections) {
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
