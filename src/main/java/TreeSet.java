/*
 * Unbalanced binary search tree set of Comparable values built from Entry nodes: add, contains and
 * remove each descend from root, going left when the stored value compares larger than the
 * argument. Every node keeps a parent link, maintained by remove and adjustParentEntry, so
 * TreeSetIterator can climb to the in-order successor without a stack and yields values in
 * ascending order.
 */
import java.util.Iterator;
import java.util.Random;

public class TreeSet
{
    /**
     * Null means an empty set; adjustParentEntry replaces it when the root node is removed.
     */
    Entry root = null;

    public boolean add(Object o) {
        if( root == null ) {
            root = new Entry( o, null );
            return true;
        } else
            return addToTree( o, root );
    }

    /**
     * An equal value returns false without inserting, so duplicates are stored once; each new leaf
     * gets e as its parent.
     */
    private boolean addToTree(Object o, Entry e) {
        int i = ((Comparable) e.value).compareTo( o );

        if( i == 0 ) { // gefunden
            return false;
		} else if( i > 0 ) {
            if( e.left == null ) {
                e.left = new Entry( o, e );
                return true;
            } else
                return addToTree( o, e.left );
        } else {
            if( e.right == null ) {
                e.right = new Entry( o, e );
                return true;
            } else
                return addToTree( o, e.right);
        }
    }

    public boolean contains(Object o) {
        return treeContains( o, root );
    }

    private boolean treeContains(Object o, Entry e) {
        if( e == null )
            return false;

        int i = ((Comparable) e.value).compareTo( o );

        if( i == 0 ) // gefunden
            return true;

        if( i > 0 )
            return treeContains( o, e.left );

        return treeContains( o, e.right );
    }

    public boolean remove(Object o) {
        return removeFromTree( o, root );
    }

    /**
     * A found node with a left child is replaced by its in-order predecessor, the rightmost node
     * of its left subtree; for root 5 with left 3 whose right is 4, removing 5 unlinks 4 and
     * copies 4 into the root.
     */
    private boolean removeFromTree(Object o, Entry e) {
        if( e == null )
            return false; // nicht gefunden

        int i = ((Comparable) e.value).compareTo( o );

        if( i > 0 )
            return removeFromTree( o, e.left );

        if( i < 0 )
            return removeFromTree( o, e.right );

        // Knoten gefunden

        if( e.left == null ) {
            // kein linkes Kind

            if( e.right != null )
                // alter Parent
                e.right.parent = e.parent;

            // e.right may be null, in which case the leaf is simply cut off.
            adjustParentEntry( e, e.right );
            return true;
        }

        /* linkes Kind on mophingen */
        Entry help = e.left;

        /* gibt es ein rechtes Kindeskind */
        if( help.right != null ) {
            for( ;help.right != null; help = help.right );
            // Having moved right at least once, help is its parent's right child, so its left
            // subtree takes that slot.
            help.parent.right = help.left;
            if( help.left != null )
                help.left.parent = help.parent;
            e.value = help.value;
            return true;
        }

        /* rechtes Kind anhaengen */

        help.parent = e.parent;
        // With no right descendant, the left child itself takes e's place and adopts e's right
        // subtree.
        help.right = e.right;
        if( e.right != null )
            e.right.parent = help;

    	adjustParentEntry( e, help );

        return true;
    }

    /**
     * Points whichever slot referenced c, the root or a child link of c's parent, at e; it does
     * not set e.parent, so callers update that first.
     */
    private void adjustParentEntry( Entry c, Entry e ) {
        /* Wurzel */
        if( c == root )
            root = e;

        /* Parent justieren */
        else
            if( c.parent.left == c )
                c.parent.left = e;
            else
                c.parent.right = e;
    }


    public Iterator iterator() {
        return new TreeSetIterator( this );
    }

    public static final class TreeSetIterator implements Iterator {
        private TreeSet treeSet;

        private Entry position;
  
        public TreeSetIterator(TreeSet treeSet) {
            this.treeSet = treeSet;
            // Descends to the leftmost node, which holds the smallest value.
            position = treeSet.root;

            if(position!=null)
                while (position.left != null)
                    position = position.left;
        }

        public boolean hasNext(){
            return position != null;
        }

        /**
         * Must follow a true hasNext, since a null position makes position.value throw
         * NullPointerException; with root 5, left 3 and 3.right 4, after 4 the climb reaches 3,
         * whose right is the old node, then 5, whose right is not, so 5 is next.
         */
        public Object next() {
            Object result = position.value;
            Entry old;
  
            if(position.right!=null) {
                // gehe einen nach rechts + links bis zum Anschlag.
                position = position.right;

                while (position.left != null)
                    position = position.left;
            } else {
                if( position == treeSet.root )
                    // Wenn Wurzel und kein rechtes Kind -> dann fertig.
                    position = null;
                else {
                    // wandere nach oben bis es ein rechtes Kind gibt
                    old = position;
                    position = position.parent;

                    while (position.right == old && position != treeSet.root) {
                        old = position;
                        position = position.parent;
                    }
  
                    // Climbing out of the root's right subtree means every value has been
                    // returned.
                    if (position.right == old && position == treeSet.root)
                        // Knoten ohne rechtes Kind erreicht 
                        position = null;
                }
            }
  
            return result;
        }

        public void remove() { throw new RuntimeException("Not yet implemented."); }

    }

    public static void main(String []argv) {
	    Random r = new Random();
	    TreeSet b = new TreeSet();
	    int i;
	
	    for (i=0; i<100; i++) {
	        // The remainder keeps the sign of nextInt, so values range from -14 to 14.
	        int n0 = r.nextInt() % 15; 
	        System.out.println("Adding " + n0);
	        b.add(new Integer(n0));
	        Iterator it = b.iterator();
	
	        System.out.print("[");
	
	        while (it.hasNext()) {
	            Integer o = (Integer) it.next();
	            System.out.print(o);
	            System.out.print(" ");    
	        }
	
	        System.out.println("]");
	        
	        int n1 = r.nextInt() % 15;

	        if( b.contains(new Integer(n1)) ) {
	            System.out.println("Deleting " + n1);
	
		        b.remove(new Integer(n1));
		        it = b.iterator();
	
		        System.out.print("[");
	
		        while (it.hasNext()) {
			        Integer o = (Integer)it.next();
			        System.out.print(o);
			        System.out.print(" ");    
		        }
	
		        System.out.println("]");
        
            }
	    }
    }
}
