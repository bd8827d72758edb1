package MidaZo;

import java.util.Vector;

/**
 * Class which represents a boot state of an event booting
 */
public class BootState {	
	private String eventName;
	private String bootOS;
	private Vector<Client> clients; 
	private Boolean finished;
	private Boolean error;
	
	public BootState(String eventName, Vector<Client> clients, String bootOS) {
		this.eventName = eventName;
		this.clients = clients;
		this.bootOS = bootOS;
		finished = false;
		error = false;
	}
	
	/**
	 * Returns true only when finish() was called and error() never was. A run that finished with
	 * errors reports false here and true from isFinishedWithErrors().
	 */
	public Boolean isFinished() {
		if (finished && (!error)) return true;
		return false;
	}
	
	public Boolean isFinishedWithErrors() {
		if (finished && error) return true;
		return false;
	}
	
	public Vector<Client> getClients() {
		return clients;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public String getBootOS() {
		return bootOS;
	}
	
	public void finish() {
		finished = true;
	}
	
	public void error() {
		error = true;
	}
	
	/**
	 * Only the first client with a matching id is updated, and an unknown id changes nothing. This
	 * uses the setter that does not publish the change.
	 */
	public void setClientState(int clientID, ClientState newClientState) {
		// clients are looked up by their id, not by their position in the vector
		for (Client client : clients) {
			if (client.getId()==clientID) {
				client.setState(newClientState);
				break;
			}
		}
	}
	
	public void setClientError(int clientID, String error) {
		// clients are looked up by their id, not by their position in the vector
		for (Client client : clients) {
			if (client.getId()==clientID) {
				client.setError(error);
				break;
			}
		}
	}
	
}
