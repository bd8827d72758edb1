/*
 * Keeps one machine's data for a boot or shutdown run: id, IP and MAC read from a JSON object,
 * plus its current ClientState, an error text, a finished flag, and lists of job and ping-time
 * records keyed by int codes. Lookups scan those lists in insertion order and return the first
 * match. setState with a GearmanClient also publishes the new state to the "status" function,
 * while the one-argument setState only changes the field.
 */
package MidaZo;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.util.ByteUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Class which represents a client
 */
public class Client {
	private int id;
	private String ip;
	private String mac;
	private ClientState state;
	private String type;
	private String eventName;
	private Vector<ClientPingTime> times;
	private Vector<ClientJob> jobs;
	private String error;
	private Boolean finished;
	/**
	 * Raised before each publish attempt, so the first unique id ends in -1; it also rises for
	 * types that publish nothing.
	 */
	private int statusUpdateCount=0;
	private int scsavPID;
	
	/**
	 * The JSON object must contain id, ip and mac, and id must parse as an int.
	 */
	public Client(JSONObject clientJsonObj, String type, String eventName) {
		this.type=type;
		this.eventName=eventName;
		id=Integer.parseInt(clientJsonObj.get("id").toString());
		ip=clientJsonObj.get("ip").toString();
		mac=clientJsonObj.get("mac").toString();
		finished=false;
		error="";
		state=ClientState.CLIENT_UNKNOWN;
		times=new Vector<ClientPingTime>();
		jobs=new Vector<ClientJob>();
	}
	
	public int getScsavPID() {
		return scsavPID;
	}

	public void setScsavPID(int scsavPID) {
		this.scsavPID = scsavPID;
	}

	/**
	 * addJob never replaces, so with two jobs of one type the earlier one is returned; null means
	 * none is stored.
	 */
	public GearmanJob getJob(int jobType) {
		for (ClientJob job : jobs) {
			if (job.getJobType()==jobType) {
				return job.getGearmanJob();
			}
		}
		return null;
	}
	
	public void addJob(int jobType, GearmanJob gearmanJob) {
		jobs.add(new ClientJob(jobType, gearmanJob));
	}
	
	public void removeJob(GearmanJob gearmanJob) {
		for (ClientJob job : jobs) {
			// The break ends the loop right after the removal, since iterating the changed Vector
			// further would throw ConcurrentModificationException; only the first equal job goes.
			if (job.getGearmanJob().equals(gearmanJob)) {
				jobs.remove(job);
				break;
			}
		}
	}
	
	public long getPingTime(int timeType) {
		for (ClientPingTime time : times) {
			if (time.getType()==timeType) {
				return time.getTime();
			}
		}
		// 0 also means "not recorded", so callers cannot tell it from a stored time of 0.
		return 0;
	}
	
	public void addPingTime(int timeType, long time) {
		times.add(new ClientPingTime(timeType, time));
	}

	public int getId() {
		return id;
	}
	
	public String getStateText() {
		return state.toString();
	}
	
	public String getError() {
		return error;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}

	public ClientState getState() {
		return state;
	}
	
	public void setState(ClientState newState, GearmanClient gearmanClient) {
		state=newState;
		publishStateChange(gearmanClient);
	}
	
	public void setState(ClientState newState) {
		state=newState;
	}
	
	public void setError(String error) {
		this.error=error;
	}
	
	public Boolean isFinished() {
		return finished;
	}
	
	public void finish() {
		finished=true;
	}
	
	@Override
	public String toString() {
		return "Client [error=" + error + ", finished="
				+ finished + ", id=" + id + ", ip=" + ip + ", jobs=" + jobs
				+ ", mac=" + mac + ", state=" + state + ", times=" + times
				+ "]";
	}

	/**
	 * Only "boot" and "shutdown" clients publish; any other type returns before a job is sent. The
	 * counter keeps each unique id distinct: event "lab", client 4, third update gives
	 * "statuslab-4-3".
	 */
	private void publishStateChange(GearmanClient gearmanClient) {
		statusUpdateCount++;		
		LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
		
		if (type.equals("boot")) {
			jsonData.put("type", "updateClientStateBoot");
		} else if (type.equals("shutdown")) {
			jsonData.put("type", "updateClientStateShutdown");			
		} else {
			return;
		}
		
		jsonData.put("eventName", eventName);
		jsonData.put("clientID", id);
		// The current error field is sent, so setError must run before setState for the error to
		// appear in the update.
		jsonData.put("error", error);
		// name() sends the constant name such as BOOT_SUCCESS, not the numbered text from
		// toString.
		jsonData.put("newState", state.name());
		String dataString = JSONValue.toJSONString(jsonData);
		
		GearmanJob job = GearmanJobImpl.createBackgroundJob("status", ByteUtils.toUTF8Bytes(dataString), "status"+eventName+"-"+id+"-"+statusUpdateCount);
		gearmanClient.submit(job);
	}
	
}
