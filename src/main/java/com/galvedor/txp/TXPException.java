/*
 * Root of the framework's exceptions. It extends RuntimeException, so it and its subclasses are
 * unchecked, and the throws clauses on commit and rollback are not enforced by the compiler.
 */
package com.galvedor.txp;

/**
 * Base exception of the TXP framework
 */
public class TXPException extends RuntimeException {
	
	private static final long serialVersionUID = 6602265679143717645L;

	public TXPException() {
		super();
	}
	public TXPException(String msg) {
		super(msg);
	}
	
	public TXPException(Throwable cause) {
		super(cause);
	}
	
	public TXPException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TXPException(
			String message, Throwable cause, 
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
