package com.galvedor.txp;

/**
 * The ITXMonitor interface is implemented by the TXP Monitor that handles the 
 * ITXProcess. In addition, the ITXMonitor interface exposes the ITXProcess as well 
 * as its associated ITXPMonitor to all associated ITXPNodes, thereby enabling a uniform way 
 * of working with a single ITXProcess and its associated Monitor across multiple ITXPNodes
 *
 * @see ITXProcess
 * @see ITXPNode
 * @see ITXPCoordinator
 */
public interface ITXPMonitor {
	
	/**
	 * Inform the ITXPMonitor that a process was created
	 * @param process  The process that was created
	 */
	void onProcessCreated(ITXProcess process);
	
    /**
     * Returns a ITXPCoordinator that can be used to enable resource type transaction 
     * monitors to have a consistent view of the process 
     */
	ITXPCoordinator getCoordinator();
	
	/**
	 * Informed that a process monitor was added
	 * @param monitor   the added ITXPMonitor 
	 */
	void onMonitorAdded(ITXPMonitor monitor);
	
	/**
	 * Informed that a process monitor was removed
	 * @param monitor   the removed ITXPMonitor 
	 */
	void onMonitorRemoved(ITXPMonitor monitor);
	
	/**
	 * Informed that a process was begun
	 * @param process   the begun ITXProcess 
	 */
	void onBeganProcess(ITXProcess process);
	
    /**
     * Informed that a process node was associated with the process
     * @param process   the ITXProcess that was associated with the ITXPNode
     * @param node      the associated ITXPNode
     * @param status    the status set
     */
	void onNodeAssociated(ITXProcess process, ITXPNode node, ITXPNode.State status);
	
    /**
     * Informed that a process node was dissociated with the process
     * @param process   the ITXProcess that was dissociated from the ITXPNode
     * @param node      the dissociated ITXPNode
     */
	void onNodeDisassociated(ITXProcess process, ITXPNode node);
	
	/**
	 * Informed that a node of the process is ready
	 * @param process   the process the TXPNode is associated with
	 * @param node      the associated TXPNode
	 * @param status    the status set
	 */
	void onNodeReady(ITXProcess process, ITXPNode node, ITXPNode.State status);
	
    /**
     * A timeout was signaled for a node
     * @param process ITXProcess the node is associated with
     * @param node    ITXPNode that timed out
     */
	void onNodeTimeoutSignaled(ITXProcess process, ITXPNode node);
	
	/**
	 * A timeout was signaled for the process
	 * @param process   process that timed out
	 */
	void onProcessTimeoutSignaled(ITXProcess process);
	
    /**
     * Commit has been initiated
     * @param process ITXProcess that is beginning commit
     */
	void onCommitInitiated(ITXProcess process);
	
    /**
     * Commit has been aborted
     * @param process ITXProcess whose commit was canceled
     * @param e       the cause
     */
	void onCommitCanceled(ITXProcess process, TXPException e);
	
    /**
     * Rollback has been initiated
     * @param process ITXProcess that is beginning rollback
     */
	void onRollbackInitiated(ITXProcess process);
	
    /**
     * Rollback has been cancelled
     * @param process ITXProcess whose rollback was canceled
     * @param e       the cause
     */
	void onRollbackCanceled(ITXProcess process, TXPException e);
	
	/**
     * A policy action was applied after a node failed to become ready
     * @param node ITXPNode that failed
     */
	void onNodeReadyFailedPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action);
	
    /**
     * A policy action was applied after a node failed to commit
     * @param node ITXPNode that failed
     */
	void onNodeCommitFailedPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action);
	
    /**
     * A policy action was applied after a node failed to rollback
     * @param node ITXPNode that failed
     */
	void onNodeRollbackFailedPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action);
	
    /**
     * A policy action was applied after a node timeout was signaled
     * @param node ITXPNode that timed out
     */
	void onNodeTimeoutSignaledPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action);
	
    /**
     * A policy action was applied after a process timeout was signaled
     * @param process ITXProcess that timed out
     */
	void onProcessTimeoutSignaledPolicyAction(ITXProcess process, ITXPPolicy.Action action);
	
	/**
	 * The process has completed
	 * @param process   process that completed
	 */
	void onProcessCompleted(ITXProcess process);
	
}
