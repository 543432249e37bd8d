/*
 * Holds a reference to the TransactionTooLargeException class as the retryable exception type.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

final class ClassRefs {
    static final Class<?> retryableException = TransactionTooLargeException.class;

    private ClassRefs() {
    }
}
