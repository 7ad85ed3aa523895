/*
 * Generic one-method callback that turns a T value into an S result.
 */
package com.norvavik.utils;

public interface Function<T, S> {
    public S apply(T t);
}
