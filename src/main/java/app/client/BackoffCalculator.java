package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.SocketMessage;
import de.ixvirex.rpdb.shared.models.SocketResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The WebSocket task started by {@link UpdateService}: it connects to the socket URL with the
 * headers of the API, hands the socket messages to the {@link UpdateService2} and reconnects with
 * growing delays until it is stopped. {@link #calculate(int)} gives those delays.
 */
public class BackoffCalculator extends WebSocketListener {

	@Inject(targets = "WebSocket")
	private Logger logger;
	@Inject
	private RpdbConfig globalConfig;
	@Inject
	private UserConfig userConfig;
	@Inject
	private ApiClientFactory apiClient;
	@Inject
	private UpdateService2 updateService;
	@Inject
	private PullScheduler reconnectScheduler;

	/**
	 * The source that runs this task
	 */
	public ApiRequestSource apiRequestSource;

	private final Injector json = new Injector();
	private volatile WebSocket socket;
	private volatile boolean running = false;
	private int attempts = 0;

	/**
	 * Returns the delay in seconds before the given retry: 2, 4, 8 and so on, at most 300
	 */
	public static int calculate(int attempt) {
		return (int) Math.min(300, Math.pow(2, Math.min(Math.max(attempt, 1), 9)));
	}

	/**
	 * Connects anew, so a changed URL or key is used
	 */
	public final synchronized void start() {
		stop();
		running = true;
		attempts = 0;
		connect();
	}

	public final synchronized void stop() {
		running = false;
		reconnectScheduler.cancel();
		if (socket != null) {
			socket.close(1000, "Client stopped");
			socket = null;
		}
	}

	private synchronized void connect() {
		if (!running) {
			return;
		}
		try {
			OkHttpClient client = (OkHttpClient) apiClient.createClientBuilder(null, null, true, true, null, userConfig.apiKey)
					.build().callFactory();
			socket = client.newWebSocket(new Request.Builder().url(globalConfig.socketUrl).build(), this);
		} catch (Exception e) {
			logger.log("w", "Could not connect to the WebSocket \"{0}\": {1}", globalConfig.socketUrl, e.getMessage());
			reconnect();
		}
	}

	private synchronized void reconnect() {
		if (!running) {
			return;
		}
		int delay = calculate(++attempts);
		logger.log("d", "Connecting to the WebSocket again in {0} seconds", delay);
		reconnectScheduler.schedule(this::connect, delay * 1000L, false);
	}

	@Override
	public final void onOpen(WebSocket webSocket, Response response) {
		attempts = 0;
		logger.log("i", "Connected to the WebSocket");
	}

	@Override
	public final void onMessage(WebSocket webSocket, String text) {
		try {
			SocketMessage message = json.fromJson(text, SocketMessage.class);
			switch (message.getType()) {
				case update -> {
					message.update.parseVersionDate();
					updateService.applyUpdate(message.update);
				}
				case noDB -> updateService.addEntries(message.noDB);
				// A script may run for a while, so the answer is not given on the reading thread
				case execResponse -> new Thread(() -> answer(webSocket, message.exec_response)).start();
				default -> logger.log("d", "Ignoring the socket message {0}", text);
			}
		} catch (Exception e) {
			logger.log("e", e, "Could not handle the socket message {0}", text);
		}
	}

	/**
	 * Executes the entry and sends the response back; nothing is sent when there is none
	 */
	private void answer(WebSocket webSocket, Entry entry) {
		SocketExecutionResponse executionResponse = updateService.executeEntry(entry);
		if (executionResponse == null) {
			return;
		}
		SocketResponse response = new SocketResponse();
		response.executionResponse = executionResponse;
		webSocket.send(json.toJson(response));
	}

	@Override
	public final void onClosing(WebSocket webSocket, int code, String reason) {
		webSocket.close(1000, null);
	}

	@Override
	public final void onClosed(WebSocket webSocket, int code, String reason) {
		if (webSocket == socket) {
			reconnect();
		}
	}

	@Override
	public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
		logger.log("d", "WebSocket connection failed: {0}", String.valueOf(t));
		if (webSocket == socket) {
			reconnect();
		}
	}
}
