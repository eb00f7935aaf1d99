package com.zenvenix.tools.browser;

/**
 * An interface for any type of internal frame that is created during
 * a database browsing session.
 */
public interface Browsable
{
    /**
     * Should be set with a String that starts with an identifying string
     * followed by details. 
     */
    void setTitle(String title);

    /**
     * Should update details but maintain the first part.
     */
    void refresh();

    /**
     * Provide an equivalent to JInternalFrame.dispose().
     */
    void dispose();
}
