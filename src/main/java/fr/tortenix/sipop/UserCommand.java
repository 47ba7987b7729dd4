package fr.tortenix.sipop;

// A command line sent by the client, split into command and arguments.
public class UserCommand {

	public final String command;
	/**
	 * This is null if any argument is not an integer, and empty if there are none.
	 */
	public final int[] arguments;
	public final String[] strArgs;
	public final int numArguments;

	// Parsing command-line is evil. Always.
	public UserCommand(String str) {
		// Arguments are split on single spaces, so "RETR 1  2" gives strArgs ["1","","2"] and
		// arguments becomes null.
		String[] parts = str.trim().split(" ", 2);
		// parts[0] is the command.
		command = parts[0].toUpperCase();
		// parts[1] are the arguments
		if (parts.length > 1) {
			strArgs = parts[1].split(" ");
		} else {
			strArgs = new String[0];
		}
		numArguments = strArgs.length;
		int[] args = new int[numArguments];
		try {
			for (int i = 0; i < numArguments; i++) {
				args[i] = Integer.parseInt(strArgs[i]);
			}
		} catch (NumberFormatException e) {
			// As soon as one argument is not a number, it is not an int-only
			// command.
			args = null;
		}
		arguments = args;
	}
	
	/**
	 * command is upper-cased, so cmdName must be given in upper case.
	 */
	public boolean is(String cmdName) {
		return cmdName.equals(command);
	}
	
}
