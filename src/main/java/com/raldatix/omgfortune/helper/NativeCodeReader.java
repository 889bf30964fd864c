/*
 * getUserID throws UnsatisfiedLinkError until the native library is loaded.
 */
package com.raldatix.omgfortune.helper;

/**
 * Reads values that live in the game's native library.
 */
public class NativeCodeReader {

	public static native long getUserID();
}
