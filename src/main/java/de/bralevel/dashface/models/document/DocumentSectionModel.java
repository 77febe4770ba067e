/*
 * One section of a document page, read from a Simple XML Section element with a header, its own
 * grid position and a list of fields. Its fields are arranged into rows the same way
 * DocumentPageModel arranges sections. getGridYCount sets the two unannotated state fields, and
 * getSortedGridYRows reads them, so it must be called second.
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

@Root(name="Section")
@Order(elements={"Header", "GridX", "GridY", "Fields"})
public class DocumentSectionModel {

    @Element(name="Header", required=false)
    private String mHeader;

    @Element(name="GridX", type=Integer.class, required=false)
    private int mGridX;

    @Element(name="GridY", type=Integer.class, required=false)
    private int mGridY;

    @ElementList(name="Fields")
    private ArrayList<DocumentFieldModel> mFields;

    // Set by getGridYCount when any field has a nonzero grid position; read by getSortedGridYRows.
    private boolean mHasFieldOrder;

    // Ascending distinct GridY values from the last positioned getGridYCount call; null until
    // then.
    private List<Integer> mY_Values;

    public ArrayList<DocumentFieldModel> getFields() {
        return mFields;
    }

    public void setFields(ArrayList<DocumentFieldModel> fields) {
        this.mFields = fields;
    }

    public String getHeader() {
        return mHeader;
    }

    public void setHeader(String header) {
        this.mHeader = header;
    }

    public int getGridX() {
        return mGridX;
    }

    public void setGridX(int gridX) {
        this.mGridX = gridX;
    }

    public int getGridY() {
        return mGridY;
    }

    public void setGridY(int gridY) {
        this.mGridY = gridY;
    }

    // Example: fields at (GridX, GridY) (0,0), (3,2) and (1,2) count as positioned because one of
    // them is nonzero. That gives rows [0, 2] and a return value of 2. If every field sits at
    // (0,0), the count equals the number of fields. An empty list returns 0.
    public int getGridYCount(){

        for( DocumentFieldModel field : mFields    ) {
            if(field.getGridY()!=0 || field.getGridX() != 0){
                mHasFieldOrder = true;
                break;
            }
        }
        if(!mHasFieldOrder){
            // no position set, assign every field to own row
            return mFields.size();
        }else{
            List<Integer> y_set = new ArrayList<>();
            for( DocumentFieldModel field : mFields) {
                if(!y_set.contains(field.getGridY())){
                    y_set.add(field.getGridY());
                }
            }

            java.util.Collections.sort(y_set);
            mY_Values = y_set;
            return y_set.size();
        }

    }

    /**
     * Gibt alle Fields einer Zeile (GridY) nach GridX sortiert zurück.
     * Es wird der Wert im GridY mit dem Index abgeglichen!
     * Falls die GridY-Werte 0,5 & 3 sind, werden bei 1 die Fields mit GridY 3 zurück gegeben.
     * @param gridY Index des Werts im GridY
     * @return Liste aller Fields dieser Zeile in (GridX) Sortierreihenfolge
     */
    public List<DocumentFieldModel> getSortedGridYRows(int gridY){
        // Called before getGridYCount, the section counts as unpositioned and this returns the
        // field at list position gridY. An index beyond the row count throws
        // IndexOutOfBoundsException from the list get.
        List<DocumentFieldModel> rowFields = new ArrayList<>();
        if(!mHasFieldOrder){
            rowFields.add(mFields.get(gridY));
        }else {
            for (DocumentFieldModel field : mFields) {
                if (field.getGridY() == mY_Values.get(gridY)) {
                    rowFields.add(field);
                }
            }

            // sort by gridX
            Collections.sort(rowFields, new Comparator<DocumentFieldModel>() {
                @Override
                public int compare(DocumentFieldModel lhs, DocumentFieldModel rhs) {
                    // Ascending by GridX. The stable Collections.sort keeps fields with equal
                    // GridX in their XML order. In the example above, row index 1 yields the GridX
                    // 1 field before the GridX 3 field.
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
        return rowFields;
    }
    
}
