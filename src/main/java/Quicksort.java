public class Quicksort {

    public static void sort(Object[] input) {
       sort(input, 0, input.length-1);
    }

    static void sort(Object[] data, int lo0, int hi0) {
	int lo = lo0;
	int hi = hi0;

	// Ranges of zero or one element are already sorted.
	if (lo >= hi)
	    return;
        else  if( lo == hi - 1 ) {
      // sort a two element list by swapping if necessary
	    if ( compare(data[lo], data[hi]) > 0 ) {
         swap(data,lo,hi);
         return;
		}
        }

	Object pivot = data[( lo + hi ) >> 1];      // Mittleres Element
	// Parking the pivot at hi lets the scans run over lo..hi-1 and drop it into its final slot
	// afterward.
	swap(data,(lo+hi)/2,hi);       // Pivotelement ans Ende des Arrays

	while (lo < hi) {
	    // The lo < hi guards keep the two scans from crossing; elements equal to the pivot may end
	    // up on either side.
	    while (compare(data[lo], pivot) <= 0 && lo < hi)
		    lo++;           // teste von links Elemente < piv
        
	    while (compare(pivot, data[hi]) <= 0 && lo < hi)
		    hi--;           // teste von rechts Elemente > piv
        
	    if( lo < hi )
  		  swap( data,lo,hi );	// vertausche link und rechts
	}
	// lo and hi meet here; the element at the meeting point moves to hi0, where the pivot was
	// parked, and the pivot takes its place.
	data[hi0] = data[hi];
	data[hi] = pivot;

	/*
	 * Jetzt wird rekursiv für beide Teile sortiert.
	 * Der Ablauf ist folgender:
	 * data[lo0..lo-1] < pivot = data[lo] = data[hi]
	 *                      < data[hi+1..hi0]
	 *
	 * Nach dem ersten Teile-Und-Herrsche-Schritt hat man
	 * also das Pivot-Element data[lo] an der richtigen Stelle
	 * gefunden. Das bedeutet, dass man es von der Sortierung
	 * ausnehmen kann.
	 */

	lo--;

	sort(data, lo0, lo);
	hi ++;
	sort(data, hi, hi0);
    }

    public static void main(String []args) {
      sort( args );
      System.out.print("Result: ");
      for( int i=0; i<args.length; i++ )
        System.out.print( args[i] + " ");
    }

    static void swap(Object[] data, int low, int high) {
      Object temp = data[low];
      data[low] = data[high];
      data[high] = temp;
    }

    /**
     * Compares by the string form, so numbers sort lexically, with "10" before "9".
     */
    static int compare(Object o1, Object o2) {
      return (String.valueOf(o1)).compareTo(String.valueOf(o2));
    }

}
