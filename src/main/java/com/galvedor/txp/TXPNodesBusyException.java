package com.galvedor.txp;

/**
 * The TXPNodesBusyException is thrown by the ITXPNode when the ITXPNodes 
 * have been marked as busy, and rollback has been initiated
 */
public class TXPNodesBusyException extends TXPException {
	
	/**
	 * Unchecked subclass of TXPException, so a catch for TXPException also catches it.
	 */
	private static final long serialVersionUID = -8033408096471499896L;

	public TXPNodesBusyException() {
		super();
	}
	public TXPNodesBusyException(String msg) {
		super(msg);
	}
	
	public TXPNodesBusyException(Throwable cause) {
		super(cause);
	}
	
	public TXPNodesBusyException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * With writableStackTrace set to false, no stack trace is recorded.
	 */
	public TXPNodesBusyException(
			String message, Throwable cause, 
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
