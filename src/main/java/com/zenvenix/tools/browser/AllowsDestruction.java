/*
 * Callback pair for a browser view: one takes an object to note as destroyed, the other takes no
 * arguments.
 */
package com.zenvenix.tools.browser;

public interface AllowsDestruction
{
    void noteObjectAsDestroyed(Object object);
    void refreshAfterDestroy();
}
