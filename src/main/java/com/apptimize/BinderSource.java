/*
 * Generic value supplier; BuildFlags.call invokes it and substitutes a fallback if it throws.
 */
package com.apptimize;

interface BinderSource<T> {
    T get();
}
