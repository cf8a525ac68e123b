/*
 * Three named int constants, copied at compile time into the code that uses them.
 */
package com.obnovia.srv.messaging;

public final class MessageRes {
    public static final int new_member = 2131623940;
    public static final int new_message = 2131623941;
    public static final int new_order = 2131623942;
}
