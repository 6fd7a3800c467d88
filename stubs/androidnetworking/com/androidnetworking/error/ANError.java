/* Stand-in for Fast Android Networking's error (see AndroidNetworking): the message says why. */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }
}
