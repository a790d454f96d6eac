/*
 * Runs LaunchApp through JUnitCore, prints the stack trace of each failure, and exits with status
 * 0 on success or 1 otherwise, so the calling command can tell whether the launch worked.
 */
package com.quatetix;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app: `mvn -q test-compile exec:exec@run-app` runs this, which runs LaunchApp under
 * Robolectric and exits.
 */
public class LaunchMain {
	public static void main(String[] args) {
		Result r = new JUnitCore().run(LaunchApp.class);
		for (Failure f : r.getFailures()) {
			System.out.println("FAILURE: " + f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
