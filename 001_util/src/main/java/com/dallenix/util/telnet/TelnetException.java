/*
 * IOException subtype that TelnetUtil's receiveUntil and wait throw, with no message, when their
 * timeout runs out before the expected text arrives.
 */
package com.dallenix.util.telnet;

import java.io.IOException;

public class TelnetException extends IOException {

    public TelnetException() {
        super();
    }

    public TelnetException(String a) {
        super(a);
    }

}
