package com.lordetia.intouch;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for this app. android-all (the Android framework Robolectric runs) still
 * carries a few legacy org.apache.http classes (conn.ssl.*, conn.scheme.*, params.*), and
 * Robolectric's sandbox prefers android-all's copy of any class it holds. httpclient 4.5 then
 * fails with NoSuchFieldError: INSTANCE in SSLConnectionSocketFactory.&lt;clinit&gt;. Leaving
 * org.apache.http to the ordinary class path (where android-all comes last) gives httpclient's own
 * classes back. The replacement servers (package stubserver) stay outside the sandbox as well, so
 * they are started once per JVM and keep their state between tests.
 */
public class InTouchTestRunner extends RobolectricTestRunner {

    public InTouchTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // the replacement of the app's servers lives once per JVM, outside the sandbox
                .doNotAcquirePackage("stubserver")
                .build();
    }
}
