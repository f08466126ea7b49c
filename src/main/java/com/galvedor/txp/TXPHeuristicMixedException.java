/*
 * Signals a heuristic mixed outcome of a process. As a TXPException subclass it can be caught on
 * its own or together with the other framework exceptions.
 */
package com.galvedor.txp;

/**
 * Exception for a heuristic mixed outcome of a process
 */
public class TXPHeuristicMixedException extends TXPException {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when the class is recompiled.
	 */
	private static final long serialVersionUID = -4978845565819319005L;

	public TXPHeuristicMixedException() {
		super();
	}
	public TXPHeuristicMixedException(String msg) {
		super(msg);
	}
	
	public TXPHeuristicMixedException(Throwable cause) {
		super(cause);
	}
	
	public TXPHeuristicMixedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TXPHeuristicMixedException(
			String message, Throwable cause, 
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
