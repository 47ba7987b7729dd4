package fr.tortenix.sipop;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/*
 * The main SIPOP class
 * It's the main thread, and creates the ServerSocket. Then it listens forever.
 */
public class SIPOP {

	private final static int PORT = 1110;

	public static void main(String[] args) {
		// Simple arg parsing
		boolean headless = GraphicsEnvironment.isHeadless();
		for (String arg : args) {
			if ("-headless".equals(arg)) {
				headless = true;
			}
		}
		// w stays null when headless, so every use must be guarded by !headless.
		final ControlWindow w;
		if (!headless) {
			w = new ControlWindow();
			w.setVisible(true);
		} else {
			w = null;
		}
		try {
			// Building the pool first means a total feed failure exits through the
			// RuntimeException handler before the port is bound.
			final RandomMailPool mailPool = new RandomMailPool();
			ServerSocket serverSocket;
			try {
				serverSocket = new ServerSocket(PORT);
			} catch (IOException e) {
				System.err.println("Could not create server socket: " + e);
				if (!headless) {
					w.setStatus(2);
				}
				return;
			}
			if (!headless) {
				w.setStatus(1);
			}
			while (true) {
				// Failed accepts are ignored and the loop keeps listening. Each client gets its
				// own thread, and all clients share mailPool.
				try {
					// Accept connection.
					Socket clientSocket = serverSocket.accept();
					// Set up client thread.
					POPConnection client = new POPConnection(clientSocket,
							mailPool);
					// Launch it.
					client.start();
				} catch (IOException e) {
					// We're robust... it must be a communication error.
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace(System.err);
			if (!headless) {
				w.setStatus(2);
			}
			// Giving up.
			return;
		}
	}

}
