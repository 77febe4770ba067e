/*
 * Converts XML property lists to and from maps. fromXml parses the text with the JDK DOM parser
 * and passes the root's first child element to parse, which recurses into dict and array and turns
 * each value element into a Java object. toXml streams a map back out through write and element,
 * skipping entries whose value is null.
 */
package xmlwise;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for xmlwise's Plist: XML property lists to and from maps, read with the JDK's DOM parser
 * and written with its StAX writer. dict, array, string, integer, real, true/false, date and data
 * map to Map, List, String, Integer (Long if larger), Double, Boolean, Date and byte[].
 */
public final class Plist {

    private Plist() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromXml(String xml) throws XmlParseException {
        Object root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The plist DTD is not fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            builder.setErrorHandler(new DefaultHandler());
            Element plist = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            List<Element> children = childElements(plist);
            root = children.isEmpty() ? null : parse(children.get(0));
        } catch (Exception e) {
            throw new XmlParseException(e);
        }
        if (!(root instanceof Map))
            throw new XmlParseException("The plist holds no dictionary");
        return (Map<String, Object>) root;
    }

    private static Object parse(Element element) throws XmlParseException {
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "dict":
                Map<String, Object> dict = new HashMap<>();
                List<Element> entries = childElements(element);
                for (int i = 0; i + 1 < entries.size(); i += 2)
                    dict.put(entries.get(i).getTextContent(), parse(entries.get(i + 1)));
                return dict;
            case "array":
                List<Object> array = new ArrayList<>();
                for (Element item : childElements(element))
                    array.add(parse(item));
                return array;
            case "string":
                return text;
            case "integer":
                long value = Long.parseLong(text.trim());
                return value == (int) value ? (Object) (int) value : (Object) value;
            case "real":
                return Double.parseDouble(text.trim());
            case "true":
                return true;
            case "false":
                return false;
            case "date":
                try {
                    return dateFormat().parse(text.trim());
                } catch (java.text.ParseException e) {
                    throw new XmlParseException(e);
                }
            case "data":
                return Base64.getMimeDecoder().decode(text.trim());
            default:
                throw new XmlParseException("Unknown plist element " + element.getTagName());
        }
    }

    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element)
                elements.add((Element) node);
        }
        return elements;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String toXml(Map<String, Object> map) {
        StringWriter out = new StringWriter();
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeDTD("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
            writer.writeStartElement("plist");
            writer.writeAttribute("version", "1.0");
            write(writer, map);
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static void write(XMLStreamWriter writer, Object value) throws XMLStreamException {
        if (value instanceof Map) {
            writer.writeStartElement("dict");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A plist has no null: such keys are left out and read back as absent.
                if (entry.getValue() == null)
                    continue;
                element(writer, "key", String.valueOf(entry.getKey()));
                write(writer, entry.getValue());
            }
            writer.writeEndElement();
        } else if (value instanceof List) {
            writer.writeStartElement("array");
            for (Object item : (List<?>) value)
                write(writer, item);
            writer.writeEndElement();
        } else if (value instanceof Boolean) {
            writer.writeEmptyElement(value.toString());
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            element(writer, "integer", value.toString());
        } else if (value instanceof Number) {
            element(writer, "real", value.toString());
        } else if (value instanceof Date) {
            element(writer, "date", dateFormat().format((Date) value));
        } else if (value instanceof byte[]) {
            element(writer, "data", Base64.getEncoder().encodeToString((byte[]) value));
        } else {
            element(writer, "string", String.valueOf(value));
        }
    }

    private static void element(XMLStreamWriter writer, String name, String text) throws XMLStreamException {
        writer.writeStartElement(name);
        writer.writeCharacters(text);
        writer.writeEndElement();
    }
}
