/*
 * Small replacement for the ksoap2 SOAP client (no registry here serves it), written from the
 * app's calls: the SOAP version constant and the envelope's received body.
 */
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER12 = 120;

	/** The body element of the last reply, or null while there is none. */
	public Object bodyIn;

	/** The app asks only for VER12, which is all this replacement writes. */
	public SoapEnvelope(int version)
	{
	}
}
