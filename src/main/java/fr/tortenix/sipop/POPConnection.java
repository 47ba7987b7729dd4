package fr.tortenix.sipop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/** La classe qui représente une connexion d'un client.
 * Contient le {@link #run()} method.
 */
public class POPConnection extends Thread {
	/** La valeur pour la réponse -ERR. */
	private static final String MSG_UNRECOGNIZED_COMMAND = "Unrecognized command.";
	
	/** La connexion dont on a fait {@link ServerSocket.accept()}. */
	private final Socket socket;
	
	/** PrintWriter pour écrire dans la connexion. */
	private final PrintWriter out;
	
	/** BufferedReader pour lire la connexion. */
	private final BufferedReader in;
	
	/** Le username de l'utilisateur, ou null si pas encore USER-ed. */
	private String username = null;
	
	private Maildrop maildrop = null;
	
	private final RandomMailPool mailPool;
	
	/** Le nombre actuel des connexions. */
	private static int connectionCount = 0;
	
	/** Le sémaphore pour synchroniser connectionCount. */
	private static Semaphore ccMutex = new Semaphore(1);
	
	/** Construit le POPConnection, avec le flux d'entrée et le flux de sortie.
	 * 
	 * @param socket  une socket TCP
	 * @param mailPool   le générateur aléatoire de boîtes aux lettres
	 * @throws IOException  break: le flux ne s'ouvre pas
	 */
	public POPConnection(Socket socket, RandomMailPool mailPool) throws IOException {
		this.socket = socket;
		this.mailPool = mailPool;
		InputStream nativeIn = socket.getInputStream();
		OutputStream nativeOut = socket.getOutputStream();
		// This sets a JVM-wide property on each connection. The println override below writes CRLF
		// regardless.
		System.setProperty("line.separator", "\r\n");
		this.in = new BufferedReader(new InputStreamReader(nativeIn));
		// Autoflush is on, and println flushes after each CRLF, so every reply leaves immediately.
		this.out = new PrintWriter(nativeOut, true) {
			// Depuis Java 9, println() ignore line.separator : POP3 exige CRLF.
			@Override
			public void println() {
				print("\r\n");
				flush();
			}
		};
	}
	
	/** Imprime la réponse +OK. */
	private void responseOK(String message) {
		out.println("+OK " + message);
	}
	
	/** Imprime la réponse -ERR. */
	private void responseERR(String message) {
		out.println("-ERR " + message);
	}
	
	/** Lis la ligne reçue et la convertit en une commande utilisateur.
	 * Sera bloqué jusqu'à avoir reçu une ligne.
	 * 
	 * @return  une commande d'un utilisateur
	 * @throws ConnectionException  break: le client a fermé le flux de réception
	 * ou une erreur d'entrée-sortie s'est produite
	 */
	private UserCommand readCommand() throws ConnectionException {
		UserCommand res = null;
		do {
			try {
				String cmd = in.readLine();
				// readLine returns null at end of stream, meaning the client closed its side.
				if (cmd == null)
					throw new ConnectionException("Client closed connection");
				res = new UserCommand(cmd);
			} catch (IOException e) {
				System.err.println("Error while reading command: " + e);
				throw new ConnectionException("IO error: " + e.getClass() + ", " + e.getMessage());
			}
		} while (res == null) ;
		return res;
	}
	
	@Override
	public void run() {
		String abnormalTermination = null;
		// The count goes up before the greeting and down after the socket closes, so it counts
		// live sessions.
		System.out.println("+ from " + socket.getInetAddress() + ": count=" 
				+ startOfConnection());
		
		responseOK("SI-POP server ready.");
		
		try {
			if (authorization()) {
				transaction();
			} else {
				// QUIT during authorization ends the session without fetching a maildrop.
				responseOK("Goodbye, non-authentified user.");
			}
		} catch (ConnectionException e) {
			// The client gets no reply here; the message is only logged below.
			abnormalTermination = e.getMessage();
		} catch (Exception e) {
			// Capture de toute autre erreur du serveur
			responseERR("The server crashed unexpectedly. This is a bug, please report it (" + e + ").");
			// Any other failure sends one -ERR line, then the stack trace is logged.
			System.err.println("*** Crash: " + socket.getRemoteSocketAddress());
			e.printStackTrace(System.err);
		}
		
		// Closing runs on every path, including crashes, before the count is decremented.
		try {
			in.close();
			out.close();
			socket.close();
		} catch(IOException e) {
			System.err.println("Exception while closing streams or socket: "+e);
		}
		System.out.println("- from " + socket.getInetAddress()
				+ ": count=" + endOfConnection() + (
						abnormalTermination == null ? " (QUIT)" 
								: " (" + abnormalTermination + ")"));
	}
	
	/** Contrôle la correspondance de la password avec le {@link #username username} :
	 * le mot de passe doit être le username écrit à l'envers.
	 * 
	 * @param password  le mot de passe
	 * @return  correspond (true) ou non (false) à {@link #username username}
	 */
	private boolean checkPassword(String password) {
		// Checking length first keeps charAt in range. For example, user "abc" requires password
		// "cba".
		if (username.length() != password.length()) return false;
		for (int i = 0; i < username.length(); i++) {
			if (username.charAt(i) != password.charAt(password.length()-i-1)) return false;
		}
		return true;
	}
	
	/** Phase d'autorisation. On valide ou non le couple &langle;username, password&rangle;.
	 * 
	 * @return  si l'autorisation a réussi ou échoué.
	 * @throws ConnectionException  break: la connexion en a terminé de manière anormale.
	 */
	private boolean authorization() throws ConnectionException {
		AuthorizationState state = AuthorizationState.WAIT_USER;
		while (true) {
			UserCommand command = readCommand();
			switch (state) {
			case WAIT_USER:
				if (command.is("USER")) {
					// strArgs must hold exactly one element; otherwise the state stays WAIT_USER.
					if (command.strArgs.length == 1) {
						// parfait
						username = command.strArgs[0];
						responseOK("Username is valid, go ahead with password.");
						state = AuthorizationState.WAIT_PASS;
					} else {
						responseERR("USER command needs exactly one argument.");
					}
				} else if (command.is("PASS")) {
					responseERR("Must give USER command first.");
				} else if (command.is("QUIT")) {
					return false;
				} else {
					responseERR(MSG_UNRECOGNIZED_COMMAND);
				}
				break;
				
			case WAIT_PASS:
				if (command.is("PASS")) {
					if (command.strArgs.length == 1) {
						// vérifier s'il est correct
						if (checkPassword(command.strArgs[0])) {
							responseOK("Mailbox locked and ready.");
							return true;
						} else {
							// The state stays WAIT_PASS, so the client may retry PASS without
							// resending USER.
							responseERR("Bad password.");
						}
					} else {
						responseERR("PASS command needs exactly one argument.");
					}
				} else if (command.is("USER")) {
					responseERR("Must give PASS command now.");
				} else if (command.is("QUIT")) {
					return false;
				} else {
					responseERR(MSG_UNRECOGNIZED_COMMAND);
				}
				break;
				
			default: break;
			}
		}
	}
	
	/** Sous-routine de phase de transaction. Si l'utilisateur envoie la commande QUIT,
	 * on entre dans update.
	 * 
	 * @throws ConnectionException  break: la connexion en a terminé de manière anormale.
	 */
	private void transaction() throws ConnectionException {
		// Fetched once per session, only after authorization succeeded.
		maildrop = mailPool.randomMaildrop();
		
		boolean quit = false;
		
		while (true) {
			UserCommand userCommand = readCommand();
			boolean recognized = false;
			cmdLoop: 
				for (POPCommand cmd : POPCommand.values()) {
					switch (cmd.matches(userCommand)) {
					case MATCH:
						recognized = true;
						// A null arguments array gets the integer error, so exec never indexes it.
						if (userCommand.arguments == null) {
							responseERR("Argument must be an integer.");
						} else {
							cmd.exec(userCommand, maildrop).print(out);
							// The QUIT reply is sent before leaving the loop, and no further line
							// is read.
							if (cmd == POPCommand.QUIT) {
								quit = true;
							}
						}
						break cmdLoop;
					case WRONG_NUMBER_OF_ARGUMENTS:
						recognized = true;
						responseERR("Wrong number of arguments.");
						break cmdLoop;
					case NO_MATCH:
						// Try the next command; if none matches, the generic error is sent.
						break;
					}
				}
			if (!recognized) {
				responseERR(MSG_UNRECOGNIZED_COMMAND);
			}
			if (quit) {
				// On quitte et on ne considère pas la commande suivante
				break;
			}
		}
	}
	
	/** Marque le début d'une connexion et renvoie le nombre des connexions EN COURS.
	 * Utilisation du sémaphore pour rendre la variable mutexclusive et indivisible.
	 * 
	 * @return  le nombre des connexions en cours.
	 */
	private static int startOfConnection() {
		// acquireUninterruptibly ensures an interrupt cannot skip the increment and unbalance the
		// count.
		ccMutex.acquireUninterruptibly();
		int newCount = ++connectionCount;
		ccMutex.release();
		return newCount;
	}
	
	/** Marque la fin d'une connexion et renvoie le nombre des connexions EN COURS.
	 * Utilisation du sémaphore pour rendre la variable mutexclusive et indivisible.
	 * 
	 * @return  le nombre des connexions en cours.
	 */
	private static int endOfConnection() {
		ccMutex.acquireUninterruptibly();
		int newCount = --connectionCount;
		ccMutex.release();
		return newCount;
	}
}
