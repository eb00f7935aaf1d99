package com.zenvenix.tools.browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Class for constructing tree views of the schema. Two views are currently supported.
 * One view shows all schemas as trees of sets of classes, in the shape defined by package names.
 * The second shows all the database classes, organized by their inheritance structure. Class nodes
 * in both of these views may be selected to view that class's definition.
 */
public class SchemaTreePanel
    extends JPanel
{
    /** A reference to the browser app */
    BrowseDB browser;

    /** Specifies whether we are currently displaying a package or inheritance view */
    int viewType;


    static final int PANEL_WIDTH = 250;
    static final int PACKAGE_VIEW = 1;
    static final int INHERITANCE_VIEW = 2;

    SchemaTreePanel(BrowseDB browser) {
        this(browser, PACKAGE_VIEW);
    }

    /**
     * Any viewType other than PACKAGE_VIEW builds the inheritance tree in update.
     */
    SchemaTreePanel(BrowseDB browser, int viewType) {
        super(new BorderLayout());
        this.browser = browser;
        // The panel stays empty until update is called.
        this.viewType = viewType;
    }

    /** Helper method to find the instance of Class represented in a mouse click or popup event, if any */
    final Class getSelectedClass(final JTree tree, MouseEvent e) {

        // Row is -1 when the point lies on no row.
        int row = tree.getRowForLocation(e.getX(), e.getY());
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());

        // if the click is outside any list box or if may be on one but not a valid TreePath
        if ((row == -1) || (path == null))
	    return null;

        // if the click is on an invalid TypeTreeNode or one that's not a leaf of the package
        // view, then just ignore it.
	Object obj = path.getLastPathComponent();
	if (!(obj instanceof TypeTreeNode))
	    return null;
	TypeTreeNode node = (TypeTreeNode)obj;
        // In the package view the inner nodes are packages, so only leaves name classes.
        if ((viewType == SchemaTreePanel.PACKAGE_VIEW) && !node.isLeaf())
            return null;

        // find the name of the class, as seen in the display box
        String name = node.data;
        if (viewType == SchemaTreePanel.PACKAGE_VIEW) {
            // The parent node's data and a dot are put in front of the leaf's name. For example,
            // parent "a.b" and leaf "C" give "a.b.C".
            String pkgName = ( (node.getParent() == null ) ?
                               "" : "" + ((TypeTreeNode)node.getParent()).data + ".");

	    // Leaves under the "No Package" node keep their bare name, so "C" stays "C".
	    if (pkgName.equals("No Package.")) {
                pkgName = "";
	    }
            name = pkgName + name;
        }

        // view the class
        try {
	    // In the inheritance view the node data is already a full class name.
	    return browser.findClass(name);
        } catch (Exception ex) {
            // After the message the method returns null, so the click does nothing more.
            JOptionPane.showMessageDialog(
                    browser,
                    "Could not view class " + name);
	    return null;
	}
    }

    /** Helper method to give a popup menu after a right-click */
    final void handlePopupEvent(ActionListener listener, final MouseEvent e) {

        // build the menu
        JPopupMenu popup = new JPopupMenu();

        JMenuItem viewItem = new JMenuItem("View");
        popup.add(viewItem);
        viewItem.addActionListener(listener);

        //show it
        popup.show(e.getComponent(),e.getX(), e.getY());
    }

    /**
     * Regenerate the display.
     */
    void update() {
	// Each update discards the old components and builds a new tree model from the browser's
	// current types.
	removeAll();

        //Create label
        String labelText = "Package View of Schema";
        if (viewType == INHERITANCE_VIEW) {
            labelText = "Inheritance View of Schema";
        }
	JLabel pathLabel = new JLabel(labelText, SwingConstants.CENTER);
        Border labelBorder = new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(8,8,8,8));
	pathLabel.setBorder(labelBorder);
	add(BorderLayout.NORTH, pathLabel);

	// get the packages/classes read in
	TreeModel model = null;
        if (viewType == SchemaTreePanel.PACKAGE_VIEW) {
            model = new TypeTreeModel(browser);
        }
        else { // viewType == INHERITANCE_VIEW
            model = new InheritanceModel(browser);
        }

        // display the tree
	final JTree tree = new JTree(model);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);


        //if the mouse is clicked in the box
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The package view reacts to navigation clicks and the inheritance view only to
                // popup clicks. Other clicks are ignored.
                if ((viewType == SchemaTreePanel.PACKAGE_VIEW && BrowseDB.isNavigationEvent(e)) ||
                    (viewType == SchemaTreePanel.INHERITANCE_VIEW && BrowseDB.isPopupEvent(e))) {
                    Class clicked = getSelectedClass(tree, e);
                    // The java.lang.Object root is never opened as a class view.
                    if (clicked == null || clicked == Object.class)
			return;

                    ViewClassListener viewClass = new ViewClassListener(clicked);

                    // if in package view, if the click is a left click (on a leaf) go immediately
                    if (viewType == PACKAGE_VIEW)
                        viewClass.actionPerformed(null);
                    // if in inheritance view, if the click is a right click show a menu
                    else if (viewType == INHERITANCE_VIEW)
                        handlePopupEvent(viewClass, e);
                }
            }
        });


        //output display
	JScrollPane sp = new JScrollPane(tree);
	add(BorderLayout.CENTER, sp);
    }

    /**
     * ActionListener that views a class's definition.
     */
    class ViewClassListener implements ActionListener
    {
        Class c;

        ViewClassListener(Class c) {
            this.c = c;
        }

        public void actionPerformed(ActionEvent e) {
            new ViewClass(browser, c);
        }
    }
}
