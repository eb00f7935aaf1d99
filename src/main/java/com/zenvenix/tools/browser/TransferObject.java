/*
 * Moves objects through the system clipboard as text. setClipboardObject serializes an object and
 * escapes its bytes into a string of 8-bit characters. getClipboardObject decodes such a string
 * and deserializes it through SerializableInputStream under a class filter. clearClipboard writes
 * an empty string and clipboardEmpty treats an empty or missing string as empty, so the two agree
 * on what "nothing copied" means.
 */
package com.zenvenix.tools.browser;

import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Utilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Helper class to transfer serializable objects through the system
 * clipboard as escaped 8-bit strings.
 */

public class TransferObject 
{

  /**
   * The empty selection serves as both the contents and the clipboard owner, and any failure is
   * ignored.
   */
  static public void clearClipboard(BrowseDB browser) {
    try {
	String empty = "";
        // Empty the current contents of the system clipboard.
	Clipboard cb = (browser.getToolkit()).getSystemClipboard();
	StringSelection cn = new StringSelection(empty);
	cb.setContents(cn,cn);
    }
    catch (Throwable t) {
    }
  }
    
  /**
   * Also returns true on any exception, for example when the clipboard holds no text flavor.
   */
  static public boolean clipboardEmpty(BrowseDB browser) {
    try {
	Clipboard c = (browser.getToolkit()).getSystemClipboard();
        // Finds current content of the system clipboard.
	Transferable a = c.getContents(browser); 
	Object o = a.getTransferData(DataFlavor.stringFlavor);
	if (o == null || o.equals("")) {
            return true;
	}
        else {
            return false;
	}
    }
    catch (Throwable t) {
        return true;
    }
  }

  static private String convertObjectToString(Object o)
                                throws IOException
  {
      int jj;
      StringBuffer sb = new StringBuffer();
 
      ByteArrayOutputStream byteArrayOutputStream = 
          new ByteArrayOutputStream();
      ObjectOutputStream   objectOutputStream =
          new ObjectOutputStream ( byteArrayOutputStream );
      objectOutputStream.writeObject ( o );
      objectOutputStream.close ();
      byteArrayOutputStream.close ();

      // Create the 8-bit string.
      byte [] a = byteArrayOutputStream.toByteArray();

      // translate 00000000 as 0xff 0x01 and 11111111 as 0xff 0x02 (escape sequence)
      for (jj=0;jj<a.length;jj++) { 
          // Masking turns the signed byte into 0 to 255, so byte -1 becomes 0xff.
          int i = a[jj] & 0x000000ff;
          // Bytes 0xff and 0x00 become two characters each, so the string never holds a NUL and
          // every 0xff character starts an escape. For example, bytes 41 00 ff become 0x41, 0xff
          // 0x01, 0xff 0x02.
          if (i == 0xff) {
              char c = 0x02; 
              sb.append(new Character((char) 0xff));
              sb.append(new Character(c));
          }
          else if (i == 0x00) {
              char c = 0x01; 
              sb.append(new Character((char) 0xff));
              sb.append(new Character(c));
          }
          else {
              char c = (char)i;
              sb.append(new Character(c));
          }
      }
      return new String(sb);
  }

  static private Object convertStringToObject(String s)
                            throws IOException, ClassNotFoundException
  {
      // From the 8-bit string we will make a byte object array
      // and use it has an ObjectInputStream input.
      int jj, offset = 0;
      StringBuffer sb  = new StringBuffer(s);
      // The string length is an upper bound, since each escape pair decodes to a single byte.
      byte [] b = new byte [ sb.length() ];
      for (jj=0;jj<sb.length();jj++) {
          char c = sb.charAt(jj);
          // On an escape, jj moves to the second character and offset grows so that jj-offset
          // stays the output index. Second character 0x01 gives 0x00, and any other gives 0xff.
          // For 0x41 0xff 0x01, b[1] is set to 0 with offset 1.
          if (c==0xff) {
              // unescape sequence
              jj=jj+1;
              offset = offset + 1;
              if (sb.charAt(jj)==0x01) {
                  c = 0x00;
              }
              else {
                  c = 0xff;
              }
          }
          b [(jj-offset)] = (byte)c; 
      }
      // Trims the buffer to the decoded length.
      byte [] a = new byte [(sb.length()-offset)]; 
      System.arraycopy(b, 0, a, 0, a.length);

      // Use input streams.
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream ( a );
      SerializableInputStream objectInputStream = 
          new SerializableInputStream ( byteArrayInputStream );
      // Only what a database stores is read back: persistence-capable objects, Strings,
      // wrappers and arrays of them.
      objectInputStream.setObjectInputFilter(info -> {
          // Arrays are judged by their innermost component type, so int[][] is checked as int. A
          // null class, as in depth or reference-count checks, is left UNDECIDED for other limits.
          Class cls = info.serialClass();
          while (cls != null && cls.isArray())
              cls = cls.getComponentType();
          if (cls == null)
              return ObjectInputFilter.Status.UNDECIDED;
          return cls.isPrimitive() || cls == Object.class || cls == Number.class
              || BrowseDB.isEditableInPlace(cls) || IPersistent.class.isAssignableFrom(cls)
              ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
      });
      return objectInputStream.readObject ();
  }

  /**
   * Throws UnsupportedFlavorException when the clipboard has no text, and returns null when the
   * text data is not a String.
   */
  static public Object getClipboardObject(BrowseDB browser) 
                     throws IOException,
	                    ClassNotFoundException,
	                    UnsupportedFlavorException
  {
        // Finds current content of the system clipboard.
	Toolkit kit = browser.getToolkit();
	Clipboard c = kit.getSystemClipboard();
	Transferable a = c.getContents(browser); 
	Object o = a.getTransferData(DataFlavor.stringFlavor);
        if (o instanceof String) {
             return convertStringToObject((String) o);
        }
        return null;
  }

  static public void setClipboardObject(BrowseDB browser, Object o) 
  {
      try 
      {
          // Objects that are not Serializable are skipped without any message.
          if (! (o instanceof java.io.Serializable)) 
              return;

          // Set the system clipboard and return.
          Clipboard clipboard = ((browser.getToolkit()).getSystemClipboard());

	  // An array is judged by its element type when deciding whether to deep-fetch.
	  Class classType = o.getClass();
	  if (classType.isArray()) {
		classType = Utilities.getArrayElementType(o);
	  }
	  // Types not editable in place are passed to ObjectStore.deepFetch before being serialized.
	  if (!BrowseDB.isEditableInPlace(classType)) {
              ObjectStore.deepFetch(o);
	  }

          StringSelection s = new StringSelection(convertObjectToString(o));
          clipboard.setContents(s, s);
      }
      catch (Throwable t) {
          // Any failure, serialization included, is handed to the browser's fatal-or-abort
          // handling.
          browser.handleFatalOrAbort(t);
      }
  }  
}
