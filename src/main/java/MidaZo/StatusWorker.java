package MidaZo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Gearman function "status". It keeps boot and shutdown states in memory, keyed by event name, and
 * dispatches each job on its "type" value.
 */
public class StatusWorker extends AbstractGearmanFunction {

	// 1. All of the below objects are maps of important states which have to be maintained for the whole program to run
	// 2. BootState and ShutdownState objects are regularly updated with changes in client states (received from other workers)
	// 3. Basically they represent the DB (up-to-date states of all involved clients)
	
    private static final HashMap<String, BootState> BOOTSTATES = new HashMap<String, BootState>();
    /**
     * Static, so the states persist between jobs and are shared by every instance of this
     * function. They exist only for the life of the process.
     */
    private static final HashMap<String, ShutdownState> SHUTDOWNSTATES = new HashMap<String, ShutdownState>();

    /**
     * Name for this worker
     */
    @Override
    public String getName() {
        return "status";
    }
    
    @Override
    public GearmanJobResult executeFunction() {
    	
    	// Get the job parameters
    	String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
    	
    	// Parse data in JSON
    	JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
    	// Input that does not parse to a JSON object, or that has an unknown type, yields a null
    	// result. The "type" key must be present.
    	if (jsonObject != null) {
	    	// Check the operation type that should be performed
	    	String type = jsonObject.get("type").toString();
	    	// Return matching operation
	    	if (type.equals("getBootState")) {
	    		return this.getBootState(jsonObject);
	    	} else if (type.equals("getShutdownState")) {
	    		return this.getShutdownState(jsonObject);
	    	} else if (type.equals("updateClientStateBoot")) {
	    		return this.updateClientStateBoot(jsonObject);
	    	} else if (type.equals("updateClientStateShutdown")) {
	    		return this.updateClientStateShutdown(jsonObject);
	    	} else if (type.equals("createBootState")) {
	    		return this.createBootState(jsonObject);
	    	} else if (type.equals("createShutdownState")) {
	    		return this.createShutdownState(jsonObject);
	    	} else if (type.equals("finishBootState")) {
	    		return this.finishBootState(jsonObject);
	    	} else if (type.equals("finishShutdownState")) {
	    		return this.finishShutdownState(jsonObject);
	    	}
    	}
    	return null;
    }
    
    /**
     * Expects an "events" array of event names. The response has one entry per event, in input
     * order; a repeated name keeps a single entry.
     */
    private GearmanJobResult getBootState(JSONObject jsonObject) {
    	
        // Collect event names from data input
        Vector<String> events = new Vector<String>();
		JSONArray jsonArray = (JSONArray) jsonObject.get("events");
		for (Object eventObj : jsonArray) {
			String event = eventObj.toString();
			if (!events.contains(event)) events.add(event);
        }
        
        // Result response has following format:
        // RESULT = HASHMAP{"EVENT1" = CONTENT}
        // Where content has the following format:
        // IF(BOOTSTATE.ISFINISHED == FALSE AND BOOTSTATE.ISFINISHEDWITHERRORS == FALSE)
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "NOT FINISHED", "RESULT TEXT" = "Booting of EVENT1 has not yet been finished!", "CLIENTS STATES" = HASHMAP{"CLIENT1" = "BOOTING (86..98%)", "CLIENT2" = "FINISHED"}}
        // ELSE IF(BOOTSTATE.ISFINISHED == FALSE AND BOOTSTATE.ISFINISHEDWITHERRORS == TRUE)
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "FAILED", "RESULT TEXT" = "Booting of EVENT1 has not been finished, due to errors!", "CLIENTS ERRORS" = HASHMAP{"CLIENT1" = "Internal error"}}
        // ELSE IF(BOOTSTATE.ISFINISHED == TRUE AND BOOTSTATE.ISFINISHEDWITHERRORS == FALSE)
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "SUCCESSFUL", "RESULT TEXT" = "Booting of EVENT1 has been finished!"}
        // ELSE
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "NOT FOUNDED", "RESULT TEXT" = "The Boot process for the event has not been found."}

        // Instantiate all needed variables
		LinkedHashMap<String, LinkedHashMap<String, Object>> res = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        
        // For every event, get status and save in res
        for (String event : events) {
        	LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
        	// Looked up before the containsKey check. boot is only used inside that check.
        	BootState boot = BOOTSTATES.get(event);
        	if (BOOTSTATES.containsKey(event)) {
        		Vector<Client> clients = boot.getClients();
            	// A finished state is reported once and then removed. A later query for the same
            	// event answers "not founded".
            	if (boot.isFinished()) {
        			content.put("result shortcut", "successful");
        			content.put("result text", "Booting of " + event + " has been finished!");

        			res.put(event, content);

        			// Delete object because boot is done and not needed anymore
        			BOOTSTATES.remove(event);
        			boot = null;
            	} else if (boot.isFinishedWithErrors()) {
        			content.put("result shortcut", "failed");
        			content.put("result text", "Booting of " + event + " has not been finished, due to errors!");
        			LinkedHashMap<String, String> clientErrors = new LinkedHashMap<String, String>();
        			for (Client client : clients) {
        				// Only clients with a non-empty error are listed, keyed by their ID as a
        				// string.
        				if (!client.getError().isEmpty()) {
        					clientErrors.put(Integer.toString(client.getId()), client.getError());
        				}
        			}
        			content.put("clients errors", clientErrors);
        			res.put(event, content);
        			
        			// Delete object because boot is done (with errors) and not needed anymore
        			BOOTSTATES.remove(event);
        			boot = null;
            	} else {
            		content.put("result shortcut", "not finished");
        			content.put("result text", "Booting of " + event + " has not yet been finished!");
        			LinkedHashMap<String, String> clientStatus = new LinkedHashMap<String, String>();
        			for (Client client : clients) {
        				// Each client's current state text, keyed by its ID as a string.
        				clientStatus.put(Integer.toString(client.getId()), client.getStateText());
        			}
        			content.put("clients states", clientStatus);
        			res.put(event, content);
            	}
        	} else {
    			// Returned both for events never created and for events already reported as
    			// finished.
    			content.put("result shortcut", "not founded");
    			content.put("result text", "The Boot process for the event has not been found.");
    			res.put(event, content);
        	}
        }
        
        // Convert to JSON string
		String jsonResult = JSONValue.toJSONString(res);

		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		// The reply is encoded as UTF-8, as the request was decoded.
		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, ByteUtils.toUTF8Bytes(jsonResult), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Same as getBootState, but for shutdown states. A successful shutdown reports "succeeded",
     * whereas a successful boot reports "successful".
     */
    private GearmanJobResult getShutdownState(JSONObject jsonObject) {
    	
        // Collect event names from data input
        Vector<String> events = new Vector<String>();
		JSONArray jsonArray = (JSONArray) jsonObject.get("events");
		for (Object eventObj : jsonArray) {
			String event = eventObj.toString();
			if (!events.contains(event)) events.add(event);
        }
        
        // Result response has following format:
        // RESULT = HASHMAP{"EVENT1" = CONTENT}
        // Where content has the following format:
        // IF(SHUTDOWNSTATE.ISFINISHED == FALSE AND SHUTDOWNSTATE.ISFINISHEDWITHERRORS == FALSE)
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "NOT FINISHED", "RESULT TEXT" = "Shutdown of EVENT1 has not yet been finished!", "CLIENTS STATES" = HASHMAP{"CLIENT1" = "102", "CLIENT2" = "CRASHED"}}
        // ELSE IF(SHUTDOWNSTATE.ISFINISHED == FALSE AND SHUTDOWNSTATE.ISFINISHEDWITHERRORS == TRUE)
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "FAILED", "RESULT TEXT" = "Shutdown of EVENT1 has not been finished, due to errors!", "CLIENTS ERRORS" = HASHMAP{"CLIENT1" = "Internal error"}}
        // ELSE IF(SHUTDOWNSTATE.ISFINISHED == TRUE AND SHUTDOWNSTATE.ISFINISHEDWITHERRORS == FALSE)
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "SUCCEEDED", "RESULT TEXT" = "Shutdown of EVENT1 has been finished!"}
        // ELSE
        // CONTENT = HASHMAP{"RESULT SHORTCUT" = "NOT FOUNDED", "RESULT TEXT" = "The Shutdown process for the event has not been found."}

        // Instantiate all needed variables
		LinkedHashMap<String, LinkedHashMap<String, Object>> res = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        
        // For every event, get status and save in res
        for (String event : events) {
        	LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
        	ShutdownState shutdown;
        	if (SHUTDOWNSTATES.containsKey(event)) {
        		shutdown = SHUTDOWNSTATES.get(event);
        		Vector<Client> clients = shutdown.getClients();
            	// A finished shutdown is reported once and then removed, so later queries answer
            	// "not founded".
            	if (shutdown.isFinished()) {
        			content.put("result shortcut", "succeeded");
        			content.put("result text", "Shutdown of " + event + " has been finished!");
        			res.put(event, content);

        			// Delete object because shutdown is done and not needed anymore
        			SHUTDOWNSTATES.remove(event);
        			shutdown = null;
            	} else if (shutdown.isFinishedWithErrors()) {
        			content.put("result shortcut", "failed");
        			content.put("result text", "Shutdown of " + event + " has not been finished, due to errors!");
        			LinkedHashMap<String, String> clientErrors = new LinkedHashMap<String, String>();
        			for (Client client : clients) {
        				if (!client.getError().isEmpty()) {
        					clientErrors.put(Integer.toString(client.getId()), client.getError());
        				}
        			}
        			content.put("clients errors", clientErrors);
        			res.put(event, content);

        			// Delete object because shutdown is done (with errors) and not needed anymore
        			SHUTDOWNSTATES.remove(event);
        			shutdown = null;
            	} else {
            		content.put("result shortcut", "not finished");
        			content.put("result text", "Shutdown of " + event + " has not yet been finished!");
        			LinkedHashMap<String, String> clientStatus = new LinkedHashMap<String, String>();
        			for (Client client : clients) {
        				clientStatus.put(Integer.toString(client.getId()), client.getStateText());
        			}
        			content.put("clients states", clientStatus);
        			res.put(event, content);
            	}
        	} else {
    			content.put("result shortcut", "not founded");
    			content.put("result text", "The Shutdown process for the event has not been found.");
    			res.put(event, content);
        	}
        }
        
        // Convert to JSON string
		String jsonResult = JSONValue.toJSONString(res);

		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, ByteUtils.toUTF8Bytes(jsonResult), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Requires eventName, newState, error and clientID, and the boot state for the event must
     * already exist. newState must exactly match a ClientState constant name, otherwise valueOf
     * throws.
     */
    private GearmanJobResult updateClientStateBoot(JSONObject jsonObject) {
    	
        // Create vars of passed data for updating client state and other info
    	String event = jsonObject.get("eventName").toString();
    	String newState = jsonObject.get("newState").toString();
    	String error = jsonObject.get("error").toString();
    	int clientID = Integer.parseInt(jsonObject.get("clientID").toString());

    	// Get bootState object
        BootState boot = BOOTSTATES.get(event);
    	boot.setClientState(clientID, ClientState.valueOf(newState));
        // An empty error string sets nothing, so an earlier error on the client is kept.
        if (!error.isEmpty()) boot.setClientError(clientID, error);
        // Fixed reply text, not built from the updated data.
        String jsonResult = "{client state successfully updated}";
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, jsonResult.getBytes(), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Same rules as updateClientStateBoot, applied to the shutdown state of the event, which must
     * already exist.
     */
    private GearmanJobResult updateClientStateShutdown(JSONObject jsonObject) {

        // Create vars of passed data for updating client state and other info
    	String event = jsonObject.get("eventName").toString();
    	String newState = jsonObject.get("newState").toString();
    	String error = jsonObject.get("error").toString();
    	int clientID = Integer.parseInt(jsonObject.get("clientID").toString());

    	// Get shutdownState object
    	ShutdownState shutdown = SHUTDOWNSTATES.get(event);
    	shutdown.setClientState(clientID, ClientState.valueOf(newState));
        if (!error.isEmpty()) shutdown.setClientError(clientID, error);
        String jsonResult = "{client state successfully updated}";
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, jsonResult.getBytes(), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Requires eventName, eventOS and a clients array of JSON objects. A state already stored for
     * the same event is replaced, and its client states are lost.
     */
    private GearmanJobResult createBootState(JSONObject jsonObject) {
		
        // Create vars of passed data for creating the boot state
        String event = jsonObject.get("eventName").toString();
        String eventOS = jsonObject.get("eventOS").toString();
    	JSONArray jsonArray = (JSONArray) jsonObject.get("clients");

    	// Begin creating object with all of the needed params
		Vector<Client> clients = new Vector<Client>();
		
		// For each client (JSONObject) in input, create Client object and add to clients vector
		for (Object clientObj : jsonArray) {
			JSONObject clientJsonObj = (JSONObject) clientObj;
			
			// Create new client
			Client client = new Client(clientJsonObj, "boot", event);
			
			// Push to vector
			clients.add(client);
			
		}
		
		// Create the boot object
		BootState boot = new BootState(event, clients, eventOS);
		
    	// Save object in "global" map
    	BOOTSTATES.put(event, boot);
		
        String jsonResult = "{boot state successfully created}";
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, jsonResult.getBytes(), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Called for jobs sent by ShutdownWorker. A shutdown state already stored for the same event
     * is replaced.
     */
    private GearmanJobResult createShutdownState(JSONObject jsonObject) {

        // Create vars of passed data for creating the shutdown state
        String event = jsonObject.get("eventName").toString();
    	JSONArray jsonArray = (JSONArray) jsonObject.get("clients");

    	// Begin creating object with all of the needed params
		Vector<Client> clients = new Vector<Client>();
		
		// For each client (JSONObject) in input, create Client object and add to clients vector
		for (Object clientObj : jsonArray) {
			JSONObject clientJsonObj = (JSONObject) clientObj;
			
			// Create new client
			Client client = new Client(clientJsonObj, "shutdown", event);
			
			// Push to vector
			clients.add(client);
			
		}
		
		// Create the shutdown object
		ShutdownState shutdown = new ShutdownState(event, clients);
		
    	// Save object in "global" map
    	SHUTDOWNSTATES.put(event, shutdown);
		
        String jsonResult = "{shutdown state successfully created}";
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, jsonResult.getBytes(), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Marks the boot as finished. A following getBootState reports the result once and then
     * removes the state. The boot state must already exist.
     */
    private GearmanJobResult finishBootState(JSONObject jsonObject) {

        // Create vars of passed data for finishing the boot state
    	String event = jsonObject.get("eventName").toString();
    	// Any value other than "true" (case-insensitive) counts as no error.
    	Boolean error = Boolean.parseBoolean(jsonObject.get("error").toString());

    	// Get bootState object
        BootState boot = BOOTSTATES.get(event);
    	boot.finish();
        if (error.booleanValue() == true) boot.error();
        String jsonResult = "{boot state successfully finished}";
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, jsonResult.getBytes(), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
    /**
     * Same rules as finishBootState, applied to the shutdown state of the event.
     */
    private GearmanJobResult finishShutdownState(JSONObject jsonObject) {
		
        // Create vars of passed data for finishing the shutdown state
    	String event = jsonObject.get("eventName").toString();
    	Boolean error = Boolean.parseBoolean(jsonObject.get("error").toString());

    	// Get shutdownState object
    	ShutdownState shutdown = SHUTDOWNSTATES.get(event);
    	shutdown.finish();
        if (error.booleanValue() == true) shutdown.error();
        String jsonResult = "{shutdown state successfully finished}";
		
		byte[] warnings = new byte[0];
		byte[] exceptions = new byte[0];

		int numerator = 0;
		int denominator = 0;

		GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, true, jsonResult.getBytes(), warnings, exceptions, numerator, denominator);

		return gjr;
		
    }
    
}
