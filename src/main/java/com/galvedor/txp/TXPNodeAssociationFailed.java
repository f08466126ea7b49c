/*
 * Unchecked TXPException subclass with no state of its own. Each of its five constructors passes
 * its message, cause and flags unchanged to the matching TXPException constructor.
 */
package com.galvedor.txp;

public class TXPNodeAssociationFailed extends TXPException {
	
	private static final long serialVersionUID = 4478121502873606776L;
	
	public TXPNodeAssociationFailed() {
		super();
	}
	public TXPNodeAssociationFailed(String msg) {
		super(msg);
	}
	
	public TXPNodeAssociationFailed(Throwable cause) {
		super(cause);
	}
	
	public TXPNodeAssociationFailed(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TXPNodeAssociationFailed(
			String message, Throwable cause, 
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
