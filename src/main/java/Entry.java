/**
 * Binary tree node holding a value plus child and parent links.
 */
class Entry {
    Entry left = null, right = null, parent;
    Object value;

    public Entry (Object v, Entry p) {
        left = null;
        value = v;
        parent = p;
    }
}
