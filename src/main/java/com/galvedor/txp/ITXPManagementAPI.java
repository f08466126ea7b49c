package com.galvedor.txp;

import java.util.List;

/**
 * Operations for inspecting and repairing processes after they complete, all keyed by ITXPid.
 * markFixed links a failed pid to the pid of the process that fixed it, which ITXPManagementInfo
 * reports through getFixingPid and getFixingProcessInfo. The retry methods take the info object
 * rather than a pid, so the caller passes the snapshot it last read.
 */
public interface ITXPManagementAPI {

    /**
     * @param pid the pid of the process
     * @return the management info of the process
     */
    public ITXPManagementInfo getManagementInfo(ITXPid pid);

    /**
     * Returns a list of all processes that completed but have not been fixed.
     * 
     * Each ITXPManagementInfo object returned by this method is associated with a particular 
     * process instance and provides an overview of the status of this process instance.
     * 
     * @return the completed processes that are not fixed
     */
    public List<ITXPManagementInfo> getUnfixedCompletedProcesses();

    /**
     * Retries the process described by the management info.
     * 
     * @param managementInfo the current management info of the process to retry
     */
    public void retry(ITXPManagementInfo managementInfo);

    /**
     * Retries all failed nodes in a process.
     * 
     * @param managementInfo the current management info of the failed process
     */
    public void retryAllFailed(ITXPManagementInfo managementInfo);

    /**
     * Retries a single failed node of a process.
     * 
     * @param managementInfo the current management info of the failed process
     * @param node the node of the managementInfo process to be retried
     */
    public void retrySingleNode(ITXPManagementInfo managementInfo, ITXPid node);

    /**
     * Marks a failed process as fixed.
     * 
     * @param failed pid of a failed process that is decided to mark as fixed
     * @param fixed pid of the fixing process for the failed one
     */
    public void markFixed(ITXPid failed, ITXPid fixed);

    /**
     * Marks a failed process as being fit for manual intervention only.
     * 
     * @param failed pid of a failed process that is decided to mark for manual intervention
     */
    public void markForManualFixOnly(ITXPid failed);

}
