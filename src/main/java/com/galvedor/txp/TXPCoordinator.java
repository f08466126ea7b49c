/*
 * Creates processes, keeps them by pid, and drives each one through voting and then commit or
 * rollback, under that process's own lock. Nodes vote through ready. A FAILED vote, a failing
 * commit or rollback, and a timeout each ask the process's local policy, which defaults to
 * SET_ROLLBACK; the answer is recorded and then applied or used to steer the rest of the
 * completion. A shared daemon timer fires process and node timeouts, and every event is passed to
 * each added monitor in order.
 */
package com.galvedor.txp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The coordinator of TXProcesses by two-phase commit: it makes and keeps them, applies their 
 * policies' actions, and as the ITXPMonitor of each one hands every event on to its monitors. 
 * Its management API finds, retries and marks the processes that failed.
 * 
 * @see TXProcess
 * @see TXPManagementInfo
 */
public class TXPCoordinator implements ITXPCoordinator, ITXPManagementAPI {
	
	/**
	 * format id of the pids of this coordinator's processes
	 */
	public static final int FORMAT_ID = 0x545850;
	
	/**
	 * timeout of a new process, in milliseconds
	 */
	public static final long DEFAULT_TIMEOUT = 60000;
	
	/**
	 * Filled by newProcess and never emptied here, so completed processes stay findable for the
	 * management API.
	 */
	private final Map<ITXPid, TXProcess> processes = new ConcurrentHashMap<>();
	private final List<ITXPMonitor> monitors = new CopyOnWriteArrayList<>();
	/**
	 * One daemon thread serves every process and node timeout, so pending timeouts do not keep the
	 * JVM running.
	 */
	private final Timer timer = new Timer("TXPCoordinator", true);
	
	/**
	 * The pid's global id is a fresh random UUID, and the TXProcess constructor already starts its
	 * DEFAULT_TIMEOUT clock.
	 */
	public ITXProcess newProcess() {
		ITXPid pid = new TXPid(FORMAT_ID, UUID.randomUUID().toString().getBytes(), new byte[0]);
		TXProcess process = new TXProcess(this, pid, DEFAULT_TIMEOUT);
		processes.put(pid, process);
		onProcessCreated(process);
		onBeganProcess(process);
		return process;
	}
	
	/**
	 * records the vote; a FAILED one asks the policy and applies its action
	 */
	public void ready(ITXProcess process, ITXPNode node, ITXPNode.State status) {
		TXProcess p = (TXProcess) process;
		synchronized (p) {
			// A vote that comes after the process is marked rollback, timed out or rolled back is
			// refused before it is recorded, so it produces no onNodeReady.
			if (p.markedRollback() || p.rolledBack()) {
				throw new TXPRollbackException(p + " is marked rollback");
			}
			p.nodes.put(node, status);
			onNodeReady(p, node, status);
			if (status == ITXPNode.State.FAILED) {
				ITXPPolicy.Action action = ask(p, policy -> policy.onNodeReadyFailed(p, node));
				apply(p, node, action, () -> onNodeReadyFailedPolicyAction(p, node, action));
			}
			// Reached only when apply did not throw. READY needs every remaining vote to be OK,
			// READ_ONLY or UNABLE; with two nodes voting OK and then READ_ONLY, the process
			// becomes READY only on the second vote.
			if (p.state == ITXProcess.State.CREATED && p.nodes.values().stream().allMatch(
					EnumSet.of(ITXPNode.State.OK, ITXPNode.State.READ_ONLY, ITXPNode.State.UNABLE)::contains)) {
				p.state = ITXProcess.State.READY;
			}
		}
	}
	
	public void commit(ITXProcess process) throws TXPException {
		TXProcess p = (TXProcess) process;
		synchronized (p) {
			// Checked before the completed test, so a second commit on a rolled-back process
			// throws TXPRollbackException rather than the concurrent-completion exception.
			if (p.rolledBack()) {
				throw new TXPRollbackException(p + " was rolled back");
			}
			// The lock is reentrant, so only a call made from inside a running completion on the
			// same thread, such as one from a node or a monitor, can find completing true.
			if (p.completing || p.state == ITXProcess.State.COMPLETED) {
				throw new TXPConcurrentCompletionException(p + " is completing or completed");
			}
			p.commitAttempted = true;
			completing(p, () -> commitNodes(p));
		}
	}
	
	/**
	 * runs a completion of the process, refusing any other meanwhile
	 */
	private void completing(TXProcess p, Runnable completion) {
		p.completing = true;
		try {
			completion.run();
		} finally {
			p.completing = false;
		}
	}
	
	private void commitNodes(TXProcess p) {
		TXPException canceled = null;
		// A process that cannot commit is rolled back in full and completed first, so monitors
		// hear onProcessCompleted before onCommitCanceled. FAILED or TIMED_OUT votes mean
		// rollback; NONE or WORKING votes mean nodes are still busy.
		if (p.markedRollback() || p.has(ITXPNode.State.FAILED, ITXPNode.State.TIMED_OUT)) {
			canceled = new TXPRollbackException(p + " is marked rollback");
		} else if (p.has(ITXPNode.State.NONE, ITXPNode.State.WORKING)) {
			canceled = new TXPNodesBusyException(p + " has nodes that did not vote");
		}
		if (canceled != null) {
			rollbackNodes(p);
			onCommitCanceled(p, canceled);
			throw canceled;
		}
		p.completionPhaseEntered = true;
		onCommitInitiated(p);
		boolean rollbackRest = false;
		// Iterates over a copy, so node calls that change the process's nodes do not disturb the
		// loop.
		for (Map.Entry<ITXPNode, ITXPNode.State> entry : new ArrayList<>(p.nodes.entrySet())) {
			ITXPNode node = entry.getKey();
			if (entry.getValue() == ITXPNode.State.READ_ONLY || entry.getValue() == ITXPNode.State.UNABLE) {
				continue;
			}
			// A failed commit whose action is SET_ROLLBACK or ROLLBACK_REST, including the default
			// when there is no policy, makes each later node roll back while earlier nodes stay
			// committed. Any other action keeps committing. The action is only reported here and
			// is never passed to apply.
			if (rollbackRest) {
				node.rollback(p);
			} else if (failed(() -> node.commit(p))) {
				p.failingInCommit.add(node);
				ITXPPolicy.Action action = ask(p, policy -> policy.onNodeCommitFailed(p, node));
				rollbackRest = action == ITXPPolicy.Action.SET_ROLLBACK || action == ITXPPolicy.Action.ROLLBACK_REST;
				onNodeCommitFailedPolicyAction(p, node, action);
			}
		}
		// The process is completed before the throw, so it ends COMPLETED with its failing nodes
		// listed for the management API.
		complete(p);
		if (!p.failingInCommit.isEmpty()) {
			throw new TXPHeuristicMixedException(p + " has nodes that failed to commit");
		}
	}
	
	public void rollback(ITXProcess process) throws TXPException {
		TXProcess p = (TXProcess) process;
		synchronized (p) {
			// Unlike commit, a refused rollback is reported to monitors as onRollbackCanceled.
			if (p.completing || p.state == ITXProcess.State.COMPLETED) {
				TXPException e = new TXPConcurrentCompletionException(p + " is completing or completed");
				onRollbackCanceled(p, e);
				throw e;
			}
			completing(p, () -> rollbackNodes(p));
		}
	}
	
	private void rollbackNodes(TXProcess p) {
		p.rollbackAttempted = true;
		p.completionPhaseEntered = true;
		onRollbackInitiated(p);
		// Every node is rolled back, READ_ONLY and UNABLE nodes too. A failure is recorded and its
		// policy action reported, but it does not stop the loop.
		for (ITXPNode node : new ArrayList<>(p.nodes.keySet())) {
			if (failed(() -> node.rollback(p))) {
				p.failingInRollback.add(node);
				ITXPPolicy.Action action = ask(p, policy -> policy.onNodeRollbackFailed(p, node));
				onNodeRollbackFailedPolicyAction(p, node, action);
			}
		}
		complete(p);
	}
	
	private void complete(TXProcess p) {
		p.state = ITXProcess.State.COMPLETED;
		p.timer.cancel();
		onProcessCompleted(p);
	}
	
	/**
	 * handles a process that ran out of time before completion: unless its policy continues or 
	 * ignores it, its nodes are told and it is rolled back
	 */
	void timedOut(TXProcess p) {
		synchronized (p) {
			// The timer may already be running this task when the process completes on another
			// thread; the lock and this check make the task do nothing then.
			if (p.state == ITXProcess.State.COMPLETED) {
				return;
			}
			onProcessTimeoutSignaled(p);
			ITXPPolicy.Action action = ask(p, policy -> policy.onProcessTimeoutSignaled(p));
			onProcessTimeoutSignaledPolicyAction(p, action);
			// CONTINUE and IGNORE leave the process running. Any other action, including the
			// default SET_ROLLBACK, tells each node and rolls them all back, and complete then
			// replaces TIMED_OUT with COMPLETED.
			if (action != ITXPPolicy.Action.CONTINUE && action != ITXPPolicy.Action.IGNORE) {
				p.nodes.keySet().forEach(node -> node.processTimeout(p));
				p.state = ITXProcess.State.TIMED_OUT;
				rollbackNodes(p);
			}
		}
	}
	
	/**
	 * runs the task on the coordinator's timer after the delay; what it throws, such as a CONTINUE 
	 * thrown back or a node's fault, ends there and leaves the timer running
	 */
	TimerTask schedule(long delay, Runnable task) {
		TimerTask timerTask = new TimerTask() {
			public void run() {
				try {
					// An uncaught exception would end a java.util.Timer's thread and cancel that
					// timer for every process.
					task.run();
				} catch (RuntimeException e) {
					// nobody to throw it back to
				}
			}
		};
		timer.schedule(timerTask, delay);
		return timerTask;
	}
	
	/**
	 * whether a node's call failed: it answered FAILED or threw
	 */
	private static boolean failed(Supplier<ITXPNode.State> call) {
		try {
			return call.get() == ITXPNode.State.FAILED;
		} catch (RuntimeException e) {
			return true;
		}
	}
	
	/**
	 * the action of the process's policy, with none SET_ROLLBACK; recorded in the process's info
	 */
	ITXPPolicy.Action ask(TXProcess p, Function<ITXPPolicy, ITXPPolicy.Action> question) {
		ITXPPolicy policy = p.getLocalPolicy();
		// Each answer, including the default, is appended to policyActions, so there is one entry
		// per policy decision.
		ITXPPolicy.Action action = policy == null ? ITXPPolicy.Action.SET_ROLLBACK : question.apply(policy);
		p.policyActions.add(action);
		return action;
	}
	
	/**
	 * applies a policy action before completion, reports it, and throws a CONTINUE back to the caller
	 */
	void apply(TXProcess p, ITXPNode node, ITXPPolicy.Action action, Runnable report) {
		switch (action) {
		case SET_ROLLBACK:
			p.state = ITXProcess.State.ROLLBACK;
			break;
		// The node forgets the process and leaves the map, so it no longer counts toward READY,
		// commit or rollback.
		case DISASSOCIATE_NODE:
		case CONTINUE:
			disassociate(p, node);
			break;
		// The failing node is recovered and dropped, then every other node is rolled back and the
		// process is completed right here, so later votes and commits throw TXPRollbackException.
		case ROLLBACK_REST:
			node.recover(p);
			disassociate(p, node);
			rollbackNodes(p);
			break;
		case SET_TIMED_OUT:
			node.timeout(p);
			p.nodes.put(node, ITXPNode.State.TIMED_OUT);
			break;
		case IGNORE:
			// Acts only when the node's vote is FAILED; after a node timeout the vote is NONE or
			// WORKING, so nothing changes.
			p.nodes.replace(node, ITXPNode.State.FAILED, ITXPNode.State.UNABLE);
			break;
		}
		report.run();
		// Thrown after the state change and the report, so the caller finds the node already gone,
		// and ready skips its READY check.
		if (action == ITXPPolicy.Action.CONTINUE) {
			throw new TXPException("policy continues " + p + " without node " + node.getPid());
		}
	}
	
	private void disassociate(TXProcess p, ITXPNode node) {
		node.forget(p);
		p.nodes.remove(node);
		onNodeDisassociated(p, node);
	}
	
	public ITXPManagementInfo getManagementInfo(ITXPid pid) {
		TXProcess p = processes.get(pid);
		return p == null ? null : p.info;
	}
	
	/**
	 * Completed processes that still list a failing node and are not marked fixed; a clean
	 * rollback counts as succeeded and is left out.
	 */
	public List<ITXPManagementInfo> getUnfixedCompletedProcesses() {
		return processes.values().stream()
				.filter(p -> p.state == ITXProcess.State.COMPLETED && !p.info.hasSucceeded() && !p.info.isFixed())
				.map(p -> p.info).collect(Collectors.toList());
	}
	
	/**
	 * the process's outcome again for each node that failed or is idempotent
	 */
	public void retry(ITXPManagementInfo managementInfo) {
		TXProcess p = processes.get(managementInfo.getPid());
		// Idempotent nodes are retried even when they did not fail. A rolled-back process gets
		// rollback again and any other process gets commit; disassociated nodes are no longer in
		// the map and are not retried.
		retry(p, node -> node.isIdempotent() || p.failing(node), 
				node -> p.rolledBack() ? node.rollback(p) : node.commit(p));
	}
	
	public void retryAllFailed(ITXPManagementInfo managementInfo) {
		TXProcess p = processes.get(managementInfo.getPid());
		retry(p, p::failing, node -> node.retry(p));
	}
	
	public void retrySingleNode(ITXPManagementInfo managementInfo, ITXPid node) {
		TXProcess p = processes.get(managementInfo.getPid());
		retry(p, n -> p.failing(n) && node.equals(n.getPid()), n -> n.retry(p));
	}
	
	/**
	 * calls each chosen node of the process; one whose call does not fail leaves the failing lists
	 */
	private void retry(TXProcess p, Predicate<ITXPNode> chosen, Function<ITXPNode, ITXPNode.State> call) {
		synchronized (p) {
			for (ITXPNode node : p.nodes.keySet()) {
				if (chosen.test(node) && !failed(() -> call.apply(node))) {
					// Once both lists are empty, the process counts as succeeded and drops out of
					// getUnfixedCompletedProcesses.
					p.failingInCommit.remove(node);
					p.failingInRollback.remove(node);
				}
			}
		}
	}
	
	public void markFixed(ITXPid failed, ITXPid fixed) {
		TXPManagementInfo info = processes.get(failed).info;
		info.fixed = true;
		info.fixingPid = fixed;
	}
	
	public void markForManualFixOnly(ITXPid failed) {
		processes.get(failed).info.markedForManualFixing = true;
	}
	
	/**
	 * Added first, so the new monitor hears its own onMonitorAdded.
	 */
	public void addMonitor(ITXPMonitor monitor) {
		monitors.add(monitor);
		onMonitorAdded(monitor);
	}
	
	public void removeMonitor(ITXPMonitor monitor) {
		// Told before removal, so the removed monitor hears its own onMonitorRemoved.
		onMonitorRemoved(monitor);
		monitors.remove(monitor);
	}
	
	private void report(Consumer<ITXPMonitor> event) {
		// Monitors are called on the calling thread in the order they were added; one that throws
		// skips the rest, and the exception propagates out of report.
		monitors.forEach(event);
	}
	
	public ITXPCoordinator getCoordinator() {
		return this;
	}
	
	/**
	 * Each event method below passes its event to every monitor; TXProcess calls the ones for node
	 * association and node timeouts.
	 */
	public void onProcessCreated(ITXProcess process) {
		report(m -> m.onProcessCreated(process));
	}
	
	public void onMonitorAdded(ITXPMonitor monitor) {
		report(m -> m.onMonitorAdded(monitor));
	}
	
	public void onMonitorRemoved(ITXPMonitor monitor) {
		report(m -> m.onMonitorRemoved(monitor));
	}
	
	public void onBeganProcess(ITXProcess process) {
		report(m -> m.onBeganProcess(process));
	}
	
	public void onNodeAssociated(ITXProcess process, ITXPNode node, ITXPNode.State status) {
		report(m -> m.onNodeAssociated(process, node, status));
	}
	
	public void onNodeDisassociated(ITXProcess process, ITXPNode node) {
		report(m -> m.onNodeDisassociated(process, node));
	}
	
	public void onNodeReady(ITXProcess process, ITXPNode node, ITXPNode.State status) {
		report(m -> m.onNodeReady(process, node, status));
	}
	
	public void onNodeTimeoutSignaled(ITXProcess process, ITXPNode node) {
		report(m -> m.onNodeTimeoutSignaled(process, node));
	}
	
	public void onProcessTimeoutSignaled(ITXProcess process) {
		report(m -> m.onProcessTimeoutSignaled(process));
	}
	
	public void onCommitInitiated(ITXProcess process) {
		report(m -> m.onCommitInitiated(process));
	}
	
	public void onCommitCanceled(ITXProcess process, TXPException e) {
		report(m -> m.onCommitCanceled(process, e));
	}
	
	public void onRollbackInitiated(ITXProcess process) {
		report(m -> m.onRollbackInitiated(process));
	}
	
	public void onRollbackCanceled(ITXProcess process, TXPException e) {
		report(m -> m.onRollbackCanceled(process, e));
	}
	
	public void onNodeReadyFailedPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action) {
		report(m -> m.onNodeReadyFailedPolicyAction(process, node, action));
	}
	
	public void onNodeCommitFailedPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action) {
		report(m -> m.onNodeCommitFailedPolicyAction(process, node, action));
	}
	
	public void onNodeRollbackFailedPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action) {
		report(m -> m.onNodeRollbackFailedPolicyAction(process, node, action));
	}
	
	public void onNodeTimeoutSignaledPolicyAction(ITXProcess process, ITXPNode node, ITXPPolicy.Action action) {
		report(m -> m.onNodeTimeoutSignaledPolicyAction(process, node, action));
	}
	
	public void onProcessTimeoutSignaledPolicyAction(ITXProcess process, ITXPPolicy.Action action) {
		report(m -> m.onProcessTimeoutSignaledPolicyAction(process, action));
	}
	
	public void onProcessCompleted(ITXProcess process) {
		report(m -> m.onProcessCompleted(process));
	}
	
}
