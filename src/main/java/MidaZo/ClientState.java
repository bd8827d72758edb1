/*
 * Lists the states a client goes through while booting or shutting down, each with a fixed number
 * from 1 to 34 in declaration order. toString renders a state as that number in brackets followed
 * by a readable description. Client.getStateText returns this text, while status updates send
 * name() instead.
 */
package MidaZo;

/**
 * Enum which represents a client state for booting and shutdown
 */
public enum ClientState {
	/**
	 * The numbers equal ordinal()+1 but are written out, so inserting a constant renumbers nothing
	 * and a new one needs its own number here.
	 */
	CLIENT_UNKNOWN(1), CHECK_PING_PROGRESS(2), CHECK_WHO_PROGRESS(3), CHECK_SHUTDOWN_PROGRESS(4), CHECK_PING_SHUTDOWN_PROGRESS(5), CHECK_WAKE_ON_LAN_PROGRESS(6), CHECK_CHECKOS_PROGRESS(7), CHECK_PS_PROGRESS(8), 
	CHECK_PING_WOL_PROGRESS(9), CHECK_RESTART_PROGRESS(10), CHECK_PING_RESTART_SHUTDOWN_PROGRESS(11), CHECK_PING_RESTART_BOOT_PROGRESS(12), CHECK_LS_PROGRESS(13), CLIENT_IS_ALIVE(14), 
	SHUTDOWN_CLIENT(15), SHUTDOWN_COMMAND_SENT(16), PING_SHUTDOWN_AGAIN(17), USER_IS_LOGGED_IN(18), USER_IS_WORKING(19), CLIENT_NOT_ALIVE(20), MAGIC_PACKET_SENT(21), 
	PING_WOL_AGAIN(22), WRONG_OS(23), A_USER_IS_LOGGED_IN(24), RESTART_CLIENT(25), RESTART_COMMAND_SENT(26), PING_RESTART_SHUTDOWN_AGAIN(27), 
	CLIENT_IS_DOWN(28), PING_RESTART_BOOT_AGAIN(29), USERPROCESSES_ARE_RUNNING(30),
	BOOT_SUCCESS(31), BOOT_ERROR(32), SHUTDOWN_SUCCESS(33), SHUTDOWN_ERROR(34);
	
	ClientState(int state) {
		this.state = state;
	}
	
	/**
	 * Set once per constant by the constructor; stateNumber returns it and toString prints it.
	 */
	private int state;
	
	/**
	 * Unlike ordinal(), which starts at 0, this starts at 1: CLIENT_UNKNOWN gives 1.
	 */
	public int stateNumber() { return state; }
	
	@Override
	public String toString() {
		// Example: BOOT_SUCCESS gives "[31] Booting of the client has been finished." Some texts
		// repeat, as for SHUTDOWN_CLIENT and RESTART_CLIENT or USER_IS_LOGGED_IN and
		// A_USER_IS_LOGGED_IN, so only the bracketed number tells those states apart.
		switch (this) {
			case CLIENT_UNKNOWN: return "[" + state + "] " + "The client has been intialized.";
			case CHECK_PING_PROGRESS: return "[" + state + "] " + "The ping has been intialized.";
			case CHECK_WHO_PROGRESS: return "[" + state + "] " + "The check if a user is logged in has been intialized.";
			case CHECK_SHUTDOWN_PROGRESS: return "[" + state + "] " + "A shutdown of the client has been triggered.";
			case CHECK_PING_SHUTDOWN_PROGRESS: return "[" + state + "] " + "The ping after shutdown has been intialized.";
			case CHECK_WAKE_ON_LAN_PROGRESS: return "[" + state + "] " + "The wake on LAN has been initialized.";
			case CHECK_CHECKOS_PROGRESS: return "[" + state + "] " + "The check for the correct operating system has been initialized.";
			case CHECK_PS_PROGRESS: return "[" + state + "] " + "The check if the user is working has been intialized.";
			case CHECK_PING_WOL_PROGRESS: return "[" + state + "] " + "The ping after wake on LAN has been initialized.";
			case CHECK_RESTART_PROGRESS: return "[" + state + "] " + "A restart of the client has been initialized.";
			case CHECK_PING_RESTART_SHUTDOWN_PROGRESS: return "[" + state + "] " + "The ping after shutdown has been initialized.";
			case CHECK_PING_RESTART_BOOT_PROGRESS: return "[" + state + "] " + "The ping after reboot has been initialized.";
			case CHECK_LS_PROGRESS: return "[" + state + "] " + "The check if the screensaver has been running longer than 60min has been intialized.";
			case CLIENT_IS_ALIVE: return "[" + state + "] " + "The client is alive.";
			case SHUTDOWN_CLIENT: return "[" + state + "] " + "No user is logged in.";
			case SHUTDOWN_COMMAND_SENT: return "[" + state + "] " + "The shutdown command has been sent.";
			case PING_SHUTDOWN_AGAIN: return "[" + state + "] " + "Doing ping after shutdown again and again, until client is not alive or waitTime has been elapsed";
			case USER_IS_LOGGED_IN: return "[" + state + "] " + "A user is logged in.";
			case USER_IS_WORKING: return "[" + state + "] " + "The user is working.";
			case CLIENT_NOT_ALIVE: return "[" + state + "] " + "The client is not alive.";
			case MAGIC_PACKET_SENT: return "[" + state + "] " + "The Magic packet has been sent.";
			case PING_WOL_AGAIN: return "[" + state + "] " + "Doing ping after wake on LAN again and again, until client is alive or waitTime has been elapsed";
			case WRONG_OS: return "[" + state + "] " + "The wrong operating system is running.";
			case A_USER_IS_LOGGED_IN: return "[" + state + "] " + "A user is logged in.";
			case RESTART_CLIENT: return "[" + state + "] " + "No user is logged in.";
			case RESTART_COMMAND_SENT: return "[" + state + "] " + "The restart command has been sent.";
			case PING_RESTART_SHUTDOWN_AGAIN: return "[" + state + "] " + "Doing ping after shutdown again and again, until client is not alive or waitTime has been elapsed";
			case CLIENT_IS_DOWN: return "[" + state + "] " + "The client has been shutted down.";
			case PING_RESTART_BOOT_AGAIN: return "[" + state + "] " + "Doing ping after reboot again and again, until client is not alive or waitTime has been elapsed";
			case USERPROCESSES_ARE_RUNNING: return "[" + state + "] " + "Processes from the blacklist and a screensaver process have been running.";
			// The last four states report the outcome for a client, success or error, for booting
			// (31, 32) and shutdown (33, 34).
			case BOOT_SUCCESS: return "[" + state + "] " + "Booting of the client has been finished.";
			case BOOT_ERROR: return "[" + state + "] " + "Booting of the client has not been finished, due to an error.";
			case SHUTDOWN_SUCCESS: return "[" + state + "] " + "Shutdown of the client has been finished.";
			case SHUTDOWN_ERROR: return "[" + state + "] " + "Shutdown of the client has not been finished, due to an error.";
		}
		// Every constant has a case above, so this runs only for a constant added without one;
		// Java still needs a return after a switch on an enum.
		return "[" + state + "] " + "Client is in unknown State";
	}
}
