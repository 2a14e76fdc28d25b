/*
 * Carries a background task's outcome: a result, an exception, or a cancelled flag. Each is set by
 * its own constructor, and the others keep their null or false defaults.
 */
package com.bribero.core.os;

public class AsyncTaskResult<Result> {
	public Result getResult() { return result; }
	public Exception getError() { return error; }
	public boolean getIsCancelled() { return isCancelled; }
	public AsyncTaskResult(Result Result) {
		this.result = Result;
	}
	public AsyncTaskResult(Exception Error) {
		this.error = Error;
	}
	public AsyncTaskResult(boolean IsCancelled) {
		this.isCancelled = true;
	}
	private Result result;
	private Exception error;
	private boolean isCancelled;
}
