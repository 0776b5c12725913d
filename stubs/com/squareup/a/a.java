/*
 * Stand-in for the obfuscated shared event bus: the one instance the application reads.
 */
package com.squareup.a;

public class a {
    public static final a a = new a();
}
