package MidaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the back end as MidaZoMain starts it, against gearmand and the pool stand-in of stubs/ with
 * the tests' own table (src/test/resources/pool.txt, machine N is 127.0.2.N) and settings, and
 * submits every job with the gearman command, as a user does.
 */
public class BackendTest {

	/**
	 * Passed as POOL_RUN to every command that run starts, and the back end's log file also lives
	 * under it.
	 */
	private static final String RUN = "target/pool-run";
	private static final Path LOG = Paths.get(RUN, "backend.log");
	private static final String OS = "Ubuntu 12.04";
	private static final String WORKING = "The user has been working.";
	private static final String LS_FAILED = "The step CHECK_LS_PROGRESS has been failed.";

	@BeforeClass
	public static void start() throws Exception {
		// The directory is created before the old log is deleted, so log() and the searches for
		// "INFO - " and "request 1 served." only see this run's lines.
		Files.createDirectories(LOG.getParent());
		Files.deleteIfExists(LOG);
		// Runs before MidaZoMain.main, so the job server and machines from the test pool table
		// already exist when the back end starts.
		run("stubs/start.sh", "src/test/resources/pool.txt", "src/test/resources/settings.ini");
		// The arguments are the settings file first, then the log file path.
		MidaZoMain.main(new String[] {"src/test/resources/settings.ini", LOG.toString()});
	}

	@AfterClass
	public static void stop() throws Exception {
		run("stubs/stop.sh");
	}

	@Test
	public void startRegistersTheFunctionsAndLogsToTheFile() throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		String status;
		do {
			Thread.sleep(200);
			// Polls every 200 ms for up to 20 s until the boot function shows up, because the back
			// end registers its functions after main has been called.
			status = run("gearadmin", "-h", "127.0.0.1", "-p", "4730", "--status");
		} while (!status.contains("boot\t") && System.currentTimeMillis() < deadline);
		for (String function : new String[] {"somePing", "boot", "shutdown", "status"}) {
			// gearadmin --status lists each function as name, total, running and available
			// workers, separated by tabs. The regex requires the fourth column to start with 1 to
			// 9, so "boot\t0\t0\t1" passes and "boot\t0\t0\t0" fails. The \b before the name keeps
			// "somePing" from counting as a worker for "ping".
			assertTrue(function + " has no worker: " + status, status.matches("(?s).*\\b" + function + "\t\\d+\t\\d+\t[1-9].*"));
		}
		assertTrue(log().contains("INFO - "));
	}

	@Test
	public void pollsThePoolControllerForReportsThenRuns() throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		// A timeout here does not fail the test by itself; the assertion below does.
		while (!log().contains("run request 1 served.") && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		String log = log();
		int report = log.indexOf("INFO - Pool controller: report request 1 served.");
		// If the run line is missing, indexOf returns -1, so report < -1 is false and the test
		// fails. This also happens when the report line is missing or comes later.
		assertTrue(log, report >= 0 && report < log.indexOf("INFO - Pool controller: run request 1 served."));
	}

	@Test
	public void somePingAnswersForEachMachine() throws Exception {
		// The connection count is taken before the job, so the job's own gearman client can be
		// shown to disconnect afterwards.
		int connections = connections();
		assertEquals("{\"alive\":\"true\"}; {\"alive\":\"false\"}", gearman("somePing", "[\"127.0.2.10\",\"127.0.2.11\"]"));
		assertConnectionsBackTo(connections);
	}

	@Test
	public void bootWakesRestartsAndSparesWorkingUsers() throws Exception {
		assertEquals("Booting started", boot("bootMixed", machine(12), machine(13), machine(14), machine(15)));
		assertEquals("Booting started", boot("bootGood", machine(16), machine(17)));
		assertErrors(await("getBootState", "bootMixed"), "15", WORKING);
		assertEquals("successful", await("getBootState", "bootGood").get("result shortcut"));
		// Once a finished result has been read, a second query for the same event answers "not
		// founded".
		assertEquals("not founded", state("getBootState", "bootGood").get("result shortcut"));
		assertEquals("{\"alive\":\"true\"}", gearman("ping", "127.0.2.13"));
		assertEquals("{\"Distributor ID\":\"Ubuntu\",\"Release\":\"12.04\"}", gearman("os", "127.0.2.14"));
		// The clients list is missing, and this is enough for the boot function to refuse the job.
		assertEquals("Parameters incomplete", gearman("boot", "{\"eventName\":\"bootEmpty\",\"eventOS\":\"" + OS + "\"}"));
	}

	@Test
	public void shutdownStopsIdleMachinesAndSparesWorkingUsers() throws Exception {
		int connections = connections();
		assertEquals("Shutdown started", shutdown("shutdownMixed", machine(20), machine(21), machine(23)));
		assertErrors(await("getShutdownState", "shutdownMixed"), "23", WORKING);
		// a blacklisted process beside a screensaver older than scsavTime: the user is not working
		assertEquals("Shutdown started", shutdown("shutdownScreensaver", machine(22)));
		assertEquals("succeeded", await("getShutdownState", "shutdownScreensaver").get("result shortcut"));
		assertEquals("{\"alive\":\"false\"}", gearman("ping", "127.0.2.20"));
		assertEquals("{\"alive\":\"false\"}", gearman("ping", "127.0.2.22"));
		// The eventName is missing here, so the shutdown function refuses the job.
		assertEquals("Parameters incomplete", gearman("shutdown", "{\"clients\":[" + machine(24) + "]}"));
		assertConnectionsBackTo(connections);
	}

	@Test
	public void statusTellsUnknownAndRunningEvents() throws Exception {
		assertEquals("not founded", state("getBootState", "unknown").get("result shortcut"));
		assertEquals("not founded", state("getShutdownState", "unknown").get("result shortcut"));
		boot("statusRunning", machine(30));
		JSONObject running = state("getBootState", "statusRunning");
		assertEquals("not finished", running.get("result shortcut"));
		// While the event runs, the state for client 30 looks like "[n] text", where n is a number
		// in brackets.
		assertTrue(running.toString(), ((Map<?, ?>) running.get("clients states")).get("30").toString().matches("\\[\\d+\\] .+"));
		assertEquals("successful", await("getBootState", "statusRunning").get("result shortcut"));
	}

	@Test
	public void bootPsRulesLetOnlyAnOldScreensaverRestart() throws Exception {
		// blacklisted with a young screensaver, with an old one, with an old one whose ppid is 1,
		// and with an old one that ls no longer lists
		boot("bootPs", machine(31), machine(32), machine(33), machine(41));
		assertErrors(await("getBootState", "bootPs"), "31", WORKING, "33", WORKING, "41", LS_FAILED);
		assertEquals("{\"Distributor ID\":\"Ubuntu\",\"Release\":\"12.04\"}", gearman("os", "127.0.2.32"));
	}

	@Test
	public void shutdownPsRulesAndErrReplies() throws Exception {
		// blacklisted with a young screensaver, with an old one whose ppid is 1, with an old one that
		// ls no longer lists, and an unknown IP
		shutdown("shutdownPs", machine(34), machine(35), machine(42), client(40, "127.0.2.99", "02:00:00:00:02:99"));
		assertErrors(await("getShutdownState", "shutdownPs"), "34", WORKING, "35", WORKING, "42", LS_FAILED,
				"40", "Sending the ping message has been failed.");
	}

	@Test
	public void bootFailsOnLostMagicPacketsTimeoutsAndErrReplies() throws Exception {
		boot("bootFailures", client(36, "127.0.2.36", "02:00:00:00:02:99"), machine(37), machine(38),
				client(39, "127.0.2.99", "02:00:00:00:02:39"));
		assertErrors(await("getBootState", "bootFailures"), "36", "Sending the magic packet has been failed.",
				"37", "The wake on LAN has been failed.", "38", "The shutdown has been failed.",
				"39", "Sending the ping message has been failed.");
	}

	/**
	 * The arguments are id and error pairs, for example ("15", WORKING), which expects exactly
	 * {"15": WORKING}. The map comparison ignores order but fails on any extra or missing client.
	 * An odd number of arguments throws an ArrayIndexOutOfBoundsException.
	 */
	private static void assertErrors(JSONObject content, String... idsAndErrors) {
		assertEquals(content.toString(), "failed", content.get("result shortcut"));
		JSONObject expected = new JSONObject();
		for (int i = 0; i < idsAndErrors.length; i += 2) {
			expected.put(idsAndErrors[i], idsAndErrors[i + 1]);
		}
		assertEquals(expected, content.get("clients errors"));
	}

	/** Connections to the job server, clients and workers; the back end's own stay open. */
	private static int connections() throws Exception {
		// Only ever compared with another count taken the same way, so any fixed header or trailer
		// lines cancel out.
		return run("gearadmin", "-h", "127.0.0.1", "-p", "4730", "--workers").split("\n").length;
	}

	/** The jobs' clients are closed: within 5 s the job server has no more connections than before. */
	private static void assertConnectionsBackTo(int count) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		int now;
		while ((now = connections()) > count && System.currentTimeMillis() < deadline) Thread.sleep(200);
		assertTrue(now + " connections, " + count + " before", now <= count);
	}

	private static JSONObject client(int id, String ip, String mac) {
		JSONObject client = new JSONObject();
		client.put("id", Integer.toString(id));
		client.put("ip", ip);
		client.put("mac", mac);
		return client;
	}

	private static JSONObject machine(int n) {
		return client(n, "127.0.2." + n, "02:00:00:00:02:" + n);
	}

	private static String boot(String event, JSONObject... clients) throws Exception {
		JSONObject data = new JSONObject();
		data.put("eventOS", OS);
		return submit("boot", data, event, clients);
	}

	private static String shutdown(String event, JSONObject... clients) throws Exception {
		return submit("shutdown", new JSONObject(), event, clients);
	}

	private static String submit(String function, JSONObject data, String event, JSONObject... clients) throws Exception {
		// Changes the caller's object: boot's data already holds eventOS, and eventName and
		// clients are added here.
		data.put("eventName", event);
		JSONArray array = new JSONArray();
		array.addAll(Arrays.asList(clients));
		data.put("clients", array);
		return gearman(function, data.toJSONString());
	}

	/** One status query of the given type for one event; returns that event's content. */
	private static JSONObject state(String type, String event) throws Exception {
		// The JSON is built by joining strings, so type and event must not contain quotes or
		// backslashes.
		String answer = gearman("status", "{\"type\":\"" + type + "\",\"events\":[\"" + event + "\"]}");
		// The reply maps each requested event name to its content.
		return (JSONObject) ((JSONObject) JSONValue.parse(answer)).get(event);
	}

	/** Queries the event until it is no longer "not finished". */
	private static JSONObject await(String type, String event) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		JSONObject content;
		// The deadline is checked only after a "not finished" answer, so a slow last query can run
		// past 60 s.
		while ("not finished".equals((content = state(type, event)).get("result shortcut"))) {
			if (System.currentTimeMillis() > deadline) fail(event + " never finished: " + content);
			Thread.sleep(200);
		}
		return content;
	}

	private static String gearman(String function, String payload) throws Exception {
		return run("gearman", "-h", "127.0.0.1", "-p", "4730", "-f", function, payload);
	}

	private static String run(String... command) throws Exception {
		// Standard input comes from /dev/null, so any command that reads it gets end of file
		// instead of waiting.
		ProcessBuilder builder = new ProcessBuilder(command).redirectInput(Redirect.from(new File("/dev/null")));
		builder.environment().put("POOL_RUN", RUN);
		// Every command gets both variables, including the start and stop scripts and the gearman
		// clients.
		builder.environment().put("BOOT_DELAY", "1");
		Process process = builder.start();
		// A command that runs longer than 30 s is destroyed and the test fails. Only standard
		// output is returned.
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroy();
			fail(String.join(" ", command) + " did not end");
		}
		// Trimming removes the trailing newline, so the replies can be compared as exact strings.
		return new String(process.getInputStream().readAllBytes()).trim();
	}

	private static String log() throws Exception {
		// Returns an empty string before the back end has created the log, so the polling loops
		// keep waiting instead of throwing.
		return Files.exists(LOG) ? new String(Files.readAllBytes(LOG)) : "";
	}
}
