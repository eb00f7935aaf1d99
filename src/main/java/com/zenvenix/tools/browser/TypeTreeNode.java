/*
 * A tree node labelled by a string, whose children stay sorted by that string in an array that
 * grows by ten slots when full. Nodes are linked by addNode and removeNode, which keep each
 * child's parent pointer in step, so a node moved with addNode is first detached from its old
 * parent.
 */
package com.zenvenix.tools.browser;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class TypeTreeNode implements TreeNode {
    TypeTreeNode[] children;
    int length;
    TypeTreeNode parent;
    String data;
    final static int growSize = 10;

    /**
     * Giving a parent attaches the node at once; addNode's removal from the old parent then finds
     * nothing, since the node is not yet among its children.
     */
    TypeTreeNode(TypeTreeNode parent, String data) {
        this.data = data;
        this.parent = parent;
        children = new TypeTreeNode[growSize];
        length = 0;
        if (parent != null)
            parent.addNode(this);
    }

    void addNode(TypeTreeNode node) {
        TypeTreeNode oldParent = (TypeTreeNode) node.getParent();
        if (oldParent != null)
            oldParent.removeNode(node);
        if (length >= children.length)
            grow();
        // fit returns the first child whose label sorts after the new one, so equal labels go
        // after the existing ones: with "a" and "c", "b" lands at index 1.
        int where = fit(node);
        if (where != length) {
            for (int i = length; i > where; i--)
                children[i] = children[i-1];
            length++;
            children[where] = node;
        }
        else {
            children[length++] = node;
        }
        node.setParent(this);
    }

    public Enumeration children() {
        return new ChildrenEnumeration();
    }

    class ChildrenEnumeration implements Enumeration {
        int position = 0;
        public boolean hasMoreElements() {
            return (position < length);
        }
        public Object nextElement() {
            // Past the end this returns null rather than throwing NoSuchElementException.
            if (hasMoreElements())
                return children[position++];
            return null;
        }
    }

    int findNode(TypeTreeNode node) {
        for (int i = 0; i < length; i++) 
            if (children[i] == node)
                return i;
        return -1;
    }

    int fit(TypeTreeNode node) {	
        for (int i = 0; i < length; i++) {
            if (children[i].data.compareTo(node.data) > 0)
                return i;
        }
        return length;
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public TreeNode getChildAt(int index) {
        if (index >= length)
            return null;
        return children[index];
    }	

    public int getChildCount() {
        return length;
    }

    public int getIndex(TreeNode node) {
        for (int i = 0; i < length; i++) 
            if (node == children[i])
                return i;
        return -1;
    }

    public TreeNode getParent() {
        return parent;
    }
    
    /**
     * Called only when the array is full, so the new capacity is the old length plus growSize.
     */
    private void grow() {
        TypeTreeNode[] oldChildren = children;
        children = new TypeTreeNode[length + growSize];
        System.arraycopy(oldChildren, 0, children, 0, length);
    }
    
    public boolean isLeaf() {
        return (length == 0);
    }

    void removeNode(TypeTreeNode node) {
        int where = findNode(node);
        if (where == -1)
            return;
        // Later children shift one place left; a node that is not a child is ignored and keeps its
        // parent.
        for (int i = where; i < length-1; i++) 
            children[i] = children[i+1];
        length--;
        node.setParent(null);
    }

    void setParent(TypeTreeNode parent) {
        this.parent = parent;
    }

    public String toString() {
        return data;
    }

}
