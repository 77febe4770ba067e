package xmlwise;

/**
 * Stand-in for xmlwise's XmlParseException: the text given to Plist.fromXml is no plist dictionary.
 */
public class XmlParseException extends Exception {

    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(Throwable cause) {
        super(cause);
    }
}
