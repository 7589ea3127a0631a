/*
 * Hands items from producer threads to a reader that blocks until an item arrives, finish is
 * called, or an optional timeout passes. put and finish change the queue and the finished flag
 * under the same lock that tryGetNext waits on, so a signal cannot slip in between the emptiness
 * check and the wait.
 */
package kd.bos.httpsse.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.KDException;

/**
 * 默认超时返回false。
 *
 * @param <T>
 */
public class BlockingIterator<T> implements KIterator<T> {

	private final ReentrantLock takeLock = new ReentrantLock();
	/** Wait queue for waiting takes */
	private final Condition notEmpty = takeLock.newCondition();
	private final AtomicBoolean finished = new AtomicBoolean(false);
	private final Queue<T> items = new ConcurrentLinkedQueue<>();
	/**
	 * Zero or less means tryGetNext waits without a time limit.
	 */
	private final int defaultTimeout;
	private final boolean throwExWhenTimeout;

	public BlockingIterator() {
		this(-1);
	}

	public BlockingIterator(int defaultTimeoutMS) {
		this(defaultTimeoutMS, false);
	}

	public BlockingIterator(int defaultTimeoutMS, boolean throwExWhenTimeout) {
		this.defaultTimeout = defaultTimeoutMS;
		this.throwExWhenTimeout = throwExWhenTimeout;
	}

	@Override
	public KIteratorResult<T> tryGetNext() {
		takeLock.lock();
		T item = null;
		boolean hasValue = false;
		try {
			// This is a loop because await can return without a signal; the condition is checked
			// again after every wake.
			while (items.size() == 0 && !finished.get()) {
				if (defaultTimeout <= 0) {
					notEmpty.await();
				} else {
					if (!notEmpty.await(defaultTimeout,
							TimeUnit.MILLISECONDS)) {
						if (throwExWhenTimeout) {
							throw new KDException("KIterator timeout: "
									+ defaultTimeout + "ms");
						} else {
							// A timeout with an empty queue gives hasValue false and a null item,
							// the same result as a finished, drained queue.
							return KIteratorResult.of(false, null);
						}
					}
				}
			}

			if (items.size() > 0) {
				hasValue = true;
				item = items.poll();
			}

			// Another waiting reader is woken only when more than one item remains after this
			// poll.
			if (items.size() > 1) {
				notEmpty.signal();
			}
		} catch (InterruptedException ex) {
			// An interrupt while waiting is rethrown unchecked, with the InterruptedException as
			// its cause.
			throw new RuntimeException(ex);
		} finally {
			takeLock.unlock();
		}

		return KIteratorResult.of(hasValue, item);
	}

	public void put(final T item) {
		// Rejecting null keeps hasValue as the only marker of an absent item.
		if (item == null)
			throw new IllegalArgumentException("item is null");

		if (this.finished.get())
			throw new RuntimeException("can't put element when finished");

		takeLock.lock();
		try {
			items.offer(item);
			notEmpty.signal();
		} finally {
			takeLock.unlock();
		}
	}

	/**
	 * Wakes every waiting reader. A second call returns at once, without taking the lock.
	 */
	public void finish() {
		if (finished.get()) {
			return;
		}
		takeLock.lock();
		try {
			finished.set(true);
			notEmpty.signalAll();
		} finally {
			takeLock.unlock();
		}
	}
}
