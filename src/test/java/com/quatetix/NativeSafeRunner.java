/*
 * Robolectric loads each test's classes through its own instrumenting loader. Leaving the
 * com.quatetix.SWCrypto package out makes those classes come from the normal loader, shared by all
 * tests. The JVM lets a native library be bound to only one class loader, so the library loaded on
 * first use stays usable in every later test.
 */
package com.quatetix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads the JNI wrapper com.quatetix.SWCrypto with the normal class loader, once per JVM, as
 * Android loads libSWCrypto once per process; every other class lives in the sandbox.
 */
public class NativeSafeRunner extends RobolectricTestRunner {
	public NativeSafeRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.quatetix.SWCrypto").build();
	}
}
