/*
 * Sorts indexed data in place by quicksort, with subclasses supplying size, compare and swap.
 */
package com.zenvenix.filter.classfile;

abstract class ArraySorter
{
    protected ArraySorter()
    {
    }

    /*------------------------------------------------------
    ** Simple quick-sort. Abstract methods are used to 
    ** actually move data.
    **------------------------------------------------------*/
    abstract int size();
    abstract void swap(int left, int right);
    abstract int compare(int left, int right);

    void sortArray()
    {
        // An empty collection gives the range 0..-1, which returns at once.
        sortArray(0, size() - 1);
    }
    
    private void sortArray(int l, int r)
    {
	    if (r <= l)
	        return;

	    // The middle element becomes the pivot at l; smaller elements gather in l+1..last, and
	    // then the pivot moves to last.
	    swap(l, (l+r)/2);
    	
	    int last = l;
	    for (int i = l+1; i <= r; i++)
	    {
	        int test = compare(i, l);
	        if (test < 0)
	            swap(++last, i);
	    }
    
	    swap(l, last);
	    sortArray(l, last-1);
	    sortArray(last+1, r);
    }
}
