package com.galvedor.txp;

/**
 * The TXPRollbackException is thrown by the ITXPNode when the ITXProcess has 
 * been rolled back (asynchronously)
 */
public class TXPRollbackException extends TXPException {
	
	/**
	 * Unchecked subclass of TXPException, so it can be thrown from methods without a throws
	 * clause.
	 */
	private static final long serialVersionUID = -6162613299972041163L;

	public TXPRollbackException() {
		super();
	}
	public TXPRollbackException(String msg) {
		super(msg);
	}
	
	public TXPRollbackException(Throwable cause) {
		super(cause);
	}
	
	public TXPRollbackException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * With enableSuppression set to false, addSuppressed ignores any exceptions added later.
	 */
	public TXPRollbackException(
			String message, Throwable cause, 
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
