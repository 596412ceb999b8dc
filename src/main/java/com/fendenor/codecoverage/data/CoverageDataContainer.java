package com.fendenor.codecoverage.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * This is an abstract class that cannot be instantiated, but serves as a container
 * for coverage data that must be accessed in a thread safe way.
 */
public abstract class CoverageDataContainer implements Serializable {
	private static final long	serialVersionUID	= 2L;

	/**
	 * Transient, so it is not written out and has to be rebuilt after reading.
	 */
	protected transient Lock lock = new ReentrantLock();
		
	/**
	 * Recreate the locks when this object is deserialized.
	 */
	private void readObject (ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		// The lock must be recreated after the default read, or it would stay null after
		// deserialization.
		in.defaultReadObject();
		// Now all our serializable fields have been read in, recreate the lock
		
		lock = new ReentrantLock();
	}
}
