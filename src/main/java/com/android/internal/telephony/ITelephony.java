package com.android.internal.telephony;

/**
 * The part of the phone's hidden telephony service that AntiSpamService calls. The platform's own
 * interface no longer declares endCall, so the app ships this declaration and casts to it.
 */
public interface ITelephony
{
	/**
	 * The test runner loads this declaration in place of the framework's, so the tests can count
	 * ended calls.
	 */
	boolean endCall();
}
