/*
 * Spring factory bean that builds one ZeroMQ context with the configured I/O thread count, or null
 * when the jzmq native library fails to load.
 */
package eu.bratavex.zmq;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.FactoryBean;
import org.zeromq.ZMQ;

public class ZMQFactory implements FactoryBean {

	private static final Log log = LogFactory.getLog(ZMQFactory.class);

	/**
	 * Must be set before getObject runs to take effect.
	 */
	private int ioThreads = 1;

	@Override
	public Object getObject() throws Exception {
		// A failed native load yields null rather than an exception, so dependents must cope with
		// a missing context.
		if (isLibraryLoaded()) return ZMQ.context(ioThreads);
		else return null;
	}

	private boolean isLibraryLoaded() {
		try {
			System.loadLibrary("jzmq");
			return true;
		} catch (final UnsatisfiedLinkError e) {
			log.warn("cannot load jzmq native library");
			return false;
		}
	}

	@Override
	public Class<?> getObjectType() {
		return ZMQ.Context.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(final int ioThreads) {
		this.ioThreads = ioThreads;
	}
}
