package eu.privovia.export.main;

import com.google.code.gsonrmi.RpcError;

/**
 * The session of one server call: the waiting thread reads the result that the callback set.
 */
public class GSONSession {
	private Object result;
	private RpcError rpcError;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public RpcError getRpcError() {
		return rpcError;
	}
}
