/*
 * Modal dialog that collects an element type name and, unless in the type-only mode, a query
 * expression. Its menu bar lists the browser's known types grouped by package, plus the java.lang
 * wrapper types and String; picking one writes that name into the type field. The menu and the
 * layout are built in show(), not in the constructor. OK and Cancel both dispose the dialog and
 * record the choice in result, which holds the outcome once the modal show returns.
 */
package com.zenvenix.tools.browser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class QueryDialog extends JDialog {
	JTextField		typeField;
	JTextField		expressionField;
	Component		from;
	BrowseDB		browser;
	/**
	 * Stays CANCEL_OPTION unless OK is pressed, so closing the window any other way reads as a
	 * cancel.
	 */
	int				result	= JOptionPane.CANCEL_OPTION;
	JMenu			typesMenu;
	final String	noPackage	= "No Package";
	/**
	 * When true, the expression row is left out, the type row moves down 20 pixels, and OK builds
	 * the expression from the type name.
	 */
	boolean			dumbQuery;

	QueryDialog(BrowseDB browser, Component from) {
		this(browser, from, false);
	}

	QueryDialog(BrowseDB browser, Component from, boolean dumbQuery) {
		super(browser, true);
		this.browser	= browser;
		this.from		= from;
		this.dumbQuery	= dumbQuery;

		typeField = new JTextField();
		expressionField = new JTextField();
	}

	private void addPackage(String pkgName, Vector typeNames) {
		addPackage(pkgName, typeNames, true);
	}

	/**
	 * Adds a submenu named pkgName holding each entry of typeNames whose package equals pkgName.
	 * It removes those entries from typeNames, so later calls see only what is left. Entries may
	 * be type-name Strings or Class objects. With makeSubMenu true, packages starting with "java."
	 * are skipped entirely; passing false is how the java.lang list gets in.
	 */
	private void addPackage(String pkgName, Vector typeNames,
							boolean makeSubMenu) {

		if (makeSubMenu && pkgName.startsWith("java."))
			return;

		JMenu pkgMenu = new JMenu(pkgName);
		typesMenu.add(pkgMenu);

		int len = typeNames.size();
		for (int i=0; i<len; i++) {
			Object o = null;
			String typeName;
			typeName = (String) (((o = typeNames.elementAt(i)) instanceof String)
								 ? o
								 : ((Object) ((Class) o).getName()));

			// Removing shifts the next element into slot i, so i and len both step back. For
			// example, with three names and a match at i=0, the loop next examines the old second
			// element, now at index 0, with len 2.
			if (pkgName.equals(getPackageName(typeName))) {
				typeNames.removeElementAt(i--);
				len--;
				JMenuItem mi = new JMenuItem(typeName);
				pkgMenu.add(mi);
				mi.addActionListener(new SelectTypeListener(typeName));
			}
		}
	}

	private void createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		typesMenu = new JMenu("Schema Types");
		menuBar.add(typesMenu);
		int len = browser.knownPackages.size();

		// A clone is used because addPackage consumes the vector it is given, and
		// browser.knownTypes must stay intact.
		Vector schemaTypes = (Vector) browser.knownTypes.clone();

		for (int i=0; i<len; i++)
			addPackage((String) browser.knownPackages.elementAt(i),
					   schemaTypes);

		// Names with no dot are still in the vector after the known packages have taken theirs,
		// and they match the "No Package" label.
		addPackage(noPackage, schemaTypes);

		// The emptied vector is reused for the fixed java.lang list, which is added without the
		// "java." skip.
		schemaTypes.removeAllElements();
		schemaTypes.addElement(Boolean.class);
		schemaTypes.addElement(Byte.class);
		schemaTypes.addElement(Character.class);
		schemaTypes.addElement(Double.class);
		schemaTypes.addElement(Float.class);
		schemaTypes.addElement(Integer.class);
		schemaTypes.addElement(Long.class);
		schemaTypes.addElement(Short.class);
		schemaTypes.addElement(String.class);
							   
		addPackage("java.lang", schemaTypes, false);
		setJMenuBar(menuBar);
	}

	/*
	 *	@return	package name or <noPackage> if package name is "default"
	 */
	private String getPackageName(String typeName) {
		// Returns everything before the last dot, so "a.b.Foo" gives "a.b". A name with no dot
		// gives the noPackage label.
		int index;
		return ((index = typeName.lastIndexOf(".")) < 0)
			? noPackage
			: typeName.substring(0, index);
	}

	public void show() {
		createMenuBar();

 		// With a null layout, every component below is placed by explicit pixel bounds.
 		getContentPane().setLayout(null);
 		setVisible(false);
		setSize(500, 200);
  		getContentPane().setFont(new Font("Dialog", Font.PLAIN, 11));
		getContentPane().setBackground(new Color(12632256) );

		int offset = 0;
		if (dumbQuery)
			offset = 20;

		Component label = new JLabel("Element Type:");
		label.setBounds(24, 24+offset, 100, 24);
		getContentPane().add(label);

		typeField.setBounds(125, 24+offset, 184, 24);
		getContentPane().add(typeField);
		typeField.setEditable(true);
		if (dumbQuery)
			;
		else {
			label = new JLabel("Expression:");
			label.setBounds(24, 64, 100, 24);
			getContentPane().add(label);

			expressionField.setBounds(125, 64, 250, 24);
			getContentPane().add(expressionField);
			expressionField.setEditable(true);
		}

		JButton b = new JButton("OK");
		b.addActionListener(new OKListener());
		b.setBounds(100, 100, 100, 24);
		b.setBackground(new Color(12632256) );
		getContentPane().add(b);

		b = new JButton("Cancel");
		b.addActionListener(new CancelListener());
		b.setBounds(270, 100, 100, 24);
		b.setBackground(new Color(12632256) );
		getContentPane().add(b);

		// The browser positions the dialog relative to the originating window before the modal
		// show blocks.
		browser.positionDialog(this, from);
		super.show();
	}

	class OKListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// In the type-only mode the expression is built here, so after OK with type Foo the
			// expression field holds "this instanceof Foo".
			if (dumbQuery) {
				expressionField.setText("this instanceof " +
										typeField.getText());
			}
			dispose();
			result = JOptionPane.OK_OPTION;
		}
	}

	class CancelListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			dispose();
			result = JOptionPane.CANCEL_OPTION;
		}
	}

	/**
	 * Menu item listener that copies its fixed type name into the type field.
	 */
	class SelectTypeListener implements ActionListener {
		String	typeName;

		SelectTypeListener(String typeName) {
			super();
			this.typeName = typeName;
		}

		public void actionPerformed(ActionEvent e) {
			typeField.setText(typeName);
		}
	}
}
