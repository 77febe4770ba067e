/*
 * Root of a document form, mapped to a Simple XML Document element that holds a layout type, an
 * optional title and a list of pages. getDocument finds the document field of a meta object's data
 * template and parses that field's XML text into this tree. toXmlString writes the tree back out.
 * Because this root is not strict, unrecognised content in Document is skipped when reading.
 */
package de.bralevel.dashface.models.document;

import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name="Document", strict = false)
@Order(elements={"Layout", "Title", "Pages"})
public class DocumentModel {

    public enum LayoutType {
        GRID
    }

    @Element(name="Layout")
    private LayoutType mLayout;

    @Element(name="Title", required=false)
    private String mTitle;

    @ElementList(name="Pages")
    private ArrayList<DocumentPageModel> mPages;



    public ArrayList<DocumentPageModel> getPages(){
        return mPages;
    }

    public String getTitle(){
        return mTitle;
    }

    public void setPages(ArrayList<DocumentPageModel> pages){
        this.mPages = pages;
    }

    // Takes the first DOCUMENT-type field that the template's map iteration yields, and returns
    // null when there is none. The meta object's value under that field's name is parsed as XML. A
    // parse failure is logged at verbose level under the tag "dashface" and also gives null.
    public static DocumentModel getDocument(MetaObjectModel metaObject){
        DataTemplateModel dataTemplate =  DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(metaObject.getMetaObjectId());
        DataTemplateFieldModel documentField= null;
        for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()){
            if(field.getFieldType() == DataTemplateFieldModel.FieldType.DOCUMENT){
                documentField =field;
                break;
            }
        }
        if(documentField ==null)            {
            return null;
        }
        String fieldData=metaObject.getFields().get(documentField.getName());
        Serializer xmlSerializer = new Persister();
        DocumentModel doc = null;
        try {
            doc = xmlSerializer.read(DocumentModel.class, fieldData);
        } catch (Exception e) {
            if(e.getMessage() != null && e.getMessage().length()>0)
            Log.v("dashface",e.getMessage());
            if(e.toString().length()>0)
                Log.v("dashface",e.toString());
        }

        return doc;
    }

    // Writes this tree into memory with a new Persister and decodes the bytes as UTF-8. On any
    // failure it prints the stack trace and returns null.
    public String toXmlString(){
        Serializer xmlSerializer = new Persister();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                xmlSerializer.write(this, out);
                return new String(out.toByteArray(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    // Private, so other classes cannot build empty documents; Simple creates instances through it
    // by reflection when parsing.
    private DocumentModel(){}

}
