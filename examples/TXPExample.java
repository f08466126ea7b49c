/*
 * Moves each command-line amount from account A (100) to account B (0) in a two-phase process of
 * its own, printing each coordinator event through a proxy monitor, then the outcome and both
 * balances. An Account holds its change in pending until commit adds it to balance, drops it on
 * rollback, and votes FAILED when the change would leave it below 0. With no local policy, that
 * vote marks the process for rollback, so the commit that follows rolls both accounts back and
 * throws.
 */
import com.galvedor.txp.ITXPMonitor;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPCoordinator;
import com.galvedor.txp.TXPException;
import com.galvedor.txp.TXPid;
import java.lang.reflect.Proxy;

/**
 * Moves each amount given from account A to account B, in a process of its own:
 * java -cp target/classes examples/TXPExample.java 30 50 40 abc
 */
public class TXPExample {
	
	/**
	 * an account taking part in a process: it keeps its change until commit, 
	 * and votes FAILED when it would go below 0
	 */
	static class Account implements ITXPNode {
		
		final String name;
		long balance, pending;
		
		Account(String name, long balance) {
			this.name = name;
			this.balance = balance;
		}
		
		/**
		 * Stores the change and votes at once; with balance 20 and amount -40 the sum is -20, so
		 * the vote is FAILED.
		 */
		void change(ITXProcess process, long amount) {
			pending = amount;
			process.ready(this, balance + amount < 0 ? State.FAILED : State.OK);
		}
		
		public ITXPid getPid() { return new TXPid(1, name.getBytes(), new byte[0]); }
		public State getState() { return pending == 0 ? State.NONE : State.WORKING; }
		public boolean isIdempotent() { return false; }
		public long getTimeout() { return 0; }
		public State begin(ITXProcess process, ITXPid pid) { pending = 0; return State.WORKING; }
		public void forget(ITXProcess process) { pending = 0; }
		public void timeout(ITXProcess process) { }
		public void processTimeout(ITXProcess process) { }
		public boolean hasTimedOut() { return false; }
		public boolean hasProcessTimedOut() { return false; }
		public State commit(ITXProcess process) { balance += pending; pending = 0; return State.COMPLETED; }
		public State rollback(ITXProcess process) { pending = 0; return State.COMPLETED; }
		public State retry(ITXProcess process) { return State.FAILED; }
		public State undo(ITXProcess process) { return State.FAILED; }
		public State recover(ITXProcess process) { return rollback(process); }
	}
	
	public static void main(String[] args) {
		Account a = new Account("A", 100), b = new Account("B", 0);
		TXPCoordinator coordinator = new TXPCoordinator();
		coordinator.addMonitor((ITXPMonitor) Proxy.newProxyInstance(ITXPMonitor.class.getClassLoader(), 
				new Class<?>[] { ITXPMonitor.class }, (proxy, method, params) -> {
					System.out.println("  event " + method.getName());
					return null;
				}));
		for (String arg : args) {
			long amount;
			try {
				amount = Long.parseLong(arg);
			} catch (NumberFormatException e) {
				System.out.println(arg + ": not a number, skipped");
				continue;
			}
			ITXProcess process = coordinator.newProcess();
			String outcome = "committed";
			try {
				process.associate(a);
				process.associate(b);
				// B votes first. With arguments 30 50 40, A goes from 100 to 70 to 20. For 40, A's
				// vote sees 20 - 40 < 0, so the commit ends in a TXPRollbackException and A stays
				// 20, B 80.
				b.change(process, amount);
				a.change(process, -amount);
				process.commit();
			} catch (TXPException e) {
				outcome = e.getClass().getSimpleName() + ": " + e.getMessage();
			}
			System.out.println(amount + ": " + outcome + "; A = " + a.balance + ", B = " + b.balance);
		}
	}
	
}
