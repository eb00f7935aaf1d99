package com.zenvenix.tools.browser;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

public class TypeTreeModel extends DefaultTreeModel {
    BrowseDB browser;
    TypeTreeNode root;
    Hashtable packageToNode;

    TypeTreeModel (BrowseDB browser) {
        this(browser, new TypeTreeNode(null, "Database Schema Types"));
    }

    private TypeTreeModel (BrowseDB browser, TypeTreeNode root) {
        super(root);
        this.browser = browser;
        this.root = root;
        packageToNode = new Hashtable();
        // Copies are used because addPackage removes each type once it has been placed; whatever
        // is left after all packages have been handled goes under noPackage.
        Vector types = (Vector) browser.knownTypes.clone();
        Vector packages = (Vector) browser.knownPackages.clone();
        for (int i = 0, size = packages.size(); i < size; i++) {
            String packageName = (String) packages.elementAt(i);
            // java.* packages get no node, so their types only appear if they fall under
            // noPackage.
            if (packageName.startsWith("java."))
                continue;
            addPackage(packageName, packages, types);
        }
        // Now add the types that have no package
        addPackage(noPackage, packages, types);
    }

    private void addPackage (String packageName, Vector packages, Vector types) {
        TypeTreeNode top = lookup(packageName);
        // After removing an element, size and index are both decremented so the element that
        // shifted into this slot is not skipped.
        for (int index = 0, size = types.size(); index < size; index++) {
            Class klass = (Class) types.elementAt(index);
            String klassName = klass.getName();
            String klassPackageName = getPackageName(klassName);
            if (packageName.equals(klassPackageName)) {
                types.removeElementAt(index);
                size--; index--;
                String className = getClassName(klassName);
                TypeTreeNode classNode = new TypeTreeNode(top, className);
                top.addNode(classNode);
            }
        }
        // noPackage is handled last. Its node is dropped if no classes were placed under it, so no
        // empty node is shown.
        if (packageName.equals(noPackage)) { // End of the line
            if (top.isLeaf()) { // Remove the dummy root since it has no leaves
                root.removeNode(top);
                // Also remove it from our package structure, since the root
                // will no longer be searched.
                packageToNode.remove(noPackage);
            }
            return;
        }
        // Nests other package nodes under this one when this package is a closer prefix parent
        // than the one they currently have.
        for (int index = 0, size = packages.size(); index < size; index++) {
            String name = (String) packages.elementAt(index);
            if (name.startsWith("java."))
                continue;
            TypeTreeNode node = lookup(name);
            if (betterMatch(top, node)) {
                // If an node for "com.zenvenix" comes along, move "com.zenvenix.tools" under it.  Don't
                // move "com.zenvenix.tools" between "com" and "com.zenvenix.tools.browser"
                top.addNode(node);
            }
        }
    }

    // Is position better than currentPosition to store the node for prospectivePackage
    private boolean betterMatch(TypeTreeNode position, TypeTreeNode currentPosition) {
        // Returns true if position should become the parent of currentPosition. Its name has to
        // start with position's name, and position has to be nested at least as deeply as the
        // current parent. Because the test is a plain string prefix, "com.odix" also matches
        // "com.zenvenix".
        if (((TypeTreeNode) currentPosition.getParent()) == null)
            return true; // A tree without a parent is a root
        String prospectiveName = currentPosition.data;
        String positName = position.data;
        if (prospectiveName.equals(positName))
            return false;
        if (!prospectiveName.startsWith(positName))
            return false;
        String parentName = ((TypeTreeNode) currentPosition.getParent()).data;
        if (parentName.equals(root.data))
            return true;
        if (positName.startsWith(parentName))
            return true;
        return false;
    }
        
    public Object getChild (Object parent, int index) {
        // Parents are matched by their string name, so a package node whose name equals the root
        // label would be treated as the root.
        if (parent.toString().equals(root.data))
            return ((TypeTreeNode) root.getChildAt(index)).data;
        else if (browser.knownPackages.contains(parent.toString()) ||
            parent.toString().equals(noPackage))
                return (TypeTreeNode) ((TypeTreeNode) packageToNode.get(parent.toString())).getChildAt(index);
        // Unknown parents return a placeholder string rather than a node.
        return "<null>";
    }	

    public int getChildCount (Object parent) {
        if (parent.toString().equals(root.data))
            return root.getChildCount();
        else if (browser.knownPackages.contains(parent.toString()) ||
            parent.toString().equals(noPackage))
                return ((TypeTreeNode) packageToNode.get(parent.toString())).getChildCount();
        return 0;
    } 

    final static String noPackage = "No Package";

    static String getClassName(String klassName) {
        int pos = klassName.lastIndexOf(".");
        if (pos < 0)
            return klassName;
        else
            return klassName.substring(pos+1);
    }

    public int getIndexOfChild(Object parent, Object child) {
        TypeTreeNode theParent = null;
        int size = 0;

        if (parent.toString().equals(root.data)) {
            theParent = root;
            size = root.getChildCount();
        }
        else if (browser.knownPackages.contains(parent.toString()) ||
            parent.toString().equals(noPackage)) {
                theParent = (TypeTreeNode) packageToNode.get(parent.toString());
                size = theParent.getChildCount();
        }
        else 
            return -1;

        for (int i = 0; i < size; i++) {
            TypeTreeNode node = (TypeTreeNode) theParent.getChildAt(i);
            // Children are compared by name, so a child is found by its data string, not by
            // identity.
            if (node.data.equals(child.toString()))
                return i;
        }
        return -1;
    }

    // Returns noPackage if no package name
    static String getPackageName(String klassName) {
        int pos = klassName.lastIndexOf(".");
        if (pos < 0)
            return noPackage;
        else
            return klassName.substring(0, pos);
    }

    public Object getRoot() {
        return root;
    }

    public boolean isLeaf(Object node) {
        if (node == null)
            return true;
        if (node.toString().equals(root.data))
            return false;
        if (browser.knownPackages.contains(node.toString()))
            return false;
        if (node.toString().equals(noPackage))
            return false;
        return true;
    }

    /**
     * Creates the node on first lookup, attached under the root; betterMatch may later move it
     * under a parent package.
     */
    private TypeTreeNode lookup(String packageName) {
        if (packageToNode.containsKey(packageName))
            return (TypeTreeNode) packageToNode.get(packageName);
        TypeTreeNode node = new TypeTreeNode(root, packageName);	  
        packageToNode.put(packageName, node);
        return node;
    }

}
