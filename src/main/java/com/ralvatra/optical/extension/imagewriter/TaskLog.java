package com.ralvatra.optical.extension.imagewriter;

/**
 * Collects the values of one task as the attributes of one XML element, e.g.
 * {@code <VerifyData accept="3" reject="1" />}, so that XMLParser can read them back.
 */
public class TaskLog {
    private final StringBuilder mXml = new StringBuilder();

    public void reset() {
        mXml.setLength(0);
    }

    public void open(String tag) {
        mXml.append('<').append(tag);
    }

    public void log(String key, int value) {
        log(key, String.valueOf(value));
    }

    /**
     * Only the value is escaped; keys go in as given.
     */
    public void log(String key, String value) {
        mXml.append(' ').append(key).append("=\"").append(escape(value)).append('"');
    }

    public void close() {
        mXml.append(" />");
    }

    public String toXml() {
        return mXml.toString();
    }

    private static String escape(String value) {
        // & goes first, or the & of the later entities would be escaped again, and < would become
        // &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
