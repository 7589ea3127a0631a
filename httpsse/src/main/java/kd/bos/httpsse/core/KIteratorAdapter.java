/*
 * Adapts a java.util.Iterator by calling hasNext then next, and returns hasValue false with a null
 * item once the iterator is exhausted.
 */
package kd.bos.httpsse.core;

import java.util.Iterator;

public class KIteratorAdapter<T> implements KIterator<T> {

	private final Iterator<T> items;

	public KIteratorAdapter(Iterator<T> items) {
		this.items = items;
	}

	@Override
	public KIteratorResult<T> tryGetNext() {
		boolean hasNext = items.hasNext();
		T item = null;
		if(hasNext){
			item = items.next();
		}
		return KIteratorResult.of(hasNext, item);
	}

}
