/*
 * A base for plain objects that logs its allocation and finalization under a per-object tag; a
 * single constructor flag turns both messages on or off.
 */
package com.dorvano.roots;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;

public abstract class AppObject {
	@NonNull
	private final ParameterizedLazy<String, AppObject> logTag = ParameterizedLazy.newSynchronizedInstance(Logger::tagForObject);

	@NonNull
	protected String getLogTag() {
		return logTag.get(this);
	}

	private boolean shouldLogOnFinalize() {
		return shouldLogOnFinalize;
	}

	private final boolean shouldLogOnFinalize;

	public AppObject() {
		this(true);
	}

	/**
	 * The same flag controls both messages, so passing false silences the allocation log and the
	 * finalize log alike.
	 */
	public AppObject(final boolean shouldLogIfAllocated) {
		shouldLogOnFinalize = shouldLogIfAllocated;

		if (shouldLogIfAllocated) {
			Logger.logDebug(getLogTag(), "Allocated.");
		}
	}

	@Override
	@CallSuper
	protected void finalize() throws Throwable {
		if (shouldLogOnFinalize()) {
			Logger.logDebug(getLogTag(), "Finalized.");
		}
		super.finalize();
	}
}
