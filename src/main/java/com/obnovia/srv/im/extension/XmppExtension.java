package com.obnovia.srv.im.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A packet extension written as one empty element whose attributes carry the values, e.g.
 * {@code <bcext xmlns="urn:xmpp:message:3" role_type="all" .../>}.
 */
public class XmppExtension implements PacketExtension {
    private final String element;
    private final String namespace;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public XmppExtension(String element, String namespace) {
        this.element = element;
        this.namespace = namespace;
    }

    /** Sets an attribute; a null value is kept as "". */
    public void addAttribute(String key, String value) {
        synchronized (attributes) {
            attributes.put(key, value == null ? "" : value);
        }
    }

    /** The attribute's value, or null when it was never set. */
    public String getValueByKey(String key) {
        synchronized (attributes) {
            return attributes.get(key);
        }
    }

    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(element).append(" xmlns=\"").append(namespace).append('"');
        synchronized (attributes) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                sb.append(' ').append(e.getKey()).append("=\"")
                        .append(StringUtils.escapeForXML(e.getValue())).append('"');
            }
        }
        sb.append("/>");
        return sb.toString();
    }
}
