package com.galvedor.txp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * A unit of work of a TXPCoordinator, made only by TXPCoordinator.newProcess().
 * Its state changes are guarded by its own lock.
 * 
 * @see TXPCoordinator
 */
public class TXProcess implements ITXProcess {
	
	final TXPCoordinator coordinator;
	/**
	 * Association order is the order of commits and rollbacks.
	 */
	final Map<ITXPNode, ITXPNode.State> nodes = new LinkedHashMap<>();
	final List<ITXPNode> failingInCommit = new ArrayList<>();
	final List<ITXPNode> failingInRollback = new ArrayList<>();
	final List<ITXPPolicy.Action> policyActions = new ArrayList<>();
	final TXPManagementInfo info = new TXPManagementInfo(this);
	State state = State.CREATED;
	/**
	 * The pending process timeout; setStartTimeout replaces it and completion cancels it.
	 */
	TimerTask timer;
	boolean completing, commitAttempted, rollbackAttempted, completionPhaseEntered;
	
	private final ITXPid pid;
	private final Map<String, Object> attributes = new HashMap<>();
	private ITXPPolicy policy;
	private long timeout, started;
	private int branches;
	
	TXProcess(TXPCoordinator coordinator, ITXPid pid, long timeout) {
		this.coordinator = coordinator;
		this.pid = pid;
		setStartTimeout(timeout);
	}
	
	public void useLocalPolicy(ITXPPolicy policy) {
		this.policy = policy;
	}
	
	public ITXPPolicy getLocalPolicy() {
		return policy;
	}
	
	public ITXPid getPid() {
		return pid;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * begins the node on a branch of its own, refused once the process is marked rollback, 
	 * timed out, completing or completed; a node that begins FAILED is handled as a FAILED vote. 
	 * A node with a timeout is timed out when it has not voted by then.
	 */
	public synchronized void associate(ITXPNode node) {
		// Nodes are compared by equals, so the same node cannot join twice.
		if (nodes.containsKey(node) || completing || (state != State.CREATED && state != State.READY)) {
			throw new TXPNodeAssociationFailed("node cannot be associated with " + this + " in state " + state);
		}
		ITXPNode.State status;
		try {
			// Branch qualifiers count up as decimal text, "1", "2" and so on; a begin that throws
			// still uses up its number.
			status = node.begin(this, new TXPid(pid.getFormatID(), pid.getGlobalProcessID(), 
					Integer.toString(++branches).getBytes()));
		} catch (RuntimeException e) {
			throw new TXPNodeAssociationFailed(e);
		}
		// Put only once begin has answered, so a failing begin leaves no entry.
		nodes.put(node, status);
		coordinator.onNodeAssociated(this, node, status);
		if (node.getTimeout() > 0) {
			// This task is not cancelled at completion; the check below drops it then, and also
			// once the node voted or was disassociated (get gives null).
			coordinator.schedule(node.getTimeout(), () -> {
				synchronized (this) {
					ITXPNode.State vote = nodes.get(node);
					if (state != State.COMPLETED && (vote == ITXPNode.State.NONE || vote == ITXPNode.State.WORKING)) {
						timeout(node);
					}
				}
			});
		}
		// After the association event, so monitors see the node before its failed vote; with no
		// policy this marks rollback and refuses later associations.
		if (status == ITXPNode.State.FAILED) {
			coordinator.ready(this, node, status);
		}
	}
	
	/**
	 * sets the timeout and starts the clock again
	 */
	public synchronized void setStartTimeout(long initialTimeout) {
		timeout = initialTimeout;
		started = System.currentTimeMillis();
		// Only one process timeout is pending at a time.
		if (timer != null) {
			timer.cancel();
		}
		timer = coordinator.schedule(timeout, () -> coordinator.timedOut(this));
	}
	
	public long getRemainingTime() {
		// Never negative: started at 1000 with timeout 60000 and read at 61500, it gives 0.
		return Math.max(0, started + timeout - System.currentTimeMillis());
	}
	
	public State getState() {
		return state;
	}
	
	public void ready(ITXPNode node, ITXPNode.State status) {
		coordinator.ready(this, node, status);
	}
	
	/**
	 * reports the node timeout and applies the policy's action for it
	 */
	public synchronized void timeout(ITXPNode node) {
		coordinator.onNodeTimeoutSignaled(this, node);
		ITXPPolicy.Action action = coordinator.ask(this, p -> p.onNodeTimeoutSignaled(this, node));
		// A CONTINUE action throws back to the caller; for a node timer that ends in schedule.
		coordinator.apply(this, node, action, () -> coordinator.onNodeTimeoutSignaledPolicyAction(this, node, action));
	}
	
	public void commit() throws TXPException {
		coordinator.commit(this);
	}
	
	public void rollback() throws TXPException {
		coordinator.rollback(this);
	}
	
	public synchronized void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	public synchronized Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	public synchronized Object removeAttribute(String key) {
		return attributes.remove(key);
	}
	
	/**
	 * whether a node of this process is in one of the given states
	 */
	boolean has(ITXPNode.State... states) {
		return nodes.values().stream().anyMatch(Arrays.asList(states)::contains);
	}
	
	/**
	 * whether the node failed to commit or to roll back
	 */
	boolean failing(ITXPNode node) {
		return failingInCommit.contains(node) || failingInRollback.contains(node);
	}
	
	/**
	 * whether the process is marked rollback or timed out
	 */
	boolean markedRollback() {
		return state == State.ROLLBACK || state == State.TIMED_OUT;
	}
	
	/**
	 * whether the process was rolled back, by a caller, the policy or a timeout
	 */
	boolean rolledBack() {
		// Both outcomes end COMPLETED and rollbackAttempted tells them apart; a canceled commit
		// counts as rolled back.
		return state == State.COMPLETED && rollbackAttempted;
	}
	
	@Override
	public String toString() {
		return "process " + pid;
	}
	
}
