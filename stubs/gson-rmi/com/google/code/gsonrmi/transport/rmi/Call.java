/* Stand-in for the gson-rmi library (not served by Maven Central): a call of a remote method, carried by a Transport. */
package com.google.code.gsonrmi.transport.rmi;

import com.google.code.gsonrmi.transport.Route;
import com.google.code.gsonrmi.transport.Transport;

import java.io.IOException;
import java.net.URI;

public class Call {
	public final Route route;
	public final String method;
	public final Object[] params;
	public URI callback;
	public String callbackMethod;
	public Object session;

	public Call(Route route, String method, Object... params) {
		this.route = route;
		this.method = method;
		this.params = params;
	}

	public Call callback(URI callback, String method) {
		this.callback = callback;
		this.callbackMethod = method;
		return this;
	}

	public Call session(Object session) {
		this.session = session;
		return this;
	}

	public void send(Transport transport) throws IOException {
		transport.send(this);
	}
}
