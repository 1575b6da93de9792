// Stand-in: this class belongs to another framework that no package registry serves. It hands the
// work on to the JDK's DocumentBuilderFactory.
package org.eclipse.datatools.connectivity;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class XMLUtil {

    private XMLUtil() {
    }

    public static DocumentBuilder newDocumentBuilder(boolean namespaceAware)
            throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder();
    }
}
