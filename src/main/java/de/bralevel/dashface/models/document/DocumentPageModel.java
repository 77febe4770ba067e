/*
 * One page of a document form, read from a Simple XML Page element with a number and a list of
 * sections, plus logic that lays the sections out as grid rows. getGridYCount decides whether
 * sections carry positions and collects their distinct GridY values. getSortedGridYRows then
 * returns one row by index, so it depends on getGridYCount having run first. The two unannotated
 * fields hold this shared state and are never read from or written to XML.
 */
package de.bralevel.dashface.models.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name="Page")
@Order(elements={"Number", "Sections"})
public class DocumentPageModel {

    @Element(name="Number", type=Integer.class)
    private int mNumber;

    private boolean mHasSectionOrder;

    private List<Integer> mY_Values;

    @ElementList(name="Sections" )
    private ArrayList<DocumentSectionModel> mSections;

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        this.mNumber = number;
    }

    public ArrayList<DocumentSectionModel> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<DocumentSectionModel> sections) {
        this.mSections = sections;
    }


    // A single section with a nonzero GridX or GridY switches to positioned mode, where rows are
    // the distinct GridY values in ascending order. Example: sections at (GridX, GridY) (2,4),
    // (0,4) and (1,0) give rows [0, 4] and a count of 2. An empty section list returns 0.
    public int getGridYCount(){

        for( DocumentSectionModel section : mSections    ) {
            if(section.getGridY()!=0 || section.getGridX() != 0){
                mHasSectionOrder = true;
                break;
            }
        }
        if(!mHasSectionOrder){
            // no position set, assign every section to own row
            return mSections.size();
        }else{
            List<Integer> y_set = new ArrayList<>();
            for( DocumentSectionModel section : mSections) {
                if(!y_set.contains(section.getGridY())){
                    y_set.add(section.getGridY());
                }
            }

            java.util.Collections.sort(y_set);
            mY_Values = y_set;
            return y_set.size();
        }

    }

    // gridY is a row index from 0 up to the last getGridYCount result. In unpositioned mode it
    // picks the section at that list position.
    public List<DocumentSectionModel> getSortedGridYRows(int gridY){
        List<DocumentSectionModel> rowSections = new ArrayList<>();
        if(!mHasSectionOrder){
            rowSections.add(mSections.get(gridY));
        }else {
            for (DocumentSectionModel section : mSections) {
                // mY_Values.get unboxes to int, so this compares values rather than references.
                if (section.getGridY() == mY_Values.get(gridY)) {
                    rowSections.add(section);
                }
            }

            // sort by gridX
            Collections.sort(rowSections, new Comparator<DocumentSectionModel>() {
                @Override
                public int compare(DocumentSectionModel lhs, DocumentSectionModel rhs) {
                    // Ascending by GridX. Collections.sort is stable, so sections with equal GridX
                    // keep their list order. In the example above, row index 1 gives (0,4) and
                    // then (2,4).
                    if(lhs.getGridX() < rhs.getGridX()) {
                        return -1;
                    } else if(lhs.getGridX() > rhs.getGridX()) {
                        return 1;
                    } else {
                        return 0;
                    }

                }
            });
        }
        return rowSections;
    }
}
