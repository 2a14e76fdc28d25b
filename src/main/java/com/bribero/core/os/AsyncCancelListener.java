/*
 * Lets a running task poll whether it has been cancelled.
 */
package com.bribero.core.os;

public interface AsyncCancelListener {
	boolean getIsCancelled();
}
