/*
 * Forwards a format string and its arguments unchanged to TextLog.o.
 */
package com.privofen.ncg2.ext;

class lg {
	public static void o( String format, Object ... args ) {
		TextLog.o( format, args );
	}
}
