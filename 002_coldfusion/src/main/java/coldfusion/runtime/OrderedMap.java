/*
 * Keeps a scope's named values in a Hashtable for lookup and keeps an ArrayList of names in the
 * order each name was first bound, so getNames yields names in insertion order. bind and unbind
 * update both collections together. Rebinding an existing name replaces its value but keeps its
 * original position. The name iterator walks a snapshot array, so binds or unbinds made during an
 * iteration do not change it. Removal through the iterator and cloning are refused.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

class OrderedMap extends AbstractScope {

	/**
	 * Names in first-bind order; bind checks before adding, so each name appears at most once.
	 */
	private ArrayList _elementKey;
	private Hashtable _elementData;

	// create an empty map
	public OrderedMap() {
		_elementKey = new ArrayList();
		_elementData = new Hashtable();
	}

	/**
	 * Hashtable rejects nulls, so a null name or value throws NullPointerException here before the
	 * name list is touched. Example: bind a, bind b, then bind a again leaves the order a, b with
	 * a's new value.
	 */
	protected void bind(String name, Object value) {
		_elementData.put(name, value);

		boolean existingName = false;
		// A linear scan, so each bind costs time proportional to the number of names already held.
		for (int i = 0; i < _elementKey.size(); i++) {
			if (((String) _elementKey.get(i)).equals((name)))
				existingName = true;
		}

		if (!existingName)
			_elementKey.add((name));

	}

	protected void bind_Final(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the value and the name from the ordered list so that lookups and getNames stay in
	 * step.
	 */
	protected void unbind(String name) {
		_elementData.remove((name));

		for (int i = 0; i < _elementKey.size(); i++) {
			if (((String) _elementKey.get(i)).equals(name))
				_elementKey.remove(i);
		}
	}

	protected Object resolve(String name) {
		return _elementData.get(name);
	}

	// names in insertion order
	public Iterator getNames() {
		// toArray copies the current names, so the returned iterator is unaffected by later binds
		// or unbinds.
		return new OrderedMapKeyEnumerator(_elementKey.toArray());
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	static class OrderedMapKeyEnumerator implements Enumeration, Iterator {

		protected int enumPos;
		protected Object[] keys;

		OrderedMapKeyEnumerator(Object[] keys) {

			this.keys = keys;
			enumPos = 0;
		}

		public boolean hasMoreElements() {
			return enumPos < keys.length;
		}

		public Object nextElement() {
			if (hasMoreElements())
				return keys[enumPos++];

			// At this point enumPos equals keys.length, so the message reports how many names were
			// handed out.
			throw new NoSuchElementException(Integer.toString(enumPos));
		}

		public Object next() {
			return (nextElement());
		}

		public boolean hasNext() {
			return (hasMoreElements());
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
