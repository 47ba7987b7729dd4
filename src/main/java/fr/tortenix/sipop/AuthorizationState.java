package fr.tortenix.sipop;

/** Etat de l'authentification. */
enum AuthorizationState {
	/** Le premier état: on attend le username. */
	WAIT_USER,
	
	/** Le deuxième état: on attend le password. */
	WAIT_PASS
}
