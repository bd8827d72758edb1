package MidaZo;

import org.gearman.common.Constants;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.worker.GearmanWorker;
import org.gearman.worker.GearmanWorkerImpl;

/**
 * Worker thread, configures gearman connections and runs the hooks to various gearman tasks
 *
 */
public class Worker extends Thread {

    private GearmanWorker worker;

    public Worker() {
        // create a connection to the job server
        GearmanJobServerConnection connection = new JobServerConnection(Constants.GEARMAN_DEFAULT_TCP_HOST, Constants.GEARMAN_DEFAULT_TCP_PORT);
        worker = new GearmanWorkerImpl();

        // register the task classes as worker functions
        worker.registerFunction(SomePingWorker.class);
        // Each class registered here becomes a function this worker can take jobs for from the
        // server.
        worker.registerFunction(BootWorker.class);
        worker.registerFunction(ShutdownWorker.class);
        worker.registerFunction(StatusWorker.class);


        // set the job server and prepare for work
        worker.addServer(connection);
    }

    @Override
    public void run() {
        this.work();
    }

    /**
     * Runs on the calling thread and does not return while the worker is serving jobs, so call it
     * through start() rather than directly to keep the caller free.
     */
    private void work() {
        worker.work();
    }

    /**
     * Reports false rather than throwing when the worker was never created.
     */
    public boolean isRunning() {
        if (worker != null) {
            return worker.isRunning();
        } else {
            return false;
        }
    }
}
