/*
 * Steps a set of machines toward running a required operating system, moving each one through a
 * state machine whose steps are Gearman jobs. A thread runs a timed loop, and on each pass it
 * looks at every client's state. In a request state it submits a job (ping, os, who, ps, ls, wol
 * or restart), stores the job on the client and moves to the matching check state. In a check
 * state it polls that job and, once the reply is in, parses its JSON to pick the next state. Paths
 * end in BOOT_SUCCESS or BOOT_ERROR; once every client is finished the loop stops, sends one
 * background status job and shuts the Gearman client down, and other threads read the outcome
 * through isFinished and isFinishedWithErrors.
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

/**
 * Every client has a state, every state is connected with gearman jobs. Job responses change the
 * state of a client. This class manages the client/state transitions.
 *
 */
public class Boot extends Thread {
   /**
    * load Logger
    */
   private static final Logger logger = MidaZoMain.getLogger();

   /**
    * event name
    */
   private String eventName;
   /**
    * list with all client objects which are assigned to the event
    */
   private Vector<Client> clients;

   /**
    * operating system that the client should boot
    */
   private String bootOS;
   /**
    * loop restarts after this time (1/updaterate)
    */
   private final int updateRate;
   /**
    * maximum wait time in ms (e.g. for waking up of a client)
    */
   private long waitTime;
   /**
    * maximum screensaver time in ms
    */
   private long scsavTime;
   /**
    * list with all process which are only accepted if they run for a long time
    */
   private Vector<String> psWhitelist;
   /**
    * list with all process that should not run
    */
   private Vector<String> psBlacklist;


   /**
    * Gearman connection
    */
   private final GearmanJobServerConnection gearmanConnection;
   /**
    * Gearman client
    */
   private GearmanClient gearmanClient;

   /**
    * true if loop is finished
    */
   private volatile Boolean finished;
   /**
    * is true when any client has failed
    */
   private volatile Boolean error;

   /**
    * constructor
    *
    * @param eventName            event name
    * @param clients              list with all clients of an event
    * @param bootOS               operating system to boot
    * @param updateRate           loop restarts after this time (1/updaterate)
    * @param waitTime             maximum wait time for responses from clients (sec)
    * @param scsavTime            maximum time for screensaver (sec)
    * @param psWhitelist          list with all process which are only accepted if they run for a long time
    * @param psBlacklist          list with all process that should not run
    * @param gearmanServerAddress IP Address of gearman server
    * @param gearmanServerPort    Port of gearman server
    */
   public Boot(String eventName, Vector<Client> clients, String bootOS, int updateRate,
         long waitTime, long scsavTime, Vector<String> psWhitelist, Vector<String> psBlacklist,
         String gearmanServerAddress, int gearmanServerPort) {
      this.eventName = eventName;
      this.clients = clients;
      this.bootOS = bootOS;
      // Both limits arrive in seconds and are kept in milliseconds to match Date.getTime(); for
      // example, a waitTime of 90 becomes 90000, the span each ping phase may take from its
      // recorded start.
      this.waitTime = waitTime * 1000;
      this.scsavTime = scsavTime * 1000;
      this.updateRate = updateRate;
      this.psWhitelist = psWhitelist;
      this.psBlacklist = psBlacklist;

      // The client gets this one job server, and every job in this class, including the final
      // status job, is submitted through it.
      this.gearmanConnection = new JobServerConnection(gearmanServerAddress, gearmanServerPort);
      this.gearmanClient = new GearmanClientImpl();
      this.gearmanClient.addJobServer(this.gearmanConnection);

      // Both flags start false, so isFinished and isFinishedWithErrors both return false until the
      // loop has ended.
      this.finished = false;
      this.error = false;
   }

   @Override
   public void run() {
      // The whole loop, including the final status job, runs on this thread once it is started;
      // update and the state methods are only called from this loop.
      this.workerLoop();
   }

   /**
    * Main worker loop executes the method update. Waits after each loop.
    */
   private void workerLoop() {
      // Period of one pass in nanoseconds; for example, an updateRate of 4 gives 250,000,000 ns
      // (250 ms). updateRate must not be zero: the integer division would throw
      // ArithmeticException here, outside the try, ending the thread before any pass and without
      // setting finished.
      long updatePeriod = 1000000000L / updateRate;
      Boolean run = true;
      while (run) {
         try {
            long beginTime = System.nanoTime(); // in nanoseconds

            // update returns false once every client is finished; the sleep below still runs for
            // this pass, and then the while condition ends the loop.
            run = this.update();

            // the time the update took in nanoseconds
            long timeTaken = (System.nanoTime() - beginTime);

            // the time left until its next update in milliseconds. If the
            // thread has taken longer than the update period, set it to 10.
            long timeLeft = ((updatePeriod - timeTaken) / 1000000);
            // The sleep is the rest of the period, with a floor of 10 ms. For example, with a 250
            // ms period, a 40 ms pass sleeps 210 ms, while a 300 ms pass gives -50 and sleeps 10,
            // so a slow pass never makes the loop spin without pause.
            if (timeLeft < 10) {
               timeLeft = 10;
            }
            sleep(timeLeft);
         } catch (Exception e) {
            // A failure here leaves run at its last value, so the loop keeps going; this also
            // catches an InterruptedException from sleep, which does not stop the loop.
            logger.error(e.toString());
         }
      }
      // Set only after the last pass, and after every write to error made inside update, so a
      // reader that sees finished as true also sees the final error value through the volatile
      // ordering.
      this.finished = true;

      // A LinkedHashMap keeps its keys in insertion order, so the JSON text lists eventName, then
      // type, then error.
      LinkedHashMap<String, Object> jsonData = new LinkedHashMap<>();
      jsonData.put("eventName", eventName);
      jsonData.put("type", "finishBootState");

      // error was raised by update when any client reached BOOT_ERROR and is never reset, so one
      // failed client marks the whole event as failed in this status message.
      if (error) {
         logger.error("Booting of " + this.eventName + " failed");
         jsonData.put("error", true);
      } else {
         logger.info("Booting of " + this.eventName + " finished");
         jsonData.put("error", false);
      }
      String dataString = JSONValue.toJSONString(jsonData);
      // One final "status" job per event, with unique id "status" plus the event name. It runs in
      // the background, so the server keeps it when the client then closes its connection.
      GearmanJob job = GearmanJobImpl
            .createBackgroundJob("status", ByteUtils.toUTF8Bytes(dataString), "status" + this.eventName);
      this.gearmanClient.submit(job);
      // Shutdown is the last step of the thread; the Gearman client is not used again after it.
      this.gearmanClient.shutdown();
   }

   /**
    * Iterates through all clients and changes their state.
    *
    * @return Returns false when all clients are finished, else true.
    * @throws Exception
    */
   private Boolean update() throws Exception {
      // Each client gets one step per pass. Request states submit a job and move to a check state;
      // check states poll that job and move on only once a reply is in. A client therefore needs
      // several passes per job, and a client waiting on a reply does not hold up the others.
      for (Client client : this.clients) {
         try {
            switch (client.getState()) {
            case CLIENT_UNKNOWN: {
               this.ping(client);
               break;
            }
            case CHECK_PING_PROGRESS: {
               this.checkPingProgress(client);
               break;
            }
            case CHECK_WHO_PROGRESS: {
               this.checkWhoProgress(client);
               break;
            }
            case CHECK_WAKE_ON_LAN_PROGRESS: {
               this.checkWakeOnLanProgress(client);
               break;
            }
            case CHECK_CHECKOS_PROGRESS: {
               this.checkCheckosProgress(client);
               break;
            }
            case CHECK_PS_PROGRESS: {
               this.checkPsProgress(client);
               break;
            }
            case CHECK_PING_WOL_PROGRESS: {
               this.checkPingWolProgress(client);
               break;
            }
            case CHECK_RESTART_PROGRESS: {
               this.checkRestartProgress(client);
               break;
            }
            case CHECK_PING_RESTART_SHUTDOWN_PROGRESS: {
               this.checkPingRestartShutdownProgress(client);
               break;
            }
            case CHECK_PING_RESTART_BOOT_PROGRESS: {
               this.checkPingRestartBootProgress(client);
               break;
            }
            case CHECK_LS_PROGRESS: {
               this.checkLsProgress(client);
               break;
            }
            case CLIENT_IS_ALIVE: {
               this.checkOS(client);
               break;
            }
            // Reached from the ps or ls checks when a user appears active; the client is failed
            // rather than restarted, and the error text is kept on the client.
            case USER_IS_WORKING: {
               logger.error(client.getIp() + " User has been working");
               client.setError("The user has been working.");
               client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
               break;
            }
            case CLIENT_NOT_ALIVE: {
               this.wakeOnLan(client);
               break;
            }
            // The wake-up deadline is stamped only here, once per magic packet. PING_WOL_AGAIN
            // pings without restamping, so the waitTime window counts from the first ping, not
            // from each retry.
            case MAGIC_PACKET_SENT: {
               Date date = new Date();
               long timestamp = date.getTime();
               client.addPingTime(ClientPingTime.WOL, timestamp);
               this.pingWakeOnLan(client);
               break;
            }
            case PING_WOL_AGAIN: {
               this.pingWakeOnLan(client);
               break;
            }
            case WRONG_OS: {
               this.who(client);
               break;
            }
            case A_USER_IS_LOGGED_IN: {
               this.ps(client);
               break;
            }
            case RESTART_CLIENT: {
               this.restart(client);
               break;
            }
            // Stamps the start of the shutdown window. Repeated pings in
            // PING_RESTART_SHUTDOWN_AGAIN keep this stamp, so the machine must stop answering
            // within waitTime of this point.
            case RESTART_COMMAND_SENT: {
               Date date = new Date();
               long timestamp = date.getTime();
               client.addPingTime(ClientPingTime.RESTARTSHUTDOWN, timestamp);
               this.pingRestartShutdown(client);
               break;
            }
            case PING_RESTART_SHUTDOWN_AGAIN: {
               this.pingRestartShutdown(client);
               break;
            }
            // A second window starts once the machine is down: it now has waitTime from this stamp
            // to answer pings again after the reboot.
            case CLIENT_IS_DOWN: {
               Date date = new Date();
               long timestamp = date.getTime();
               client.addPingTime(ClientPingTime.RESTARTBOOT, timestamp);
               this.pingRestartBoot(client);
               break;
            }
            case PING_RESTART_BOOT_AGAIN: {
               this.pingRestartBoot(client);
               break;
            }
            case USERPROCESSES_ARE_RUNNING: {
               this.ls(client);
               break;
            }
            // A finished client stays in its final state and is still visited every pass; the
            // isFinished guard makes the log line and finish() happen once.
            case BOOT_SUCCESS: {
               if (!client.isFinished()) {
                  logger.info(client.getIp() + " Booting finished");
                  client.finish();
               }
               break;
            }
            // The same once-only guard, which also raises the event-wide error flag that
            // workerLoop reports in the status job.
            case BOOT_ERROR: {
               if (!client.isFinished()) {
                  logger.error(client.getIp() + " Booting failed");
                  client.finish();
                  this.error = true;
               }
               break;
            }
            default:
               break;
            }
         } catch (Exception e) {
            // A step that throws, such as on a reply that is no JSON, ends the client in error, so
            // it is not retried every pass and the other clients still move on.
            logger.error(client.getIp() + " " + e.toString());
            client.setError("The step " + client.getState().name() + " has been failed.");
            client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
         }
      }

      // The loop keeps running while any client is unfinished. With an empty client list this
      // check passes on the first pass, so the event ends at once and reports no error.
      boolean allFinished = true;
      for (Client client : this.clients) {
         if (!client.isFinished()) {
            allFinished = false;
            break;
         }
      }

      if (allFinished) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Submits ping gearman job to the client.
    *
    * @param client assigned client
    */
   private void ping(Client client) {
      // The payload is the IP text in the platform default charset. The unique id is "ping" plus
      // the client id, the same id used by the other three ping submitters.
      GearmanJob job = GearmanJobImpl
            .createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
      this.gearmanClient.submit(job);
      // The state moves to the check state right after submit, so the next pass polls this job
      // instead of submitting another one.
      client.setState(ClientState.CHECK_PING_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.PINGJOB, job);
      logger.info("ping " + client.getIp());
   }

   /**
    * Checks response of the ping job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkPingProgress(Client client) throws Exception, IOException {
      // With no stored job there is nothing to poll, so the client stays in this state.
      GearmanJob pingJob = client.getJob(ClientJob.PINGJOB);
      if (pingJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(pingJob);
         // Polls without waiting: the result is only read once the server no longer reports the
         // job as known and the local job object reports done.
         if (!jobStatus.isKnown() && pingJob.isDone()) {
            GearmanJobResult pingJobRes = pingJob.get();
            String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
            if (!result.isEmpty()) {
               // A reply that is not a JSON object makes this cast or the lookups below throw, and
               // update turns that into BOOT_ERROR with the step name.
               JSONObject resultObj = (JSONObject) JSONValue.parse(result);
               if (!resultObj.containsKey("err")) {
                  // alive is compared as text, so a JSON boolean true and the string "true" are
                  // treated the same; a missing alive key throws and ends in BOOT_ERROR.
                  String alive = resultObj.get("alive").toString();
                  if (alive.equals("true")) {
                     logger.info(client.getIp() + " alive");
                     // An answering machine goes on to the OS check; an unreachable one goes to
                     // wake on LAN in CLIENT_NOT_ALIVE.
                     client.setState(ClientState.CLIENT_IS_ALIVE, this.gearmanClient);
                     client.removeJob(pingJob);
                  } else if (alive.equals("false")) {
                     logger.info(client.getIp() + " not alive");
                     client.setState(ClientState.CLIENT_NOT_ALIVE, this.gearmanClient);
                     client.removeJob(pingJob);
                  }
               } else {
                  logger.error(client.getIp() + " Cannot send the ping message.");
                  client.setError("Sending the ping message has been failed.");
                  client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  client.removeJob(pingJob);
               }
            }
         }
      }
   }

   /**
    * Submits ping gearman job to the client after a wake on lan job.
    *
    * @param client assigned client
    */
   private void pingWakeOnLan(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
      // This reuses the ping unique id and the PINGJOB slot, but leads to the WoL check state,
      // where a deadline applies.
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_PING_WOL_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.PINGJOB, job);
      logger.info("ping " + client.getIp());
   }

   /**
    * Checks response of the ping job after a wake on lan job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkPingWolProgress(Client client) throws Exception, IOException {
      GearmanJob pingJobWoL = client.getJob(ClientJob.PINGJOB);
      if (pingJobWoL != null) {
         Date currentDate = new Date();
         Long currentTimestamp = currentDate.getTime();
         // The deadline is the WoL stamp plus waitTime in ms. For example, a stamp of 1,000,000
         // with a waitTime of 60,000 gives 1,060,000; polls up to and including that instant still
         // count, and the first pass after it fails the client.
         Long expectedTimestamp = client.getPingTime(ClientPingTime.WOL) + this.waitTime;
         if (expectedTimestamp >= currentTimestamp) {
            GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(pingJobWoL);
            if (!jobStatus.isKnown() && pingJobWoL.isDone()) {
               GearmanJobResult pingJobRes = pingJobWoL.get();
               String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
               if (!result.isEmpty()) {
                  JSONObject resultObj = (JSONObject) JSONValue.parse(result);
                  if (!resultObj.containsKey("err")) {
                     String alive = resultObj.get("alive").toString();
                     if (alive.equals("true")) {
                        logger.info(client.getIp() + " is alive after WoL");
                        // A reply after wake-up is taken as success directly; this path does not
                        // run the OS check.
                        client.setState(ClientState.BOOT_SUCCESS, this.gearmanClient);
                        client.removeJob(pingJobWoL);
                     } else if (alive.equals("false")) {
                        logger.info("ping again " + client.getIp());
                        // A negative reply goes back through PING_WOL_AGAIN, which submits a fresh
                        // ping on the next pass, until an answer or the deadline ends the cycle.
                        client.setState(ClientState.PING_WOL_AGAIN, this.gearmanClient);
                        client.removeJob(pingJobWoL);
                     }
                  } else {
                     logger.error(client.getIp() + " Cannot send the ping after wake on LAN message.");
                     client.setError("Sending the ping after wake on LAN message has been failed.");
                     client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                     client.removeJob(pingJobWoL);
                  }
               }
            }
         } else {
            // Past the deadline, the stored ping is dropped whether or not it has answered, and
            // the client fails.
            logger.error(client.getIp() + " is not alive after WoL");
            client.setError("The wake on LAN has been failed.");
            client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
            client.removeJob(pingJobWoL);
         }
      }
   }

   /**
    * Submits ping gearman job after a restart job.
    *
    * @param client assigned client
    */
   private void pingRestartShutdown(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
      this.gearmanClient.submit(job);
      // This leads to the shutdown check, where the deadline is counted from the
      // RESTART_COMMAND_SENT stamp.
      client.setState(ClientState.CHECK_PING_RESTART_SHUTDOWN_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.PINGJOB, job);
      logger.info("ping " + client.getIp());
   }

   /**
    * Checks response of the ping job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkPingRestartShutdownProgress(Client client) throws Exception, IOException {
      GearmanJob pingJobRestartShutdown = client.getJob(ClientJob.PINGJOB);
      if (pingJobRestartShutdown != null) {
         Date currentDate = new Date();
         Long currentTimestamp = currentDate.getTime();
         // The shutdown window is the stamp from RESTART_COMMAND_SENT plus waitTime in ms, using
         // the same inclusive comparison as the WoL window.
         Long expectedTimestamp =
               client.getPingTime(ClientPingTime.RESTARTSHUTDOWN) + this.waitTime;
         if (expectedTimestamp >= currentTimestamp) {
            GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(pingJobRestartShutdown);
            if (!jobStatus.isKnown() && pingJobRestartShutdown.isDone()) {
               GearmanJobResult pingJobRestartRes = pingJobRestartShutdown.get();
               String result = ByteUtils.fromUTF8Bytes(pingJobRestartRes.getResults());
               if (!result.isEmpty()) {
                  JSONObject resultObj = (JSONObject) JSONValue.parse(result);
                  if (!resultObj.containsKey("err")) {
                     String alive = resultObj.get("alive").toString();
                     // Here an alive answer is the unwanted one: the machine has not gone down
                     // yet, so it is pinged again through PING_RESTART_SHUTDOWN_AGAIN.
                     if (alive.equals("true")) {
                        logger.info(client.getIp() + " is still alive");
                        client.setState(ClientState.PING_RESTART_SHUTDOWN_AGAIN, this.gearmanClient);
                        client.removeJob(pingJobRestartShutdown);
                     } else if (alive.equals("false")) {
                        logger.info(client.getIp() + " is down");
                        // A silent machine means the restart took effect; CLIENT_IS_DOWN stamps
                        // the start of the boot window.
                        client.setState(ClientState.CLIENT_IS_DOWN, this.gearmanClient);
                        client.removeJob(pingJobRestartShutdown);
                     }
                  } else {
                     logger.error(client.getIp() + " Cannot send the ping after restart message.");
                     client.setError("Sending the ping after restart message has been failed.");
                     client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                     client.removeJob(pingJobRestartShutdown);
                  }
               }
            }
         } else {
            // The machine kept answering for the whole window, so the restart is treated as
            // failed.
            logger.error(client.getIp() + " shutdown failed");
            client.setError("The shutdown has been failed.");
            client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
            client.removeJob(pingJobRestartShutdown);
         }
      }
   }

   /**
    * Submits ping gearman job after a restart job.
    *
    * @param client assigned client
    */
   private void pingRestartBoot(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
      this.gearmanClient.submit(job);
      // This leads to the boot check, whose deadline is counted from the CLIENT_IS_DOWN stamp.
      client.setState(ClientState.CHECK_PING_RESTART_BOOT_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.PINGJOB, job);
      logger.info("ping " + client.getIp());
   }

   /**
    * Checks response of the ping job after a restart job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkPingRestartBootProgress(Client client) throws Exception, IOException {
      GearmanJob pingJobRestartBoot = client.getJob(ClientJob.PINGJOB);
      if (pingJobRestartBoot != null) {
         Date currentDate = new Date();
         Long currentTimestamp = currentDate.getTime();
         // The boot window is counted from the CLIENT_IS_DOWN stamp, with the same inclusive
         // comparison as the other windows.
         Long expectedTimestamp = client.getPingTime(ClientPingTime.RESTARTBOOT) + this.waitTime;
         if (expectedTimestamp >= currentTimestamp) {
            GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(pingJobRestartBoot);
            if (!jobStatus.isKnown() && pingJobRestartBoot.isDone()) {
               GearmanJobResult pingJobRestartRes = pingJobRestartBoot.get();
               String result = ByteUtils.fromUTF8Bytes(pingJobRestartRes.getResults());
               if (!result.isEmpty()) {
                  JSONObject resultObj = (JSONObject) JSONValue.parse(result);
                  if (!resultObj.containsKey("err")) {
                     String alive = resultObj.get("alive").toString();
                     if (alive.equals("true")) {
                        logger.info(client.getIp() + " is alive after restart");
                        // Answering again after the restart counts as success; the OS is not
                        // checked a second time on this path.
                        client.setState(ClientState.BOOT_SUCCESS, this.gearmanClient);
                        client.removeJob(pingJobRestartBoot);
                     } else if (alive.equals("false")) {
                        logger.info("ping again " + client.getIp());
                        client.setState(ClientState.PING_RESTART_BOOT_AGAIN, this.gearmanClient);
                        client.removeJob(pingJobRestartBoot);
                     }
                  } else {
                     logger.error(client.getIp() + " Cannot send the ping after shutdown message.");
                     client.setError("Sending the ping after shutdown message has been failed.");
                     client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  }
               }
            }
         } else {
            // No answer came within waitTime of going down, so the reboot is treated as failed.
            logger.error(client.getIp() + " is not alive after reboot");
            client.setError("The reboot has been failed.");
            client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
            client.removeJob(pingJobRestartBoot);
         }
      }
   }

   /**
    * Submits wake on lan gearman job.
    *
    * @param client assigned client
    */
   private void wakeOnLan(Client client) {
      // The payload is the MAC address in the platform default charset, not the IP; the unique id
      // uses the wol prefix with the client id.
      GearmanJob job = GearmanJobImpl
            .createJob("wol", client.getMac().getBytes(), "wol" + client.getId());
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_WAKE_ON_LAN_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.WOLJOB, job);
      logger.info("wake on lan " + client.getMac());
   }

   /**
    * Checks response of wake on lan job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkWakeOnLanProgress(Client client) throws Exception, IOException {
      GearmanJob wolJob = client.getJob(ClientJob.WOLJOB);
      if (wolJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(wolJob);
         if (!jobStatus.isKnown() && wolJob.isDone()) {
            GearmanJobResult wolJobRes = wolJob.get();
            String result = ByteUtils.fromUTF8Bytes(wolJobRes.getResults());
            // Success needs an exact text match on the worker's reply; any other text, including
            // an empty one, fails the client straight away.
            if (result.equals("Magic packet send.")) {
               logger.info(client.getMac() + " Magic packet sent.");
               client.setState(ClientState.MAGIC_PACKET_SENT, this.gearmanClient);
               client.removeJob(wolJob);
            } else {
               logger.error(client.getIp() + " Cannot send magic packet.");
               client.setError("Sending the magic packet has been failed.");
               client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
               client.removeJob(wolJob);
            }
         }
      }
   }

   /**
    * Submits os gearman job to a client with an alive ip.
    *
    * @param client assigned client
    */
   private void checkOS(Client client) {
      // Only a client that answered a ping is sent here; the reply decides between success and the
      // who, ps and restart path.
      GearmanJob job = GearmanJobImpl
            .createJob("os", client.getIp().getBytes(), "os" + client.getId());
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_CHECKOS_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.OSJOB, job);
      logger.info("check OS " + client.getIp());
   }

   /**
    * Checks response of job os.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkCheckosProgress(Client client) throws Exception, IOException {
      GearmanJob osJob = client.getJob(ClientJob.OSJOB);
      if (osJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(osJob);
         if (!jobStatus.isKnown() && osJob.isDone()) {
            GearmanJobResult osJobRes = osJob.get();
            String result = ByteUtils.fromUTF8Bytes(osJobRes.getResults());
            if (!result.isEmpty()) {
               JSONObject resultObj = (JSONObject) JSONValue.parse(result);
               if (!resultObj.containsKey("err")) {
                  // The running OS is the "Distributor ID" and "Release" values joined by one
                  // space; for example, "X" and "1.0" give "X 1.0". This must equal bootOS
                  // exactly, case included, and a missing key throws and ends in BOOT_ERROR.
                  String clientBootOs = resultObj.get("Distributor ID").toString() + " " +
                        resultObj.get("Release").toString();
                  if (clientBootOs.equals(this.bootOS)) {
                     logger.info(client.getIp() + " right OS");
                     client.setState(ClientState.BOOT_SUCCESS, this.gearmanClient);
                     client.removeJob(osJob);
                  } else {
                     logger.info(client.getIp() + " wrong OS");
                     // A mismatch starts the checks that decide whether the machine may be
                     // restarted.
                     client.setState(ClientState.WRONG_OS, this.gearmanClient);
                     client.removeJob(osJob);
                  }
               } else {
                  logger.error(client.getIp() + " Cannot check os");
                  client.setError("The check for correct operating system has been failed.");
                  client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  client.removeJob(osJob);
               }
            }
         }
      }
   }

   /**
    * Submits job who to a client with an alive ip and wrong os.
    *
    * @param client assigned client
    */
   private void who(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("who", client.getIp().getBytes(), "who" + client.getId());
      // The reply is read in checkWhoProgress, which hands the client on to the ps check.
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_WHO_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.WHOJOB, job);
      logger.info("who " + client.getIp());
   }

   /**
    * Checks response of who job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkWhoProgress(Client client) throws Exception, IOException {
      GearmanJob whoJob = client.getJob(ClientJob.WHOJOB);
      if (whoJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(whoJob);
         if (!jobStatus.isKnown() && whoJob.isDone()) {
            GearmanJobResult whoJobRes = whoJob.get();
            String result = ByteUtils.fromUTF8Bytes(whoJobRes.getResults());
            if (!result.isEmpty()) {
               JSONObject resultObj = (JSONObject) JSONValue.parse(result);
               if (!resultObj.containsKey("err")) {
                  // Only the first space-separated token of rawoutput is read, so an empty or
                  // all-space output leaves user empty.
                  String rawoutput = resultObj.get("rawoutput").toString();
                  StringTokenizer tokenizer = new StringTokenizer(rawoutput, " ");
                  String user = "";
                  if (tokenizer.hasMoreTokens()) {
                     user = tokenizer.nextToken();
                  }
                  if (user.isEmpty()) {
                     logger.info(client.getIp() + " no user is logged in -CHECK PS-");
                     client.setState(ClientState.A_USER_IS_LOGGED_IN, this.gearmanClient);
                     client.removeJob(whoJob);
                  } else {
                     logger.info(client.getIp() + " a user is logged in");
                     client.setState(ClientState.A_USER_IS_LOGGED_IN, this.gearmanClient);
                     client.removeJob(whoJob);
                  }
               } else {
                  logger.error(client.getIp() + " Cannot check if a user is logged in.");
                  client.setError("The check if a user is logged in has been failed.");
                  client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  client.removeJob(whoJob);
               }
            }
         }
      }
   }

   /**
    * Submits job ps to a client with an alive ip, wrong os and a logged in user.
    *
    * @param client assigned client
    */
   private void ps(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("ps", client.getIp().getBytes(), "ps" + client.getId());
      // The process list that comes back is matched against the blacklist and whitelist in
      // checkPsProgress.
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_PS_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.PSJOB, job);
      logger.info("ps " + client.getIp());
   }

   /**
    * Checks response of job ps.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkPsProgress(Client client) throws Exception, IOException {
      GearmanJob psJob = client.getJob(ClientJob.PSJOB);
      if (psJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(psJob);
         if (!jobStatus.isKnown() && psJob.isDone()) {
            GearmanJobResult psJobRes = psJob.get();
            String result = ByteUtils.fromUTF8Bytes(psJobRes.getResults());
            if (!result.isEmpty()) {
               JSONObject resultObj = (JSONObject) JSONValue.parse(result);
               if (!resultObj.containsKey("err")) {
                  // ps must be a JSON array of objects, each with cmd, pid and ppid; anything else
                  // throws and fails the client.
                  JSONArray ps = (JSONArray) resultObj.get("ps");

                  // Processes are keyed by command name, so when two share a cmd, only the last
                  // one listed is kept.
                  HashMap<String, HashMap<String, Integer>> psMap = new HashMap<>();
                  for (Object obj : ps) {
                     HashMap<String, Integer> psEntry = new HashMap<>();
                     JSONObject psLine = (JSONObject) obj;
                     String cmd = psLine.get("cmd").toString();
                     // pid and ppid must be numeric text; anything else throws, and the client
                     // ends in BOOT_ERROR.
                     int pid = Integer.parseInt(psLine.get("pid").toString());
                     int ppid = Integer.parseInt(psLine.get("ppid").toString());
                     psEntry.put("pid", pid);
                     psEntry.put("ppid", ppid);
                     psMap.put(cmd, psEntry);
                  }

                  boolean whitelistFound = false;
                  boolean blacklistFound = false;
                  HashMap<String, Integer> psEntry = null;
                  // A single running blacklisted command is enough to mark the user as possibly
                  // active.
                  for (String blackEntry : this.psBlacklist) {
                     if (psMap.containsKey(blackEntry)) {
                        blacklistFound = true;
                        break;
                     }
                  }
                  // The first whitelisted command found, in whitelist order, supplies the pid
                  // stored on the client for the later ls check; this pid is stored even when no
                  // blacklisted command runs.
                  for (String whiteEntry : this.psWhitelist) {
                     if (psMap.containsKey(whiteEntry)) {
                        psEntry = psMap.get(whiteEntry);
                        // gnome-screensav counts only when its parent pid is not 1; otherwise the
                        // search moves on to the next whitelist entry.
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
                  // If both blacklisted and whitelisted commands are present, the client goes on
                  // to the ls age check. A blacklisted command alone fails the client as working.
                  // With no blacklisted command, the client goes straight to restart, whatever the
                  // whitelist found.
                  if (blacklistFound) {
                     if (whitelistFound) {
                        logger.info(client.getIp() + " processes are running");
                        client.setState(ClientState.USERPROCESSES_ARE_RUNNING, this.gearmanClient);
                     } else {
                        logger.info(client.getIp() + " is working");
                        client.setState(ClientState.USER_IS_WORKING, this.gearmanClient);
                     }
                     client.removeJob(psJob);
                  } else {
                     logger.info(client.getIp() + " is not working");
                     client.setState(ClientState.RESTART_CLIENT, this.gearmanClient);
                     client.removeJob(psJob);
                  }
               } else {
                  logger.error(client.getIp() + " Cannot check if user is working.");
                  client.setError("The check if a user is working has been failed.");
                  client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  client.removeJob(psJob);
               }
            } else {
               // An empty ps reply fails the client here instead of leaving it to be polled again.
               logger.error(client.getIp() + " Cannot check if user is working.");
               client.setError("The check if a user is working has been failed.");
               client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
               client.removeJob(psJob);
            }
         }
      }
   }

   /**
    * Submits job ls to a client to check the (idle) time of the screensaver process.
    *
    * @param client assigned client
    */
   private void ls(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("ls", client.getIp().getBytes(), "ls" + client.getId());
      // The listing gives each entry a date and time, so the age of the screensaver process can be
      // looked up by its pid.
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_LS_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.LSJOB, job);
      logger.info("ls " + client.getIp());
   }

   /**
    * Checks response of job ls.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkLsProgress(Client client) throws Exception, IOException {
      GearmanJob lsJob = client.getJob(ClientJob.LSJOB);
      if (lsJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(lsJob);
         if (!jobStatus.isKnown() && lsJob.isDone()) {
            GearmanJobResult lsJobRes = lsJob.get();
            String result = ByteUtils.fromUTF8Bytes(lsJobRes.getResults());
            if (!result.isEmpty()) {
               JSONObject resultObj = (JSONObject) JSONValue.parse(result);
               if (!resultObj.containsKey("err")) {
                  JSONArray ls = (JSONArray) resultObj.get("ls");

                  // Maps each entry name to its date and time in ms; a repeated name keeps the
                  // last one.
                  HashMap<String, Long> lsMap = new HashMap<>();

                  for (Object obj : ls) {
                     JSONObject lsLine = (JSONObject) obj;
                     // Every entry needs name, date and time; a missing one throws and fails the
                     // client.
                     String name = lsLine.get("name").toString();

                     // The pattern y-M-d H:m parses year, month, day, hour and minute with no
                     // seconds, in the default time zone, so ages have minute precision. Text that
                     // does not parse throws ParseException and ends in BOOT_ERROR.
                     SimpleDateFormat df = new SimpleDateFormat("y-M-d H:m");
                     Date date = df.parse(lsLine.get("date").toString() + " " + lsLine.get("time").toString());
                     long timestamp = date.getTime();
                     lsMap.put(name, timestamp);
                  }

                  // The lookup key is the pid that checkPsProgress stored, turned into decimal
                  // text.
                  String scsavPID = Integer.toString(client.getScsavPID());

                  // The stored screensaver pid must appear in the ls reply, because the lookup
                  // result is unboxed to a long; a missing one ends the client in BOOT_ERROR.
                  long scsavTimestamp = lsMap.get(scsavPID);
                  Date date = new Date();
                  long currentTimestamp = date.getTime();
                  // The age of the screensaver entry. For example, with a scsavTime of 600 s
                  // (600,000 ms), an entry 4 minutes old gives 240,000, which is less than
                  // 600,000, so the user counts as working; an entry 12 minutes old gives 720,000,
                  // and the client is restarted.
                  long beetweenTimestamp = currentTimestamp - scsavTimestamp;
                  // An age of exactly scsavTime counts as idle, since only a smaller age means
                  // working.
                  if (beetweenTimestamp < this.scsavTime) {
                     // Minutes in the log come from integer division, so 90,000 ms shows as 1.
                     logger.info(client.getIp() + " screensaver has been running shorter than " +
                           this.scsavTime / 60000 + " minutes, user is working.");
                     client.setState(ClientState.USER_IS_WORKING, this.gearmanClient);
                     client.removeJob(lsJob);
                  } else {
                     logger.info(client.getIp() + " screensaver has been running longer than " +
                           this.scsavTime / 60000 + " minutes, user is not working.");
                     client.setState(ClientState.RESTART_CLIENT, this.gearmanClient);
                     client.removeJob(lsJob);
                  }
               } else {
                  logger.error(client.getIp() + " Cannot check 'ls -al' of /proc/");
                  client.setError("The check for screensaver has been failed.");
                  client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  client.removeJob(lsJob);
               }
            } else {
               logger.error(client.getIp() + " Cannot check 'ls -al' of /proc/");
               client.setError("The check for screensaver has been failed.");
               client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
               client.removeJob(lsJob);
            }
         }
      }
   }

   /**
    * Submits job restart to a client with an alive ip, wrong os and no logged in user.
    *
    * @param client assigned client
    */
   private void restart(Client client) {
      GearmanJob job = GearmanJobImpl
            .createJob("restart", client.getIp().getBytes(), "restart" + client.getId());
      // The reply is read in checkRestartProgress; from there, the ping windows decide whether the
      // machine really went down and came back.
      this.gearmanClient.submit(job);
      client.setState(ClientState.CHECK_RESTART_PROGRESS, this.gearmanClient);
      client.addJob(ClientJob.RESTARTJOB, job);
      logger.info("restart " + client.getIp());
   }

   /**
    * Checks response of restart job.
    *
    * @param client assigned client
    * @throws Exception
    * @throws IOException
    */
   private void checkRestartProgress(Client client) throws Exception, IOException {
      GearmanJob restartJob = client.getJob(ClientJob.RESTARTJOB);
      if (restartJob != null) {
         GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(restartJob);
         if (!jobStatus.isKnown() && restartJob.isDone()) {
            GearmanJobResult restartJobRes = restartJob.get();
            String result = ByteUtils.fromUTF8Bytes(restartJobRes.getResults());
            if (!result.isEmpty()) {
               JSONObject resultObj = (JSONObject) JSONValue.parse(result);
               // Any JSON reply without err counts as sent; the shutdown and boot pings that
               // follow confirm whether the restart happened.
               if (!resultObj.containsKey("err")) {
                  logger.info(client.getIp() + " Restart command sent");
                  client.setState(ClientState.RESTART_COMMAND_SENT, this.gearmanClient);
                  client.removeJob(restartJob);
               } else {
                  logger.error(client.getIp() + " Cannot send restart command");
                  client.setError("Sending the restart command has been failed.");
                  client.setState(ClientState.BOOT_ERROR, this.gearmanClient);
                  client.removeJob(restartJob);
               }
            }
         }
      }
   }

   /**
    * Returns true if the loop has finished and all clients have booted successfully. finished =
    * true, error = false.
    */
   public Boolean isFinished() {
      // Both flags are volatile and are written by the loop thread, so false here means either
      // still running or finished with errors.
      if (this.finished && !this.error) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true if the loop has finished but at least one client has been failed. finished = true,
    * error = true.
    */
   public Boolean isFinishedWithErrors() {
      // True only after the loop has ended and at least one client reached BOOT_ERROR; before the
      // loop ends, it returns false even if a client has already failed.
      if (this.finished && this.error) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the same Vector the loop iterates, not a copy, so callers see the clients' states as
    * the loop changes them.
    */
   public Vector<Client> getClients() {
      return this.clients;
   }

   public String getEventName() {
      return this.eventName;
   }
}
