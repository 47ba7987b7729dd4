package fr.tortenix.sipop;

import java.util.Map;

/**
 * Commands of the transaction phase, each with its allowed argument range. transaction() tries
 * them in declaration order.
 */
public enum POPCommand {
	QUIT("QUIT", 0, 0) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			return new POPOKResponse("Goodbye.");
		}
	},
	NOOP("NOOP", 0, 0) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			return new POPOKResponse("");
		}
	},
	STAT("STAT", 0, 0) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			return new POPOKResponse(
					maildrop.count() + " " + maildrop.size()
					);
		}
	},
	LIST("LIST", 0, 1) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			if (userCommand.numArguments == 0) {
				POPResponse response = new POPOKResponse(
						maildrop.count() + " messages (" + maildrop.size() + " octets)."
						);
				// Forces the "." terminator even when every message is deleted and no line
				// follows.
				response.setMultiline();
				for (Map.Entry<Integer,Message> entry : maildrop) {
					if (!entry.getValue().deleted)
						response.addLine(
								entry.getKey() + " " + entry.getValue().size()
								);
				}
				return response;
			} else {
				// transaction() has already rejected the command if arguments is null, so index 0
				// is present here.
				int index = userCommand.arguments[0];
				Message msg = maildrop.getMessage(index);
				// Index 0, a negative index or one above the last index all give null.
				if (msg == null) {
					return new POPErrResponse("No such message.");
				} else if (msg.deleted) {
					return new POPErrResponse("Already deleted.");
				} else {
					return new POPOKResponse(index + " " + msg.size());
				}
			}
		}
	},
	RETR("RETR", 1, 1) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			int index = userCommand.arguments[0];
			// A MAX_VALUE limit sends the whole body.
			return retr(maildrop, index, Integer.MAX_VALUE);
		}
	},
	DELE("DELE", 1, 1) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			int index = userCommand.arguments[0];
			Message msg = maildrop.getMessage(index);
			if (msg == null) {
				return new POPErrResponse("No such message.");
			} else if (msg.deleted) {
				return new POPErrResponse("Already deleted.");
			} else {
				// Only marks the message; RSET can undo it.
				msg.deleted = true;
				return new POPOKResponse("Message deleted.");
			}
		}
	},
	RSET("RSET", 0, 0) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			maildrop.reset();
			return new POPOKResponse(
					"Mailbox reset. It now has " + maildrop.count() + " messages (" + maildrop.size() + " octets)."
					);
		}
	},
	TOP("TOP", 2, 2) {
		@Override
		public POPResponse exec(UserCommand userCommand, Maildrop maildrop) {
			int index = userCommand.arguments[0];
			int limit = userCommand.arguments[1];
			// TOP sends all headers, the blank line, then at most limit body lines. A zero or
			// negative limit gives headers only.
			return retr(maildrop, index, limit);
		}
	};
	
	/** Renvoie la réponse, en +OK ou -ERR, selon le message des paramètres.
	 * 
	 * @param maildrop  boîte aux lettres
	 * @param index  index du message à renvoyer
	 * @param limit  limite de lecture de lignes du message
	 * @return  la réponse
	 */
	private static POPResponse retr(Maildrop maildrop, int index, int limit) {
		Message msg = maildrop.getMessage(index);
		if (msg == null) {
			return new POPErrResponse("No such message.");
		} else if (msg.deleted) {
			return new POPErrResponse("Already deleted.");
		} else {
			// The lines added below make print() end the reply with ".".
			POPResponse response = new POPOKResponse(msg.size() +" octets.");
			response.addLines(msg.headers);
			response.addLine("");
			response.addLines(msg.contents, limit);
			return response;
		}
	}
	
	/** Le nom de la commande, doit être uppercase. */
	private final String name;
	
	/** Le nombre minimal des arguments. */
	private final int minArguments;
	
	/** Le nombre maximal des arguments. */
	private final int maxArguments;
	
	/** Le résultat de correspondre une commande actuelle à la commande attendue. */
	public enum MatchResult {
		/**
		 * Correspondent si le nombre des arguments est dans l'intervalle attendu.
		 */
		MATCH,
		NO_MATCH,
		WRONG_NUMBER_OF_ARGUMENTS
	}
	
	POPCommand(String name, int minArguments, int maxArguments) {
		this.name = name;
		this.minArguments = minArguments;
		this.maxArguments = maxArguments;
	}
	
	/** Vérifie que la commande reçue correspond à la commande attendue.
	 * 
	 * @param userCommand  la commande reçue
	 * @return  si le nom et le nombre de paramètres correspondent ou non.
	 */
	public MatchResult matches(UserCommand userCommand) {
		// A name match with a bad argument count stops the search with WRONG_NUMBER_OF_ARGUMENTS
		// instead of trying other commands.
		if (userCommand.is(name)) {
			if (minArguments <= userCommand.numArguments && userCommand.numArguments <= maxArguments) {
				return MatchResult.MATCH;
			} else {
				return MatchResult.WRONG_NUMBER_OF_ARGUMENTS;
			}
		} else {
			return MatchResult.NO_MATCH;
		}
	}
	
	/**
	 * Exécute la commande.
	 * @pre {@link #matches(UserCommand).equals(MATCH)}
	 * 
	 * @param userCommand  la commande reçue
	 * @param maildrop  la BAL du connecté
	 * @return  la réponse
	 */
	public abstract POPResponse exec(UserCommand userCommand, Maildrop maildrop);
}
