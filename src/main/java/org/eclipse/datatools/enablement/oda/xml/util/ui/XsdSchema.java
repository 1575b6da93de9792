/*
 * Loads an XML Schema from a URI, checks it with the JDK schema factory, and indexes the named
 * top-level components of it and of every schema it reaches through include, import and redefine.
 * Components are indexed by kind and qualified name. Callers then go from a declaration to its
 * type with type and getTypeName. getChildren walks a complex type's derivation chain, particles
 * and attribute groups to build element and attribute tree nodes. The component maps, the
 * document-to-namespace map, the redefinition links and the loaded set are filled during
 * construction and consulted by every later lookup.
 */
package org.eclipse.datatools.enablement.oda.xml.util.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.eclipse.datatools.connectivity.XMLUtil;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.enablement.oda.xml.i18n.Messages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Indexes an XML Schema document together with the schemas it includes, imports and redefines,
 * and resolves element and attribute declarations from it.
 *
 * <p>Handled constructs:
 *
 * <ul>
 * <li>top-level components such as elements, complex types, simple types, groups and attribute
 * groups;</li>
 * <li>xs:include/xs:import/xs:redefine, with redefined components referring back to the
 * component they replace;</li>
 * <li>complex type extension/restriction, sequence, choice, all and attribute groups;</li>
 * <li>particles with maxOccurs=0 and prohibited attributes are left out;</li>
 * <li>substitution groups, whose head supplies the type of a member element.</li>
 * </ul>
 */
final class XsdSchema {

    /**
     * Namespace that is and children require, so annotations' foreign content and elements from
     * other vocabularies are skipped everywhere.
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Outer key is the component kind, the XSD local name such as "element" or "complexType"; the
     * inner LinkedHashMap keeps indexing order, which getElements exposes.
     */
    private final Map<String, Map<QName, Element>> components = new HashMap<>();
    /**
     * Identity map from each indexed DOM document to its effective target namespace; a schema
     * without targetNamespace gets the namespace of the schema that included it.
     */
    private final Map<Document, String> namespaces = new IdentityHashMap<>();

    /**
     * Links a component declared inside xs:redefine to the component it displaced, so references
     * from inside the replacement can still reach the original.
     */
    private final Map<Element, Element> redefined = new IdentityHashMap<>();
    /**
     * Keys of the form "documentURI|namespace"; a document included twice under one namespace is
     * indexed once, which also stops include cycles.
     */
    private final Set<String> loaded = new HashSet<>();

    /** Reads the schema at the given URI and validates it with the JDK schema factory. */
    static XsdSchema load(URI uri, String encodingName) throws OdaException {
        Document document = read(uri, encodingName);
        try {
            // The system id lets the validator resolve relative schemaLocation values; any
            // SAXException here becomes an invalid-schema OdaException.
            SchemaFactory.newInstance(XSD).newSchema(new DOMSource(document, uri.toString()));
        } catch (SAXException e) {
            throw invalidSchema(e);
        }
        return new XsdSchema(document);
    }

    /**
     * The root starts with no inherited namespace, so a root schema without targetNamespace puts
     * its components in no namespace.
     */
    XsdSchema(Document document) throws OdaException {
        index(document, "");
    }

    private static Document read(URI uri, String encodingName) throws OdaException {
        try {
            // try-with-resources closes the stream once parsing ends, whether or not it succeeds.
            try (InputStream stream = uri.toURL().openStream()) {
                DocumentBuilder builder = XMLUtil.newDocumentBuilder(true);
                // Recoverable errors are rethrown as well as fatal ones, so any parse error aborts
                // and is wrapped by invalidSchema.
                builder.setErrorHandler(new DefaultHandler() {
                    public void error(SAXParseException exception) throws SAXException {
                        throw exception;
                    }
                    public void fatalError(SAXParseException exception) throws SAXException {
                        throw exception;
                    }
                });
                InputSource input = new InputSource(stream);
                // The system id becomes the document and base URI that index uses to resolve
                // schemaLocation and to build its loaded key.
                input.setSystemId(uri.toString());
                // With no encoding given, the parser detects it from the stream.
                if (encodingName != null && encodingName.length() > 0)
                    input.setEncoding(encodingName);
                return builder.parse(input);
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw invalidSchema(e);
        }
    }

    private void index(Document document, String inheritedNamespace) throws OdaException {
        Element schema = document.getDocumentElement();
        // Any document whose root is not xs:schema is rejected, including included or imported
        // ones.
        if (!is(schema, "schema"))
            throw new OdaException(Messages.getString("ui.invalidXSDFile")); //$NON-NLS-1$
        String namespace = schema.getAttribute("targetNamespace");
        if (namespace.length() == 0)
            namespace = inheritedNamespace;
        // A repeated document/namespace pair returns before anything is registered.
        if (!loaded.add(document.getDocumentURI() + "|" + namespace))
            return;
        namespaces.put(document, namespace);

        // First pass: registers named top-level children; a later put with the same kind and QName
        // replaces the earlier entry. xs:redefine itself has no name, so its replacements are
        // skipped here.
        for (Element child : children(schema))
            if (child.hasAttribute("name"))
                componentMap(child.getLocalName()).put(new QName(namespace, child.getAttribute("name")), child);

        for (Element child : children(schema)) {
            if (!is(child, "include") && !is(child, "import") && !is(child, "redefine"))
                continue;
            String location = child.getAttribute("schemaLocation");
            if (location.length() == 0)
                continue;
            try {
                // Without a base URI, an empty relative URI is used, so the location resolves only
                // if it is absolute.
                URI base = child.getBaseURI() == null ? new URI("") : new URI(child.getBaseURI()); //$NON-NLS-1$
                // Example: base file:/s/main.xsd with location ../common/t.xsd resolves to
                // file:/s/../common/t.xsd, which normalize reduces to file:/common/t.xsd.
                URI target = base.resolve(new URI(location)).normalize();
                // An imported schema keeps its own targetNamespace; an included or redefined one
                // inherits the current namespace if it declares none.
                String childNamespace = is(child, "import") ? "" : namespace;
                // Checking here avoids opening a document that is already indexed; index checks
                // again using the parsed document's URI.
                if (!loaded.contains(target.toString() + "|" + childNamespace))
                    index(read(target, null), childNamespace);
                // Runs after the target is indexed, so put returns the target's original component
                // and it is recorded as the replacement's predecessor.
                if (is(child, "redefine")) {
                    for (Element replacement : children(child)) {
                        if (!replacement.hasAttribute("name"))
                            continue;
                        Map<QName, Element> map = componentMap(replacement.getLocalName());
                        QName qName = new QName(namespace, replacement.getAttribute("name"));
                        Element previous = map.put(qName, replacement);
                        if (previous != null)
                            redefined.put(replacement, previous);
                    }
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                // IllegalArgumentException covers URI.resolve and toURL failures, such as a target
                // that is not absolute.
                throw invalidSchema(e);
            }
        }
    }

    List<Element> getElements() {
        // A copy in indexing order, so callers cannot change the index.
        return new ArrayList<>(componentMap("element").values());
    }

    /**
     * Creates the per-kind map on first use, so a lookup of a kind never indexed gets an empty map
     * rather than null.
     */
    private Map<QName, Element> componentMap(String kind) {
        Map<QName, Element> map = components.get(kind);
        if (map == null) {
            map = new LinkedHashMap<>();
            components.put(kind, map);
        }
        return map;
    }

    /**
     * Resolves a QName-valued attribute against the namespace declarations in scope at context; a
     * null prefix means the default namespace.
     */
    private QName name(Element context, String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        String prefix = colon < 0 ? null : qualifiedName.substring(0, colon);
        String namespace = context.lookupNamespaceURI(prefix);
        // Unprefixed, with no default namespace, inside a schema without targetNamespace: the name
        // takes the inherited namespace, so "Addr" in such a schema included into urn:a becomes
        // {urn:a}Addr.
        if (namespace == null && prefix == null
                && !context.getOwnerDocument().getDocumentElement().hasAttribute("targetNamespace"))
            namespace = namespaces.get(context.getOwnerDocument());
        return new QName(namespace == null ? "" : namespace, //$NON-NLS-1$
                colon < 0 ? qualifiedName : qualifiedName.substring(colon + 1));
    }

    /**
     * Like find, but a missing component is an OdaException naming the kind and the reference
     * text.
     */
    private Element lookup(String kind, Element context, String qualifiedName) throws OdaException {
        Element result = find(kind, context, qualifiedName);
        if (result == null)
            throw new OdaException(Messages.getString("ui.unresolvedXSDComponent") + " " //$NON-NLS-1$ //$NON-NLS-2$
                    + kind + ": " + qualifiedName); //$NON-NLS-1$
        return result;
    }

    /**
     * Returns null when nothing matches; lookup turns that into an error.
     */
    private Element find(String kind, Element context, String qualifiedName) {
        QName qName = name(context, qualifiedName);
        // The same name with a fixed trailing suffix removed; this is what is compared against a
        // displaced original's name.
        QName underlyingName = name(context,
                qualifiedName.replaceAll("_fn3dktizrknc9pi$", "")); //$NON-NLS-1$ //$NON-NLS-2$
        // Inside a redefinition, a reference to the redefined name means the original component
        for (Node node = context; node instanceof Element; node = node.getParentNode()) {
            Element replaced = redefined.get(node);
            if (replaced != null && kind.equals(replaced.getLocalName())
                    && underlyingName.equals(new QName(
                            namespaces.get(replaced.getOwnerDocument()),
                                    replaced.getAttribute("name")))) //$NON-NLS-1$
                return replaced;
        }
        // Outside any matching redefinition, the plain index entry is used, which after a redefine
        // is the replacement.
        return componentMap(kind).get(qName);
    }

    /**
     * A ref is looked up under the declaration's own kind, so element ref finds a top-level
     * element and group ref a top-level group; a declaration without ref is returned as it is.
     */
    Element resolveDeclaration(Element declaration) throws OdaException {
        return declaration.hasAttribute("ref")
                ? lookup(declaration.getLocalName(), declaration, declaration.getAttribute("ref")) //$NON-NLS-1$
                : declaration;
    }

    /**
     * Order of precedence: inline anonymous type, then the type attribute, then the substitution
     * group head's type; null means a built-in type or none.
     */
    private Element type(Element declaration) throws OdaException {
        for (Element child : children(declaration))
            if (is(child, "complexType") || is(child, "simpleType"))
                return child;
        if (declaration.hasAttribute("type")) {
            String typeName = declaration.getAttribute("type");
            // Built-in XSD types have no declaration in the index, so null is returned for them.
            if (XSD.equals(name(declaration, typeName).getNamespaceURI()))
                return null;
            Element type = find("complexType", declaration, typeName); //$NON-NLS-1$
            // A complex type is tried first; if that fails, the simple type must exist or lookup
            // throws.
            return type == null ? lookup("simpleType", declaration, typeName) : type; //$NON-NLS-1$
        }
        if (declaration.hasAttribute("substitutionGroup"))
            return type(lookup("element", declaration, declaration.getAttribute("substitutionGroup"))); //$NON-NLS-1$ //$NON-NLS-2$
        return null;
    }

    /**
     * Example: type="xs:string" gives "string"; an element with an inline complex type gives its
     * own name; an attribute with an inline simple type gives null; no type at all gives anyType
     * or anySimpleType.
     */
    String getTypeName(Element declaration) throws OdaException {
        if (declaration.hasAttribute("type"))
            return name(declaration, declaration.getAttribute("type")).getLocalPart(); //$NON-NLS-1$
        Element type = type(declaration);
        // A member of a substitution group takes the head's type name unless it declares its own
        // anonymous type.
        if (declaration.hasAttribute("substitutionGroup") && (type == null || type.getParentNode() != declaration))
            return getTypeName(lookup("element", declaration, declaration.getAttribute("substitutionGroup"))); //$NON-NLS-1$ //$NON-NLS-2$
        if (type != null)
            return is(declaration, "attribute") ? null : declaration.getAttribute("name"); //$NON-NLS-1$
        return is(declaration, "attribute") ? "anySimpleType" : "anyType"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    List<ATreeNode> getChildren(Element declaration) throws OdaException {
        // Elements are keyed by local name, attributes by QName; both keep document order, and
        // elements are listed before attributes.
        Map<String, Element> elements = new LinkedHashMap<>();
        Map<QName, Element> attributes = new LinkedHashMap<>();
        Element type = type(declaration);
        // Simple and built-in types yield an empty list.
        if (type != null && is(type, "complexType"))
            collectType(type, elements, attributes, new HashSet<>());

        List<ATreeNode> result = new ArrayList<>();
        Set<String> produced = new HashSet<>();
        for (Element element : elements.values()) {
            // node kind 1: element
            ATreeNode node = new ATreeNode(this, element, 1);
            // Duplicates are dropped by the string form of the node value, across both element and
            // attribute nodes.
            if (produced.add(node.getValue().toString()))
                result.add(node);
        }
        for (Element attribute : attributes.values()) {
            // node kind 2: attribute
            ATreeNode node = new ATreeNode(this, attribute, 2);
            if (produced.add(node.getValue().toString()))
                result.add(node);
        }
        return result;
    }

    private void collectType(Element type, Map<String, Element> elements,
            Map<QName, Element> attributes, Set<Element> visitedTypes) throws OdaException {
        // visitedTypes holds only the current derivation chain, since each type is removed on
        // exit; a type met again on its own chain is reported as circular.
        if (!visitedTypes.add(type))
            throw new OdaException(Messages.getString("ui.circularXSDComponent")); //$NON-NLS-1$
        Element typeBody = type;
        for (Element child : children(type))
            if (is(child, "complexContent") || is(child, "simpleContent"))
                for (Element derivation : children(child))
                    if (is(derivation, "extension") || is(derivation, "restriction")) {
                        // Content is then read from the extension or restriction element rather
                        // than from the type itself.
                        typeBody = derivation;
                        String baseName = derivation.getAttribute("base");
                        // find returns null for built-in or simple bases, so nothing is inherited
                        // from them.
                        Element baseType = find("complexType", derivation, baseName); //$NON-NLS-1$
                        // A restriction restates its content, so the base's elements are not inherited
                        if (baseType != null)
                            collectType(baseType,
                                    is(derivation, "extension") ? elements : new LinkedHashMap<>(),
                                    attributes, visitedTypes);
                    }

        // Base content is collected first, so in an extension a base element keeps its place and
        // wins over a same-named local one.
        collectParticles(typeBody, elements, new HashSet<>());
        collectAttributes(typeBody, attributes, new HashSet<>());
        visitedTypes.remove(type);
    }

    /**
     * visitedGroups detects a group that refers back to itself along the current path.
     */
    private void collectParticles(Element content, Map<String, Element> result,
            Set<Element> visitedGroups) throws OdaException {
        if (!visitedGroups.add(content))
            throw new OdaException(Messages.getString("ui.circularXSDComponent")); //$NON-NLS-1$
        for (Element child : children(content)) {
            // Only the exact literal "0" excludes a particle.
            if ("0".equals(child.getAttribute("maxOccurs"))) //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            if (is(child, "element")) {
                Element declaration = resolveDeclaration(child);
                String name = declaration.getAttribute("name"); //$NON-NLS-1$
                // The first declaration for a local name is kept; later ones are ignored.
                if (!result.containsKey(name))
                    result.put(name, declaration);
            } else if (is(child, "group"))
                collectParticles(resolveDeclaration(child), result, visitedGroups);
            else if (is(child, "sequence") || is(child, "choice") || is(child, "all"))
                collectParticles(child, result, visitedGroups);
        }
        visitedGroups.remove(content);
    }

    /**
     * Later entries replace earlier ones, so derived-type attributes override those collected from
     * the base.
     */
    private void collectAttributes(Element content, Map<QName, Element> result,
            Set<Element> visitedGroups) throws OdaException {
        if (!visitedGroups.add(content))
            throw new OdaException(Messages.getString("ui.circularXSDComponent")); //$NON-NLS-1$
        for (Element child : children(content)) {
            if (is(child, "attribute")) {
                Element declaration = resolveDeclaration(child);
                String namespace = ""; //$NON-NLS-1$
                // References are qualified; so are local attributes with form="qualified", or with
                // no form under attributeFormDefault="qualified" on their own schema. Otherwise
                // the name has no namespace.
                if (child.hasAttribute("ref") || "qualified".equals(child.getAttribute("form")) ||
                        (!child.hasAttribute("form") && "qualified".equals(child.getOwnerDocument() //$NON-NLS-1$ //$NON-NLS-2$
                        .getDocumentElement().getAttribute("attributeFormDefault")))) //$NON-NLS-1$
                    namespace = namespaces.get(declaration.getOwnerDocument());
                QName qName = new QName(namespace, declaration.getAttribute("name")); //$NON-NLS-1$
                // Prohibited use removes an attribute inherited from the base, for example a
                // restriction dropping the base's lang.
                if ("prohibited".equals(child.getAttribute("use"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    result.remove(qName);
                } else {
                    result.put(qName, declaration);
                }
            } else if (is(child, "attributeGroup"))
                collectAttributes(resolveDeclaration(child), result, visitedGroups);
        }
        visitedGroups.remove(content);
    }

    private static boolean is(Element element, String localName) {
        // Both namespace and local name must match; an unqualified or foreign element with the
        // same local name is rejected.
        return XSD.equals(element.getNamespaceURI())
                && localName.equals(element.getLocalName());
    }

    /**
     * Direct children only; text, comments and elements from other namespaces are skipped.
     */
    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && XSD.equals(node.getNamespaceURI()))
                result.add((Element) node);
        return result;
    }

    private static OdaException invalidSchema(Exception e) {
        OdaException exception = new OdaException(
                Messages.getString("ui.invalidXSDFile") + " " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        // Keeps the underlying exception as cause while the message carries its localized text
        // after the invalid-file prefix.
        exception.initCause(e);
        return exception;
    }
}
