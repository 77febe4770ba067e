/*
 * Jackson model of one node in a recursive page layout. A node has a width, a height, an optional
 * orientation flag, a view reference of any JSON type and a list of child sections. Unknown keys
 * are kept in a map and written back, and null values are left out on output. The getters turn a
 * zero size into 100.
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
public class Section {

    @JsonProperty("Width")
    private int Width;
    @JsonProperty("Height")
    private int Height;
    // Boxed, so an absent key stays null and is not written under NON_NULL.
    @JsonProperty("OrientationVertical")
    private Boolean OrientationVertical;
    // Typed as Object, so Jackson keeps whatever JSON value appears, such as a number, a string or
    // a nested map.
    @JsonProperty("ViewRef")
    private Object ViewRef;
    // Starts empty, so a node without SubSections has no children rather than null.
    @JsonProperty("SubSections")
    private List<Section> SubSections = new ArrayList<>();
    private final Map<String, Object> additionalProperties = new HashMap<>();

    // Jackson also writes through this getter, so a stored 0 goes out as 100. For example,
    // {"Width":0} or no Width at all reads back as 100, while {"Width":40} gives 40.
    @JsonProperty("Width")
    public int getWidth() {
        // unset width defaults to 100
        return (Width == 0) ? 100 : Width;
    }

    @JsonProperty("Width")
    public void setWidth(int Width) {
        this.Width = Width;
    }

    // Same rule as getWidth, applied to the height.
    @JsonProperty("Height")
    public int getHeight() {
        // unset height defaults to 100
        return (Height == 0) ? 100 : Height;
    }

    @JsonProperty("Height")
    public void setHeight(int Height) {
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
    public List<Section> getSubSections() {
        return SubSections;
    }

    @JsonProperty("SubSections")
    public void setSubSections(List<Section> SubSections) {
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
