/*
 * JUnit tests that drive a TXPCoordinator with two test nodes and check node calls, process
 * states, thrown exceptions and the event names an Events monitor records. JUnit makes a fresh
 * instance for each test, so each test starts with a new coordinator, new nodes and an empty event
 * list. Policies come from Events.policy, which answers one action to every question, or are null
 * to get the coordinator's SET_ROLLBACK default.
 */
package com.galvedor.txp;

import static com.galvedor.txp.ITXPNode.State.*;
import static com.galvedor.txp.ITXPPolicy.Action.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TXPCoordinatorTest {
	
	final TXPCoordinator coordinator = new TXPCoordinator();
	final Events events = new Events();
	final TestNode node = new TestNode("node"), other = new TestNode("other");
	
	/**
	 * a process with both nodes associated, and the given local policy
	 */
	ITXProcess process(ITXPPolicy policy) {
		ITXProcess process = coordinator.newProcess();
		process.useLocalPolicy(policy);
		process.associate(node);
		process.associate(other);
		// The monitor is added after both associations, so events start with onMonitorAdded and
		// hold no creation or association events; later tests index the event list from that
		// start.
		coordinator.addMonitor(events.monitor);
		return process;
	}
	
	@Test
	void newProcessIsTold() {
		coordinator.addMonitor(events.monitor);
		ITXProcess process = coordinator.newProcess();
		assertEquals(ITXProcess.State.CREATED, process.getState());
		// The second newProcess adds more events, so only the first three are compared.
		assertNotEquals(process.getPid(), coordinator.newProcess().getPid());
		assertEquals(List.of("onMonitorAdded", "onProcessCreated", "onBeganProcess"), events.names().subList(0, 3));
	}
	
	@Test
	void associateBeginsABranch() {
		ITXProcess process = coordinator.newProcess();
		coordinator.addMonitor(events.monitor);
		process.associate(node);
		assertEquals(process.getPid().getFormatID(), node.branch.getFormatID());
		assertArrayEquals(process.getPid().getGlobalProcessID(), node.branch.getGlobalProcessID());
		assertNotEquals(process.getPid(), node.branch);
		assertEquals(List.of("onMonitorAdded", "onNodeAssociated"), events.names());
	}
	
	@Test
	void processIsReadyOnceEveryNodeVoted() {
		ITXProcess process = process(null);
		process.ready(node, OK);
		// other still holds the state its begin returned, so one vote is not enough for READY.
		assertEquals(ITXProcess.State.CREATED, process.getState());
		process.ready(other, READ_ONLY);
		assertEquals(ITXProcess.State.READY, process.getState());
		assertEquals(List.of("onMonitorAdded", "onNodeReady", "onNodeReady"), events.names());
	}
	
	@Test
	void commitCommitsAllButReadOnlyNodes() {
		ITXProcess process = process(null);
		process.ready(node, OK);
		process.ready(other, READ_ONLY);
		process.commit();
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertEquals(List.of("begin", "commit"), node.calls);
		// The READ_ONLY node is never called again.
		assertEquals(List.of("begin"), other.calls);
		assertEquals(List.of("onCommitInitiated", "onProcessCompleted"), events.names().subList(3, 5));
	}
	
	@Test
	void rollbackRollsBackEveryNodeEvenAFailingOne() {
		ITXProcess process = process(null);
		node.rollback = FAILED;
		process.rollback();
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertEquals(List.of("begin", "rollback"), node.calls);
		assertEquals(List.of("begin", "rollback"), other.calls);
		// node's failing rollback is reported, but other is still rolled back.
		assertEquals(List.of("onMonitorAdded", "onRollbackInitiated", "onNodeRollbackFailedPolicyAction", 
				"onProcessCompleted"), events.names());
	}
	
	@Test
	void attributes() {
		ITXProcess process = coordinator.newProcess();
		process.addAttribute("key", 1);
		assertEquals(1, process.getAttribute("key"));
		assertEquals(1, process.removeAttribute("key"));
		assertNull(process.getAttribute("key"));
	}
	
	@Test
	void addedAndRemovedMonitorsAreTold() {
		Events removed = new Events();
		coordinator.addMonitor(events.monitor);
		coordinator.addMonitor(removed.monitor);
		coordinator.removeMonitor(removed.monitor);
		coordinator.newProcess();
		assertEquals(List.of("onMonitorAdded", "onMonitorRemoved"), removed.names());
		assertEquals(List.of("onMonitorAdded", "onMonitorAdded", "onMonitorRemoved", "onProcessCreated", 
				"onBeganProcess"), events.names());
	}
	
	@Test
	void failedVoteWithoutPolicyMarksRollbackAndCommitRollsBack() {
		ITXProcess process = process(null);
		process.ready(node, FAILED);
		assertEquals(ITXProcess.State.ROLLBACK, process.getState());
		// Refused before recording, so no second onNodeReady appears.
		assertThrows(TXPRollbackException.class, () -> process.ready(other, OK));
		assertThrows(TXPRollbackException.class, process::commit);
		assertEquals(List.of("begin", "rollback"), other.calls);
		assertEquals(List.of("onMonitorAdded", "onNodeReady", "onNodeReadyFailedPolicyAction", "onRollbackInitiated", 
				"onProcessCompleted", "onCommitCanceled"), events.names());
		// The process is now rolled back, so the error is TXPRollbackException rather than
		// TXPConcurrentCompletionException.
		assertThrows(TXPRollbackException.class, process::commit);
	}
	
	@Test
	void failedVoteDisassociatesTheNode() {
		ITXProcess process = process(Events.policy(DISASSOCIATE_NODE));
		process.ready(node, FAILED);
		process.ready(other, OK);
		// With node gone, other's OK is the only vote left, so the process is READY.
		assertEquals(ITXProcess.State.READY, process.getState());
		process.commit();
		assertEquals(List.of("begin", "forget"), node.calls);
		assertEquals(List.of("begin", "commit"), other.calls);
	}
	
	@Test
	void failedVoteContinuesWithoutTheNodeAndThrowsBack() {
		ITXProcess process = process(Events.policy(CONTINUE));
		// CONTINUE drops node and then throws, and the process carries on with other.
		assertThrows(TXPException.class, () -> process.ready(node, FAILED));
		process.ready(other, OK);
		process.commit();
		assertEquals(List.of("begin", "forget"), node.calls);
		assertTrue(events.names().contains("onNodeDisassociated"));
	}
	
	@Test
	void failedVoteRollsBackTheRest() {
		ITXProcess process = process(Events.policy(ROLLBACK_REST));
		process.ready(node, FAILED);
		// ROLLBACK_REST completed the process inside ready by rolling other back.
		assertEquals(ITXProcess.State.COMPLETED, process.getState());
		assertEquals(List.of("begin", "recover", "forget"), node.calls);
		assertEquals(List.of("begin", "rollback"), other.calls);
		assertThrows(TXPRollbackException.class, () -> process.ready(other, OK));
		assertThrows(TXPRollbackException.class, process::commit);
	}
	
	@Test
	void failedVoteTimesTheNodeOut() {
		ITXProcess process = process(Events.policy(SET_TIMED_OUT));
		process.ready(node, FAILED);
		process.ready(other, OK);
		assertThrows(TXPRollbackException.class, process::commit);
		// node's TIMED_OUT vote turns the commit into a full rollback.
		assertEquals(List.of("begin", "timeout", "rollback"), node.calls);
	}
	
	@Test
	void ignoredFailedVoteCommitsWithoutTheNode() {
		ITXProcess process = process(Events.policy(IGNORE));
		process.ready(node, FAILED);
		process.ready(other, OK);
		assertEquals(ITXProcess.State.READY, process.getState());
		process.commit();
		// node's FAILED vote became UNABLE, so commit skips it.
		assertEquals(List.of("begin"), node.calls);
		assertEquals(List.of("begin", "commit"), other.calls);
	}
	
	@Test
	void commitWithANodeThatDidNotVoteRollsBack() {
		ITXProcess process = process(null);
		process.ready(node, OK);
		// other never voted, so commit rolls back and throws TXPNodesBusyException.
		assertThrows(TXPNodesBusyException.class, process::commit);
		assertEquals(List.of("begin", "rollback"), node.calls);
		// The events are onMonitorAdded, onNodeReady, onRollbackInitiated, onProcessCompleted,
		// then onCommitCanceled.
		assertEquals("onCommitCanceled", events.names().get(4));
	}
	
	@Test
	void completionIsRefusedOnceCompleted() {
		ITXProcess process = process(null);
		process.ready(node, OK);
		process.ready(other, OK);
		process.commit();
		assertThrows(TXPConcurrentCompletionException.class, process::commit);
		assertThrows(TXPConcurrentCompletionException.class, process::rollback);
		// Only the refused rollback is reported; the refused commit leaves no event.
		assertEquals("onRollbackCanceled", events.names().get(events.names().size() - 1));
	}
	
	@Test
	void failingCommitRollsBackOrCommitsTheRestAsThePolicySays() {
		ITXProcess process = process(null);
		node.commit = FAILED;
		process.ready(node, OK);
		process.ready(other, OK);
		assertThrows(TXPHeuristicMixedException.class, process::commit);
		// No policy gives SET_ROLLBACK, so after node's failed commit, other is rolled back.
		assertEquals(List.of("begin", "rollback"), other.calls);
		assertTrue(events.names().contains("onNodeCommitFailedPolicyAction"));
		
		// A second process reuses both nodes, so other.calls keeps the first run's entries. With
		// IGNORE, other is committed, and the outcome is still heuristic mixed.
		process = process(Events.policy(IGNORE));
		process.ready(node, OK);
		process.ready(other, OK);
		assertThrows(TXPHeuristicMixedException.class, process::commit);
		assertEquals(List.of("begin", "rollback", "begin", "commit"), other.calls);
	}
	
	@Test
	void associationIsRefused() {
		ITXProcess process = process(null);
		// node is already associated.
		assertThrows(TXPNodeAssociationFailed.class, () -> process.associate(node));
		TestNode faulty = new TestNode("faulty");
		faulty.beginFault = new IllegalStateException();
		// The exception begin threw is kept as the cause.
		assertSame(faulty.beginFault, assertThrows(TXPNodeAssociationFailed.class, () -> process.associate(faulty)).getCause());
		TestNode unstarted = new TestNode("unstarted");
		unstarted.begin = FAILED;
		process.associate(unstarted);
		// Beginning FAILED counts as a FAILED vote, and with no policy the process is marked
		// rollback.
		assertEquals(ITXProcess.State.ROLLBACK, process.getState());
		// Once the process is marked rollback, no node can join.
		assertThrows(TXPNodeAssociationFailed.class, () -> process.associate(new TestNode("late")));
	}
	
}
