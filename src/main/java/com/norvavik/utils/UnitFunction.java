package com.norvavik.utils;

/**
 * Similar to standard {@link java.util.function.Function}, but does not return anything, performing
 * the action only.
 */

public interface UnitFunction<T> {

	/**
	 * Runs the action for one value; nothing is returned.
	 */
	void apply(T param);
}
