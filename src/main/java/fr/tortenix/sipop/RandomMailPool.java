package fr.tortenix.sipop;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the first usable RSS feed once, turns each item into a message, and hands out copies of
 * those messages as random maildrops.
 */
public class RandomMailPool {

	private static final String[] firstNames = { "Yacine", "Niels", "Samuel",
			"Pierre", "Yong", "Ali", "Remy", "Antoine", "Florent", "Eric",
			"Aurelien", "Marie", "Alice", "Elisabeth", "Sophie", "Emilie",
			"Rachida", "Ruth", "Yin", "Karen", "Carole", "Lola" };

	private static final String[] lastNames = { "Petit", "Durand", "Leroy",
			"Garcia", "Martin", "Bernard", "Smith", "Fournier", "Morel",
			"Dubois", "Lopez", "Nguyen", "Adam", "Leclerc", "Dubreuil",
			"Montfort", "Kauffmann", "Abdallah", "Klein" };

	private static final String[] domains = { "example.org", "example.com",
			"example.net" };

	private static final String[] rssURI = {
			"http://www.lemonde.fr/rss/une.xml",
			"http://rss.cnn.com/rss/edition.rss",
			"http://rss.slashdot.org/Slashdot/slashdot",
			// A file bundled with this application, used as a last resort.
			"/fr/tortenix/sipop/sample.rss" };

	private static final Random random = new Random();

	private List<Message> messagePool = new ArrayList<Message>();

	/**
	 * Locale.US keeps day and month names in English whatever the host locale is. SimpleDateFormat
	 * is not thread-safe and this instance is shared, so it is only used from the constructor.
	 */
	private static final SimpleDateFormat RFC2822DATEFORMAT = new SimpleDateFormat(
			"EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);

	private static final int TIMEOUT = 4000; // Timeout for feed download in ms

	/*
	 * Download an RSS feed, and convert it to a pool of random e-mails.
	 */
	public RandomMailPool() {
		DocumentBuilder docBuilder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Feeds come from the network: never resolve external entities
			// or DTDs.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			System.err.println("XML/RSS: unable to create a DocumentBuilder.");
			System.err.println(e);
			throw new RuntimeException("Unable to create a DocumentBuilder");
		}

		// So that we use the system's proxy information, if set.
		// No effect if the standard proxy environment variables are not set.
		System.setProperty("java.net.useSystemProxies", "true");

		Document doc = null;
		for (String uri : rssURI) {
			// try to get this one.
			System.out.println("Trying to load RSS from: " + uri);
			try {
				InputStream is;
				if (uri.startsWith("http://")) {
					URL url = new URL(uri);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					is = conn.getInputStream();
					// usingProxy is asked after getInputStream, once the connection has actually
					// been opened.
					if (conn.usingProxy()) {
						// Inform the user
						String proxy = System.getProperty("http.proxyHost");
						String proxyPort = System.getProperty("http.proxyPort");
						if (proxy != null) {
							System.out.println("Using proxy "
									+ proxy
									+ ((proxyPort != null) ? ":" + proxyPort
											: ""));
						}
					}
				} else {
					is = getClass().getResourceAsStream(uri);
				}
				doc = docBuilder.parse(is);
				System.out.println("Success.");
				// Later sources are never tried once one parses.
				break;
			} catch (SAXException e) {
				System.err.print("XML/RSS: unable to parse feed. >> ");
				System.err.println(e);
			} catch (MalformedURLException e) {
				System.err.print("XML/RSS: bad URL. >> ");
				System.err.println(e);
			} catch (IOException e) {
				System.err.print("XML/RSS: I/O error. >> ");
				System.err.println(e);
			}
		}
		// Every source failed. The caller treats this RuntimeException as fatal.
		if (doc == null) {
			System.err.println("Could not find a suitable RSS feed.");
			throw new RuntimeException("Could not find a suitable RSS feed");
		}

		// We have the document now. Let's parse it.
		Element rssElt = doc.getDocumentElement();
		// This matches item elements at any depth, in document order.
		NodeList items = rssElt.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& "item".equals(node.getNodeName())) {
				Element item = (Element) node;
				// RSS allows an item without title or without description.
				String subject = "";
				String contents = "";
				// Iterate over item children, and look for title and
				// description.
				for (Node child = item.getFirstChild(); child != null; child = child
						.getNextSibling()) {
					// If an item has several title or description children, the last one wins.
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						if ("title".equals(child.getNodeName())) {
							subject = child.getTextContent();
						}
						if ("description".equals(child.getNodeName())) {
							contents = child.getTextContent();
						}
					}
				}

				// Generate a random date and time for the messages, in the
				// past only.
				// Basically, add -rand(86400) seconds (up to a day before) to
				// now.
				Calendar cal = Calendar.getInstance();
				// nextInt(86400) gives 0 to 86399, so the date is between now and just under a day
				// ago, never in the future.
				cal.add(Calendar.SECOND, -random.nextInt(60 * 60 * 24));
				Header[] headers = new Header[] {
						new Header("Subject", removeAccents(subject)),
						new Header("To", randomName()),
						new Header("From", randomName()),
						new Header("Date", RFC2822DATEFORMAT.format(cal
								.getTime())) };
				messagePool.add(new Message(headers, htmlToRFC822(contents)));
			}
		}
		System.out.println(messagePool.size() + " e-mails in message pool.");
	}

	/*
	 * Hacky tag removal, followed by word wrapping. Text inside tags is
	 * dropped.
	 */
	private static String[] htmlToRFC822(String html) {
		// Everything from a '<' to the next '>' is dropped, so an unclosed '<' drops the rest of
		// the text. A lone '>' is dropped too. Entities are kept as written.
		StringBuffer text = new StringBuffer();
		int mode = 0; // 0 == text, 1 == tag
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			if (c == '<') {
				mode = 1;
			} else if (c == '>') {
				mode = 0;
			} else if (mode == 0) {
				text.append(removeAccents(c));
			}
		}
		// A final space, so that the last word is wrapped too.
		text.append(' ');
		// Word wrap at 64 columns max.
		StringBuffer currentLine = new StringBuffer();
		StringBuffer currentWord = new StringBuffer();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Of course, we've stripped out all 8-bits chars earlier, but let's
			// handle Unicode correctly.
			boolean validChar = (c >= 0x20 && c <= 0x80) || (c == '\n');
			if (validChar) {
				if (c == ' ' || c == '\n') {
					// The limit is 65 because currentLine carries a leading space that trim()
					// removes. For example, 60 chars plus a space plus a 3-char word gives 65 with
					// the leading space, so the line fits at 64. A word longer than 64 is never
					// split.
					if (currentLine.length() + 1 + currentWord.length() <= 65) {
						currentLine.append(' ').append(currentWord);
					} else {
						lines.add(currentLine.toString().trim());
						if (c == '\n') {
							// Add it separately.
							lines.add(currentWord.toString());
							currentLine = new StringBuffer();
						} else {
							currentLine = new StringBuffer(" ").append(currentWord);
						}
					}
					currentWord = new StringBuffer();
				} else {
					currentWord.append(c);
				}
			}
		}
		// Add whatever is left.
		currentLine.append(' ').append(currentWord);
		// At least one line is always returned, and it is empty when the input has no text.
		lines.add(currentLine.toString().trim());
		return lines.toArray(new String[0]);
	}

	private static String randomElement(String[] array) {
		// array must not be empty, or nextInt throws.
		return array[random.nextInt(array.length)];
	}

	private static String randomName() {
		String first = randomElement(firstNames);
		String last = randomElement(lastNames);
		return first + " " + last + " <" + first + "." + last + "@"
				+ randomElement(domains) + ">";
	}

	/*
	 * Generates a random maildrop: it selects from 7 to 12 messages, randomly.
	 */
	public synchronized Maildrop randomMaildrop() {
		Maildrop maildrop = new Maildrop();
		// The size is 7 to 12 inclusive.
		int size = 7 + random.nextInt(6);
		// Drawing from a copy and removing each pick means a message appears at most once per
		// maildrop. A smaller pool gives a smaller maildrop.
		List<Message> availableMessages = new LinkedList<Message>(messagePool);
		for (int i = 0; i < size; i++) {
			if (availableMessages.size() == 0) {
				// We've exhausted the random pool.
				break;
			}
			int idx = random.nextInt(availableMessages.size());
			// Messages are mutable, so we need to clone them. Copy
			// constructor.
			maildrop.dropMessage(new Message(availableMessages.get(idx)));
			availableMessages.remove(idx);
		}
		return maildrop;
	}

	/*
	 * Protect from shitty ISO-8859-1 encodings in the RSS feeds...
	 */
	private static String removeAccents(char c) {
		switch (c) {
		case '\u00e0':
		case '\u00e1':
		case '\u00e2':
		case '\u00e4':
			return "a";
		case '\u00e8':
		case '\u00e9':
		case '\u00ea':
		case '\u00eb':
			return "e";
		case '\u00ec':
		case '\u00ed':
		case '\u00ee':
		case '\u00ef':
			return "i";
		case '\u00f2':
		case '\u00f3':
		case '\u00f4':
		case '\u00f6':
			return "o";
		case '\u00f9':
		case '\u00fa':
		case '\u00fb':
		case '\u00fc':
			return "u";
		case '\u00c0':
		case '\u00c1':
		case '\u00c2':
		case '\u00c4':
			return "A";
		case '\u00c8':
		case '\u00c9':
		case '\u00ca':
		case '\u00cb':
			return "E";
		case '\u00cc':
		case '\u00cd':
		case '\u00ce':
		case '\u00cf':
			return "I";
		case '\u00d2':
		case '\u00d3':
		case '\u00d4':
		case '\u00d6':
			return "O";
		case '\u00d9':
		case '\u00da':
		case '\u00db':
		case '\u00dc':
			return "U";
		case '\u00e7':
			return "c";
		case '\u00c7':
			return "C";
		case '\u00ff':
			return "y";
		case '\u0178':
			return "Y";
		case '\u00ab':
		case '\u00bb':
			return "\"";
		case '\u0153':
			return "oe";
		case '\u0152':
			return "OE";
		case '\u2014':
			return "--";
		default:
			if (c >= 0x20 && c <= 0x7f) {
				return Character.toString(c);
			} else if (Character.isWhitespace(c)) {
				return " ";
			} else {
				// Last resort
				return ".";
			}
		}
	}

	private static String removeAccents(String s) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			res.append(removeAccents(s.charAt(i)));
		}
		return res.toString();
	}
}
