/*
 * Internal frame that hosts the roots table. update() creates the panel on its first call, reloads
 * it, sizes the frame to the row count and then has the browser position it.
 */
package com.zenvenix.tools.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JInternalFrame;

/**
 * This class is used for database roots.
 */
public class RootsFrame extends JInternalFrame {
	BrowseDB		browser;
	RootsPanel		rootsPanel;

	static final int bufferSize = 20;

	RootsFrame(BrowseDB browser) {
		super("Database Roots");
		this.browser = browser;
	}

	/**
	 * Update the Root Frame
	 */
	public void update() {
		int size = 0;

		if (rootsPanel == null) {
			rootsPanel = new RootsPanel(browser);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(rootsPanel, BorderLayout.CENTER);

			BrowseDB.addODIIcon(this);
		}

		rootsPanel.update();

		// now size according to number of roots
		int rootCount = rootsPanel.rootModel.getRowCount();
		int rowHeight = rootsPanel.table.getRowHeight();
		int headerHeight = rootsPanel.table.getTableHeader().preferredSize().height;

		// bufferSize both caps the rows at 20 and adds 20 pixels of padding. For example, 3 roots
		// with 16-pixel rows and a 20-pixel header give min(5,20)*16+20+20 = 120.
		size = Math.min(rootCount + 2, bufferSize);
		size = size * rowHeight + headerHeight + bufferSize;
		setPreferredSize(new Dimension(400, size));

		browser.positionFrame(this, this);

	}
}
