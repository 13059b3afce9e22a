// Stand-in for ksoap2-android's SoapSerializationEnvelope: writes bodyOut as a SOAP 1.2 request and reads
// the answer's first body element into bodyIn, its child elements becoming its properties.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * Only the first property is returned here; ksoap2 returns a Vector of all properties when the
     * answer has more than one.
     */
    public Object getResponse() {
        SoapObject in = (SoapObject) bodyIn;
        return in == null || in.values.isEmpty() ? null : in.values.get(0);
    }

    // the method element in its namespace, one child per property; with dotNet the children share that namespace
    public byte[] createRequestData() {
        SoapObject out = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(ENV2003).append("\"><v:Body><").append(out.name)
                .append(" xmlns=\"").append(escape(out.namespace)).append("\">");
        for (int i = 0; i < out.names.size(); i++) {
            Object value = out.values.get(i);
            String text = value == null ? "" : base64 && value instanceof byte[]
                    ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString();
            xml.append('<').append(out.names.get(i)).append(dotNet ? "" : " xmlns=\"\"").append('>')
                    .append(escape(text)).append("</").append(out.names.get(i)).append('>');
        }
        xml.append("</").append(out.name).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = firstElement(factory.newDocumentBuilder().parse(in).getDocumentElement());
            while (body != null && !"Body".equals(body.getLocalName()))
                body = nextElement(body);
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP answer: " + e.getMessage(), e);
        }
        Element answer = body == null ? null : firstElement(body);
        if (answer == null)
            throw new IOException("SOAP answer without a body element");
        if ("Fault".equals(answer.getLocalName()))
            throw new SoapFault(answer.getTextContent().trim());
        SoapObject result = new SoapObject(answer.getNamespaceURI(), answer.getLocalName());
        // Each child becomes a plain string of its text, with nested elements flattened, where
        // ksoap2 builds SoapPrimitive or nested SoapObject values.
        for (Element child = firstElement(answer); child != null; child = nextElement(child))
            result.addProperty(child.getLocalName(), child.getTextContent());
        bodyIn = result;
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        return node == null || node instanceof Element ? (Element) node : nextElement(node);
    }

    private static Element nextElement(Node node) {
        do {
            node = node.getNextSibling();
        } while (node != null && !(node instanceof Element));
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
