package com.zenvenix.tools.browser;

import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Segment;
import com.zenvenix.imp.SegmentObjectReferenceEnumeration;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/** Provides a hook into JFC that allows it to view an ObjectStore extent as a
 *  "Collection" of ObjectReferences.  Elements are read segment by segment
 *  into a buffer only as they are asked for.
 */

class ExtentCollection implements Collection {
	Class elementType;
	/**
	 * size counts elements found so far; maxSize caps that count and grows by bufferSize. position
	 * is the index held in refs[0]. iteratorPosition is the index the segment enumerators will
	 * return next.
	 */
	int maxSize;
	int size;
	BrowseDB browser;
	ObjectReference[] refs;
	int position;
	int iteratorPosition;
	Enumeration segs;
	SegmentObjectReferenceEnumeration objEnum;  
	// Often times a user will want to peruse a very large extent element by 
	// element, or page by page.  To get good performance ExtentCollection 
	// will read in and return the next bufferSize elements in successive 
	// calls to elementAt(int).
	static final int bufferSize = 50;

    /** Creates a collection for a given element type */
	ExtentCollection(BrowseDB browser, Class elementType) {
		this.browser = browser;
		// Object.class is stored as a null element type, which is what the segment enumerations
		// receive for All Objects.
		if (elementType == Object.class)
			this.elementType = null;
		else
			this.elementType = elementType;
		position = 0;
		iteratorPosition = 0;
		// increment() grows maxSize from 0 to the first multiple of bufferSize.
		maxSize = 0;
		initializeIterator();
		size = 0;
		increment();
	}

	public boolean add(Object o) {
		// Recomputes size but does not actually add the object.
		size += 1;
		iteratorPosition = 0;
		recomputeBuffer();
		return true;
	}

	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public boolean contains(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	/** Returns the ith element of the collection. */
	ObjectReference elementAt(int i) {
		// Refill the buffer if the requested index lies outside it.
		if ((i < position) || (i >= position+bufferSize)) {
			// Buffers start on multiples of bufferSize; index 123 loads the block 100..149.
			position = (i/bufferSize)*bufferSize;
			recomputeBuffer();
		}
		ObjectReference obj = refs[i-position];
		// Reading the last counted element counts the next block, so size grows only as callers
		// page forward. ExtentIterator.hasNext depends on this.
		if (i == maxSize-1) {
			increment();
		}
		return obj;
	}

	public boolean equals(Object o) {
		if (o instanceof ExtentCollection) {
			return (((ExtentCollection) o).elementType == elementType);
		} else {
			return false;
		}
	}

	/** Reads in up to another bufferSize elements, growing maxSize and size.
	 */
	private void increment() {
		// Counts up to bufferSize more elements and keeps them in refs, with position at the old
		// size. With 120 objects, the constructor leaves maxSize 50, size 50 and refs holding
		// 0..49. Reading index 49 then gives maxSize 100, size 100 and refs holding 50..99.
		maxSize += bufferSize;
		position = size;
		refs = new ObjectReference[bufferSize];
		for (int i = 0; true;) {
			if (objEnum.hasMoreElements()) {
				if (i < refs.length) {
					refs[i++] = objEnum.nextElement();
				}
				size += 1;
				iteratorPosition += 1;
				if (size == maxSize) {
					break;
				}
			} else if (segs.hasMoreElements()) {
				Segment seg = (Segment) segs.nextElement();
				objEnum = new SegmentObjectReferenceEnumeration(seg, elementType);
			} else {
				break;
			}
		}
	}

	/** Initializes the iterator. */
	private void initializeIterator() {  
		segs = browser.db.getSegments();
		// Assumes the database has at least one segment, since nextElement is called unchecked.
		Segment seg = (Segment) segs.nextElement();
		objEnum = new SegmentObjectReferenceEnumeration(seg, elementType);
	}

	public boolean isEmpty() {
		return (size == 0);
	}

	public Iterator iterator() {
		return new ExtentIterator();
	}

	/** Fills the buffer refs with the bufferSize elements at position
	 *  position.
	 */
	private void recomputeBuffer() {
		refs = new ObjectReference[bufferSize];
		// The enumerators only move forward. If they are already past position they restart from
		// the first segment; otherwise they skip ahead from iteratorPosition.
		if (iteratorPosition > position) {
			iteratorPosition = 0;
		}
		// If we've already scanned through to a certain point, we can go
		// quickly there.
		if (iteratorPosition == 0) {
			initializeIterator();
		}
		for (int i = iteratorPosition; i < position; i++) {
			if (objEnum.hasMoreElements()) {
				if (objEnum.hasMoreElements()) {
					objEnum.nextElement();
				}
			} else if (segs.hasMoreElements()) {
				Segment seg = (Segment) segs.nextElement();
				objEnum = new SegmentObjectReferenceEnumeration(seg, elementType);
				// Stepping into a new segment consumes no element, so the index is held back.
				i -= 1;
			} else {
				break;
			}
		}
		for (int i = 0; i < bufferSize; i++) {
			if (objEnum != null && objEnum.hasMoreElements()) {
				if (objEnum.hasMoreElements()) {
					refs[i] = objEnum.nextElement();
				}
			} else if (segs.hasMoreElements()) {
				Segment seg = (Segment) segs.nextElement();
				objEnum = new SegmentObjectReferenceEnumeration(seg, elementType);
				i -= 1;
			} else {
				break;
			}
		}
		// The enumerators now stand just past this block.
		iteratorPosition = position+bufferSize;
	}

	public boolean remove(Object o) {
		// Recomputes size but does not actually remove the object.
		size -= 1;
		// -bufferSize puts every index outside the buffer, so the next elementAt reloads from the
		// first segment.
		position = -bufferSize;
		iteratorPosition = 0;
		return true;
	}

	public boolean removeAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public int size() {
		return size;
	}

	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}

	public Object[] toArray(Object[] a) {
		throw new UnsupportedOperationException();
	}

	/** An iterator that uses elementAt, which buffers the items asked for.
	 */
	class ExtentIterator implements Iterator {
		public ExtentIterator() {
		}
		int index = 0;
		public boolean hasNext() {
			return (index < size);
		}
		public Object next() {
			if (hasNext()) {
				return elementAt(index++);
			}
			return null;
		}
		public void remove() {
		}
	}
}
