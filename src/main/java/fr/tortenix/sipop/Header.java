package fr.tortenix.sipop;

/** La classe qui représente un entête de message, tel que « Subject: ... ». */
public class Header {
	/** Le nom de l'entête. */
	private final String name;
	
	/** La valeur de l'entête. */
	private final String value;
	
	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/** Renvoie la ligne d'entête, sans fin de ligne. */
	@Override
	public String toString() {
		// Name and value are joined by a colon and one space, with no CRLF.
		return name + ": " + value;
	}
}
