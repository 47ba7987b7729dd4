/*
 * Builds a response whose status line is the given text prefixed with "-ERR ".
 */
package fr.tortenix.sipop;

public class POPErrResponse extends POPResponse {
	public POPErrResponse(String status) {
		super("-ERR " + status);
	}
}
