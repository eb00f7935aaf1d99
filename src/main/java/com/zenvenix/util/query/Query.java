/*
 * Parses an expression once, in the constructor, into a tree of Nodes, then evaluates that tree
 * against each element of a collection. tokenize fills tokens, and a recursive descent (parseOr,
 * parseAnd, parseNot, parseOperand) consumes them through next, resolving field paths by
 * reflection from elementType and recording each path compared with a literal in desirable. pick
 * and select call matches on every element, and only Boolean.TRUE counts as a match. Comparisons
 * turn characters into Long and compare as double when either side is a Float or Double.
 */
package com.zenvenix.util.query;

import com.zenvenix.imp.Utilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * A boolean expression over the fields of a collection's elements, such as
 * <pre>age > 30 && name == "Ann" || !(friend.name != null) || this instanceof a.b.C</pre>
 * Operands are field paths from the element (this), and literals: numbers, "strings", 'c',
 * true, false, null. The operators are == != < <= > >= instanceof ! && || and parentheses.
 */
public class Query {
  private Class elementType;
  private String expression;
  /**
   * Filled by tokenize; next is the index of the first token not yet consumed.
   */
  private Vector tokens = new Vector();
  private int next;
  private Node root;
  /**
   * Dotted names of fields compared directly with a literal or null, gathered while parsing.
   */
  private Set desirable = new HashSet();

  /** A node of the parsed expression: its operator, operands, and a literal value or a path. */
  private static class Node {
    /**
     * Null for a leaf: a leaf with a path reads fields from the element, otherwise value is the
     * literal, and a null value is the null literal.
     */
    String op;
    Node left;
    Node right;
    Object value;
    java.lang.reflect.Field[] path;
    /**
     * Static type used to require a boolean where a bare operand stands; operator nodes get
     * Boolean.
     */
    Class type;
  }

  public Query(Class elementType, String expression) {
    this.elementType = elementType;
    this.expression = expression;
    tokenize();
    root = parseOr();
    // Rejects tokens left over after a complete expression, such as the ) in a == 1 ).
    if (next < tokens.size())
      throw error("unexpected " + tokens.elementAt(next));
  }

  public Class getElementType() {
    return elementType;
  }

  /**
   * The first element the expression selects; NoSuchElementException when there is none.
   */
  public Object pick(Collection collection) {
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if (matches(o))
        return o;
    }
    throw new NoSuchElementException("No element matches " + this);
  }

  /**
   * The elements the expression selects, in the collection's order.
   */
  public Set select(Collection collection) {
    // LinkedHashSet keeps the collection's order; elements equal by equals collapse into one
    // entry.
    Set result = new LinkedHashSet();
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      Object o = i.next();
      if (matches(o))
        result.add(o);
    }
    return result;
  }

  /**
   * The field paths compared with a literal: indexes on them would help.
   */
  public Set getDesirableIndexes() {
    return desirable;
  }

  /**
   * The indexes the query cannot run without: none.
   */
  public Set getRequiredIndexes() {
    return new HashSet();
  }

  public String toString() {
    return expression;
  }

  private QueryException error(String what) {
    return new QueryException("Query \"" + expression + "\": " + what);
  }

  //
  // Parsing
  //

  private void tokenize() {
    String s = expression;
    for (int i = 0; i < s.length(); ) {
      char c = s.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      if (c == '"' || c == '\'') {
        // There is no escaping: the literal ends at the next quote of the same kind.
        i = s.indexOf(c, i + 1);
        if (i < 0)
          throw error("unterminated literal");
        i++;
      } else if (Character.isJavaIdentifierStart(c)) {
        // Dots are part of an identifier, so friend.name and a.b.C are each one token.
        while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.'))
          i++;
      } else if (Character.isDigit(c) || c == '-' || c == '.') {
        // A digit, minus or dot starts a number that goes on through letters, digits and dots, so
        // -2.5 and 1e3 are one token each; the minus must touch the digits.
        i++;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'))
          i++;
      } else if (s.startsWith("&&", i) || s.startsWith("||", i) || s.startsWith("==", i)
                 || s.startsWith("!=", i) || s.startsWith("<=", i) || s.startsWith(">=", i))
        i += 2;
      else if ("!<>()".indexOf(c) >= 0)
        i++;
      else
        throw error("unexpected character " + c);
      tokens.addElement(s.substring(start, i));
    }
  }

  private String peek() {
    // Returns an empty string at the end, so callers can test with equals without a bounds check.
    return next < tokens.size() ? (String)tokens.elementAt(next) : "";
  }

  private String take() {
    // Running out where an operand, class name or ) is needed reports incomplete.
    if (next == tokens.size())
      throw error("incomplete");
    return (String)tokens.elementAt(next++);
  }

  private Node node(String op, Node left, Node right) {
    Node n = new Node();
    n.op = op;
    n.left = left;
    n.right = right;
    // Every operator node, comparisons and instanceof included, yields a Boolean, so it may stand
    // where parseNot requires a boolean.
    n.type = Boolean.class;
    return n;
  }

  /**
   * || binds loosest and chains group to the left: a || b || c becomes (a || b) || c.
   */
  private Node parseOr() {
    Node n = parseAnd();
    while (peek().equals("||")) {
      take();
      n = node("||", n, parseAnd());
    }
    return n;
  }

  private Node parseAnd() {
    Node n = parseNot();
    while (peek().equals("&&")) {
      take();
      n = node("&&", n, parseNot());
    }
    return n;
  }

  private Node parseNot() {
    if (peek().equals("!")) {
      take();
      // ! applies to a whole parseNot, so !a == 1 negates the comparison a == 1, not a alone.
      return node("!", parseNot(), null);
    }
    Node n = parseOperand();
    String op = peek();
    if (op.equals("instanceof")) {
      take();
      Node c = new Node();
      try {
        // The class name is the next token as written, dots included.
        c.value = Utilities.findClass(take());
      } catch (ClassNotFoundException e) {
        throw error("unknown class " + e.getMessage());
      }
      return node(op, n, c);
    }
    if (op.equals("==") || op.equals("!=") || op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=")) {
      take();
      Node right = parseOperand();
      // Only a path set against a literal or null marks an index as desirable: age > 30 adds age,
      // while a path against a path, or two literals, adds nothing.
      if (n.path != null && right.path == null)
        desirable.add(pathName(n));
      else if (right.path != null && n.path == null)
        desirable.add(pathName(right));
      return node(op, n, right);
    }
    // A bare operand must be boolean-typed: flag or a parenthesised expression passes, age alone
    // is an error.
    if (n.type != Boolean.class && n.type != Boolean.TYPE)
      throw error("not a boolean: " + (n.path != null ? pathName(n) : String.valueOf(n.value)));
    return n;
  }

  private static String pathName(Node n) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < n.path.length; i++)
      b.append(i > 0 ? "." : "").append(n.path[i].getName());
    return b.toString();
  }

  private Node parseOperand() {
    String t = take();
    Node n = new Node();
    if (t.equals("(")) {
      n = parseOr();
      if (!take().equals(")"))
        throw error("missing )");
      return n;
    }
    char c = t.charAt(0);
    if (c == '"')
      n.value = t.substring(1, t.length() - 1);
    else if (c == '\'') {
      if (t.length() != 3)
        throw error("bad character literal " + t);
      n.value = new Character(t.charAt(1));
    } else if (t.equals("true") || t.equals("false"))
      n.value = Boolean.valueOf(t);
    else if (t.equals("null"))
      return n;
    else if (Character.isDigit(c) || c == '-' || c == '.') {
      try {
        // A dot or an e makes a Double, otherwise a Long: 30 is a Long, 2.5 and 1e3 are Doubles.
        n.value = t.indexOf('.') >= 0 || t.indexOf('e') >= 0 ? (Object)new Double(t) : (Object)new Long(t);
      } catch (NumberFormatException e) {
        throw error("bad number " + t);
      }
    } else if (Character.isJavaIdentifierStart(c)) {
      n.path = resolve(t);
      // this alone resolves to no fields and takes the element type; otherwise the type is that of
      // the last field.
      n.type = n.path.length == 0 ? elementType : n.path[n.path.length - 1].getType();
      return n;
    } else
      throw error("unexpected " + t);
    // A literal's type is its runtime class, Boolean for true and false.
    n.type = n.value.getClass();
    return n;
  }

  /**
   * The fields of a path (a.b.c) from the element type; "this" is the element itself.
   */
  private java.lang.reflect.Field[] resolve(String path) {
    Vector fields = new Vector();
    Class type = elementType;
    String[] names = path.split("\\.");
    // Skips a leading this segment; names[0] is checked too because startsWith alone also accepts
    // a first field such as thisX.
    for (int i = path.startsWith("this") && names[0].equals("this") ? 1 : 0; i < names.length; i++) {
      java.lang.reflect.Field f = null;
      // Walks up the superclasses, so inherited fields are found; the nearest declaration wins.
      for (Class c = type; c != null && f == null; c = c.getSuperclass())
        try {
          f = c.getDeclaredField(names[i]);
        } catch (NoSuchFieldException e) {
        }
      if (f == null)
        throw error("no field " + names[i] + " in " + type.getName());
      f.setAccessible(true);
      fields.addElement(f);
      // The next name is looked up in the declared field type, not in the class of a stored value.
      type = f.getType();
    }
    return (java.lang.reflect.Field[])fields.toArray(new java.lang.reflect.Field[fields.size()]);
  }

  //
  // Evaluation
  //

  private boolean matches(Object o) {
    // Anything but Boolean.TRUE, including null from a broken path, is no match.
    return Boolean.TRUE.equals(eval(root, o));
  }

  private Object eval(Node n, Object o) {
    if (n.op == null) {
      if (n.path == null)
        return n.value;
      Object v = o;
      // A null partway stops the walk and yields null, so friend.name is null when friend is null.
      for (int i = 0; i < n.path.length && v != null; i++)
        try {
          v = n.path[i].get(v);
        } catch (Exception e) {
          return null;
        }
      return v;
    }
    if (n.op.equals("!"))
      return Boolean.valueOf(!Boolean.TRUE.equals(eval(n.left, o)));
    if (n.op.equals("&&"))
      return Boolean.valueOf(Boolean.TRUE.equals(eval(n.left, o)) && Boolean.TRUE.equals(eval(n.right, o)));
    if (n.op.equals("||"))
      return Boolean.valueOf(Boolean.TRUE.equals(eval(n.left, o)) || Boolean.TRUE.equals(eval(n.right, o)));
    // For instanceof, only the left side is evaluated; a null left side gives false, as
    // isInstance(null) does.
    Object a = eval(n.left, o);
    if (n.op.equals("instanceof"))
      return Boolean.valueOf(((Class)n.right.value).isInstance(a));
    Object b = eval(n.right, o);
    if (n.op.equals("=="))
      return Boolean.valueOf(same(a, b));
    if (n.op.equals("!="))
      return Boolean.valueOf(!same(a, b));
    // With a null on either side every ordering operator gives false.
    if (a == null || b == null)
      return Boolean.FALSE;
    int c = compare(a, b);
    return Boolean.valueOf(n.op.equals("<") ? c < 0 : n.op.equals("<=") ? c <= 0 : n.op.equals(">") ? c > 0 : c >= 0);
  }

  private static Object number(Object v) {
    // A character becomes its code as a Long, so 'A' == 65 holds.
    return v instanceof Character ? new Long(((Character)v).charValue()) : v;
  }

  /**
   * Numbers and characters compare by value, Strings by their characters, other objects by
   * identity.
   */
  private boolean same(Object a, Object b) {
    if (a == null || b == null)
      return a == b;
    if (number(a) instanceof Number && number(b) instanceof Number || a instanceof String && b instanceof String)
      return compare(a, b) == 0;
    // Booleans compare by equals; any other object only by identity.
    return a instanceof Boolean ? a.equals(b) : a == b;
  }

  private int compare(Object a, Object b) {
    a = number(a);
    b = number(b);
    if (a instanceof Number && b instanceof Number) {
      // A Float or Double on either side compares both as double, so 3 == 3.0 holds; otherwise as
      // long, so Integer 30 equals Long 30.
      if ((a instanceof Double || a instanceof Float) || (b instanceof Double || b instanceof Float))
        return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
      long x = ((Number)a).longValue(), y = ((Number)b).longValue();
      return x < y ? -1 : x == y ? 0 : 1;
    }
    if (a instanceof String && b instanceof String)
      return ((String)a).compareTo((String)b);
    throw error("cannot order " + a.getClass().getName() + " and " + b.getClass().getName());
  }
}
