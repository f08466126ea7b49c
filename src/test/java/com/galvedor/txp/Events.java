package com.galvedor.txp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A monitor of the tests, made with Proxy: records the name of each event, and waits for one
 */
class Events {
	
	private final List<String> names = new ArrayList<>();
	
	final ITXPMonitor monitor = (ITXPMonitor) Proxy.newProxyInstance(getClass().getClassLoader(), 
			new Class<?>[] { ITXPMonitor.class }, (proxy, method, args) -> {
				// Answered here because removeMonitor compares proxies with equals; a null answer
				// for a boolean would throw, and the call would be recorded as an event.
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				}
				synchronized (this) {
					names.add(method.getName());
					// Wakes await, which gives up this lock while it waits.
					notifyAll();
				}
				return null;
			});
	
	synchronized List<String> names() {
		return new ArrayList<>(names);
	}
	
	/**
	 * waits up to 5 seconds for the event, and tells whether it came
	 */
	synchronized boolean await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!names.contains(name) && System.currentTimeMillis() < end) {
			// Rechecks every 100 ms until the 5 seconds are over.
			wait(100);
		}
		return names.contains(name);
	}
	
	/**
	 * a policy, made with Proxy, that answers the action to every event
	 */
	static ITXPPolicy policy(ITXPPolicy.Action action) {
		return (ITXPPolicy) Proxy.newProxyInstance(Events.class.getClassLoader(), 
				new Class<?>[] { ITXPPolicy.class }, (proxy, method, args) -> action);
	}
	
}
