/*
 * Mutable pair of a value and a presence flag; hasValue, not a null item, marks the end of a
 * stream or a timeout.
 */
package kd.bos.httpsse.core;

public class KIteratorResult<T> {

	private T item;
	private boolean hasValue;

	public static <T> KIteratorResult<T> of(boolean has, T item) {
		KIteratorResult<T> ret = new KIteratorResult<>();
		ret.setItem(item);
		ret.setHasValue(has);
		return ret;
	}

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}

	public boolean hasValue() {
		return hasValue;
	}

	public void setHasValue(boolean hasValue) {
		this.hasValue = hasValue;
	}
}
