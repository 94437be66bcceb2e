/*
 * Stand-in for the gson-rmi library (not served by Maven Central): registers objects by name and
 * carries calls to them, one JSON object a line, over TCP. A call's answer goes back over the
 * connection it came on to the callback's object and method, as (result, @Session session, RpcError).
 */
package com.google.code.gsonrmi.transport;

import com.google.code.gsonrmi.RpcError;
import com.google.code.gsonrmi.annotations.RMI;
import com.google.code.gsonrmi.annotations.Session;
import com.google.code.gsonrmi.transport.rmi.Call;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Transport {
	private static final Gson gson = new Gson();
	private final Map<String, Object> objects = new ConcurrentHashMap<>();
	private final Map<String, Socket> connections = new ConcurrentHashMap<>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	// The session objects of calls waiting for their answer: they never leave this side.
	private final Map<Long, Object> sessions = new ConcurrentHashMap<>();
	private final AtomicLong sessionIds = new AtomicLong();
	private ServerSocket server;

	public void register(String name, Object target) {
		objects.put(name, target);
	}

	/** Listens on host (null: the loopback address) and port (0: a free one), and returns the port. */
	public int listen(String host, int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		daemon(() -> {
			while (true)
				serve(server.accept());
		});
		return server.getLocalPort();
	}

	public void send(Call call) throws IOException {
		URI first = call.route.hops[0];
		Socket socket;
		synchronized (connections) {
			socket = connections.get(first.getAuthority());
			if (socket == null)
				connections.put(first.getAuthority(), socket = serve(new Socket(first.getHost(), first.getPort())));
		}
		JsonObject message = message(call.route.hops[call.route.hops.length - 1].getSchemeSpecificPart(),
				call.method, call.params);
		if (call.callback != null) {
			message.addProperty("callback", call.callback.getSchemeSpecificPart());
			message.addProperty("callbackMethod", call.callbackMethod);
		}
		if (call.session != null) {
			long id = sessionIds.incrementAndGet();
			sessions.put(id, call.session);
			message.addProperty("session", id);
		}
		write(socket, message);
	}

	public void close() {
		try {
			if (server != null)
				server.close();
			for (Socket socket : sockets)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private interface IORunnable {
		void run() throws IOException;
	}

	private static void daemon(IORunnable body) {
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (IOException closed) {
				// The socket was closed: nothing more comes.
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private Socket serve(Socket socket) throws IOException {
		sockets.add(socket);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		daemon(() -> {
			for (String line; (line = in.readLine()) != null;)
				receive(socket, JsonParser.parseString(line).getAsJsonObject());
		});
		return socket;
	}

	private void receive(Socket socket, JsonObject message) throws IOException {
		Object target = objects.get(message.get("to").getAsString());
		String name = message.get("method").getAsString();
		JsonArray params = message.getAsJsonArray("params");
		Object session = message.has("session") ? sessions.remove(message.get("session").getAsLong()) : null;
		Object result = null;
		RpcError error = null;
		try {
			Method method = find(target, name, params.size());
			Parameter[] parameters = method.getParameters();
			Type[] types = method.getGenericParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0, param = 0; i < args.length; i++)
				args[i] = parameters[i].isAnnotationPresent(Session.class) ? session
						: gson.fromJson(params.get(param++), types[i]);
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			error = new RpcError(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException | RuntimeException e) {
			error = new RpcError(e.toString());
		}
		if (!message.has("callback")) {
			if (error != null)
				System.err.println(error);
			return;
		}
		JsonObject answer = message(message.get("callback").getAsString(), message.get("callbackMethod").getAsString(),
				new Object[] { result, error });
		if (message.has("session"))
			answer.add("session", message.get("session"));
		write(socket, answer);
	}

	private static Method find(Object target, String name, int paramCount) throws NoSuchMethodException {
		if (target != null)
			for (Method method : target.getClass().getMethods())
				if (method.isAnnotationPresent(RMI.class) && method.getName().equals(name) && Arrays
						.stream(method.getParameters()).filter(p -> !p.isAnnotationPresent(Session.class)).count() == paramCount)
					return method;
		throw new NoSuchMethodException(name + " with " + paramCount + " parameters");
	}

	private static JsonObject message(String to, String method, Object[] params) {
		JsonObject message = new JsonObject();
		message.addProperty("to", to);
		message.addProperty("method", method);
		message.add("params", gson.toJsonTree(params));
		return message;
	}

	private static void write(Socket socket, JsonObject message) throws IOException {
		synchronized (socket) {
			socket.getOutputStream().write((gson.toJson(message) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}
