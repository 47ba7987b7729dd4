package fr.tortenix.sipop;

/** Exception qui sera lancée si la connexion du client
 * se termine de manière abnormale.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = -2432186956518533129L;

	/**
	 * Its message is logged by run() as the reason the session ended.
	 */
	public ConnectionException(String msg) {
		super(msg);
	}
}
