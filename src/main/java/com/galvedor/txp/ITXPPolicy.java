package com.galvedor.txp;

/**
 * Each callback returns the Action the process is to take. ITXPMonitor has a matching
 * on...PolicyAction method that receives the chosen action. onProcessTimeoutSignaled takes no node
 * because the timeout concerns the whole process.
 */
public interface ITXPPolicy {
	
	/**
	 * ON_NODE_READY_FAILED - a node has failed or reached his timeout without any 
	 * errors, and the transaction has not yet been committed - typically this 
	 * occurs when the node cannot be started
	 */
	public Action onNodeReadyFailed(ITXProcess process, ITXPNode node);
	
	/**
	 * ON_NODE_COMMIT_FAILED - an error occurred when committing the transaction's 
	 * commit phase - this may occur if the node has a unilateral rollback. Typically 
	 * this indicates an error with the node, and a reset will need to be done
	 */
	public Action onNodeCommitFailed(ITXProcess process, ITXPNode node);
	
	/**
	 * ON_NODE_ROLLBACK_FAILED - an error occurred when committing the transaction's 
	 * rollback phase - this may occur if the node has a unilateral commit. Typically 
	 * this indicates an error with the node, and a reset will need to be done
	 */
	public Action onNodeRollbackFailed(ITXProcess process, ITXPNode node);
	
	/**
	 * ON_NODE_TIMEOUT_SIGNALED - a node has timed out without any errors, and the 
	 * transaction has not yet been committed - typically this occurs if the 
	 * transaction has not been committed as yet when the TXP process times out
	 */
	public Action onNodeTimeoutSignaled(ITXProcess process, ITXPNode node);
	
	/**
	 * ON_PROCESS_TIMEOUT_SIGNALED - the process has timed out and the transaction 
	 * has not been committed - the node will now have rolled back, except where 
	 * policy has decided to continue
	 */
	public Action onProcessTimeoutSignaled(ITXProcess process);

	/**
	 * ITXPPolicy.Action describes the behavior of the TXProcess upon an exception on 
	 * the node participating relative to the behavior of the TXProcess
	 *
	 */
	public static enum Action {
		/**
		 * SET_ROLLBACK - when the node fails, the whole transaction is set is marked rollback
		 */
		SET_ROLLBACK(0),
		
		/**
		 * DISASSOCIATE_NODE - the node is disassociated from the process
		 */
		DISASSOCIATE_NODE(1),
		
		/**
		 * ROLLBACK_REST - refuse to participate in any further work, including rejecting 
		 * the commit phase - if the transaction is not yet marked rollback, the node 
		 * will be recovered, and the transaction rolled back - Note: If the transaction 
		 * is marked for commit, and is in the middle of the commit phase, no action is 
		 * taken on the node, and the exception will be thrown to the node - this 
		 * scenario should only occur when the node controls the commit phase
		 */
		ROLLBACK_REST(2),
		
		/**
		 * CONTINUE - allow the transaction to continue - this is treated in the same 
		 * way as a disassociate node, except that the exception will be thrown back to 
		 * the node that failed - responsible for rectifying the exception, and recovering 
		 * gracefully from it
		 */
		CONTINUE(3),
		
		/**
		 * SET_TIMED_OUT - when the node fails, the node is immediately timed out - at 
		 * some point in the future, the transaction will be rolled back
		 * this is an extension of SET_ROLLBACK - but the rollback will be asynchronous
		 */
		SET_TIMED_OUT(4),
		
		/**
		 * ignore the exception - no action will be taken on the transaction or the node, 
		 * and no exception will be received
		 */
		IGNORE(-1);

		/**
		 * This number is kept apart from the ordinal. IGNORE is declared last, so its ordinal is 5
		 * while its value is -1. Adding a constant shifts the ordinals of those declared after it
		 * but leaves every value unchanged.
		 */
		private final int value;
		
		Action(int value) {
			this.value = value;
		}
		
		/**
		 * Use this rather than ordinal() wherever the action is stored or compared as a number.
		 */
		public int getValue() {
			return value;
		}
	}

}
