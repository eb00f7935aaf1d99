/*
 * Wraps one database object reference for the browser: the constructor sorts the object's class
 * into C++, broken or normal, then allocates and fetches a by-value generic copy. show() then
 * opens or re-shows a window that suits the object: an array, collection or map view, or a plain
 * object view. Field reads and writes go through that copy, and flush() stores it and fetches it
 * again. dispose() asks whether to save unsaved changes, closes the window and frees the copy, so
 * a later show() allocates a new one. The broken, isCPlusPlus and isDestroyed flags make show()
 * report a message instead of opening a window.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.Field;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ICPlusPlus;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;

import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.Collection;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

public class CachedObject
{
	// An OSJ GenericObject, by value
	GenericObject go = null;
	// The ObjectReference of the object
    ObjectReference objRef = null;
    BrowseDB browser;
    /**
     * The open window for this object, or null when none is shown; dispose() sets it back to null.
     */
    Browsable theBrowserObject = null;
    /**
     * The live Java object from the object manager, used to pick a collection or map view and to
     * refresh extents on flush; it stays null for null references and for C++ objects found by
     * type name.
     */
    Object theObject = null;
    /**
     * Set only through dirty(), which does nothing unless the browser allows updates; fetch() and
     * flush() clear it.
     */
    boolean isDirty;
    boolean isDestroyed;
    /**
     * True when the class is not registered and is not C++, or when allocating or fetching the
     * generic copy threw.
     */
    boolean broken = false;
	boolean isCPlusPlus = false;

    CachedObject (BrowseDB b, ObjectReference u)
    {
        browser = b;
        objRef = u;
        checkClass();
		// Broken and C++ objects skip the destroyed check and allocation, so go stays null and
		// show() reports them.
		if (broken || isCPlusPlus)
			return;

		isDestroyed = ObjRefUtils.isDestroyed(u);
		if (!isDestroyed)
        	initialize();
        isDirty = false;
    }

    /**
     * Registers the reference's type code with the schema manager. An unregistered type on a null
     * reference returns at once, and one whose type string has no '.' is taken as C++. Any other
     * unregistered type is flagged broken but still resolved to a Java object below.
     */
    private void checkClass() {
        try {
			browser.om.schemaManager.noteAFTypeCode(objRef.getAFTypeCode());
		} catch (ClassNotRegisteredException classNotRegistered) {
			if (ObjRefUtils.isNull(objRef))
				return;
			if (ObjRefUtils.typeString(objRef).indexOf('.') == -1) {
				// no package separator in the type name: treat it as a C++ object
				isCPlusPlus = true;
				broken = false;
				theObject = null;
				return;
			}

			// The class is not known to the schema
			broken = true;
        }

        // Reached when the type is registered, or when it is unregistered and flagged broken. An
        // object that turns out to implement ICPlusPlus clears the broken flag.
        theObject = browser.om.getJavaReference(objRef);
        isCPlusPlus = (theObject instanceof ICPlusPlus);
        if (isCPlusPlus)
            broken = false;
    }

    /**
     * Only in replace-on-navigation mode and only when a parent is given: closes the parent's
     * entry and moves focus to this window. Callers set theBrowserObject first, since it is cast
     * here.
     */
    private void checkReplace(CachedObject parent) {
        if (browser.replaceObjectOnNavigation && parent != null) {
            parent.dispose();
            if (theBrowserObject instanceof JInternalFrame) {
                try {((JInternalFrame) theBrowserObject).setSelected(true);}
                catch (PropertyVetoException e) {}
            }
            else
                ((BrowseObject) theBrowserObject).requestFocus();
        }
    }

    /**
     * Sets the flag before dispose(), so no save prompt appears and the generic copy is not
     * deallocated.
     */
    void destroy()
    {
        isDestroyed = true;
        dispose();
    }

    public void dirty()
    {
        if (browser.update)
            isDirty = true;
    }

    /**
     * Asks to save only when not aborting, dirty, not destroyed, allocated and shown in a window.
     * A plain BrowseObject is asked for its frame so the dialog has a parent.
     */
    void dispose() {
        if (!browser.aborting && isDirty && !isDestroyed && go != null && theBrowserObject != null) {
            JInternalFrame jf;
            if (theBrowserObject instanceof JInternalFrame)
                jf = (JInternalFrame) theBrowserObject;
            else
                jf = ((BrowseObject) theBrowserObject).objectFrame;
            // A Yes answer stores the changes through flush(), and any other answer drops them.
            if (JOptionPane.showConfirmDialog(jf,
                    new StringBuffer().append("The object \"").append(browser.refDisplayString(objRef)).append("\" has been modifed.\n").append("Save the object?").toString(),
                    "Close Object Window",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                flush();
            }
        }
        if (theBrowserObject != null && theBrowserObject instanceof Browsable)
            theBrowserObject.dispose();
        // Deallocation is skipped while aborting or for destroyed objects, but the fields are
        // cleared either way so that show() and free() see an unloaded entry.
        if (!browser.aborting && !isDestroyed && go != null)
            go.deallocate();
        go = null;
        theBrowserObject = null;
    }

    void fetch()
    {
        go.fetch();
        isDirty = false;
    }

    /**
     * Does nothing in read-only mode. After the store, the object is fetched again so the copy
     * matches the database, and the browser as a whole is marked changed.
     */
    public void flush()
    {
        if (!browser.update)
            return;
        go.store (null);
        go.fetch();
        isDirty = false;
        browser.isDirty = true;
        // Objects with a Java reference also refresh that class's extents, force-fetch the Java
        // object unless it is hollow, and retitle any open window.
        if (theObject != null) {
            browser.extentsListener.lazyUpdate (theObject.getClass());
			if (!browser.om.isHollowObject (theObject))
            	browser.om.forceFetchObject (theObject);
			if (theBrowserObject != null) {
            	theBrowserObject.setTitle(getTitle());
			}
        }
    }

    // Free the resources of the object if it has no browser window.
    //  Return true if the object was freed
    boolean free() {
       if (theBrowserObject == null) {
            dispose();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * fieldNumber is 1-based, so field 3 reads fields[2]. Boolean and char values come back as
     * Boolean and Character objects and the other kinds as display strings. An unhandled type
     * code, or any throwable passed to handleFatalOrAbort, gives null.
     */
    Object getFieldView(int fieldNumber, ClassInfo cinfo)
    {
        Field[] fields = cinfo.getFields();
        Field f = fields[fieldNumber - 1];
        try {
            switch (f.getType()) {
                case 8 : // boolean
                    return new Boolean (go.getBooleanField (fieldNumber, cinfo));
                case 1 : // byte
                    return Byte.toString (go.getByteField (fieldNumber, cinfo));
                case 2 : // char
                    return new Character (go.getCharField (fieldNumber, cinfo));
                case 3 : // short
                    return Short.toString (go.getShortField (fieldNumber, cinfo));
                case 4 : // int
                    return Integer.toString (go.getIntField (fieldNumber, cinfo));
                case 5 : // long
                    return Long.toString (go.getLongField (fieldNumber, cinfo));
                case 6 : // float
                    return Float.toString (go.getFloatField (fieldNumber, cinfo));
                case 7 : // double
                    return Double.toString (go.getDoubleField (fieldNumber, cinfo));
                case 11 :
                    return "";
                case 9 : // string
                    // Shown wrapped in double quotes; setFieldObject strips them again with
                    // BrowseDB.unquote.
                    return new StringBuffer().append("\"").append(go.getStringField (fieldNumber, cinfo)).append("\"").toString();
                case 10 : // object reference
                    ObjectReference auRef = go.getLocalLazyObjectReferenceField (fieldNumber, cinfo);
                    if (auRef != null)
                        return new StringBuffer().append(ObjRefUtils.typedOIDString (auRef)).append("L").toString();
                    else
                        return "<null>";
                case 12 :
                case 13 :
                case 14 :
                    // An embedded field is shown as the containing object's typed OID with an "E"
                    // suffix. Other fields are rendered from the raw data at the field's offset.
                    if (f.isEmbedded()) {
                        return new StringBuffer().append(ObjRefUtils.typedOIDString (go.getObjRef())).append("E").toString();
                    }
                    return browser.refDisplayString(go.getData(), go.getFieldOffset(fieldNumber,cinfo));
            }
        }
        catch (java.lang.Throwable t) {
            browser.handleFatalOrAbort (t);
        }
        return null;
    }

    /**
     * Picks the owner in this order: the explicit component, then the parent's frame (the inner
     * frame for a BrowseObject), then the main browser window.
     */
    private Component getParent(Component initialParent, CachedObject parent) {
        if (initialParent != null) return initialParent;
        else if (parent != null && parent.theBrowserObject != null) {
            if (parent.theBrowserObject instanceof BrowseObject)
                return ((BrowseObject) parent.theBrowserObject).objectFrame;
            else
                return (JInternalFrame) parent.theBrowserObject;
        }
        else {
            return browser;
        }
    }

    private String getTitle() {
        // strip off the path of the DB for the title
        String fullName = browser.db.getPath();
        // For a path ending in "db/test.odb" this gives "test.odb". With no separator, lastIndexOf
        // gives -1, so the whole path is kept.
        String justName = fullName.substring(fullName.lastIndexOf(File.separator)+1);
        return new StringBuffer().append("Object ").append(browser.refDisplayString(objRef)).append(" from ").append(justName).toString();
    }

    private void initialize()
    {
        isDirty = false;
        try {
            // If allocate throws, go stays null. If only fetch throws, go is set but broken is
            // true, and show() checks broken first.
            go = GenericObject.allocate(browser.om,objRef);
            go.fetch();
        }
        catch (java.lang.Throwable t) {
            browser.handleFatalOrAbort(t);
            broken = true;
        }
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    public boolean isDirty()
    {
        return isDirty;
    }

    void refresh() {
        if (theBrowserObject != null && theBrowserObject instanceof Browsable)
            theBrowserObject.refresh();
    }

    /**
     * Edits are ignored in read-only mode. Text entered by the user is parsed according to the
     * field's declared type.
     */
    void setFieldObject(int fieldNumber, Object newValue, ClassInfo cinfo, JInternalFrame parent)
    {
        if (!browser.update)
            return;
        Field[] fields = cinfo.getFields();
        Field f = fields[fieldNumber - 1];
        try {
            // Fields declared as wrapper classes are matched by type name first and stored as
            // boxed values. Any other class field falls through to the type-code switch.
            if (f instanceof ClassField) {
                ClassField cf = (ClassField) f;
                if (cf.getTypeName().equals("java.lang.Boolean")) {
                    // Boolean.valueOf never throws: any text other than a case-insensitive "true"
                    // stores false.
                    Boolean newBoolValue = Boolean.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newBoolValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Byte")) {
                    Byte newByteValue = Byte.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newByteValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Character")) {
                    // Only the first character is kept, so "xyz" stores 'x'. An empty string
                    // throws StringIndexOutOfBoundsException, which is reported as an invalid
                    // format.
                    Character newCharValue = new Character(((String) newValue).charAt(0));
                    go.setClassField (fieldNumber, newCharValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Double")) {
                    Double newDoubleValue = Double.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newDoubleValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Float")) {
                    Float newFloatValue = Float.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newFloatValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Integer")) {
                    Integer newIntValue = Integer.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newIntValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Long")) {
                    Long newLongValue = Long.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newLongValue, cinfo);
                    return;
                } else if (cf.getTypeName().equals("java.lang.Short")) {
                    Short newShortValue = Short.valueOf((String) newValue);
                    go.setClassField (fieldNumber, newShortValue, cinfo);
                    return;
                }
            }
            // Type codes not listed here, such as references and embedded fields, leave the object
            // unchanged.
            switch (f.getType()) {
                case 8 : // boolean
                    Boolean newBoolValue = Boolean.valueOf((String) newValue);
                    go.setBooleanField (fieldNumber, newBoolValue.booleanValue(), cinfo);
                    return;
                case 1 : // byte
                    Byte newByteValue = Byte.valueOf((String) newValue);
                    go.setByteField (fieldNumber, newByteValue.byteValue(), cinfo);
                    return;
                case 2 : // char
                    go.setCharField (fieldNumber, ((String) newValue).charAt(0), cinfo);
                    return;
                case 3 : // short
                    Short newShortValue = Short.valueOf((String) newValue);
                    go.setShortField (fieldNumber, newShortValue.shortValue(), cinfo);
                    return;
                case 4 : // int
                    // Text such as "12a", or a value out of int range, throws
                    // NumberFormatException and produces the "Invalid format for type." message.
                    Integer newIntValue = Integer.valueOf((String) newValue);
                    go.setIntField (fieldNumber, newIntValue.intValue(), cinfo);
                    return;
                case 5 : // long
                    Long newLongValue = Long.valueOf((String) newValue);
                    go.setLongField (fieldNumber, newLongValue.longValue(), cinfo);
                    return;
                case 6 : // float
                    Float newFloatValue = Float.valueOf((String) newValue);
                    go.setFloatField (fieldNumber, newFloatValue.floatValue(), cinfo);
                    return;
                case 7 : // double
                    Double newDoubleValue = Double.valueOf((String) newValue);
                    go.setDoubleField (fieldNumber, newDoubleValue.doubleValue(), cinfo);
                    return;
                case 9 : // string
                    go.setStringField (fieldNumber, BrowseDB.unquote((String) newValue), cinfo);
                    return;
            }
        }
        catch (java.lang.NumberFormatException nfe) {
            JOptionPane.showMessageDialog(parent, "Invalid format for type.");
            return;
        }
        catch (java.lang.StringIndexOutOfBoundsException siob) {
            JOptionPane.showMessageDialog(parent, "Invalid format for type.");
            return;
        }
        catch (java.lang.Throwable t) {
            // Any other failure, including a newValue that is not a String, goes to the browser's
            // general exception handler.
            browser.handleException (t, parent, "Exception while setting array value: ");
            return;
        }
    }

    /**
     * Opens this object as a child of another entry, whose frame owns it; in replace mode the
     * parent's entry is also closed.
     */
    Browsable show(CachedObject parent) {
        return show(null, parent);
    }

    /**
     * Opens this object under an explicit owner component, with no parent entry.
     */
    Browsable show(Component initialParent) {
        return show(initialParent, null);
    }

    private Browsable show(Component initialParent, CachedObject parent) {
        // If no frame was passed in then compute a default, using the parent
        //  if provided, else the main browser frame
        Component theParent = getParent(initialParent  , parent);
        // For a null reference nothing is opened; the chosen owner is brought forward instead.
        if (objRef == null || ObjRefUtils.isNull(objRef)) {
            theParent.show();
            return null;
        }
        else if (isCPlusPlus) {
            JOptionPane.showMessageDialog(initialParent, "Cannot display C++ object.");
            theParent.show();
            return null;
        }
        else if (broken) {
            JOptionPane.showMessageDialog(initialParent, new StringBuffer().append("Unable to allocate the object ").append(browser.refDisplayString(objRef)).toString());
            theParent.show();
            return null;
        }
        else if (isDestroyed) {
            JOptionPane.showMessageDialog(initialParent, "Object has been destroyed.");
            theParent.show();
            return null;
        }
        else {
            // After dispose() the copy is gone, so it is reallocated and show() runs again. If
            // allocation fails, broken is now set and the second call reports it, so this
            // recursion runs at most once.
            if (go == null) {
                initialize();
                return show(initialParent, parent);
            }
            else if (theBrowserObject != null) {
                if (theBrowserObject instanceof JInternalFrame) {
                    JInternalFrame jf = (JInternalFrame) theBrowserObject;
                    browser.positionFrame(jf, theParent);
                }
                else if (theBrowserObject instanceof BrowseObject) {
                    BrowseObject jf = (BrowseObject) theBrowserObject;
                    jf.show(theParent);
                }
                checkReplace(parent);
                return theBrowserObject;
            }
            else {
                String title = getTitle();
                // Arrays are checked by type code before the Java object, so an array always gets
                // the array view.
                if (Utilities.isArrayTypeCode(objRef.getAFTypeCode())) {
                    theBrowserObject = new BrowseArray(browser, go, title, theParent);
                    checkReplace(parent);
                    return theBrowserObject;
                }
                else if (theObject != null) {
                    if (theObject instanceof Collection) {
                        theBrowserObject = new BrowseCollection (browser, (Collection) theObject, title, theParent);
                        checkReplace(parent);
                        return theBrowserObject;
                    }
                    else if (theObject instanceof Map) {
                        theBrowserObject = new BrowseMap (browser, (Map) theObject, title, theParent);
                        checkReplace(parent);
                        return theBrowserObject;
                    }
                    else if (theObject instanceof OSHashtable) {
                        theBrowserObject = new BrowseMap (browser, (OSHashtable) theObject, title, theParent);
                        checkReplace(parent);
                        return theBrowserObject;
                    }
                }
                // Anything not matched above, including objects with no Java reference, falls back
                // to the general object view.
                theBrowserObject = new BrowseObject(browser, go, title, theParent);
                checkReplace(parent);
                return theBrowserObject;
            }
        }
    }

}
