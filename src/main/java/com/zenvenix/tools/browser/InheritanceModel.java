package com.zenvenix.tools.browser;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * The schema's classes as a tree by inheritance, java.lang.Object at the root; each node's data
 * is a full class name.
 */
public class InheritanceModel extends DefaultTreeModel {
    BrowseDB browser;
    Hashtable classToNode = new Hashtable();

    InheritanceModel (BrowseDB browser) {
        super(new TypeTreeNode(null, Object.class.getName()));
        this.browser = browser;
        // Mapping Object to the root first makes the superclass recursion stop there instead of
        // building a second Object node.
        classToNode.put(Object.class, getRoot());
        // The constructor walks a copy of the browser's known types.
        Vector types = (Vector) browser.knownTypes.clone();
        for (int i = 0, size = types.size(); i < size; i++)
            lookup((Class) types.elementAt(i));
    }

    /**
     * The node of a class, made with those of its superclasses; interfaces hang under the root.
     */
    private TypeTreeNode lookup(Class klass) {
        TypeTreeNode node = (TypeTreeNode) classToNode.get(klass);
        if (node == null) {
            Class superclass = klass.getSuperclass();
            // Superclass nodes are made first, so every class hangs under its real parent.
            // getSuperclass is null for interfaces, which puts them directly under the root.
            node = new TypeTreeNode(superclass == null ? (TypeTreeNode) getRoot() : lookup(superclass), klass.getName());
            classToNode.put(klass, node);
        }
        return node;
    }
}
