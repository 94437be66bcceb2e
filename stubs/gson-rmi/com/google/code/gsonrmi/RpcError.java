/* Stand-in for the gson-rmi library (not served by Maven Central): the error a callback receives. */
package com.google.code.gsonrmi;

public class RpcError {
	private final String message;

	public RpcError(String message) {
		this.message = message;
	}
}
