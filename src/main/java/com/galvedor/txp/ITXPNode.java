package com.galvedor.txp;

/**
 * The ITXPNode interface is implemented by the participant instances in the TXPProcess.
 * The ITXPNode instances are used by the ITXPProcess to carry out 2PC.
 * The ITXPMonitor may also request the ITXPNode to undo or recover its associated process.
 * 
 * @see ITXProcess
 * @see ITXPMonitor
 */
public interface ITXPNode {
	
	/**
	 * Declaration order and value differ: COMPLETED is declared last, so ordinal() and compareTo
	 * place it after UNABLE, while its value is -1. Code that orders states must choose one of the
	 * two on purpose.
	 */
	public enum State {
		NONE(0),
		/**
		 * ready to work
		 */
		WORKING(1),
		/**
		 * work done, and ready for 2PC
		 */
		OK(2),
		/**
		 * work done, but has experienced an error
		 */
		FAILED(3),
		/**
		 * work done. will vote commit
		 */
		READ_ONLY(4),
		/**
		 * work done but no confirmation received from
		 * coordinator
		 */
		TIMED_OUT(5),
		/**
		 * failed but policy action indicates to continue
		 */
		UNABLE(6),
		/**
		 * 2PC complete
		 */
		COMPLETED(-1);
		
		private int value;

		State(int value) {
			this.value = value;
		}
	}
	
	public ITXPid getPid();
	/**
	 * get ITXPNode.State
	 */
	public State getState();
	/**
	 * A flag indicating if the node is idempotent in regards to commit or 
	 * commit-one-phase.
	 */
	public boolean isIdempotent();
	/**
	 * time allowed for normal operation
	 */
	public long getTimeout();
	
	/**
	 * Returns the node's State, as commit, rollback, retry, undo and recover also do.
	 */
	public ITXPNode.State begin(ITXProcess process, ITXPid pid);
	/**
	 * forget approach
	 * @param process
	 */
	public void forget(ITXProcess process);
	/**
	 * under normal operations
	 * @param process
	 */
	public void timeout(ITXProcess process);
	
	/**
	 * This is the process-wide counterpart of timeout, matching onProcessTimeoutSignaled on
	 * ITXPMonitor. hasProcessTimedOut is its query, as hasTimedOut is for timeout.
	 */
	public void processTimeout(ITXProcess process);
	/**
	 * whether the node has timed out
	 */
	public boolean hasTimedOut();
	
	public boolean hasProcessTimedOut();
	/**
	 * 2PC Phase 2
	 * @param process
	 */
	public ITXPNode.State commit(ITXProcess process);
	/**
	 * 2PC Phase 2
	 * @param process
	 */
	public ITXPNode.State rollback(ITXProcess process);
	/**
	 * For ready failed / commit failed / rollback failed
	 * @param process
	 */
	public ITXPNode.State retry(ITXProcess process);


	/**
     * undo forget
     * @param process   the ITXProcess that was associated with the ITXPNode
     */
	public ITXPNode.State undo(ITXProcess process);
	
	/**
	 * heuristic mixed outcome
	 * @param process
	 */
	public ITXPNode.State recover(ITXProcess process);
	
}
