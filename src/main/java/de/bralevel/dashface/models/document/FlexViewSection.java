/*
 * A package-private, mutable node of a nested layout. It holds a width and a height as doubles, an
 * orientation flag, an int view reference and child nodes of the same type. It has no annotations
 * and no logic, and FlexViewPage holds the top-level list of these nodes.
 */
package de.bralevel.dashface.models.document;

import java.util.ArrayList;

class FlexViewSection {

    private double mWidth;

    private double mHeight;

    private boolean mOrientationVertical;

    /**
     * Children form a tree of any depth; the list is null until set.
     */
    private ArrayList<FlexViewSection> mSubSections;

    private int mViewRef;

    public ArrayList<FlexViewSection> getSubSections() {
        return mSubSections;
    }

    public void setSubSections(ArrayList<FlexViewSection> subSections) {
        this.mSubSections = subSections;
    }

    public double getWidth() {
        return mWidth;
    }

    public void setWidth(double width) {
        this.mWidth = width;
    }

    public double getHeight() {
        return mHeight;
    }

    public void setHeight(double height) {
        this.mHeight = height;
    }

    public boolean isOrientationVertical() {
        return mOrientationVertical;
    }

    public void setOrientationVertical(boolean orientationVertical) {
        this.mOrientationVertical = orientationVertical;
    }

    public int getViewRef() {
        return mViewRef;
    }

    public void setViewRef(int viewRef) {
        this.mViewRef = viewRef;
    }
}
