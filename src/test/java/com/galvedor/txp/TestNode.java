/*
 * Provides a scripted node whose begin, commit, rollback and retry answers are set through its
 * fields. The remaining node methods return fixed values.
 */
package com.galvedor.txp;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tests: answers with the states it is given, and records the calls made on it
 */
class TestNode implements ITXPNode {
	
	/**
	 * Operation names in call order, compared by the tests with expected lists; getters and undo
	 * add nothing.
	 */
	final List<String> calls = new ArrayList<>();
	final ITXPid pid;
	/**
	 * A fresh node begins as WORKING and completes on commit, rollback and retry.
	 */
	State begin = State.WORKING, commit = State.COMPLETED, rollback = State.COMPLETED, retry = State.COMPLETED;
	RuntimeException beginFault;
	long timeout;
	boolean idempotent;
	ITXPid branch;
	
	TestNode(String name) {
		// The node name becomes the pid's bytes.
		pid = new TXPid(1, name.getBytes(), new byte[0]);
	}
	
	public ITXPid getPid() { return pid; }
	public State getState() { return State.NONE; }
	public boolean isIdempotent() { return idempotent; }
	public long getTimeout() { return timeout; }
	public boolean hasTimedOut() { return false; }
	public boolean hasProcessTimedOut() { return false; }
	public State undo(ITXProcess process) { return State.NONE; }
	
	public State begin(ITXProcess process, ITXPid pid) {
		calls.add("begin");
		if (beginFault != null) {
			// The call is recorded before the fault is thrown, so a failing begin still appears in
			// calls.
			throw beginFault;
		}
		// Keeps the pid the process passed to begin.
		branch = pid;
		return begin;
	}
	
	public void forget(ITXProcess process) { calls.add("forget"); }
	public void timeout(ITXProcess process) { calls.add("timeout"); }
	public void processTimeout(ITXProcess process) { calls.add("processTimeout"); }
	public State commit(ITXProcess process) { calls.add("commit"); return commit; }
	public State rollback(ITXProcess process) { calls.add("rollback"); return rollback; }
	public State retry(ITXProcess process) { calls.add("retry"); return retry; }
	public State recover(ITXProcess process) { calls.add("recover"); return State.COMPLETED; }
	
}
