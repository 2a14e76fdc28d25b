/*
 * Signals a failed request whose error message says not authenticated.
 */
package com.bribero.jogtracker.worker;

public class NotAuthenticatedException extends Exception {
    public NotAuthenticatedException(String message) {
        super(message);
    }
}
