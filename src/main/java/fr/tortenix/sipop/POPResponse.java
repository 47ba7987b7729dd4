/*
 * Holds one POP3 reply as a status line plus optional body lines, which print writes out in order;
 * a body, or a call to setMultiline, adds the terminating "." line.
 */
package fr.tortenix.sipop;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class POPResponse {
	private final String status;
	private final List<String> lines;
	// A multi-line response ends with "." even without lines.
	private boolean multiline = false;
	
	protected POPResponse(String status) {
		this.status = status;
		this.lines = new ArrayList<String>();
	}
	
	public void print(PrintWriter out) {
		out.println(status);
		if (multiline || lines.size() > 0) {
			for (String line : lines) {
				// Byte-stuffing (RFC 1939): a line starting with "." gets one more.
				out.println(line.startsWith(".") ? "." + line : line);
			}
			out.println(".");
		}
	}
	
	public void setMultiline() {
		multiline = true;
	}
	
	public void addLine(Object line) {
		lines.add(line.toString());
	}
	
	/**
	 * Copies at most limit items, converting each with toString; e.g. limit 2 on a five-line body
	 * keeps only the first two.
	 */
	public void addLines(Object[] lines, int limit) {
		for (int i = 0; i < lines.length && i < limit; i++) {
			addLine(lines[i]);
		}
	}
	
	public void addLines(Object[] lines) {
		addLines(lines, Integer.MAX_VALUE);
	}
}
