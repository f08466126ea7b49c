package com.galvedor.txp;

/**
 * The ITXProcess interface is analagous to the concept of a unit of work. 
 * The ITXProcess provides a convenience interface that enables the establishment 
 * of a common context for the coordination and management of distributed transactions.
 * 
 * @see ITXPNode
 * @see ITXPCoordinator
 */
public interface ITXProcess {
	
	/**
	 * As in ITXPNode.State, COMPLETED is declared last (ordinal 5) but has value -1, so ordering
	 * by ordinal() and ordering by getValue() disagree.
	 */
	public enum State {
		NONE(0),
		/**
		 * TXP Started
		 */
		CREATED(1),
		/**
		 * TXP waiting commit
		 */
		READY(2),
		/**
		 * TXP waiting rollback
		 */
		ROLLBACK(3),
		/**
		 * TXP timed out - atomicity was broken!
		 */
		TIMED_OUT(4),
		/**
		 * heuristic complete - remove from store
		 */
		COMPLETED(-1);
		
		private final int value;

		State(int value) {
			this.value = value;
		}

		/**
		 * Returns the number given in the constructor, not the position: READY gives 2 and
		 * COMPLETED gives -1.
		 */
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Set local policy for the transaction process
	 * @param policy
	 */
	public void useLocalPolicy(ITXPPolicy policy);
	
	/**
	 * get the local policy for the transaction process
	 */
	public ITXPPolicy getLocalPolicy();
	
	/**
	 * This is the pid passed to ITXPManagementAPI.getManagementInfo to look this process up once
	 * it has completed.
	 */
	public ITXPid getPid();
	/**
	 * retrieves the value of a property that indicates the maximum amount of time that 
	 * an invocation of a method on this process may block for
	 * @return the timeout for this process instance
	 */
	public long getTimeout();
	/**
	 * Associate a ITXPNode with the process
	 * @param node	the new node to associate with the process
	 */
	public void associate(ITXPNode node);
	
	/**
	 * setting a user defined timeout for the process instance
	 * @param initialTimeout the start timeout
	 */
	public void setStartTimeout(long initialTimeout);
	
	/**
	 * remaining time in milliseconds in which this process will complete
	 */
	public long getRemainingTime();
	
	/**
	 * get process state
	 */
	public State getState();
	
	/**
	 * Vote on whether the ITXPNode is ready to commit the distributed unit of work
     * @param node    the node that is ready
     * @param status  the state of the node
     */
	public void ready(ITXPNode node, ITXPNode.State status);
	/**
	 * mark timeout
	 * @param node     the node that has timed out
	 */
	public void timeout(ITXPNode node);
	
	/**
	 * commit (2PC Phase2)
	 * @throws TXPException
	 */
	public void commit() throws TXPException;
	
	/**
	 * rollback is any phase (2PC Phase2)
	 * @throws TXPException
	 */
	public void rollback() throws TXPException;
	
	/**
	 * Add a property to this ITXPProcess instance
	 * @param key	the key of the property
	 * @param value	the value of the property
	 */
	public void addAttribute(String key, Object value);
	
	/**
	 * Retrieve a property associated with this process
	 * @param key key for the property
	 * @return java.lang.Object	the property value
	 */
	public Object getAttribute(String key);
	
	/**
	 * remove an attribute from the process
	 * @param key
	 */
	public Object removeAttribute(String key);
	
}
