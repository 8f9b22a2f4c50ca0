package com.sap.xsa.core.instancemanager.util;

/**
 * Gives growing wait times for polling: the first wait, then each one longer by the increment,
 * until the time since construction has passed the timeout. A negative timeout means no limit.
 */
public class RetryUtil {
	private final long deadline;
	private int nextWaitTime;
	private final int increment;

	/**
	 * @param timeoutMillis the time after which no more waits are given, negative for no limit
	 * @param firstWait the first wait in milliseconds
	 * @param increment what each later wait adds, in milliseconds
	 */
	public RetryUtil(int timeoutMillis, int firstWait, int increment) {
		this.deadline = timeoutMillis < 0 ? -1 : System.currentTimeMillis() + timeoutMillis;
		this.nextWaitTime = firstWait;
		this.increment = increment;
	}

	/**
	 * @return whether the timeout has passed
	 */
	public boolean isTimeoutExceeded() {
		return deadline >= 0 && System.currentTimeMillis() > deadline;
	}

	/**
	 * @return the next wait in milliseconds, or -1 once the timeout has passed
	 */
	public int getNextWaitTime() {
		if (isTimeoutExceeded()) {
			return -1;
		}
		int waitTime = nextWaitTime;
		nextWaitTime += increment;
		return waitTime;
	}
}
