package MidaZo;

import java.nio.channels.Selector;

import org.gearman.common.GearmanNIOJobServerConnection;

/**
 * Connection to the Gearman job server that works on JDK 11 and later. The library never clears
 * its selector's selected-key set, and since JDK 11 the ready set of a key left in that set is
 * only ever added to, so canRead() would stay true after the first read. Clearing the set before
 * each check lets the selector report the current readiness again.
 */
public class JobServerConnection extends GearmanNIOJobServerConnection {

	public JobServerConnection(String host, int port) {
		super(host, port);
	}

	@Override
	public boolean canRead() {
		Selector selector = getSelector();
		// selectedKeys() throws ClosedSelectorException on a closed selector, so the set is
		// cleared only while open; the closed case is left to the superclass.
		if (selector.isOpen()) {
			selector.selectedKeys().clear();
		}
		return super.canRead();
	}
}
