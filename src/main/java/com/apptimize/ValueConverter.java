/*
 * Converts both ways between a raw type and a wrapped type and reports both classes.
 */
package com.apptimize;

public interface ValueConverter<R, W> {
    W wrap(R raw);

    R unwrap(W wrapped);

    Class<R> getRawType();

    Class<W> getWrappedType();
}
