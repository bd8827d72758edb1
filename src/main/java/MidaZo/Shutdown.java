/*
 * Runs, on its own thread, a per-client shutdown check for one event, with each client's state
 * deciding its next step. Each step either submits a Gearman job (ping, who, ps, ls, doShutdown)
 * and stores it on the client, or polls that stored job, parses its JSON reply and sets the
 * client's next state. workerLoop calls update at a fixed rate until every client is finished. It
 * then sets finished, sends a background "status" job saying whether any client failed, and shuts
 * down the Gearman client. The finished and error flags are shared with callers of the public
 * getters.
 */
package MidaZo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobStatus;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.util.ByteUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Shutdown extends Thread {
	/**
	 * Shared application logger; every state change and failure is logged with the client's IP.
	 */
	private static final Logger logger = MidaZoMain.getLogger();
	private String eventName;
	private Vector<Client> clients;
	/**
	 * Update cycles per second; workerLoop divides one second by it, so it must be positive.
	 */
	private final int updateRate;
	// time in ms
    private long waitTime;
    /**
     * Milliseconds a screensaver must already have been running for its user to count as not
     * working; compared in checkLsProgress.
     */
    private long scsavTime;
    /**
     * Process names that count as screensaver-like; the first one found in the ps reply gives the
     * PID that checkLsProgress later looks up.
     */
    private Vector<String> psWhitelist;
	/**
	 * Process names that show a user session; if none appears in the ps reply, the client is shut
	 * down without further checks.
	 */
	private Vector<String> psBlacklist;
	/**
	 * Single connection and client shared by every step; the client is also passed to
	 * Client.setState.
	 */
	private final GearmanJobServerConnection gearmanConnection;
	private GearmanClient gearmanClient;
	/**
	 * Set only after workerLoop leaves its loop; volatile so the getters see the write from the
	 * worker thread.
	 */
	private volatile Boolean finished;
	/**
	 * Set by update when a client ends in SHUTDOWN_ERROR, and never cleared, so one failed client
	 * marks the whole event as failed.
	 */
	private volatile Boolean error;

	/**
	 * Converts both time limits from seconds to milliseconds, e.g. waitTime 60 becomes 60000. It
	 * registers the job server but submits nothing until the thread runs.
	 */
	public Shutdown(String eventName, Vector<Client> clients, int updateRate, long waitTime, long scsavTime,
					Vector<String> psWhitelist, Vector<String> psBlacklist, String gearmanServerAddress,
					int gearmanServerPort) {
		this.eventName = eventName;
		this.clients = clients;
		this.updateRate = updateRate;
		// seconds to ms
		this.waitTime = waitTime * 1000;
		this.scsavTime = scsavTime * 1000;
		this.psWhitelist = psWhitelist;
		this.psBlacklist = psBlacklist;
		gearmanConnection = new JobServerConnection(gearmanServerAddress, gearmanServerPort);
		gearmanClient = new GearmanClientImpl();
		gearmanClient.addJobServer(gearmanConnection);
		finished = false;
		error = false;
	}
	
	/**
	 * The whole lifecycle, polling and final report, runs on this thread.
	 */
	public void run() {
		workerLoop();
	}
	
	private void workerLoop() {
    	// Target cycle length in nanoseconds, e.g. updateRate 4 gives 250,000,000 ns.
    	long updatePeriod = 1000000000L / this.updateRate;
    	Boolean run = true;
        while (run) {
        	try {
        		long beginTime = System.nanoTime();
        		run = update();
        		long timeTaken = System.nanoTime() - beginTime;
                // Remaining time converted to milliseconds, e.g. an update taking 30 ms at rate 4
                // leaves (250,000,000 − 30,000,000) / 1,000,000 = 220 ms.
                long timeLeft = (updatePeriod - timeTaken) / 1000000;
                // A floor of 10 ms means a cycle that overran its period still pauses before the
                // next one.
                if (timeLeft < 10) timeLeft = 10;
                sleep(timeLeft);
        	} catch (Exception e) {
        		logger.error(e.toString());
        	}
        }
		finished = true;
        LinkedHashMap<String,Object> jsonData = new LinkedHashMap<String, Object>();
		jsonData.put("eventName", eventName);
		jsonData.put("type", "finishShutdownState");
		if (error) {
			logger.error("Shutdown of " + eventName + " failed");
			jsonData.put("error", true);
		} else {
			logger.info("Shutdown of " + eventName + " finished");
			jsonData.put("error", false);
		}
		// Keys keep insertion order through LinkedHashMap, so the JSON reads eventName, type,
		// error.
		String dataString = JSONValue.toJSONString(jsonData);
		// The unique id "status" + eventName ties the final message to this event. It runs in the
		// background, so the server keeps it when the client then closes its connection.
		GearmanJob job = GearmanJobImpl.createBackgroundJob("status", ByteUtils.toUTF8Bytes(dataString), "status" + eventName);
		gearmanClient.submit(job);
		// Shut down right after submitting, so this object cannot send further jobs.
		gearmanClient.shutdown();
	}
	/**
	 * Advances each client by at most one step per call, so a reply is handled no sooner than the
	 * cycle after its job was submitted. Returns false once all clients are finished, which ends
	 * workerLoop.
	 */
	private Boolean update() throws Exception {
		for (Client client : clients) {
			try {
				switch (client.getState()) {
					case CLIENT_UNKNOWN:  ping(client); break;
					case CHECK_PING_PROGRESS: checkPingProgress(client); break;
					case CHECK_WHO_PROGRESS: checkWhoProgress(client); break;
					case CHECK_SHUTDOWN_PROGRESS: checkShutdownProgress(client); break;
					case CHECK_PING_SHUTDOWN_PROGRESS: checkPingShutdwonProgress(client); break;
					case CHECK_PS_PROGRESS: checkPsProgress(client); break;
					case CHECK_LS_PROGRESS: checkLsProgress(client); break;
					case CLIENT_IS_ALIVE: who(client); break;
					case SHUTDOWN_CLIENT: doShutdown(client); break;
					case SHUTDOWN_COMMAND_SENT:
						// The shutdown time is recorded only on the first ping after the command.
						// PING_SHUTDOWN_AGAIN skips this, so retries keep the same deadline base
						// for checkPingShutdwonProgress.
						Date date = new Date();
						Long timestamp = date.getTime();
						client.addPingTime(ClientPingTime.SHUTDOWN, timestamp);
						pingShutdown(client); break;
					case PING_SHUTDOWN_AGAIN: pingShutdown(client); break;
					case USER_IS_LOGGED_IN: ps(client); break;
					// A working user ends this client in error rather than shutting it down.
					case USER_IS_WORKING:
						logger.error(client.getIp() + " User has been working");
						client.setError("The user has been working.");
						client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
						break;
					case USERPROCESSES_ARE_RUNNING: ls(client); break;
					case SHUTDOWN_SUCCESS:
						// finish is called once; later cycles skip the log line because the client
						// is already finished.
						if (!client.isFinished()) {
							logger.info(client.getIp() + " Shutdown finished");
							client.finish();
						} break;
					case SHUTDOWN_ERROR:
						if (!client.isFinished()) {
							logger.error(client.getIp() + " Shutdown failed");
							client.finish();
							// Set only when a client first finishes in error, so the final status
							// reports failure.
							error = true;
						} break;
					default: break;
				}
			} catch (Exception e) {
				// A step that throws, such as on a reply that is no JSON, ends the client in error, so it
				// is not retried every cycle and the other clients still move on.
				logger.error(client.getIp() + " " + e.toString());
				client.setError("The step " + client.getState().name() + " has been failed.");
				client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
			}
		}
		// With an empty client list the loop never runs and allFinished stays true.
		boolean allFinished = true;
		for (Client client : clients) {
			if (!client.isFinished()) {
				allFinished = false;
				break;
			}
		}
		if (allFinished) return false;
		else return true;
	}
	/**
	 * The job's unique id is "ping" plus the client id. It is stored under PINGJOB so
	 * checkPingProgress can find it on a later cycle.
	 */
	private void ping(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(),
				"ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_PROGRESS, gearmanClient);
		client.addJob(ClientJob.PINGJOB, job);
		logger.info("ping " + client.getIp());
	}

	private void checkPingProgress(Client client) throws Exception, IOException {
		GearmanJob pingJob = client.getJob(ClientJob.PINGJOB);
		if (pingJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJob);
			// The reply is read only once the server no longer knows the job and it is done. Until
			// then the method returns and the same job is polled again next cycle.
			if (!jobStatus.isKnown() && pingJob.isDone()) {
				GearmanJobResult pingJobRes = pingJob.get();
				String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
				// An empty reply leaves the state unchanged, so the job is polled again.
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!(resultObj.containsKey("err"))) {
						String alive = resultObj.get("alive").toString();
						// A client already down before any command ends in SHUTDOWN_SUCCESS. An
						// "alive" value other than true or false changes nothing, so the client
						// waits on the same job.
						if (alive.equals("true")) {
							logger.info(client.getIp() + " alive");
							client.setState(ClientState.CLIENT_IS_ALIVE, gearmanClient);
							client.removeJob(pingJob);
						} else if (alive.equals("false")) {
							logger.info(client.getIp() + " not alive");
							client.setState(ClientState.SHUTDOWN_SUCCESS, gearmanClient);
							client.removeJob(pingJob);
						}
					} else {
						logger.error(client.getIp() + " Cannot send the ping message.");
						client.setError("Sending the ping message has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
						client.removeJob(pingJob);
					}
				}
			}
		}
	}

	private void who(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("who", client.getIp().getBytes(),
				"who" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_WHO_PROGRESS, gearmanClient);
		client.addJob(ClientJob.WHOJOB, job);
		logger.info("who " + client.getIp());
	}

	private void checkWhoProgress(Client client) throws Exception, IOException {
		GearmanJob whoJob = client.getJob(ClientJob.WHOJOB);
		if (whoJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(whoJob);
			if (!jobStatus.isKnown() && whoJob.isDone()) {
				GearmanJobResult whoJobRes = whoJob.get();
				String result = ByteUtils.fromUTF8Bytes(whoJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						String rawoutput = resultObj.get("rawoutput").toString();
						// Takes the first space-separated token of the raw output as the user
						// name. Empty output yields "".
						StringTokenizer tokenizer = new StringTokenizer(rawoutput, " ");
						String user = "";
						if (tokenizer.hasMoreTokens()) user = tokenizer.nextToken();
						// Both outcomes set USER_IS_LOGGED_IN, so the next step is always the ps
						// check; the token only changes the log message.
						if (user.isEmpty()) {
							// no user is logged in
							logger.info(client.getIp() + " no user is logged in -CHECK PS-");
							client.setState(ClientState.USER_IS_LOGGED_IN, gearmanClient);
							client.removeJob(whoJob);
						} else {
							logger.info(client.getIp() + " a user is logged in");
							client.setState(ClientState.USER_IS_LOGGED_IN, gearmanClient);
							client.removeJob(whoJob);
						}
					} else {
						logger.error(client.getIp() + " Cannot check if a user is logged in.");
						client.setError("The check if a user is logged in has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
						client.removeJob(whoJob);
					}
				}
			}
		}
	}

	private void doShutdown(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("doShutdown", client.getIp().getBytes(),
				"doShutdown" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_SHUTDOWN_PROGRESS, gearmanClient);
		client.addJob(ClientJob.SHUTDOWNJOB, job);
		logger.info("doShutdown " + client.getIp());
	}

	/**
	 * A reply without "err" counts as success regardless of its other fields, and the client goes
	 * on to the post-shutdown pings.
	 */
	private void checkShutdownProgress(Client client) throws Exception, IOException {
		GearmanJob doShutdownJob = client.getJob(ClientJob.SHUTDOWNJOB);
		if (doShutdownJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(doShutdownJob);
			if (!jobStatus.isKnown() && doShutdownJob.isDone()) {
				GearmanJobResult doShutdownJobRes = doShutdownJob.get();
				String result = ByteUtils.fromUTF8Bytes(doShutdownJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						logger.info(client.getIp() + " Shutdown command sent");
						client.setState(ClientState.SHUTDOWN_COMMAND_SENT, gearmanClient);
						client.removeJob(doShutdownJob);
					} else {
						logger.error(client.getIp() + " Cannot send shutdown command");
						client.setError("Sending the shutdown command has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
						client.removeJob(doShutdownJob);
					}
				}
			}
		}
	}

	/**
	 * Uses the same "ping" function and PINGJOB key as ping, but moves the client to
	 * CHECK_PING_SHUTDOWN_PROGRESS so the reply is judged against the shutdown deadline.
	 */
	private void pingShutdown(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(),
				"ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_SHUTDOWN_PROGRESS, gearmanClient);
		client.addJob(ClientJob.PINGJOB, job);
		logger.info("ping " + client.getIp());
	}

	private void checkPingShutdwonProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobShutdown = client.getJob(ClientJob.PINGJOB);
		if (pingJobShutdown != null) {
			Date currentDate = new Date();
			Long currentTimestamp = currentDate.getTime();
			// Deadline is the recorded shutdown time plus waitTime. With waitTime 60000, replies
			// are polled for 60 s after the command, and repeated "alive" replies trigger a new
			// ping each time. Past the deadline the client fails even with a job still pending.
			Long expectedTimestamp = client.getPingTime(ClientPingTime.SHUTDOWN) + this.waitTime;
			if (expectedTimestamp >= currentTimestamp) {
				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobShutdown);
				if (!jobStatus.isKnown() && pingJobShutdown.isDone()) {
					GearmanJobResult pingJobRes = pingJobShutdown.get();
					String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
					if (!result.isEmpty()) {
						JSONObject resultObj = (JSONObject) JSONValue.parse(result);
						if (!(resultObj.containsKey("err"))) {
							String alive = resultObj.get("alive").toString();
							if (alive.equals("false")) {
								logger.info(client.getIp() + " is not alive anymore");
								client.setState(ClientState.SHUTDOWN_SUCCESS, gearmanClient);
								client.removeJob(pingJobShutdown);
							} else if (alive.equals("true")) {
								logger.info(client.getIp() + " is still alive after shutdown command");
								client.setState(ClientState.PING_SHUTDOWN_AGAIN, gearmanClient);
								client.removeJob(pingJobShutdown);
							}
						} else {
							logger.error(client.getIp() + " Cannot send the ping after shutdown message.");
							client.setError("Sending the ping after shutdown message has been failed.");
							client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
							client.removeJob(pingJobShutdown);
						}
					}
				}
			} else {
				logger.error(client.getIp() + " is alive after shutdown");
				client.setError("Client is still alive after shutdown.");
				client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
				client.removeJob(pingJobShutdown);
			}
		}
	}

	private void ps(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ps", client.getIp().getBytes(),
				"ps" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PS_PROGRESS, gearmanClient);
		client.addJob(ClientJob.PSJOB, job);
		logger.info("ps " + client.getIp());
	}

	private void checkPsProgress(Client client) throws Exception, IOException {
		GearmanJob psJob = client.getJob(ClientJob.PSJOB);
		if (psJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(psJob);
			if (!jobStatus.isKnown() && psJob.isDone()) {
				GearmanJobResult psJobRes = psJob.get();
				String result = ByteUtils.fromUTF8Bytes(psJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						JSONArray ps = (JSONArray) resultObj.get("ps");
						HashMap<String, HashMap<String, Integer>> psMap = new HashMap<String, HashMap<String, Integer>>();
						// Map from command name to its pid and ppid. Processes sharing a name
						// overwrite each other, so only the last one listed is kept.
						for (Object obj : ps) {
							HashMap<String, Integer> psEntry = new HashMap<String, Integer>();
							JSONObject psLine = (JSONObject) obj;
							String cmd = psLine.get("cmd").toString();
							// A non-numeric pid or ppid throws here; update catches it and sets
							// the client to SHUTDOWN_ERROR.
							int pid = Integer.parseInt(psLine.get("pid").toString());
							int ppid = Integer.parseInt(psLine.get("ppid").toString());
							psEntry.put("pid", pid);
							psEntry.put("ppid", ppid);
							psMap.put(cmd, psEntry);
						}
						boolean whitelistFound = false;
						boolean blacklistFound = false;
						for (String blackEntry : psBlacklist) {
							if (psMap.containsKey(blackEntry)) {
								blacklistFound = true;
								break;
							}
						}
						// The first whitelist entry present sets the screensaver PID. A
						// gnome-screensav entry whose ppid is 1 is skipped, and the search moves
						// on to the next entry.
						for (String whiteEntry : psWhitelist) {
							if (psMap.containsKey(whiteEntry)) {
								HashMap<String, Integer> psEntry = psMap.get(whiteEntry);
								// gnome-screensaver only counts if its ppid is not 1
								if (whiteEntry.equals("gnome-screensav")) {
									if (psEntry.get("ppid") != 1) {
										client.setScsavPID(psEntry.get("pid"));
										whitelistFound = true;
										break;
									}
								} else {
									client.setScsavPID(psEntry.get("pid"));
									whitelistFound = true;
									break;
								}
							}
						}
						// Blacklist and whitelist found goes to the ls age check; blacklist
						// without whitelist means the user is working; no blacklist means
						// shutdown, whatever the whitelist found.
						if (blacklistFound) {
							if (whitelistFound) {
								// user processes are running
								logger.info(client.getIp() + " processes are running");
								client.setState(ClientState.USERPROCESSES_ARE_RUNNING, gearmanClient);
							} else {
								// a user is working
								logger.info(client.getIp() + " is working");
								client.setState(ClientState.USER_IS_WORKING, gearmanClient);
							}
							client.removeJob(psJob);
						} else {
							// no user is working
							logger.info(client.getIp() + " is not working");
							client.setState(ClientState.SHUTDOWN_CLIENT, gearmanClient);
							client.removeJob(psJob);
						}
					} else {
						logger.error(client.getIp() + " Cannot check if user is working.");
						client.setError("The check if a user is working has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
						client.removeJob(psJob);
					}
				} else {
					logger.error(client.getIp() + " Cannot check if user is working.");
					client.setError("The check if a user is working has been failed.");
					client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
					client.removeJob(psJob);
				}
			}
		}
	}

	private void ls(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ls", client.getIp().getBytes(),
				"ls" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_LS_PROGRESS, gearmanClient);
		client.addJob(ClientJob.LSJOB, job);
		logger.info("ls " + client.getIp());
	}

	private void checkLsProgress(Client client) throws Exception, IOException {
		GearmanJob lsJob = client.getJob(ClientJob.LSJOB);
		if (lsJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(lsJob);
			if (!jobStatus.isKnown() && lsJob.isDone()) {
				GearmanJobResult lsJobRes = lsJob.get();
				String result = ByteUtils.fromUTF8Bytes(lsJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						JSONArray ls = (JSONArray) resultObj.get("ls");
						HashMap<String, Long> lsMap = new HashMap<String, Long>();
						for (Object obj : ls) {
							JSONObject lsLine = (JSONObject) obj;
							String name = lsLine.get("name").toString();
							// The date and time fields are joined with a space and parsed at
							// minute precision, so ages are only accurate to a minute.
							SimpleDateFormat df = new SimpleDateFormat("y-M-d H:m");
							Date date = df.parse(lsLine.get("date").toString() + " " + lsLine.get("time").toString());
							long timestamp = date.getTime();
							lsMap.put(name, timestamp);
						}
						String scsavPID = Integer.toString(client.getScsavPID());
						// Looks up the /proc entry named by the screensaver PID. A missing entry
						// makes get return null, the unboxing throws, and update ends the client
						// in error.
						long scsavTimestamp = lsMap.get(scsavPID);
						Date date = new Date();
						long currentTimestamp = date.getTime();
						long beetweenTimestamp = currentTimestamp - scsavTimestamp;
						// The entry's time stands for how long the screensaver has run. With
						// scsavTime 600000, an entry 240000 ms old gives 240000 < 600000, so the
						// user counts as working; the log shows scsavTime / 60000 = 10 minutes.
						if (beetweenTimestamp < this.scsavTime) {
							// user is working
							logger.info(client.getIp() + " screensaver has been running shorter than " + this.scsavTime / 60000
									+ " minutes, user is working.");
							client.setState(ClientState.USER_IS_WORKING, gearmanClient);
							client.removeJob(lsJob);
						} else {
							// user is not working
							logger.info(client.getIp() + " screensaver has been running longer than " + this.scsavTime / 60000
									+ " minutes, user is not working.");
							client.setState(ClientState.SHUTDOWN_CLIENT, gearmanClient);
							client.removeJob(lsJob);
						}
					} else {
						logger.error(client.getIp() + " Cannot check 'ls -al' of /proc/");
						client.setError("The check for screensaver has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
						client.removeJob(lsJob);
					}
				} else {
					logger.error(client.getIp() + " Cannot check 'ls -al' of /proc/");
					client.setError("The check for screensaver has been failed.");
					client.setState(ClientState.SHUTDOWN_ERROR, gearmanClient);
					client.removeJob(lsJob);
				}
			}
		}
	}
	
	/**
	 * True only after the loop ended with no client in error. It and isFinishedWithErrors are both
	 * false while the thread is still running.
	 */
	public Boolean isFinished() {
		if (finished && !error) return true;
		else return false;
	}
	
	/**
	 * True only after the loop ended and at least one client finished in SHUTDOWN_ERROR.
	 */
	public Boolean isFinishedWithErrors() {
		if (finished && error) return true;
		else return false;
	}

	/**
	 * Returns the same vector this thread iterates, whose clients it keeps changing.
	 */
	public Vector<Client> getClients() {
		return clients;
	}
	
	public String getEventName() {
		return eventName;
	}
}
