package org.eclipse.datatools.enablement.oda.xml.util.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.w3c.dom.Element;

/**
 * The library's example: loads the schema file named by the first argument (the second, if given,
 * is its encoding) and prints the tree below each top-level element.
 */
public class PrintSchemaTree {

    public static void main(String[] args) {
        try {
            XsdSchema schema = XsdSchema.load(new File(args[0]).toURI(), args.length > 1 ? args[1] : null);
            for (Element element : schema.getElements())
                print(new ATreeNode(schema, element, 1), new ArrayList<>());
        } catch (OdaException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Prints a node and, unless its declaration is already on the path, its children. */
    private static void print(ATreeNode node, List<Element> path) throws OdaException {
        boolean recursive = path.contains(node.declaration);
        System.out.println("  ".repeat(path.size()) + (node.getType() == 2 ? "@" : "")
                + node.getValue() + " : " + node.getDataType() + (recursive ? " (recursive)" : ""));
        if (recursive)
            return;
        path.add(node.declaration);
        for (ATreeNode child : node.getChildren())
            print(child, path);
        path.remove(path.size() - 1);
    }
}
