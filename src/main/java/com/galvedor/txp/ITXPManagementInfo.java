package com.galvedor.txp;

import java.util.List;

/**
 * Read-only view of one process: only getters are declared, so marking a process fixed or for
 * manual fixing goes through ITXPManagementAPI. getFixingProcessInfo returns this same type, so
 * fixing links can be followed across a chain of processes. Commit and rollback failures are
 * listed separately, since a node may fail in either phase.
 */
public interface ITXPManagementInfo {

    /**
     * @return pid of the original transaction
     * @see ITXPManagementAPI#getManagementInfo(ITXPid)
     */
    public ITXPid getPid();

    /**
     * Whether or not the process has succeeded
     */
    public boolean hasSucceeded();

    /**
     * Whether or not the process has been marked as fixed.
     */
    public boolean isFixed();

    /**
     * @return the pid of the fixing process
     */
    public ITXPid getFixingPid();

    /**
     * @return a ProcessInfo for the fixing transaction
     * @see ITXPManagementInfo#getFixingPid()
     */
    public ITXPManagementInfo getFixingProcessInfo();

    /**
     * Whether the process has been marked for manual intervention.
     */
    public boolean isMarkedForManualFixing();

    /**
     * Did the coordinator attempt to commit the transaction.
     */
    public boolean wasCommitAttempted();

    /**
     * Did the coordinator attempt to rollback the transaction.
     */
    public boolean wasRollbackAttempted();

    /**
     * Did the process enter the completion phase of the coordinate process.
     */
    public boolean wasCompletionPhaseEntered();

    /**
     * Get a list of PIDs of participating TXPNode in a transaction.
     * 
     * @return a list of TXPNode PIDs of the process.
     */
    public List<ITXPid> getNodes();

    /**
     * Get a list of PIDs of TXPNode that failed to commit the transaction.
     * 
     * @return a list of TXPNode PIDs that failed in commit.
     */
    public List<ITXPid> getFailingNodesInCommit();

    /**
     * Get a list of PIDs of TXPNode that failed to rollback the transaction.
     * 
     * @return a list of TXPNode PIDs that failed in rollback.
     */
    public List<ITXPid> getFailingNodesInRollback();

    /**
     * Get a list of TXP policy actions on the failing node.
     * 
     * @return a list of ITXPPolicy.Action on the failing node.
     */
    public List<ITXPPolicy.Action> getPolicyActions();

}
