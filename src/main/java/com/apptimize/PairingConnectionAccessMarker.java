/*
 * Declares an empty package-private final class with no members.
 */
package com.apptimize;

final class PairingConnectionAccessMarker {
}
