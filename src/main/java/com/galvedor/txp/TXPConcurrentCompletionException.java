/*
 * Unchecked exception in the TXP hierarchy. Because TXPException extends RuntimeException, callers
 * need not declare it, and any handler catching TXPException also receives it.
 */
package com.galvedor.txp;

/**
 * The TXPConcurrentCompletionException is thrown when a process is already being handle by a TXPCoordinator
 */
public class TXPConcurrentCompletionException extends TXPException {
	
	private static final long serialVersionUID = -5797373319884737421L;

	public TXPConcurrentCompletionException() {
		super();
	}
	public TXPConcurrentCompletionException(String msg) {
		super(msg);
	}
	
	public TXPConcurrentCompletionException(Throwable cause) {
		super(cause);
	}
	
	public TXPConcurrentCompletionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * The two flags decide, as in Throwable, whether suppressed exceptions are recorded and
	 * whether a stack trace is captured.
	 */
	public TXPConcurrentCompletionException(
			String message, Throwable cause, 
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
