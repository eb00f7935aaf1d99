/*
 * Keeps a database file and, for the current session, the Java objects read from it or stored in
 * it. Opening reads the file into saved, the state as of the last commit, and into state, a
 * working copy that roots, migrate and writeBack change. Java objects are tied to object ids by
 * objects and oids; hollow marks objects whose fields must be read again before use, and pending
 * holds objects given an id that have no record yet. A commit runs writeBack, then write, then
 * copies state into saved, while revert restores state from saved and reloads the objects. Check,
 * show, GC and the upgrades work from the records and the stored schema.
 */
package com.zenvenix.imp;

import com.zenvenix.AccessViolationException;
import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootEnumeration;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.ObjectStoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * A database file and, for the session that opened it, the Java objects read from it or stored in
 * it. The file holds a header, the schema, the roots (a reference slot each) and the records of
 * the objects. A commit writes a new file beside the old one and renames it over it; a new file
 * left behind is the mark of an interrupted commit.
 */
public class Database extends com.zenvenix.Database {
  /**
   * The first eight bytes of every file; read compares them as ISO-8859-1 text, and write emits
   * them with writeBytes, which writes the low byte of each char.
   */
  static final String MAGIC = "ZVXODB01";
  /**
   * The format release a new State carries; upgradeRelease refuses a database whose saved release
   * is already at least this.
   */
  static final int RELEASE = 6;
  /**
   * The String hash version a new State carries; upgradeStringHash refuses a database whose saved
   * version is already at least this.
   */
  static final int STRING_HASH_VERSION = 2;
  /**
   * Size of a reference slot: one tag byte, then an eight-byte long holding an object id (tag 1)
   * or a wrapper's bits (immediate tags); tag 0 is null.
   */
  static final int REF = 9;

  /** A stored object: its type code, its element count (arrays and Strings) and its data. */
  static class Record {
    int type;
    int count;
    byte[] data;

    Record(int type, int count, byte[] data) {
      this.type = type;
      this.count = count;
      this.data = data;
    }

    /**
     * Compares content, not identity; writeBack uses it to keep the existing record when nothing
     * changed, and a null argument gives false so a new object's record is always put.
     */
    boolean sameAs(Record r) {
      return r != null && type == r.type && count == r.count && java.util.Arrays.equals(data, r.data);
    }
  }

  /** The stored contents: as of the last commit, and as changed in the transaction. */
  static class State {
    int release = RELEASE;
    int hashVersion = STRING_HASH_VERSION;
    /**
     * Starts at 1 because oidOf returns 0 for an object with no id, so 0 can never be a real id.
     */
    long nextOid = 1;
    Schema schema = new Schema();
    /**
     * Maps each root name to its own REF-byte slot array; records maps a Long id to its Record.
     */
    Hashtable roots = new Hashtable();
    Hashtable records = new Hashtable();

    /**
     * Hashtable.clone is shallow: the two tables are separate, but the Record objects and root
     * slot arrays are shared between the copies, while the schema is copied through its own copy
     * method.
     */
    State copy() {
      State s = new State();
      s.release = release;
      s.hashVersion = hashVersion;
      s.nextOid = nextOid;
      s.schema = schema.copy();
      s.roots = (Hashtable)roots.clone();
      s.records = (Hashtable)records.clone();
      return s;
    }
  }

  /**
   * The session's ObjectManager, whose databases table registers this instance and whose
   * transaction field every check consults.
   */
  ObjectManager om;
  /**
   * Always the absolute path, since lookup creates instances only with that key.
   */
  String path;
  boolean open;
  boolean update;
  /**
   * The state as of the last commit or open; snapshot and revert copy from it, and the upgrades
   * compare its versions.
   */
  State saved;
  State state;
  /**
   * Object id to Java object, so the same id always yields the same Java object within a session.
   */
  private Hashtable objects = new Hashtable();
  /**
   * Java object to id, keyed by identity so that two equal but distinct objects get separate ids.
   */
  private IdentityHashMap oids = new IdentityHashMap();
  /**
   * Used as an identity set of objects whose fields may not match their records; load clears the
   * mark, and writeBack skips marked objects so stale fields are never encoded.
   */
  private IdentityHashMap hollow = new IdentityHashMap();
  /**
   * Objects that have been given an id but have no record yet; migrate, storeSlot and writeBack
   * drain it.
   */
  private Vector pending = new Vector();
  private Segment segment = new Segment(this);

  Database(ObjectManager om, String path) {
    this.om = om;
    this.path = path;
  }

  /**
   * Keys the registry by absolute path so that different spellings of one path share a single
   * instance; the first call for a path creates and registers a closed one.
   */
  private static Database lookup(ObjectManager om, String path) {
    String key = new File(path).getAbsolutePath();
    Database db = (Database)om.databases.get(key);
    if (db == null) {
      db = new Database(om, key);
      om.databases.put(key, db);
    }
    return db;
  }

  /**
   * Writes a fresh empty state over any file at the path, sets its POSIX permissions from the low
   * nine bits of mode, and then opens it.
   */
  public static com.zenvenix.Database createDatabase(String path, int mode) {
    ObjectManager om = ObjectManager.current();
    synchronized (om) {
      Database db = lookup(om, path);
      if (db.open)
        throw new ObjectStoreException("Database " + path + " is open");
      db.state = new State();
      db.write(new File(db.path));
      try {
        Set perms = new HashSet();
        PosixFilePermission[] bits = PosixFilePermission.values();
        // Bit i, from 0400 down to 01, maps to the i-th PosixFilePermission in declaration order;
        // for mode 0640, 0400 gives OWNER_READ, 0200 gives OWNER_WRITE and 040 gives GROUP_READ.
        for (int i = 0; i < 9; i++)
          if ((mode & (0400 >> i)) != 0)
            perms.add(bits[i]);
        Files.setPosixFilePermissions(new File(db.path).toPath(), perms);
      } catch (Exception e) {
        // not a POSIX file system: the file keeps its default permissions
      }
      // Opened for update only when the owner write bit 0200 is set in mode.
      db.open((mode & 0200) != 0 ? UPDATE : READONLY);
      return db;
    }
  }

  /**
   * An instance that is already open is returned as it is, so the mode of a later call is not
   * applied to it.
   */
  public static com.zenvenix.Database openDatabase(String path, int mode) {
    ObjectManager om = ObjectManager.current();
    synchronized (om) {
      Database db = lookup(om, path);
      if (!db.open)
        db.open(mode);
      return db;
    }
  }

  /**
   * A leftover path.tmp means a write never reached its rename; the file itself still holds the
   * last completed write, because the rename is atomic.
   */
  public void open(int mode) {
    if (mode != READONLY && mode != UPDATE)
      throw new IllegalArgumentException("Database mode " + mode);
    File file = new File(path);
    if (!file.exists())
      throw new DatabaseNotFoundException("Database " + path + " was not found");
    File marker = new File(path + ".tmp");
    if (marker.exists()) {
      if (mode == READONLY)
        throw new DatabaseNeedsRecoveryException("Database " + path + " needs recovery");
      // Only an update open discards the leftover, so a read-only open of such a file keeps
      // failing until an update open or GC removes it.
      marker.delete();
    }
    if (mode == UPDATE && !file.canWrite())
      throw new AccessViolationException("No update access to " + path);
    // Both states start equal: saved is the file's contents and state a working copy of them.
    saved = read(file);
    state = saved.copy();
    update = mode == UPDATE;
    open = true;
  }

  /**
   * The layout read here is the one write produces: the magic, release, hash version and next id,
   * the schema, a counted list of root names with their slots, then a counted list of records,
   * each an id, type, count, data length and data.
   */
  static State read(File file) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      try {
        byte[] magic = new byte[8];
        in.readFully(magic);
        if (!new String(magic, "ISO-8859-1").equals(MAGIC))
          throw new ObjectStoreException("Cannot read " + file + ": not a database file");
        State s = new State();
        s.release = in.readInt();
        s.hashVersion = in.readInt();
        s.nextOid = in.readLong();
        s.schema.read(in);
        for (int n = in.readInt(); n > 0; n--) {
          String name = in.readUTF();
          byte[] slot = new byte[REF];
          in.readFully(slot);
          s.roots.put(name, slot);
        }
        for (int n = in.readInt(); n > 0; n--) {
          long oid = in.readLong();
          // Java evaluates constructor arguments left to right, so type, count and data length are
          // read in the order write emitted them.
          Record r = new Record(in.readInt(), in.readInt(), new byte[in.readInt()]);
          in.readFully(r.data);
          s.records.put(new Long(oid), r);
        }
        return s;
      } finally {
        in.close();
      }
    } catch (EOFException e) {
      throw new ObjectStoreException("Cannot read " + file + ": not a database file");
    } catch (IOException e) {
      throw new FatalInternalException("Cannot read " + file + ": " + e.getMessage());
    }
  }

  /**
   * Writes the state into path.tmp and renames it over the file.
   */
  void write(File file) {
    File tmp = new File(file.getPath() + ".tmp");
    try {
      FileOutputStream fos = new FileOutputStream(tmp);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
      out.writeBytes(MAGIC);
      out.writeInt(state.release);
      out.writeInt(state.hashVersion);
      out.writeLong(state.nextOid);
      state.schema.write(out);
      // Roots are written in sorted name order, while records follow the Hashtable's enumeration
      // order.
      Vector names = rootNames();
      out.writeInt(names.size());
      for (int i = 0; i < names.size(); i++) {
        out.writeUTF((String)names.elementAt(i));
        out.write((byte[])state.roots.get(names.elementAt(i)));
      }
      out.writeInt(state.records.size());
      for (Enumeration e = state.records.keys(); e.hasMoreElements(); ) {
        Long oid = (Long)e.nextElement();
        Record r = (Record)state.records.get(oid);
        out.writeLong(oid.longValue());
        out.writeInt(r.type);
        out.writeInt(r.count);
        out.writeInt(r.data.length);
        out.write(r.data);
      }
      out.flush();
      // Forces the bytes to disk before the rename, so the renamed file is never missing data that
      // was written.
      fos.getFD().sync();
      out.close();
      // The temporary file takes the current file's permissions so the rename does not reset them;
      // on the first write there is no file yet, and createDatabase sets the permissions
      // afterwards.
      if (file.exists())
        try {
          Files.setPosixFilePermissions(tmp.toPath(), Files.getPosixFilePermissions(file.toPath()));
        } catch (UnsupportedOperationException e) {
          // not a POSIX file system
        }
      // The atomic move means a reader sees either the whole old file or the whole new one; if
      // anything fails before it, the temporary file remains as the mark that open looks for.
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new FatalInternalException("Cannot write " + file + ": " + e.getMessage());
    }
  }

  public boolean isOpen() {
    return open;
  }

  /**
   * Refuses while a transaction runs; afterwards every Java object is forgotten, so a later open
   * builds new ones from the records.
   */
  public void close() {
    if (om.transaction != null)
      throw new ObjectStoreException("Close " + path + " after the transaction");
    open = false;
    objects.clear();
    oids.clear();
    hollow.clear();
  }

  /**
   * Closes the database and deletes its file.
   */
  public void destroy() {
    // The transaction is aborted first because close refuses to run during one.
    if (open) {
      if (om.transaction != null)
        om.transaction.abort();
      close();
    }
    new File(path).delete();
    // The registry key is the absolute path, which is what this field always holds.
    om.databases.remove(path);
  }

  public String getPath() {
    return path;
  }

  /**
   * The working state's schema, so classes added in a transaction are visible before commit.
   */
  Schema schema() {
    return state.schema;
  }

  //
  // Schema
  //

  public String[] serverGetSchemaClasses() {
    // Names come in the schema's entry order.
    Vector entries = schema().entries;
    String[] names = new String[entries.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = ((Schema.Entry)entries.elementAt(i)).name;
    return names;
  }

  public int serverGetSchemaClassCount() {
    return schema().entries.size();
  }

  /**
   * The types of a server with type hierarchies; this engine has none to install.
   */
  public void serverInstallTypes(int[] parentTypes, int[] types) {
  }

  /**
   * The schema's classes as ClassBuilder reads them: C<name>;{[B<base>;]{F<field>;<type>}}.
   */
  public String serverGetSchemaString() {
    StringBuffer b = new StringBuffer();
    Vector entries = schema().entries;
    for (int i = 0; i < entries.size(); i++) {
      Schema.Entry e = (Schema.Entry)entries.elementAt(i);
      // Interfaces have no entry in the string.
      if (e.isInterface)
        continue;
      b.append('C').append(e.name).append(";{");
      if (e.superName.length() > 0)
        b.append('B').append(e.superName).append(';');
      for (int f = 0; f < e.fields.length; f++) {
        Field field = e.fields[f];
        b.append('F').append(field.getName()).append(';');
        if (field instanceof ArrayField) {
          ArrayField a = (ArrayField)field;
          for (int d = 0; d < a.getDimensions(); d++)
            b.append("[]");
          // An element type of 9 is written as a String class reference rather than schemaType's
          // "[]o"; a two-dimensional String array field named names becomes
          // "Fnames;[][]Tjava.lang.String;".
          b.append(a.getElementType() == 9 ? "Tjava.lang.String;" : schemaType(a.getElementType(), a.getElementClassName()));
        } else
          b.append(schemaType(field.getType(), field instanceof ClassField ? ((ClassField)field).getClassName() : null));
      }
      b.append('}');
    }
    return b.toString();
  }

  /** The schema string's letter of each primitive Field type 1-8. */
  private static final String schemaLetters = " bldfhmnk";

  /**
   * Types up to 8 take one letter from schemaLetters, for example type 3 gives "d"; class types
   * give "O" for java.lang.Object, otherwise "S" (type 13) or "T" followed by the class name and a
   * semicolon.
   */
  private static String schemaType(int type, String className) {
    if (type <= 8)
      return schemaLetters.substring(type, type + 1);
    if (type == 9)
      return "[]o";
    if ("java.lang.Object".equals(className))
      return "O";
    return (type == 13 ? "S" : "T") + className + ";";
  }

  //
  // Transactions
  //

  void checkOpen() {
    if (!open)
      throw new ObjectStoreException("Database " + path + " is not open");
    if (om.transaction == null)
      throw new ObjectStoreException("No transaction is in progress");
  }

  void checkUpdate() {
    checkOpen();
    // Needs both a database opened for update and an update transaction; either alone is refused.
    if (!update || !om.inUpdateTransaction())
      throw new AccessViolationException("No update access to " + path + " in this transaction");
  }

  /**
   * Starts the working state again from the last commit.
   */
  void snapshot() {
    state = saved.copy();
  }

  /**
   * The order matters: writeBack turns changed Java objects into records, write puts the records
   * on disk, and only then does saved move forward; if write throws, saved still holds the
   * previous commit.
   */
  void commit() {
    writeBack();
    write(new File(path));
    saved = state.copy();
  }

  /**
   * Drops the transaction's changes: objects stored since the last commit are forgotten, the
   * others are read again.
   */
  void revert() {
    // nextOid also goes back, so ids given out since the commit can be given again.
    state = saved.copy();
    pending.clear();
    // The keys are copied first because the loop removes entries from objects.
    Vector known = new Vector(objects.keySet());
    for (int i = 0; i < known.size(); i++) {
      Long oid = (Long)known.elementAt(i);
      Object o = objects.get(oid);
      // No saved record means the object was created since the commit, so its Java object is
      // dropped entirely; objects destroyed in the transaction were already removed from objects
      // by destroyObject.
      if (state.records.get(oid) == null) {
        objects.remove(oid);
        oids.remove(o);
        hollow.remove(o);
      } else
        hollow.put(o, o);
    }
    // All survivors are marked hollow before any is loaded, so an object reached while loading
    // another is reloaded once through getObject, and the containsKey test skips it here.
    for (int i = 0; i < known.size(); i++) {
      Object o = objects.get(known.elementAt(i));
      if (o != null && hollow.containsKey(o))
        load(((Long)known.elementAt(i)).longValue(), o);
    }
  }

  /**
   * Every known object is marked, so getObject reloads it on its next access and writeBack leaves
   * it alone until then.
   */
  void makeHollow() {
    for (Enumeration e = objects.elements(); e.hasMoreElements(); ) {
      Object o = e.nextElement();
      hollow.put(o, o);
    }
  }

  boolean isHollow(Object o) {
    return hollow.containsKey(o);
  }

  //
  // Roots
  //

  Vector rootNames() {
    // Sorted so that the file, check and show all list roots in the same order.
    Vector names = new Vector(state.roots.keySet());
    java.util.Collections.sort(names);
    return names;
  }

  /**
   * The slot decodes to null, a wrapper, or a Java object read through getObject with everything
   * it reaches.
   */
  public synchronized Object getRoot(String name) {
    checkOpen();
    byte[] slot = (byte[])state.roots.get(name);
    if (slot == null)
      throw new DatabaseRootNotFoundException("No root " + name);
    return decodeSlot(slot, 0);
  }

  /**
   * The value is stored with what it reaches; an ObjectReference stands for the object it names.
   */
  public synchronized void createRoot(String name, Object value) {
    checkUpdate();
    if (state.roots.get(name) != null)
      throw new DatabaseRootAlreadyExistsException("Root " + name + " exists already");
    // Building the slot may give new objects an id and queue them in pending; their records are
    // written by migrate, storeSlot or writeBack.
    state.roots.put(name, rootSlot(value));
  }

  public synchronized void setRoot(String name, Object value) {
    checkUpdate();
    if (state.roots.get(name) == null)
      throw new DatabaseRootNotFoundException("No root " + name);
    state.roots.put(name, rootSlot(value));
  }

  public synchronized void destroyRoot(String name) {
    checkUpdate();
    // Only the slot goes; the objects it reached stay stored until GC removes whatever no root
    // reaches.
    if (state.roots.remove(name) == null)
      throw new DatabaseRootNotFoundException("No root " + name);
  }

  /**
   * An ObjectReference is encoded from its id alone, without reading the object; a reference with
   * no database is accepted, and one into another database is refused.
   */
  private byte[] rootSlot(Object value) {
    byte[] slot = new byte[REF];
    if (value instanceof ObjectReference) {
      ObjectReference ref = (ObjectReference)value;
      if (ref.database != null && ref.database != this)
        throw new ObjectStoreException("A reference into another database");
      encodeRef(slot, 0, ref);
    } else
      encodeSlot(slot, 0, value);
    return slot;
  }

  /**
   * The enumeration gets a sorted copy of the names taken at the time of the call.
   */
  public synchronized DatabaseRootEnumeration getRoots() {
    checkOpen();
    return new DatabaseRootEnumeration(rootNames());
  }

  /**
   * The database has one segment, the same instance every time.
   */
  public Enumeration getSegments() {
    Vector v = new Vector();
    v.addElement(segment);
    return v.elements();
  }

  //
  // Objects
  //

  long oidOf(Object o) {
    Long oid = (Long)oids.get(o);
    return oid == null ? 0 : oid.longValue();
  }

  boolean exists(long oid) {
    return state.records.get(new Long(oid)) != null;
  }

  /**
   * An id with no record gives a reference with type and count 0.
   */
  ObjectReference reference(long oid) {
    Record r = (Record)state.records.get(new Long(oid));
    return r == null ? new ObjectReference(this, oid, 0, 0) : new ObjectReference(this, oid, r.type, r.count);
  }

  /**
   * Gives the object an id now, and stores it at the next write-back.
   */
  public synchronized void migrate(Object o) {
    checkUpdate();
    // Wrappers are never given ids, because slots hold them inline.
    if (o != null && !Utilities.isPrimitiveWrapperInstance(o)) {
      long oid = oidFor(o);
      // remove is true only while the object still waits for its first record, so an object that
      // already has one is not encoded again here; objects it reaches get ids and stay in pending.
      if (pending.remove(o))
        state.records.put(new Long(oid), encode(o));
    }
  }

  /**
   * With nextOid at 5, the object gets id 5, nextOid becomes 6, and the object waits in pending
   * for its record.
   */
  private long oidFor(Object o) {
    long oid = oidOf(o);
    if (oid == 0) {
      oid = state.nextOid++;
      objects.put(new Long(oid), o);
      oids.put(o, new Long(oid));
      pending.addElement(o);
    }
    return oid;
  }

  /**
   * Drops the object's record. Its Java object keeps its id and is never stored again, so a
   * reference to it keeps that id and reads back as null.
   */
  void destroyObject(long oid) {
    checkUpdate();
    // The Java object leaves objects but stays in oids, which is why oidOf keeps returning its id.
    Object o = objects.remove(new Long(oid));
    if (o != null) {
      // Out of pending and out of objects, the object is no longer reached by writeBack's work
      // list.
      pending.remove(o);
      hollow.remove(o);
    }
    state.records.remove(new Long(oid));
  }

  /**
   * In an update transaction, stores every Java object that changed, and every object they reach
   * that has no id yet.
   */
  synchronized void writeBack() {
    // Outside an update transaction nothing is written back, and the records stay as they were.
    if (!update || !om.inUpdateTransaction())
      return;
    // Starts with every Java object this session knows; whenever that list runs out, the objects
    // given ids while encoding others are drained from pending, until both are empty.
    Vector work = new Vector(objects.values());
    while (!work.isEmpty() || !pending.isEmpty()) {
      if (work.isEmpty()) {
        work.addAll(pending);
        pending.clear();
      }
      Object o = work.remove(work.size() - 1);
      long oid = oidOf(o);
      // Hollow objects are skipped because their fields do not hold the stored values.
      if (oid == 0 || hollow.containsKey(o))
        continue;
      Record r = encode(o);
      // An unchanged record keeps its existing Record instance.
      if (!r.sameAs((Record)state.records.get(new Long(oid))))
        state.records.put(new Long(oid), r);
    }
  }

  /**
   * The Java object of an id, read with all it reaches; null for a destroyed object or one whose
   * class cannot be loaded.
   */
  synchronized Object getObject(long oid) {
    Object o = objects.get(new Long(oid));
    if (o != null) {
      // A cached object is reloaded only when it is marked hollow.
      if (hollow.containsKey(o))
        load(oid, o);
      return o;
    }
    Record r = (Record)state.records.get(new Long(oid));
    if (r == null)
      return null;
    try {
      // A String is built whole from its record because it cannot be filled later; an array is
      // created at its stored length and filled by load; any other class is instantiated from its
      // schema name.
      if (r.type == Utilities.STRING)
        o = ObjectAccess.decodeString(r.data, 0, r.count, new char[r.count]);
      else if (Utilities.isArrayTypeCode(r.type))
        o = Array.newInstance(javaClass(r.type).getComponentType(), r.count);
      else {
        ClassInfo info = ClassInfo.get(schema().byCode(r.type).name);
        o = info.create();
      }
    } catch (Exception e) {
      return null;
    }
    // Registered before load so that a cycle leading back to this id finds this same object in
    // objects instead of creating a second one.
    objects.put(new Long(oid), o);
    oids.put(o, new Long(oid));
    load(oid, o);
    return o;
  }

  Class javaClass(int code) throws ClassNotFoundException {
    return Utilities.findClass(schema().typeName(code));
  }

  //
  // Encoding
  //

  static int fieldCode(Field f) {
    // Field types outside the table fall to entry 0 and are held in slots; type 3, for example,
    // gives code 4.
    return FIELD_CODES[f.getType() < FIELD_CODES.length ? f.getType() : 0];
  }

  /** The primitive element code of each Field type 1-8; 0 for the types held in slots. */
  static final int[] FIELD_CODES = { 0, 2, 12, 4, 6, 8, 13, 14, 11 };

  /**
   * Slot fields take REF bytes and primitive fields their primitive size; encode, load,
   * slotOffsets and instanceSize all step through offsets with it, so their layouts agree.
   */
  static int fieldSize(Field f) {
    int code = fieldCode(f);
    return code == 0 ? REF : ObjectAccess.primitiveSize(code);
  }

  /**
   * Looks only in the class itself, since each schema level names its own class; a missing field
   * gives null, after which encode writes zeros or a null slot and load decodes but does not set
   * it.
   */
  static java.lang.reflect.Field javaField(Class c, String name) {
    try {
      java.lang.reflect.Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The stored size of an instance of a class code: the fields of its levels.
   */
  int instanceSize(int code) {
    // The fields of every level are summed; a class with one reference field whose superclass also
    // has one takes 2 × 9 = 18 bytes.
    int size = 0;
    Vector levels = schema().levels(code);
    for (int l = 0; l < levels.size(); l++) {
      Field[] fields = ((Schema.Entry)levels.elementAt(l)).fields;
      for (int i = 0; i < fields.length; i++)
        size += fieldSize(fields[i]);
    }
    return size;
  }

  Record encode(Object o) {
    try {
      // A String takes two bytes per char and its length as count: "ab" becomes 4 bytes with count
      // 2.
      if (o instanceof String) {
        String s = (String)o;
        byte[] data = new byte[2 * s.length()];
        for (int i = 0; i < s.length(); i++)
          ObjectAccess.encodeChar(data, 2 * i, s.charAt(i));
        return new Record(Utilities.STRING, s.length(), data);
      }
      int type = typeCode(o.getClass());
      if (o.getClass().isArray()) {
        int n = Array.getLength(o);
        // Only a primitive component gives an element code, so an int[][] is held as slots, each
        // naming an int[] object.
        int element = elementCode(o.getClass());
        int size = element != 0 ? ObjectAccess.primitiveSize(element) : REF;
        byte[] data = new byte[n * size];
        for (int i = 0; i < n; i++)
          if (element != 0)
            ObjectAccess.encodePrimitive(element, data, i * size, Array.get(o, i));
          else
            encodeSlot(data, i * size, Array.get(o, i));
        return new Record(type, n, data);
      }
      // Levels are walked in the schema's order, the same order load, showData and slotOffsets
      // use, so each field lands at the offset they expect.
      byte[] data = new byte[instanceSize(type)];
      int offset = 0;
      Vector levels = schema().levels(type);
      for (int l = 0; l < levels.size(); l++) {
        Schema.Entry e = (Schema.Entry)levels.elementAt(l);
        Class c = Utilities.findClass(e.name);
        for (int i = 0; i < e.fields.length; i++) {
          java.lang.reflect.Field jf = javaField(c, e.fields[i].getName());
          Object v = jf == null ? null : jf.get(o);
          if (fieldCode(e.fields[i]) != 0) {
            // A primitive field with no Java field leaves its bytes zero.
            if (v != null)
              ObjectAccess.encodePrimitive(fieldCode(e.fields[i]), data, offset, v);
          } else
            encodeSlot(data, offset, v);
          offset += fieldSize(e.fields[i]);
        }
      }
      return new Record(type, 0, data);
    } catch (Exception e) {
      // Any failure to reach a class or field stops the write as fatal.
      throw new FatalInternalException("Cannot store " + o.getClass().getName() + ": " + e);
    }
  }

  /**
   * The primitive element code of a one-dimensional primitive array class; 0 for arrays held in
   * slots.
   */
  static int elementCode(Class arrayClass) {
    Class c = arrayClass.getComponentType();
    return c.isPrimitive() ? Utilities.getPrimitiveOrWrapperTypeCode(c) : 0;
  }

  int typeCode(Class c) {
    // Strings, java.lang.Object (17), primitives and wrappers have fixed codes; other classes take
    // their schema code.
    if (c == String.class)
      return Utilities.STRING;
    if (!c.isArray())
      return c == Object.class ? 17 : Utilities.getPrimitiveOrWrapperTypeCode(c) != 0
        ? Utilities.getPrimitiveOrWrapperTypeCode(c) : schema().codeOf(c);
    // For arrays the dimension count goes in the upper 16 bits and the element code in the lower;
    // a one-dimensional array of a class with schema code c gives (1 << 16) | c, while a String[]
    // gives (2 << 16) | 16.
    int dims = Utilities.getArrayClassDimensions(c);
    Class element = Utilities.getArrayClassElementType(c);
    int code = typeCode(element);
    return element == String.class ? ((dims + 1) << 16) | 16 : (dims << 16) | code;
  }

  /**
   * An object with no id gets one here through oidFor and waits in pending, so encoding one object
   * can queue others.
   */
  void encodeSlot(byte[] data, int offset, Object v) {
    if (v == null)
      data[offset] = 0;
    else if (Utilities.isPrimitiveWrapperInstance(v))
      encodeImmediate(data, offset, v);
    else {
      data[offset] = 1;
      ObjectAccess.encodeLong(data, offset + 1, oidFor(v));
    }
  }

  /**
   * A wrapper held in a slot: the tag is its type code less 100, then its value's bits.
   */
  static void encodeImmediate(byte[] data, int offset, Object v) {
    // The tag is the type code less 100, truncated to a byte.
    data[offset] = (byte)(Utilities.getPrimitiveOrWrapperTypeCode(v.getClass()) - 100);
    // The long holds a Boolean as 1 or 0, a Character as its char value, a Float or Double as its
    // raw bits, and any other Number as its longValue.
    ObjectAccess.encodeLong(data, offset + 1, v instanceof Boolean ? (((Boolean)v).booleanValue() ? 1 : 0)
      : v instanceof Character ? ((Character)v).charValue() : v instanceof Float ? Float.floatToIntBits(((Float)v).floatValue())
      : v instanceof Double ? Double.doubleToLongBits(((Double)v).doubleValue()) : ((Number)v).longValue());
  }

  /**
   * Sets a slot to a value, storing a new object at once.
   */
  void storeSlot(byte[] data, int offset, Object v) {
    encodeSlot(data, offset, v);
    // Only object references matter; a newly queued object gets its record at once, while objects
    // that it reaches in turn stay in pending.
    if (data[offset] == 1) {
      Object o = objects.get(new Long(ObjectAccess.decodeLong(data, offset + 1)));
      if (pending.remove(o))
        state.records.put(new Long(oidOf(o)), encode(o));
    }
  }

  /**
   * The reference in a slot.
   */
  ObjectReference slotReference(byte[] data, int offset) {
    // A tag other than 0 or 1 is an immediate and becomes a reference that carries the decoded
    // wrapper.
    if (data[offset] == 0)
      return ObjectReference.NULL;
    if (data[offset] == 1)
      return reference(ObjectAccess.decodeLong(data, offset + 1));
    return new ObjectReference(decodeImmediate(data, offset));
  }

  /**
   * Returns only an object already known to the session, without reading or loading anything.
   */
  Object objectOf(long oid) {
    return objects.get(new Long(oid));
  }

  /**
   * Writes a slot from a reference alone, without needing its Java object.
   */
  static void encodeRef(byte[] data, int offset, ObjectReference ref) {
    if (ref.isNull())
      data[offset] = 0;
    else if (ref.isImmediate())
      encodeImmediate(data, offset, ref.value);
    else {
      data[offset] = 1;
      ObjectAccess.encodeLong(data, offset + 1, ref.oid);
    }
  }

  /**
   * The value of a slot: null, a wrapper, or the Java object of a stored object.
   */
  Object decodeSlot(byte[] data, int offset) {
    int tag = data[offset];
    if (tag == 0)
      return null;
    if (tag == 1)
      return getObject(ObjectAccess.decodeLong(data, offset + 1));
    return decodeImmediate(data, offset);
  }

  /**
   * The wrapper held in an immediate slot: its tag is its primitive code plus one.
   */
  static Object decodeImmediate(byte[] data, int offset) {
    long bits = ObjectAccess.decodeLong(data, offset + 1);
    // Tags not listed here, including a Double's, decode as a Double.
    switch (data[offset] - 1) {
    case 2: return new Byte((byte)bits);
    case 4: return new Short((short)bits);
    case 6: return new Integer((int)bits);
    case 8: return new Long(bits);
    case 11: return Boolean.valueOf(bits != 0);
    case 12: return new Character((char)bits);
    case 13: return new Float(Float.intBitsToFloat((int)bits));
    default: return new Double(Double.longBitsToDouble(bits));
    }
  }

  /**
   * Sets the Java object's fields or elements from its record.
   */
  synchronized void load(long oid, Object o) {
    // The mark is cleared before decoding, so a cycle that reaches this object again through
    // getObject returns it without loading it a second time.
    hollow.remove(o);
    Record r = (Record)state.records.get(new Long(oid));
    // A missing record, as for a destroyed object, leaves the fields as they are; a String was
    // already built whole.
    if (r == null || o instanceof String)
      return;
    try {
      if (o.getClass().isArray()) {
        int element = elementCode(o.getClass());
        int size = element != 0 ? ObjectAccess.primitiveSize(element) : REF;
        // Copies at most the smaller of the record's count and the array's length.
        for (int i = 0; i < r.count && i < Array.getLength(o); i++)
          Array.set(o, i, element != 0 ? ObjectAccess.decodePrimitive(element, r.data, i * size)
                    : decodeSlot(r.data, i * size));
        return;
      }
      int offset = 0;
      Vector levels = schema().levels(r.type);
      for (int l = 0; l < levels.size(); l++) {
        Schema.Entry e = (Schema.Entry)levels.elementAt(l);
        Class c = Utilities.findClass(e.name);
        for (int i = 0; i < e.fields.length; i++) {
          java.lang.reflect.Field jf = javaField(c, e.fields[i].getName());
          int code = fieldCode(e.fields[i]);
          // Every field is decoded, even one without a Java field, so the offset keeps step with
          // the record's layout.
          Object v = code != 0 ? ObjectAccess.decodePrimitive(code, r.data, offset) : decodeSlot(r.data, offset);
          if (jf != null)
            jf.set(o, v);
          offset += fieldSize(e.fields[i]);
        }
      }
    } catch (Exception e) {
      throw new FatalInternalException("Cannot read object " + oid + ": " + e);
    }
  }

  //
  // Check, show, GC and upgrade: they work from the records and the stored schema alone
  //

  /**
   * The offsets of the reference slots of a record.
   */
  static Vector slotOffsets(Record r, Schema schema) {
    // Strings and one-dimensional primitive arrays have no slots; every element of any other array
    // is a slot; for an instance, only the slot fields count, at running offsets, so two reference
    // fields give offsets 0 and 9.
    Vector v = new Vector();
    int dims = Utilities.arrayDimensions(r.type);
    if (r.type == Utilities.STRING || dims == 1 && Utilities.isPrimitiveTypeCode(Utilities.arrayElementTypeCode(r.type)))
      return v;
    if (dims > 0) {
      for (int i = 0; i < r.count; i++)
        v.addElement(new Integer(i * REF));
      return v;
    }
    int offset = 0;
    Vector levels = schema.levels(r.type);
    for (int l = 0; l < levels.size(); l++) {
      Field[] fields = ((Schema.Entry)levels.elementAt(l)).fields;
      for (int i = 0; i < fields.length; i++) {
        if (fieldCode(fields[i]) == 0)
          v.addElement(new Integer(offset));
        offset += fieldSize(fields[i]);
      }
    }
    return v;
  }

  /**
   * The data length a record of its type and count must have, or -1 for an unknown type.
   */
  int expectedLength(Record r) {
    // A three-element two-dimensional array must hold 3 × 9 = 27 bytes, and a String of count c
    // must hold 2c bytes.
    int dims = Utilities.arrayDimensions(r.type);
    int element = Utilities.arrayElementTypeCode(r.type);
    boolean known = Utilities.isPrimitiveOrWrapperTypeCode(element) || element == 16 || element == 17
      || schema().byCode(element) != null;
    // For a non-array, an unknown class or an interface gives -1; otherwise the sum of its levels'
    // field sizes.
    if (dims == 0)
      return schema().byCode(r.type) == null || schema().byCode(r.type).isInterface ? -1 : instanceSize(r.type);
    if (!known)
      return -1;
    if (r.type == Utilities.STRING)
      return 2 * r.count;
    return r.count * (dims == 1 && Utilities.isPrimitiveTypeCode(element) ? ObjectAccess.primitiveSize(element) : REF);
  }

  /**
   * Returns null for a good slot: tag 0, a primitive code plus one, or tag 1 naming an existing
   * record.
   */
  private String slotProblem(byte[] data, int offset) {
    int tag = data[offset];
    if (tag == 1) {
      long oid = ObjectAccess.decodeLong(data, offset + 1);
      return exists(oid) ? null : "refers to missing object #" + oid;
    }
    return tag == 0 || tag > 1 && Utilities.isPrimitiveTypeCode(tag - 1) ? null : "has a bad reference tag " + tag;
  }

  /**
   * Prints each error it finds and a summary line, then throws if there was at least one error.
   */
  public synchronized void check(java.io.PrintStream out) {
    checkOpen();
    out.println("Checking " + path);
    int errors = 0;
    Vector entries = schema().entries;
    for (int i = 0; i < entries.size(); i++) {
      Schema.Entry e = (Schema.Entry)entries.elementAt(i);
      // Only the superclass names are checked here; each must have its own schema entry.
      if (e.superName.length() > 0 && schema().byName(e.superName) == null) {
        out.println("ERROR: class " + e.name + " extends " + e.superName + ", which is not in the schema");
        errors++;
      }
    }
    Vector names = rootNames();
    for (int i = 0; i < names.size(); i++) {
      String problem = slotProblem((byte[])state.roots.get(names.elementAt(i)), 0);
      if (problem != null) {
        out.println("ERROR: root " + names.elementAt(i) + " " + problem);
        errors++;
      }
    }
    Vector oids = new Vector(state.records.keySet());
    java.util.Collections.sort(oids);
    for (int i = 0; i < oids.size(); i++) {
      Record r = (Record)state.records.get(oids.elementAt(i));
      String what = "object #" + oids.elementAt(i);
      int length = expectedLength(r);
      // Every id must be below nextOid, since oidFor hands ids out in increasing order from it.
      if (((Long)oids.elementAt(i)).longValue() >= state.nextOid) {
        out.println("ERROR: " + what + " has an id beyond the last one given");
        errors++;
      }
      if (length < 0) {
        out.println("ERROR: " + what + " has an unknown type code " + r.type);
        errors++;
        // A record of unknown type or wrong length is not scanned, because its slot offsets could
        // not be trusted.
        continue;
      }
      if (length != r.data.length) {
        out.println("ERROR: " + what + " (" + schema().typeName(r.type) + ") has " + r.data.length + " bytes, not " + length);
        errors++;
        continue;
      }
      Vector slots = slotOffsets(r, schema());
      for (int s = 0; s < slots.size(); s++) {
        String problem = slotProblem(r.data, ((Integer)slots.elementAt(s)).intValue());
        if (problem != null) {
          out.println("ERROR: " + what + " (" + schema().typeName(r.type) + ") " + problem);
          errors++;
        }
      }
    }
    out.println(oids.size() + " objects, " + names.size() + " roots, " + entries.size() + " classes, " + errors + " errors");
    if (errors > 0)
      throw new FatalInternalException("Database " + path + " has " + errors + " errors");
  }

  public void show(java.io.PrintStream out, boolean showObjects, boolean showData) {
    show(out, showObjects, showData, null);
  }

  /**
   * Prints the header, the roots, the schema, then the records (all, or those the query selects),
   * with per-type totals at the end.
   */
  public synchronized void show(java.io.PrintStream out, boolean showObjects, boolean showData, com.zenvenix.util.query.Query query) {
    checkOpen();
    out.println("Database " + path);
    out.println("Release " + state.release + ", String hash version " + state.hashVersion + ", "
                + new File(path).length() + " bytes, 1 segment");
    out.println("Roots:");
    Vector names = rootNames();
    for (int i = 0; i < names.size(); i++)
      out.println("  " + names.elementAt(i) + " -> " + describeSlot((byte[])state.roots.get(names.elementAt(i)), 0));
    out.println("Schema:");
    Vector entries = schema().entries;
    for (int i = 0; i < entries.size(); i++) {
      Schema.Entry e = (Schema.Entry)entries.elementAt(i);
      StringBuffer b = new StringBuffer("  ").append(e.isInterface ? "interface " : "").append(e.name);
      b.append(" (").append(e.code).append(')');
      if (e.superName.length() > 0)
        b.append(" extends ").append(e.superName);
      for (int f = 0; f < e.fields.length; f++)
        b.append(f == 0 ? ": " : " ").append(e.fields[f].getName()).append(':').append(e.fields[f].getTypeName());
      out.println(b);
    }
    Vector oids = new Vector(state.records.keySet());
    java.util.Collections.sort(oids);
    if (query != null) {
      Vector extent = new Vector();
      // The query runs over the segment's Java objects of its element type; the selected objects
      // are turned back into ids and sorted.
      for (java.util.Iterator it = segment.getObjects(query.getElementType()); it.hasNext(); )
        extent.addElement(it.next());
      java.util.Set selected = query.select(extent);
      Vector chosen = new Vector();
      for (java.util.Iterator it = selected.iterator(); it.hasNext(); )
        chosen.addElement(new Long(oidOf(it.next())));
      java.util.Collections.sort(chosen);
      oids = chosen;
      out.println("Query " + query.getElementType().getName() + "::" + query + ":");
    }
    com.zenvenix.tools.Accumulator sizes = new com.zenvenix.tools.Accumulator();
    int total = 0;
    for (int i = 0; i < oids.size(); i++) {
      long oid = ((Long)oids.elementAt(i)).longValue();
      Record r = (Record)state.records.get(new Long(oid));
      // 20 + data length is the record's size in the file: an eight-byte id plus three four-byte
      // ints, then the data; a 4-byte String counts as 24.
      sizes.Accumulate(schema().typeName(r.type), 20 + r.data.length);
      total += 20 + r.data.length;
      if (showObjects || showData)
        out.println("  " + ObjRefUtils.typedOIDString(reference(oid)) + "  " + (20 + r.data.length) + " bytes");
      if (showData)
        showData(out, r);
    }
    if (query != null)
      out.println(oids.size() + " objects matched");
    out.println("Segment 0: " + oids.size() + " objects, " + total + " bytes");
    sizes.dump(out);
  }

  private void showData(java.io.PrintStream out, Record r) {
    if (r.type == Utilities.STRING) {
      out.println("    \"" + ObjectAccess.decodeString(r.data, 0, r.count, new char[r.count]) + "\"");
      return;
    }
    if (Utilities.isArrayTypeCode(r.type)) {
      int element = Utilities.arrayElementTypeCode(r.type);
      boolean primitive = Utilities.arrayDimensions(r.type) == 1 && Utilities.isPrimitiveTypeCode(element);
      for (int i = 0; i < r.count; i++)
        out.println("    [" + i + "] = " + (primitive ? ObjectAccess.decodePrimitive(element, r.data, i * ObjectAccess.primitiveSize(element))
                                           : describeSlot(r.data, i * REF)));
      return;
    }
    int offset = 0;
    Vector levels = schema().levels(r.type);
    for (int l = 0; l < levels.size(); l++) {
      Field[] fields = ((Schema.Entry)levels.elementAt(l)).fields;
      for (int i = 0; i < fields.length; i++) {
        int code = fieldCode(fields[i]);
        out.println("    " + fields[i].getName() + " = "
                    + (code != 0 ? ObjectAccess.decodePrimitive(code, r.data, offset) : describeSlot(r.data, offset)));
        offset += fieldSize(fields[i]);
      }
    }
  }

  /**
   * A slot as text: null, a wrapper's value, a String in quotes, or the type and id of an object.
   */
  String describeSlot(byte[] data, int offset) {
    // Any tag other than 1 prints as "null" or as the wrapper's value.
    if (data[offset] != 1)
      return String.valueOf(data[offset] == 0 ? null : decodeImmediate(data, offset));
    long oid = ObjectAccess.decodeLong(data, offset + 1);
    Record r = (Record)state.records.get(new Long(oid));
    // A reference whose record is gone prints as destroyed, with the id it still holds.
    if (r == null)
      return "<destroyed #" + oid + ">";
    if (r.type == Utilities.STRING)
      return "\"" + ObjectAccess.decodeString(r.data, 0, r.count, new char[r.count]) + "\"";
    return ObjRefUtils.typedOIDString(reference(oid));
  }

  public java.util.Properties GC() {
    return GC(null);
  }

  /**
   * Removes every object that no root reaches from the closed database's file. The options are
   * not used; the result holds the counts.
   */
  public synchronized java.util.Properties GC(java.util.Properties options) {
    if (open)
      throw new ObjectStoreException("Close " + path + " before GC");
    File file = new File(path);
    if (!file.exists())
      throw new DatabaseNotFoundException("Database " + path + " was not found");
    if (!file.canWrite())
      throw new AccessViolationException("No update access to " + path);
    // The leftover temporary file is discarded without the open check, since a closed database's
    // file holds its last completed write.
    new File(path + ".tmp").delete();
    long bytesBefore = file.length();
    // Overwrites this instance's working state with the file's contents.
    state = read(file);
    Hashtable reached = new Hashtable();
    Vector work = new Vector();
    for (Enumeration e = state.roots.elements(); e.hasMoreElements(); )
      work.addElement(new Object[] { e.nextElement(), new Integer(0) });
    while (!work.isEmpty()) {
      Object[] slot = (Object[])work.remove(work.size() - 1);
      byte[] data = (byte[])slot[0];
      int offset = ((Integer)slot[1]).intValue();
      if (data[offset] != 1)
        continue;
      Long oid = new Long(ObjectAccess.decodeLong(data, offset + 1));
      Record r = (Record)state.records.get(oid);
      // put returns the previous value, so an id already reached is not walked again, and an id
      // with no record is ignored.
      if (r == null || reached.put(oid, oid) != null)
        continue;
      Vector slots = slotOffsets(r, state.schema);
      for (int i = 0; i < slots.size(); i++)
        work.addElement(new Object[] { r.data, slots.elementAt(i) });
    }
    int total = state.records.size();
    // The keys are copied because records are removed while walking them.
    for (Enumeration e = new Vector(state.records.keySet()).elements(); e.hasMoreElements(); ) {
      Object oid = e.nextElement();
      if (reached.get(oid) == null)
        state.records.remove(oid);
    }
    write(file);
    java.util.Properties p = new java.util.Properties();
    // With 10 records of which 7 were reached, both reclaimed counts are 3.
    p.setProperty("Unreferenced Objects", String.valueOf(total - reached.size()));
    p.setProperty("com.zenvenix.gc.reclaimedObjects", String.valueOf(total - reached.size()));
    p.setProperty("Total Objects", String.valueOf(total));
    p.setProperty("Reachable Objects", String.valueOf(reached.size()));
    p.setProperty("Bytes Before", String.valueOf(bytesBefore));
    p.setProperty("Bytes After", String.valueOf(file.length()));
    return p;
  }

  /**
   * Rebuilds the hashed collections of a database built with an earlier String hash version, and
   * records today's version.
   */
  public static void upgradeStringHash(String path, boolean upgradeObjects, boolean multipleTransactions) {
    // If the database is already open, that instance is reused and the UPDATE mode is not applied
    // to it.
    Database db = (Database)openDatabase(path, UPDATE);
    try {
      if (db.saved.hashVersion >= STRING_HASH_VERSION)
        throw new com.zenvenix.DatabaseUpgradeException("Database " + path + " does not require upgrading");
      com.zenvenix.Transaction t = com.zenvenix.Transaction.begin(UPDATE);
      if (upgradeObjects) {
        Vector oids = new Vector(db.state.records.keySet());
        java.util.Collections.sort(oids);
        for (int i = 0, n = 0; i < oids.size(); i++) {
          Record r = (Record)db.state.records.get(oids.elementAt(i));
          // Arrays, Strings and destroyed ids are skipped; every other object is read through
          // getObject and offered to rehash.
          Object o = r == null || Utilities.isArrayTypeCode(r.type) || r.type == Utilities.STRING
            ? null : db.getObject(((Long)oids.elementAt(i)).longValue());
          // With multipleTransactions, every 100th rehashed collection (n at 100, 200 and so on)
          // triggers a checkpoint that keeps the objects' contents.
          if (rehash(o) && multipleTransactions && ++n % 100 == 0)
            t.checkpoint(com.zenvenix.Transaction.RETAIN_CONTENTS);
        }
      }
      // Set in the working state, so the commit that follows carries the new version.
      db.state.hashVersion = STRING_HASH_VERSION;
      t.commit();
    } finally {
      // A transaction still running after a failure is aborted, because close refuses to run
      // during one.
      if (com.zenvenix.Transaction.inTransaction())
        com.zenvenix.Transaction.current().abort();
      db.close();
    }
  }

  /**
   * Puts the contents of a hashed collection in again; false for other objects.
   */
  private static boolean rehash(Object o) {
    if (o instanceof com.zenvenix.util.OSHashtable) {
      com.zenvenix.util.OSHashtable t = (com.zenvenix.util.OSHashtable)o;
      java.util.Map copy = new java.util.LinkedHashMap();
      // The keys are copied first because the loop removes each of them from the table; the values
      // are kept in that order and put back all at once.
      for (java.util.Iterator i = new Vector(t.keySet()).iterator(); i.hasNext(); ) {
        Object key = i.next();
        copy.put(key, t.remove(key));
      }
      t.putAll(copy);
    } else if (o instanceof com.zenvenix.util.OSHashMap) {
      java.util.Map m = (java.util.Map)o;
      // The contents are copied, the map is cleared, and everything is put back, so every entry is
      // stored again.
      java.util.Map copy = new java.util.LinkedHashMap(m);
      m.clear();
      m.putAll(copy);
    } else if (o instanceof com.zenvenix.util.OSHashSet || o instanceof com.zenvenix.util.OSHashBag) {
      java.util.Collection c = (java.util.Collection)o;
      Vector copy = new Vector(c);
      c.clear();
      c.addAll(copy);
    } else
      return false;
    return true;
  }

  /**
   * Rewrites a database of an earlier format release as release 6, whose hashed collections are
   * of String hash version 1.
   */
  public static void upgradeRelease(String path) {
    Database db = (Database)openDatabase(path, UPDATE);
    try {
      if (db.saved.release >= RELEASE)
        throw new com.zenvenix.DatabaseUpgradeException("Database " + path + " does not require upgrading");
      com.zenvenix.Transaction t = com.zenvenix.Transaction.begin(UPDATE);
      db.state.release = RELEASE;
      // Version 1 is below STRING_HASH_VERSION, so upgradeStringHash will accept this database
      // afterwards.
      db.state.hashVersion = 1;
      t.commit();
    } finally {
      if (com.zenvenix.Transaction.inTransaction())
        com.zenvenix.Transaction.current().abort();
      db.close();
    }
  }
}
