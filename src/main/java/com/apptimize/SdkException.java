/*
 * Unchecked exception with no message or fields of its own, so throwing it needs no throws clause.
 */
package com.apptimize;

public class SdkException extends RuntimeException {
}
