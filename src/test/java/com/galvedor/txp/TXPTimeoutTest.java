/*
 * Tests the timeouts a process applies once it is started. The helper registers the event monitor,
 * sets a local policy, associates node and sets the start timeout. Each test then waits for a
 * monitor event before checking node's calls.
 */
package com.galvedor.txp;

import static com.galvedor.txp.ITXPNode.State.OK;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TXPTimeoutTest {
	
	final TXPCoordinator coordinator = new TXPCoordinator();
	final Events events = new Events();
	final TestNode node = new TestNode("node");
	
	ITXProcess process(ITXPPolicy policy, long timeout) {
		coordinator.addMonitor(events.monitor);
		ITXProcess process = coordinator.newProcess();
		process.useLocalPolicy(policy);
		process.associate(node);
		process.setStartTimeout(timeout);
		return process;
	}
	
	@Test
	void processRollsItselfBackWhenItRunsOutOfTime() throws InterruptedException {
		// With no local policy and a 100 ms limit, the process signals node, then rolls back, so a
		// later commit fails.
		ITXProcess process = process(null, 100);
		assertTrue(events.await("onProcessCompleted"));
		assertEquals(List.of("begin", "processTimeout", "rollback"), node.calls);
		assertEquals(0, process.getRemainingTime());
		assertThrows(TXPRollbackException.class, process::commit);
	}
	
	@Test
	void processTimeoutContinuedStillCommits() throws InterruptedException {
		// With CONTINUE, node gets no processTimeout call, and ready and commit still work.
		ITXProcess process = process(Events.policy(ITXPPolicy.Action.CONTINUE), 50);
		assertTrue(events.await("onProcessTimeoutSignaledPolicyAction"));
		process.ready(node, OK);
		process.commit();
		assertEquals(List.of("begin", "commit"), node.calls);
	}
	
	@Test
	void onlyANodeThatDidNotVoteIsTimedOut() throws InterruptedException {
		TestNode voter = new TestNode("voter");
		voter.timeout = 50;
		node.timeout = 100;
		// Only the node limits of 50 and 100 ms are expected to fire; voter has voted, so it gets
		// no timeout call.
		ITXProcess process = process(Events.policy(ITXPPolicy.Action.SET_TIMED_OUT), TXPCoordinator.DEFAULT_TIMEOUT);
		process.associate(voter);
		process.ready(voter, OK);
		assertTrue(events.await("onNodeTimeoutSignaledPolicyAction"));
		assertEquals(List.of("begin", "timeout"), node.calls);
		assertEquals(List.of("begin"), voter.calls);
	}
	
}
