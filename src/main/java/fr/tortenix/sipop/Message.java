package fr.tortenix.sipop;

/** La classe qui représente un message. */
public class Message {
	/** Les entêtes du message. */
	public final Header[] headers;
	
	/** Le corps du message, peut-être vide. */
	public final String[] contents;
	
	/** Booléen pour indiquer si le message a été marqué effacé. */
	public boolean deleted = false;
	
	public Message(Header[] headers, String[] contents) {
		this.headers = headers;
		this.contents = contents;
	}
	
	/**
	 * The header and content arrays are shared with m, and the new message starts not deleted.
	 */
	public Message(Message m) {
		this(m.headers, m.contents);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Header h : headers) {
			sb.append(h).append("\r\n");
		}
		// The blank separator line is always written, even when the body is empty.
		sb.append("\r\n");
		for (String s : contents) {
			sb.append(s).append("\r\n");
		}
		return sb.toString();
	}
	
	/** Calcule la taille en octets du message.
	 * L'opération n'est pas optimisée.
	 * @return  la taille en octets.
	 */
	public int size() {
		// Counts chars of the CRLF-joined form. For example, a 4-char header and a 1-char body
		// line give 4+2+2+1+2 = 11.
		return toString().length();
	}
	
}
