/*
 * Plain holder for a page's list of FlexViewSection nodes, with no annotations and no logic.
 */
package de.bralevel.dashface.models.document;

import java.util.ArrayList;

class FlexViewPage {

    private ArrayList<FlexViewSection> mSections;

    public ArrayList<FlexViewSection> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<FlexViewSection> sections) {
        this.mSections = sections;
    }
}
