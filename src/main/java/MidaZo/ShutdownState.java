/*
 * Holds the clients of one shutdown event together with a finished flag and an error flag, which
 * finish() and error() set and never clear.
 */
package MidaZo;

import java.util.Vector;

public class ShutdownState {

	private String eventName;
	private Vector<Client> clients;
	private Boolean finished;
	private Boolean error;

	public ShutdownState(String eventName, Vector<Client> clients) {
		this.eventName = eventName;
		this.clients = clients;
		this.finished = false;
		this.error = false;
	}

	/**
	 * True only when finished without an error. An error set before finish() leaves this and
	 * isFinishedWithErrors() both false until finish() is called.
	 */
	public Boolean isFinished() {
		if (this.finished == true && this.error == false) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isFinishedWithErrors() {
		if (this.finished == true && this.error == true) {
			return true;
		} else {
			return false;
		}
	}

	public Vector<Client> getClients() {
		return this.clients;
	}

	public String getEventName() {
		return this.eventName;
	}

	public void finish() {
		this.finished = true;
	}
	
	public void error() {
		this.error = true;
	}

	/**
	 * Only the first client with the matching id is changed; an unknown id changes nothing.
	 */
	public void setClientState(int clientID, ClientState newClientState) {
		for (Client client : clients) {
			if (client.getId() == clientID) {
				client.setState(newClientState);
				break;
			}
		}
	}
	
	public void setClientError(int clientID, String error) {
		for (Client client : clients) {
			if (client.getId() == clientID) {
				client.setError(error);
				break;
			}
		}
	}
}
