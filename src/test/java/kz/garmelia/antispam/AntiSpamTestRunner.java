/*
 * Runs each test in Robolectric's sandbox like the stock runner, changing only which loader
 * supplies one interface.
 */
package kz.garmelia.antispam;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads the app's own ITelephony, which declares endCall, instead of the framework's.
 */
public class AntiSpamTestRunner extends RobolectricTestRunner
{
	public AntiSpamTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// doNotAcquireClass leaves ITelephony to the parent class loader instead of the sandbox's
		// instrumenting loader, and every other setting is copied from super's configuration.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}
}
