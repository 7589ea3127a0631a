/*
 * Pull iterator that returns presence and value in one call; from wraps a java.util.Iterator.
 */
package kd.bos.httpsse.core;

import java.util.Iterator;

public interface KIterator<T> {
	
	public static <T> KIterator<T> from(Iterator<T> iterator){
		return new KIteratorAdapter<T>(iterator);
	}
	
	KIteratorResult<T> tryGetNext();
}
