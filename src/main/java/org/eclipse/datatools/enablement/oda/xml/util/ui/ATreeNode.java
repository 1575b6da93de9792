package org.eclipse.datatools.enablement.oda.xml.util.ui;

import java.util.List;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.w3c.dom.Element;

/**
 * A node of a schema's tree: an element (kind 1) or attribute (kind 2) declaration. Its data type
 * and children are asked of the schema when wanted, since schemas may be recursive.
 */
public class ATreeNode {

    private final XsdSchema schema;
    final Element declaration;
    private final int kind;

    ATreeNode(XsdSchema schema, Element declaration, int kind) {
        this.schema = schema;
        this.declaration = declaration;
        this.kind = kind;
    }

    /** The declaration's name. */
    public Object getValue() {
        return declaration.getAttribute("name"); //$NON-NLS-1$
    }

    /** 1 for an element, 2 for an attribute. */
    public int getType() {
        return kind;
    }

    public String getDataType() throws OdaException {
        return schema.getTypeName(declaration);
    }

    public List<ATreeNode> getChildren() throws OdaException {
        return schema.getChildren(declaration);
    }
}
