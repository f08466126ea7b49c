/*
 * Tests the coordinator's management view of finished processes. A helper drives a two-node
 * process into a mixed outcome, and the tests then inspect the recorded info, retry nodes in
 * several ways, and mark processes as fixed. One test also reads the node list while another
 * thread associates a node. The TestNode call logs show which node operations each retry path
 * made.
 */
package com.galvedor.txp;

import static com.galvedor.txp.ITXPNode.State.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TXPManagementTest {
	
	final TXPCoordinator coordinator = new TXPCoordinator();
	final TestNode other = new TestNode("other"), node = new TestNode("node");
	
	/**
	 * the info of a process whose last node failed to commit
	 */
	ITXPManagementInfo failedCommit() {
		// Both nodes vote OK, so commit reaches both of them; only node answers FAILED, which
		// leaves other committed and makes commit throw the mixed-outcome exception.
		ITXProcess process = coordinator.newProcess();
		process.associate(other);
		process.associate(node);
		process.ready(other, OK);
		process.ready(node, OK);
		node.commit = FAILED;
		assertThrows(TXPHeuristicMixedException.class, process::commit);
		return coordinator.getManagementInfo(process.getPid());
	}
	
	@Test
	void failedProcessIsFoundAndRetriedSingly() {
		ITXPManagementInfo info = failedCommit();
		assertEquals(List.of(info), coordinator.getUnfixedCompletedProcesses());
		assertEquals(List.of(other.pid, node.pid), info.getNodes());
		assertEquals(List.of(node.pid), info.getFailingNodesInCommit());
		assertEquals(List.of(ITXPPolicy.Action.SET_ROLLBACK), info.getPolicyActions());
		// Retrying other, which did commit, does not make the process succeed; only node's retry
		// result decides it.
		coordinator.retrySingleNode(info, other.pid);
		assertFalse(info.hasSucceeded());
		node.retry = FAILED;
		coordinator.retrySingleNode(info, node.pid);
		assertFalse(info.hasSucceeded());
		node.retry = OK;
		coordinator.retrySingleNode(info, node.pid);
		assertTrue(info.hasSucceeded());
		assertEquals(List.of(), coordinator.getUnfixedCompletedProcesses());
	}
	
	@Test
	void retryAllFailed() {
		ITXPManagementInfo info = failedCommit();
		coordinator.retryAllFailed(info);
		assertTrue(info.hasSucceeded());
		// other committed the first time, so a full retry leaves it untouched and only node gets a
		// retry call.
		assertEquals(List.of("begin", "commit"), other.calls);
		assertEquals(List.of("begin", "commit", "retry"), node.calls);
	}
	
	@Test
	void retryRepeatsTheOutcomeOnFailedOrIdempotentNodes() {
		ITXPManagementInfo info = failedCommit();
		node.commit = OK;
		coordinator.retry(info);
		assertTrue(info.hasSucceeded());
		assertEquals(List.of("begin", "commit"), other.calls);
		// Plain retry repeats the original outcome, commit, on the failed node instead of calling
		// retry.
		assertEquals(List.of("begin", "commit", "commit"), node.calls);
		other.idempotent = true;
		// Once the process has succeeded, a second retry makes no further call on other, even with
		// idempotent set.
		coordinator.retry(info);
		assertEquals(List.of("begin", "commit", "commit"), other.calls);
		
		ITXProcess process = coordinator.newProcess();
		process.associate(node);
		node.rollback = FAILED;
		process.rollback();
		info = coordinator.getManagementInfo(process.getPid());
		assertEquals(List.of(node.pid), info.getFailingNodesInRollback());
		node.rollback = OK;
		coordinator.retry(info);
		assertTrue(info.hasSucceeded());
		// Indices 3 to 5 skip the three calls node received in the first process, leaving begin,
		// rollback and the repeated rollback of the second one.
		assertEquals(List.of("begin", "rollback", "rollback"), node.calls.subList(3, 6));
	}
	
	@Test
	void markedProcesses() {
		ITXPManagementInfo info = failedCommit();
		ITXProcess fixing = coordinator.newProcess();
		coordinator.markForManualFixOnly(info.getPid());
		assertTrue(info.isMarkedForManualFixing());
		coordinator.markFixed(info.getPid(), fixing.getPid());
		assertSame(coordinator.getManagementInfo(fixing.getPid()), info.getFixingProcessInfo());
		assertEquals(List.of(), coordinator.getUnfixedCompletedProcesses());
		assertNull(coordinator.getManagementInfo(new TXPid(1, new byte[0], new byte[0])));
	}
	
	@Test
	void nodesAreReadWhileAnotherThreadAssociatesOne() {
		ITXProcess process = coordinator.newProcess();
		CountDownLatch associated = new CountDownLatch(1);
		// getPid is overridden so that, during this association, a second thread associates node,
		// and this call waits up to 200 ms for that to finish.
		process.associate(new TestNode("slow") {
			public ITXPid getPid() {
				new Thread(() -> { process.associate(node); associated.countDown(); }).start();
				try {
					associated.await(200, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				return pid;
			}
		});
		process.associate(other);
		assertEquals(2, coordinator.getManagementInfo(process.getPid()).getNodes().size());
	}
	
}
