package fr.tortenix.sipop;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class POPResponse {
	private final String status;
	private final List<String> lines;
	
	protected POPResponse(String status) {
		this.status = status;
		this.lines = new ArrayList<String>();
	}
	
	public void print(PrintWriter out) {
		out.println(status);
		if (lines.size() > 0) {
			for (String line : lines) {
				out.println(line);
			}
			out.println(".");
		}
	}
	
	public void addLine(Object line) {
		lines.add(line.toString());
	}
	
	public void addLines(Object[] lines, int limit) {
		for (int i = 0; i < lines.length && i < limit; i++) {
			addLine(lines[i]);
		}
	}
	
	public void addLines(Object[] lines) {
		addLines(lines, Integer.MAX_VALUE);
	}
}
