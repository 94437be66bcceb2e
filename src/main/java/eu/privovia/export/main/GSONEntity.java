package eu.privovia.export.main;

import com.google.code.gsonrmi.transport.Transport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;

/**
 * Base of the RPC clients: the server's tcp:// address, the server's and this client's object
 * names with the rmi: scheme in front, and the transport that carries the calls.
 */
public class GSONEntity {
	protected String url;
	protected String serverName;
	protected String clientName;
	protected Transport transport = new Transport();

	public GSONEntity(String url, String serverName, String clientName, Integer listeningPort)
			throws InvocationTargetException, URISyntaxException {
		this.url = url;
		this.serverName = "rmi:" + serverName;
		this.clientName = "rmi:" + clientName;
		// Without a listening port the callbacks come back on the connection that a call opened.
		if (listeningPort != null) {
			try {
				transport.listen(null, listeningPort);
			} catch (IOException e) {
				throw new InvocationTargetException(e);
			}
		}
		transport.register(clientName, this);
	}

	/**
	 * Replaces the transport, closing the old one and its connections, and registers this client
	 * under name (without the rmi: scheme).
	 */
	protected void rebuildGSON(String name) throws URISyntaxException {
		transport.close();
		transport = new Transport();
		transport.register(name, this);
	}
}
