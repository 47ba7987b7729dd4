/*
 * Starts one SI-POP server in headless mode before all tests, then drives it over port 1110
 * through a small socket client that checks exact reply texts, CRLF line endings, octet counts and
 * the "." that ends multi-line answers. Each socket test logs in under its own user name, and the
 * password is always that name reversed. Other tests use ControlWindow, POPResponse and
 * RandomMailPool directly, checking the status label and log, dot-stuffing, and the content of
 * generated mailboxes. The port-conflict test depends on the server started here still holding the
 * port.
 */
package fr.tortenix.sipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the server as users do, then talks POP3 to it on port 1110. */
public class SIPOPTest {

	private static final String READY = "+OK SI-POP server ready.";

	/** A POP3 client on a plain socket; every line it reads must end in CRLF. */
	private static class Client implements AutoCloseable {
		/**
		 * The connection is opened in the field initializer, so constructing a Client throws at
		 * once if nothing listens on the port.
		 */
		final Socket socket = new Socket("localhost", 1110);
		final InputStream in;

		Client() throws IOException {
			// A ten-second read timeout makes a missing reply fail the test rather than hang it.
			socket.setSoTimeout(10000);
			in = socket.getInputStream();
		}

		/**
		 * Reads byte by byte and keeps the final '\n', so callers can check the CRLF and count
		 * octets; at end of stream it returns whatever was read, possibly an empty string.
		 */
		String rawLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c = in.read(); c != -1; c = in.read()) {
				line.write(c);
				if (c == '\n') break;
			}
			return line.toString(StandardCharsets.US_ASCII);
		}

		/**
		 * For example, "+OK \r\n" becomes "+OK ", and a line ending in a bare "\n" fails the
		 * assertion.
		 */
		String line() throws IOException {
			String line = rawLine();
			assertTrue("CRLF expected: " + line, line.endsWith("\r\n"));
			return line.substring(0, line.length() - 2);
		}

		String send(String command) throws IOException {
			socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
			return line();
		}

		/** The lines of a multi-line answer, up to the closing ".". */
		List<String> lines() throws IOException {
			List<String> lines = new ArrayList<String>();
			// Lines are returned as received, so a dot-stuffed line such as "..x" keeps both dots.
			for (String line = line(); !line.equals("."); line = line()) {
				lines.add(line);
			}
			return lines;
		}

		void closedByServer() throws IOException {
			// A read result of -1 means the server closed the connection.
			assertEquals(-1, in.read());
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * The password is the user name reversed, so "carol" logs in with "lorac".
	 */
	private static Client login(String user) throws IOException {
		Client c = new Client();
		assertEquals(READY, c.line());
		assertEquals("+OK Username is valid, go ahead with password.", c.send("USER " + user));
		assertEquals("+OK Mailbox locked and ready.",
				c.send("PASS " + new StringBuilder(user).reverse()));
		return c;
	}

	private static int[] stat(Client c) throws IOException {
		// A reply such as "+OK 9 4321" gives {9, 4321}.
		String[] stat = c.send("STAT").split(" ");
		assertEquals("+OK", stat[0]);
		return new int[] { Integer.parseInt(stat[1]), Integer.parseInt(stat[2]) };
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// A daemon thread, so the running server does not keep the JVM alive after the tests.
		Thread server = new Thread(() -> SIPOP.main(new String[] { "-headless" }));
		server.setDaemon(true);
		server.start();
		// Polls up to 300 times, 100 ms apart (about 30 seconds), until a connection succeeds; the
		// probe socket is closed at once.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", 1110)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server did not start");
	}

	@Test
	public void servesTwoClientsAtOnce() throws Exception {
		try (Client a = new Client(); Client b = new Client()) {
			assertEquals(READY, a.line());
			assertEquals(READY, b.line());
			// The two logins are interleaved, so both sessions are open on the server at the same
			// time; "bob" reversed is still "bob".
			assertEquals("+OK Username is valid, go ahead with password.", b.send("USER bob"));
			assertEquals("+OK Username is valid, go ahead with password.", a.send("USER alice"));
			assertEquals("+OK Mailbox locked and ready.", b.send("PASS bob"));
			assertEquals("+OK Mailbox locked and ready.", a.send("PASS ecila"));
		}
	}

	@Test
	public void startFailsWhilePortIsTaken() throws Exception {
		// The server started above holds port 1110.
		Thread headless = new Thread(() -> SIPOP.main(new String[] { "-headless" }));
		// A second headless start should end within 60 seconds because the port is already taken.
		headless.start();
		headless.join(60000);
		assertFalse(headless.isAlive());

		// The control window redirects System.out and System.err into its text area, so both are
		// saved here and restored in the finally block.
		PrintStream out = System.out, err = System.err;
		Thread windowed = new Thread(() -> SIPOP.main(new String[0]));
		try {
			windowed.start();
			windowed.join(60000);
			assertFalse(windowed.isAlive());
			// Looks for the window the failed start left open; disposing of it keeps it out of
			// later lookups.
			for (Frame f : Frame.getFrames()) {
				if (f instanceof ControlWindow && f.isDisplayable()) {
					ControlWindow w = (ControlWindow) f;
					assertEquals(" Failed ", w.lblStatus.getText());
					assertEquals(Color.RED, w.lblStatus.getBackground());
					assertTrue(w.textArea.getText().contains("Could not create server socket"));
					w.dispose();
					return;
				}
			}
			throw new AssertionError("no control window");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	public void controlWindowShowsStatusAndLog() {
		PrintStream out = System.out, err = System.err;
		ControlWindow w = new ControlWindow();
		try {
			assertEquals(" Starting ", w.lblStatus.getText());
			assertEquals(Color.YELLOW, w.lblStatus.getBackground());
			// Text printed to System.out shows up in the window's text area.
			System.out.println("Trying to load RSS");
			assertTrue(w.textArea.getText().contains("Trying to load RSS"));
			// Status 1 followed by status 3 must leave the label on "Ready" in green.
			w.setStatus(1);
			w.setStatus(3);
			assertEquals(" Ready ", w.lblStatus.getText());
			assertEquals(Color.GREEN, w.lblStatus.getBackground());
			assertEquals(Color.BLACK, w.lblStatus.getForeground());
		} finally {
			System.setOut(out);
			System.setErr(err);
			w.dispose();
		}
	}

	@Test
	public void loginAndItsErrors() throws Exception {
		try (Client c = new Client()) {
			assertEquals(READY, c.line());
			// Before USER, a PASS is refused, and STAT is not yet a known command.
			assertEquals("-ERR Must give USER command first.", c.send("PASS x"));
			assertEquals("-ERR USER command needs exactly one argument.", c.send("USER a b"));
			assertEquals("-ERR Unrecognized command.", c.send("STAT"));
			assertEquals("+OK Username is valid, go ahead with password.", c.send("USER alice"));
			assertEquals("-ERR Must give PASS command now.", c.send("USER bob"));
			assertEquals("-ERR PASS command needs exactly one argument.", c.send("PASS"));
			// Only the exact reverse is accepted: both "alice" and the truncated "ecil" fail, and
			// the session keeps waiting for PASS.
			assertEquals("-ERR Bad password.", c.send("PASS alice"));
			assertEquals("-ERR Bad password.", c.send("PASS ecil"));
			assertEquals("-ERR Unrecognized command.", c.send("STAT"));
			assertEquals("+OK Mailbox locked and ready.", c.send("PASS ecila"));
		}
		try (Client c = new Client()) {
			assertEquals(READY, c.line());
			// QUIT before authentication gets its own goodbye text, and the server then closes the
			// connection.
			assertEquals("+OK Goodbye, non-authentified user.", c.send("QUIT"));
			c.closedByServer();
		}
	}

	@Test
	public void readingAgrees() throws Exception {
		try (Client c = login("carol")) {
			int[] stat = stat(c);
			// Each generated mailbox holds 7 to 12 messages.
			assertTrue(stat[0] >= 7 && stat[0] <= 12);
			assertEquals("+OK " + stat[0] + " messages (" + stat[1] + " octets).", c.send("LIST"));
			List<String> list = c.lines();
			assertEquals(stat[0], list.size());
			int total = 0;
			for (int i = 1; i <= stat[0]; i++) {
				assertTrue(list.get(i - 1).startsWith(i + " "));
				// The reply to "LIST n" repeats line n of the full listing.
				assertEquals("+OK " + list.get(i - 1), c.send("LIST " + i));
				total += Integer.parseInt(list.get(i - 1).split(" ")[1]);
			}
			assertEquals(stat[1], total);

			String octets = list.get(0).split(" ")[1];
			assertEquals("+OK " + octets + " octets.", c.send("RETR 1"));
			List<String> retr = new ArrayList<String>();
			int received = 0;
			// Raw lines are used so the count includes each CRLF: "Subject: x\r\n" adds 12 octets.
			// The closing ".\r\n" is not counted.
			for (String raw = c.rawLine(); !raw.equals(".\r\n"); raw = c.rawLine()) {
				assertTrue("CRLF expected: " + raw, raw.endsWith("\r\n"));
				received += raw.length();
				retr.add(raw.substring(0, raw.length() - 2));
			}
			assertEquals(Integer.parseInt(octets), received);
			// The four headers come in this order, followed by the blank line at index 4.
			String[] names = { "Subject: ", "To: ", "From: ", "Date: " };
			for (int i = 0; i < names.length; i++) {
				assertTrue(retr.get(i).startsWith(names[i]));
			}
			assertEquals("", retr.get(4));

			// TOP 1 1 gives the four headers, the blank line and one body line, so six lines. The
			// status line still reports the whole message size.
			assertEquals("+OK " + octets + " octets.", c.send("TOP 1 1"));
			assertTrue(retr.size() > 6);
			assertEquals(retr.subList(0, 6), c.lines());
		}
	}

	@Test
	public void deleteAndReset() throws Exception {
		try (Client c = login("dave")) {
			int[] stat = stat(c);
			// The reply "+OK 2 size" puts the octet count at index 2.
			int octets = Integer.parseInt(c.send("LIST 2").split(" ")[2]);
			assertEquals("+OK Message deleted.", c.send("DELE 2"));
			// STAT no longer counts the deleted message or its octets.
			assertEquals("+OK " + (stat[0] - 1) + " " + (stat[1] - octets), c.send("STAT"));
			c.send("LIST");
			List<String> list = c.lines();
			assertEquals(stat[0] - 1, list.size());
			assertFalse(list.contains("2 " + octets));
			assertEquals("-ERR Already deleted.", c.send("DELE 2"));
			assertEquals("-ERR Already deleted.", c.send("RETR 2"));
			assertEquals("-ERR Already deleted.", c.send("LIST 2"));
			// RSET undeletes every message and reports the original totals.
			assertEquals("+OK Mailbox reset. It now has " + stat[0] + " messages (" + stat[1] + " octets).",
					c.send("RSET"));
			assertEquals("+OK 2 " + octets, c.send("LIST 2"));
			// Deletes every message; the replies are not checked.
			for (int i = 1; i <= stat[0]; i++) {
				c.send("DELE " + i);
			}
			// An empty listing still ends with ".".
			assertEquals("+OK 0 messages (0 octets).", c.send("LIST"));
			assertEquals(".", c.line());
		}
	}

	@Test
	public void commandErrorsAndQuit() throws Exception {
		try (Client c = login("erin")) {
			assertEquals("-ERR No such message.", c.send("RETR 99"));
			// Messages are numbered from 1, so 0 is no such message.
			assertEquals("-ERR No such message.", c.send("LIST 0"));
			assertEquals("-ERR No such message.", c.send("DELE 99"));
			assertEquals("-ERR Argument must be an integer.", c.send("RETR one"));
			assertEquals("-ERR Wrong number of arguments.", c.send("TOP 1"));
			assertEquals("-ERR Unrecognized command.", c.send("APOP erin"));
			// NOOP answers "+OK " with a trailing space and no text.
			assertEquals("+OK ", c.send("NOOP"));
			assertEquals("+OK Goodbye.", c.send("QUIT"));
			c.closedByServer();
		}
	}

	@Test
	public void linesStartingWithADotAreStuffed() {
		StringWriter sent = new StringWriter();
		POPResponse response = new POPOKResponse("2 lines.");
		// Dot-stuffing turns "." into ".." and ".NET" into "..NET". Output uses the system line
		// separator and ends with a lone "." line.
		response.addLines(new String[] { ".", ".NET" });
		response.print(new PrintWriter(sent));
		assertEquals(String.join(System.lineSeparator(), "+OK 2 lines.", "..", "..NET", ".", ""), sent.toString());
	}

	@Test
	public void mailPoolFromBundledFeed() {
		// The bundled feed has an item without a title and one without a
		// description, which RSS allows.
		RandomMailPool pool = new RandomMailPool();
		// Both mailboxes are drawn before the loop so they can be compared afterwards.
		Maildrop first = pool.randomMaildrop(), second = pool.randomMaildrop();
		// Enough mailboxes to draw every message of the feed.
		for (int i = 0; i < 20; i++) {
			// Every message must be plain ASCII, and every content line must be free of angle
			// brackets and at most 64 characters long.
			for (Map.Entry<Integer, Message> entry : pool.randomMaildrop()) {
				Message msg = entry.getValue();
				assertTrue(msg.toString().chars().allMatch(ch -> ch < 0x80));
				for (String line : msg.contents) {
					assertFalse(line, line.contains("<") || line.contains(">") || line.length() > 64);
				}
			}
		}
		Set<String> subjects = new HashSet<String>();
		int drawn = 0;
		for (Map.Entry<Integer, Message> entry : first) {
			drawn++;
			// The first header is used as the subject, so distinct subjects mean no message was
			// drawn twice.
			subjects.add(entry.getValue().headers[0].toString());
			entry.getValue().deleted = true;
		}
		// 7 to 12 distinct messages, all deleted in the first mailbox only.
		assertTrue(drawn >= 7 && drawn <= 12);
		assertEquals(drawn, subjects.size());
		// count() skips messages marked deleted, so it is zero after every message has been
		// marked.
		assertEquals(0, first.count());
		int others = 0;
		for (Map.Entry<Integer, Message> entry : second) {
			others++;
		}
		// For the second mailbox, iteration and count() must agree.
		assertEquals(others, second.count());
	}
}
