/*
 * Builds the browser's toolbar of New, Open and Save buttons and switches which of them can be
 * pressed as a database starts or ends. Each button takes its icon from a system class-loader
 * resource when that image exists, and its clicks go to the browser's shared database listener.
 * The calls startingDatabase and endingDatabase flip the enabled states through setStatus.
 */
package com.zenvenix.tools.browser;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Browser Toolbar for the ODI object database browser.
 * Provides New, Open and Save buttons.
 */
public class BrowserToolBar extends JToolBar {

    BrowseDB browser;
    /**
     * These indices are toolbar positions, so they hold only while the constructor adds New, Open
     * and Save in exactly this order.
     */
    static final int NEW_BUTTON = 0;
    static final int OPEN_BUTTON = 1;
    static final int SAVE_BUTTON = 2;

    /**
     * With running true, New and Open are disabled and Save enabled; false restores the state the
     * constructor sets up.
     */
    private void setStatus(boolean running) {
    ((JButton) this.getComponentAtIndex(NEW_BUTTON)).setEnabled(!running);
    ((JButton) this.getComponentAtIndex(OPEN_BUTTON)).setEnabled(!running);
    ((JButton) this.getComponentAtIndex(SAVE_BUTTON)).setEnabled(running);
}

public BrowserToolBar(BrowseDB browser) {
    URL url;
    JButton button;
    ImageIcon newIcon, openIcon, saveIcon;
    this.browser = browser;

    button = new JButton();
    // getSystemResource returns null when the image is absent, leaving a button with only its
    // tooltip.
    if ((url = ClassLoader.getSystemResource(
            "com/zenvenix/tools/browser/images/new.gif")
    ) != null) {
        newIcon = new ImageIcon(url);
        if (newIcon != null) {
            button.setIcon(newIcon);
        }
    }
    button.setToolTipText("New");
    // All three buttons share the browser's listener, so what a click does is decided there, not
    // here.
    button.addActionListener(browser.databaseListener);
    button.setEnabled(true);
    add(button);

    button = new JButton();
    if ((url = ClassLoader.getSystemResource(
            "com/zenvenix/tools/browser/images/open.gif")
    ) != null) {
        openIcon = new ImageIcon(url);
        if (openIcon != null) {
            button.setIcon(openIcon);
        }
    }
    button.setToolTipText("Open");
    button.addActionListener(browser.databaseListener);
    button.setEnabled(true);
    add(button);

    button = new JButton();
    if ((url = ClassLoader.getSystemResource(
            "com/zenvenix/tools/browser/images/save.gif")
    ) != null) {
        saveIcon = new ImageIcon(url);
        if (saveIcon != null) {
            button.setIcon(saveIcon);
        }
    }
    button.setToolTipText("Save");
    button.addActionListener(browser.databaseListener);
    button.setEnabled(false); // enabled once a database is running
    add(button);
}

/**
 * Puts the buttons back into their initial state: New and Open enabled, Save disabled.
 */
void endingDatabase() {
    setStatus(false);
}

void startingDatabase() {
    setStatus(true);
}
}
