/* Stand-in for the gson-rmi library (not served by Maven Central): the hops of a call, tcp://host:port first, rmi:NAME last. */
package com.google.code.gsonrmi.transport;

import java.net.URI;

public class Route {
	final URI[] hops;

	public Route(URI... hops) {
		this.hops = hops;
	}
}
