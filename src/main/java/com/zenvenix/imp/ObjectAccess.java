/*
 * Reads and writes values inside stored byte arrays at given offsets. Multi-byte primitives all
 * pass through decodeBits and encodeBits, with float and double carried as their IEEE bit patterns
 * in an int or long. The instance methods test or fill reference slots, handing object and
 * immediate encoding to Database. The static element-code methods pick size, decoding and encoding
 * for primitive values named by a numeric code.
 */
package com.zenvenix.imp;

/**
 * The stored layout of values: big-endian primitives, and reference slots of referenceSize bytes,
 * a tag (0 null, 1 object, or an immediate wrapper's type code less 100) and an 8-byte payload
 * (the object's id, or the wrapper's value).
 */
public class ObjectAccess {
  /**
   * One tag byte plus the 8-byte payload.
   */
  public int referenceSize = 9;

  public boolean isNull(byte[] data, int offset) {
    return data[offset] == 0;
  }

  public boolean isImmediateObject(byte[] data, int offset) {
    // Tag 0 is null and 1 is an object, so any greater tag marks an immediate wrapper.
    return data[offset] > 1;
  }

  /**
   * This engine stores no lazy references: the same as isNull.
   */
  public boolean isLocalLazyNull(byte[] data, int offset) {
    return isNull(data, offset);
  }

  public void encodeNull(byte[] data, int offset) {
    data[offset] = 0;
  }

  public void encodeObjRef(byte[] data, int offset, ObjectReference ref) {
    Database.encodeRef(data, offset, ref);
  }

  public void encodeImmBooleanRef(byte[] data, int offset, boolean value) { Database.encodeImmediate(data, offset, Boolean.valueOf(value)); }
  public void encodeImmByteRef(byte[] data, int offset, byte value) { Database.encodeImmediate(data, offset, new Byte(value)); }
  public void encodeImmCharRef(byte[] data, int offset, char value) { Database.encodeImmediate(data, offset, new Character(value)); }
  public void encodeImmShortRef(byte[] data, int offset, short value) { Database.encodeImmediate(data, offset, new Short(value)); }
  public void encodeImmIntegerRef(byte[] data, int offset, int value) { Database.encodeImmediate(data, offset, new Integer(value)); }
  public void encodeImmLongRef(byte[] data, int offset, long value) { Database.encodeImmediate(data, offset, new Long(value)); }
  public void encodeImmFloatRef(byte[] data, int offset, float value) { Database.encodeImmediate(data, offset, new Float(value)); }
  public void encodeImmDoubleRef(byte[] data, int offset, double value) { Database.encodeImmediate(data, offset, new Double(value)); }

  public static long decodeBits(byte[] data, int offset, int size) {
    // Each byte is masked with 0xFF so Java's sign extension cannot fill the high bits; for
    // example bytes 0x01 0xFF with size 2 give 0x01FF, which is 511.
    long v = 0;
    for (int i = 0; i < size; i++)
      v = (v << 8) | (data[offset + i] & 0xFF);
    // The result is unsigned in size bytes; callers cast it down to restore the sign, so 0xFF 0xFE
    // read as a short gives 0xFFFE and then -2.
    return v;
  }

  public static void encodeBits(byte[] data, int offset, int size, long v) {
    // Fills from the last byte backwards, shifting v right by 8 each step, so the low byte lands
    // at offset + size - 1 and bits above size * 8 are dropped; int 511 is written as 00 00 01 FF.
    for (int i = size - 1; i >= 0; i--, v >>= 8)
      data[offset + i] = (byte)v;
  }

  public static boolean decodeBoolean(byte[] data, int offset) { return data[offset] != 0; }
  public static byte decodeByte(byte[] data, int offset) { return data[offset]; }
  /**
   * The cast keeps the low 16 bits, unsigned, as char needs.
   */
  public static char decodeChar(byte[] data, int offset) { return (char)decodeBits(data, offset, 2); }
  public static short decodeShort(byte[] data, int offset) { return (short)decodeBits(data, offset, 2); }
  public static int decodeInt(byte[] data, int offset) { return (int)decodeBits(data, offset, 4); }
  public static long decodeLong(byte[] data, int offset) { return decodeBits(data, offset, 8); }
  public static float decodeFloat(byte[] data, int offset) { return Float.intBitsToFloat(decodeInt(data, offset)); }
  public static double decodeDouble(byte[] data, int offset) { return Double.longBitsToDouble(decodeLong(data, offset)); }

  public static void encodeBoolean(byte[] data, int offset, boolean value) { data[offset] = (byte)(value ? 1 : 0); }
  public static void encodeByte(byte[] data, int offset, byte value) { data[offset] = value; }
  public static void encodeChar(byte[] data, int offset, char value) { encodeBits(data, offset, 2, value); }
  public static void encodeShort(byte[] data, int offset, short value) { encodeBits(data, offset, 2, value); }
  public static void encodeInt(byte[] data, int offset, int value) { encodeBits(data, offset, 4, value); }
  public static void encodeLong(byte[] data, int offset, long value) { encodeBits(data, offset, 8, value); }
  public static void encodeFloat(byte[] data, int offset, float value) { encodeInt(data, offset, Float.floatToIntBits(value)); }
  public static void encodeDouble(byte[] data, int offset, double value) { encodeLong(data, offset, Double.doubleToLongBits(value)); }

  /**
   * A String's characters, two bytes each.
   */
  public static String decodeString(byte[] data, int offset, int length, char[] buffer) {
    // Reads 2 * length bytes, and buffer must hold at least length chars.
    for (int i = 0; i < length; i++)
      buffer[i] = decodeChar(data, offset + 2 * i);
    return new String(buffer, 0, length);
  }

  /**
   * The size of a primitive element code's value (2 byte, 4 short, 6 int, 8 long, 11 boolean,
   * 12 char, 13 float, 14 double).
   */
  static int primitiveSize(int code) {
    switch (code) {
    case 2: case 11: return 1;
    case 4: case 12: return 2;
    case 6: case 13: return 4;
    // Codes 8 and 14, and any other code, take 8 bytes.
    default: return 8;
    }
  }

  /**
   * The value of a primitive element code at offset, boxed.
   */
  static Object decodePrimitive(int code, byte[] data, int offset) {
    switch (code) {
    case 2: return new Byte(decodeByte(data, offset));
    case 4: return new Short(decodeShort(data, offset));
    case 6: return new Integer(decodeInt(data, offset));
    case 8: return new Long(decodeLong(data, offset));
    case 11: return Boolean.valueOf(decodeBoolean(data, offset));
    case 12: return new Character(decodeChar(data, offset));
    case 13: return new Float(decodeFloat(data, offset));
    // Code 14 and any unlisted code are read as a double.
    default: return new Double(decodeDouble(data, offset));
    }
  }

  static void encodePrimitive(int code, byte[] data, int offset, Object value) {
    // Boolean and Character are chosen by the value's class whatever the code; float and double
    // codes write bit patterns; other numbers are cut to primitiveSize bytes, so Integer 300
    // (0x12C) with code 2 stores the single byte 0x2C.
    if (value instanceof Boolean)
      encodeBoolean(data, offset, ((Boolean)value).booleanValue());
    else if (value instanceof Character)
      encodeChar(data, offset, ((Character)value).charValue());
    else if (code == 13)
      encodeFloat(data, offset, ((Number)value).floatValue());
    else if (code == 14)
      encodeDouble(data, offset, ((Number)value).doubleValue());
    else
      encodeBits(data, offset, primitiveSize(code), ((Number)value).longValue());
  }
}
