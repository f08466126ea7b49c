package com.galvedor.txp;

/**
 * The ITXPCoordinator interface is implemented by the TXP Monitor that handles the
 * ITXProcess. In addition, the ITXPCoordinator interface exposes the ITXProcess as well as its 
 * associated ITXPMonitor to all associated ITXPNodes, thereby enabling a uniform way of working 
 * with a single ITXProcess and its associated Monitor across multiple ITXPNodes
 * 
 * @see ITXProcess
 * @see ITXPNode
 */
public interface ITXPCoordinator extends ITXPMonitor {
	
    /**
     * start an transactional unit of work
     */
	ITXProcess newProcess();
	
	/**
	 * Informed that a node of a process is ready.
	 * @param process   the process the TXPNode is associated with
	 * @param node      the associated TXPNode
	 * @param status    the status set
	 */
	void ready(ITXProcess process, ITXPNode node, ITXPNode.State status);
	
	/**
     * commit a transactional unit of work
     */
	void commit(ITXProcess process) throws TXPException;
	
	/**
     * rollback a transactional unit of work
     */
	void rollback(ITXProcess process) throws TXPException;
	
	/**
	 * Because ITXPCoordinator extends ITXPMonitor, a coordinator is itself a monitor. ITXPMonitor
	 * declares onMonitorAdded as the notification that matches this call.
	 */
	void addMonitor(ITXPMonitor monitor);
	
	/**
	 * Counterpart of addMonitor. onMonitorRemoved is the matching notification.
	 */
	void removeMonitor(ITXPMonitor monitor);
    
}
