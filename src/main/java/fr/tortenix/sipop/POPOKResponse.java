/*
 * Builds a response whose status line is the given text prefixed with "+OK ".
 */
package fr.tortenix.sipop;

public class POPOKResponse extends POPResponse {

	public POPOKResponse(String status) {
		super("+OK " + status);
	}
	
}
