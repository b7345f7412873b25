/*
 * Holds one shared instance in a public static field; the class declares nothing else.
 */
package com.zenriza.environment.file;

public class Files {
    public static Files INSTANCE = new Files();
}
