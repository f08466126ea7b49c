/*
 * Answers management questions about one process by reading that process's live fields, taking its
 * lock for the node lists and the success test. The fixing marks are plain fields that
 * TXPCoordinator's markFixed and markForManualFixOnly set.
 */
package com.galvedor.txp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The record a TXPCoordinator keeps of one of its processes, read from the process as it runs
 * 
 * @see TXPCoordinator#getManagementInfo(ITXPid)
 */
public class TXPManagementInfo implements ITXPManagementInfo {
	
	private final TXProcess process;
	boolean fixed, markedForManualFixing;
	ITXPid fixingPid;
	
	TXPManagementInfo(TXProcess process) {
		this.process = process;
	}
	
	public ITXPid getPid() {
		return process.getPid();
	}
	
	/**
	 * whether the process completed with no failing node
	 */
	public boolean hasSucceeded() {
		// A completed rollback with no failing node counts as succeeded too.
		synchronized (process) {
			return process.state == ITXProcess.State.COMPLETED 
					&& process.failingInCommit.isEmpty() && process.failingInRollback.isEmpty();
		}
	}
	
	public boolean isFixed() {
		return fixed;
	}
	
	public ITXPid getFixingPid() {
		return fixingPid;
	}
	
	public ITXPManagementInfo getFixingProcessInfo() {
		// Null until markFixed links a fixing process, whose info is then looked up through the
		// same coordinator.
		return fixingPid == null ? null : process.coordinator.getManagementInfo(fixingPid);
	}
	
	public boolean isMarkedForManualFixing() {
		return markedForManualFixing;
	}
	
	/**
	 * These flags are read without the process lock.
	 */
	public boolean wasCommitAttempted() {
		return process.commitAttempted;
	}
	
	public boolean wasRollbackAttempted() {
		return process.rollbackAttempted;
	}
	
	public boolean wasCompletionPhaseEntered() {
		return process.completionPhaseEntered;
	}
	
	public List<ITXPid> getNodes() {
		return pids(process.nodes.keySet());
	}
	
	public List<ITXPid> getFailingNodesInCommit() {
		return pids(process.failingInCommit);
	}
	
	public List<ITXPid> getFailingNodesInRollback() {
		return pids(process.failingInRollback);
	}
	
	public List<ITXPPolicy.Action> getPolicyActions() {
		synchronized (process) {
			// A copy, so the caller's list does not change as more policy decisions are made.
			return new ArrayList<>(process.policyActions);
		}
	}
	
	/**
	 * the nodes' pids, read under the process's lock
	 */
	private List<ITXPid> pids(Collection<ITXPNode> nodes) {
		synchronized (process) {
			return nodes.stream().map(ITXPNode::getPid).collect(Collectors.toList());
		}
	}
	
}
