/*
 * Tests XsdSchema and ATreeNode against the main.xsd resource and against small schemas built in
 * memory or written to a temporary folder. Helpers find top-level elements by their name attribute
 * and render child nodes as "value:kind" strings, so one list comparison checks names, kinds and
 * order together. The tests check loading and rejection, type names, child collection through
 * references, derivation and substitution, reference resolution, and the errors for unresolved or
 * self-referring components.
 */
package org.eclipse.datatools.enablement.oda.xml.util.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.datatools.connectivity.XMLUtil;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.enablement.oda.xml.i18n.Messages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XsdSchemaTest {

    @TempDir
    Path dir;

    /**
     * Loads with a null encoding. Element names and orders expected below depend on the exact
     * content of main.xsd and the files it reaches.
     */
    private static XsdSchema main() throws Exception {
        return XsdSchema.load(XsdSchemaTest.class.getResource("main.xsd").toURI(), null);
    }

    /**
     * Matches top-level declarations only, by their name attribute; get() throws if no declaration
     * matches, which fails the calling test.
     */
    private static Element element(XsdSchema schema, String name) {
        return schema.getElements().stream()
                .filter(e -> e.getAttribute("name").equals(name)).findFirst().get();
    }

    private static List<String> names(List<Element> elements) {
        List<String> result = new ArrayList<>();
        for (Element e : elements)
            result.add(e.getAttribute("name"));
        return result;
    }

    /** Each child as value:kind. */
    private static List<String> children(List<ATreeNode> nodes) {
        List<String> result = new ArrayList<>();
        for (ATreeNode node : nodes)
            result.add(node.getValue() + ":" + node.getType());
        return result;
    }

    /**
     * Combines lookup and rendering; for "order" the first entry is "note:1", an element child.
     */
    private static List<String> children(XsdSchema schema, String element) throws OdaException {
        return children(schema.getChildren(element(schema, element)));
    }

    /**
     * Wraps the body in an xs:schema root, parses it with a namespace-aware builder and calls the
     * constructor directly instead of load. This builds schemas with dangling or circular
     * references, which the later tests need in order to reach getChildren.
     */
    private static XsdSchema unvalidated(String body) throws Exception {
        Document document = XMLUtil.newDocumentBuilder(true).parse(new ByteArrayInputStream(
                ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" + body + "</xs:schema>")
                        .getBytes(StandardCharsets.UTF_8)));
        return new XsdSchema(document);
    }

    /**
     * Each call rewrites the same bad.xsd and loads it with an empty encoding. The actual message
     * is passed as the failure text so a mismatch shows what was thrown.
     */
    private void assertInvalid(String content) throws Exception {
        URI uri = Files.writeString(dir.resolve("bad.xsd"), content).toUri();
        OdaException e = assertThrows(OdaException.class, () -> XsdSchema.load(uri, ""));
        assertTrue(e.getMessage().startsWith(Messages.getString("ui.invalidXSDFile")), e.getMessage());
    }

    /**
     * A missing file must fail with the same message prefix as bad content.
     */
    @Test
    void loadRejectsMissingMalformedAndNonSchemaFiles() throws Exception {
        OdaException e = assertThrows(OdaException.class,
                () -> XsdSchema.load(dir.resolve("missing.xsd").toUri(), null));
        assertTrue(e.getMessage().startsWith(Messages.getString("ui.invalidXSDFile")));
        // The bad contents are, in turn, an unclosed root, a schema root outside the XSD
        // namespace, and an element declaration with no name.
        assertInvalid("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>");
        assertInvalid("<schema/>");
        assertInvalid("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element/></xs:schema>");
    }

    @Test
    void loadReadsTheGivenEncoding() throws Exception {
        Path file = dir.resolve("latin.xsd");
        // The é is one ISO-8859-1 byte, which is not valid UTF-8, so getting "café" back shows the
        // encoding argument was used for decoding.
        Files.write(file, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='caf\u00e9'/></xs:schema>"
                .getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(List.of("caf\u00e9"), names(XsdSchema.load(file.toUri(), "ISO-8859-1").getElements()));
    }

    /** main.xsd includes common.xsd, imports sub/other.xsd and redefines base.xsd, in that order. */
    @Test
    void loadIndexesReachedSchemasAndListsElementsInOrder() throws Exception {
        assertEquals(List.of("order", "customer", "restricted", "member", "anything", "person", "note", "place"),
                names(main().getElements()));
    }

    @Test
    void typeNames() throws Exception {
        XsdSchema schema = main();
        Element order = element(schema, "order");
        assertEquals("Customer", schema.getTypeName(element(schema, "customer")));
        assertEquals("order", schema.getTypeName(order));
        assertEquals("anyType", schema.getTypeName(element(schema, "anything")));
        assertEquals("Named", schema.getTypeName(element(schema, "member")));
        // Like "order", whose type is also anonymous, an element with an inline complexType is
        // expected to report its own name, even when it joins a substitution group.
        XsdSchema own = unvalidated("<xs:element name='head' type='T'/>"
                + "<xs:element name='own' substitutionGroup='head'><xs:complexType/></xs:element>");
        assertEquals("own", own.getTypeName(element(own, "own")));
        List<ATreeNode> children = schema.getChildren(order);
        // Indexes 3 and 4 are the attributes code and free, from the child order asserted in the
        // next test.
        assertNull(children.get(3).getDataType()); // code, anonymous simple type
        assertEquals("anySimpleType", children.get(4).getDataType()); // free
    }

    @Test
    void childrenThroughReferencesGroupsAndParticles() throws Exception {
        XsdSchema schema = main();
        // Element children come before attribute children, and "note" reaches the list through an
        // element reference.
        assertEquals(List.of("note:1", "line:1", "total:1", "code:2", "free:2", "by:2"),
                children(schema, "order"));
        assertEquals(List.of("text:1"), children(schema, "note"));
    }

    @Test
    void childrenThroughDerivationAndSubstitution() throws Exception {
        XsdSchema schema = main();
        assertEquals(List.of("name:1", "address:1", "id:2", "lang:2"), children(schema, "customer"));
        assertEquals(List.of("id:2"), children(schema, "restricted"));
        assertEquals(List.of("name:1", "id:2", "lang:2"), children(schema, "member"));
        assertEquals(List.of("street:1", "city:1"), children(schema, "place"));
    }

    @Test
    void resolveDeclarationFollowsReferences() throws Exception {
        XsdSchema schema = main();
        // The first xs:element below "order" is the reference to "note". Resolving it must give
        // back the same top-level declaration that getElements lists.
        Element ref = (Element) element(schema, "order").getElementsByTagNameNS(
                "http://www.w3.org/2001/XMLSchema", "element").item(0);
        assertEquals(element(schema, "note"), schema.resolveDeclaration(ref));
    }

    @Test
    void unresolvedAndCircularComponents() throws Exception {
        XsdSchema unresolved = unvalidated("<xs:element name='a' type='Missing'/>");
        OdaException e = assertThrows(OdaException.class,
                () -> unresolved.getChildren(element(unresolved, "a")));
        // Only the start of the message is compared.
        assertTrue(e.getMessage().startsWith(Messages.getString("ui.unresolvedXSDComponent")));

        // Group g contains a reference to itself, so collecting children must stop with the
        // circular-component message, matched exactly.
        XsdSchema group = unvalidated("<xs:element name='a'><xs:complexType><xs:group ref='g'/></xs:complexType>"
                + "</xs:element><xs:group name='g'><xs:sequence><xs:group ref='g'/></xs:sequence></xs:group>");
        e = assertThrows(OdaException.class, () -> group.getChildren(element(group, "a")));
        assertEquals(Messages.getString("ui.circularXSDComponent"), e.getMessage());

        // Type T extends itself, which must give the same circular-component error as the group.
        XsdSchema type = unvalidated("<xs:element name='a' type='T'/><xs:complexType name='T'><xs:complexContent>"
                + "<xs:extension base='T'/></xs:complexContent></xs:complexType>");
        e = assertThrows(OdaException.class, () -> type.getChildren(element(type, "a")));
        assertEquals(Messages.getString("ui.circularXSDComponent"), e.getMessage());
    }

    @Test
    void treeWalksFromATopLevelElement() throws Exception {
        XsdSchema schema = main();
        // Builds a kind 1 node the same way PrintSchemaTree does, then walks one level below it
        // through the node API.
        List<ATreeNode> children = new ATreeNode(schema, element(schema, "customer"), 1).getChildren();
        ATreeNode address = children.get(1);
        assertEquals("address", address.getValue());
        assertEquals(1, address.getType());
        // The declared type name is "Address", and the node's children come from that named type.
        assertEquals("Address", address.getDataType());
        assertEquals(List.of("street:1", "city:1"), children(address.getChildren()));
        // Index 2 is the "id" attribute, so its kind is 2.
        assertEquals(2, children.get(2).getType());
    }
}
