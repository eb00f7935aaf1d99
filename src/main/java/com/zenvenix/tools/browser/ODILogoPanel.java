/*
 * Fills the browser while no database is open with a centred label showing the product name. It
 * shows an icon beside the name when the image resource can be found, and puts a hint to use the
 * File menu below it.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.ObjectStore;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The panel shown while no database is open: the product's icon and name.
 */
public class ODILogoPanel extends JPanel {
  BrowseDB browser;

  ODILogoPanel(BrowseDB browser) {
    super(new BorderLayout());
    this.browser = browser;
    setBackground(BrowseDB.BACKGROUND_COLOR);
    JLabel label = new JLabel(ObjectStore.productName(), SwingConstants.CENTER);
    // The image is found through the system class loader; if the lookup gives null, the label
    // keeps only its text and nothing fails.
    URL url = ClassLoader.getSystemResource("com/zenvenix/tools/browser/images/odi16.gif");
    if (url != null)
      label.setIcon(new ImageIcon(url));
    add(label, BorderLayout.CENTER);
    JLabel hint = new JLabel("Open or create a database with the File menu.", SwingConstants.CENTER);
    add(hint, BorderLayout.SOUTH);
  }
}
