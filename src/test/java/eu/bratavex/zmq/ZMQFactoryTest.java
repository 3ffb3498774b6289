/*
 * Checks that the context made by ZMQFactory carries one message over a local PUSH/PULL socket
 * pair.
 */
package eu.bratavex.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.zeromq.ZMQ;

public class ZMQFactoryTest {

	@Test
	public void contextPassesMessageOverLoopback() throws Exception {
		final ZMQ.Context context = (ZMQ.Context) new ZMQFactory().getObject();
		assertNotNull("jzmq native library not loaded", context);
		final ZMQ.Socket pull = context.socket(ZMQ.PULL);
		final ZMQ.Socket push = context.socket(ZMQ.PUSH);
		try {
			// A random port keeps the test clear of ports already in use.
			final int port = pull.bindToRandomPort("tcp://127.0.0.1");
			push.connect("tcp://127.0.0.1:" + port);
			push.send("hello".getBytes(), 0);
			assertEquals("hello", new String(pull.recv(0)));
		} finally {
			// Both sockets are closed before term, which in ZeroMQ blocks while any socket stays
			// open.
			push.close();
			pull.close();
			context.term();
		}
	}
}
