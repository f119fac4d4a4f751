/*
 * Runs a single-thread HTTP server on the loopback interface that answers every request with a 301
 * redirect to the real URL a parser derives from the request path. start() builds the instance and
 * its ServerThread. That thread binds port 8081, or else any free port, then accepts and serves
 * one connection at a time through the shared HttpService and context. buildUrl() turns a virtual
 * path into a loopback URL on the bound port, and stop() ends the thread by closing its listening
 * socket.
 */
package com.alnolia.anime.redirect;

import com.alnolia.logging.Logger;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.module.ParserModule;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.ParseException;
import com.alnolia.anime.stat.ParseFailEvent;
import com.alnolia.anime.stat.Reporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

public class RedirectServer {

	private static final Logger LOG = Logger
			.getLogger(RedirectServer.class.getSimpleName());

	private static RedirectServer instance = null;

	/**
	 * The new thread binds the port on its own schedule, so getPort() may still return 0 right
	 * after this returns.
	 */
	public static void start() {
		instance = new RedirectServer();
		instance.startServer();
	}

	public static void stop() {
		if (instance != null) {
			instance.stopServer();
			instance = null;
		}
	}

	public static RedirectServer getInstance() {
		return instance;
	}

	private ServerThread serverThread;

	private class ServerThread extends Thread {

		private ServerSocket serverSocket;
		private Socket clientSocket;

		/**
		 * Holds the same lock run() uses to publish the socket, so either run() sees the interrupt
		 * and closes its own socket, or this call closes the published one.
		 */
		public void shutdown() {
			synchronized (this) {
				interrupt();
			}
		}

		/**
		 * Closing the listening socket is what unblocks a pending accept(); the interrupt flag
		 * alone would not.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			if (serverSocket != null) {
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException e) {
					LOG.error(e);
				}
			}
		}

		public int getPort() {
			return serverSocket != null ? serverSocket.getLocalPort() : 0;
		}

		@Override
		public void run() {
			ServerSocket serverSocket;
			try {
				serverSocket = new ServerSocket(8081, 50,
						InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				// try use any available port.
				try {
					serverSocket = new ServerSocket(0, 50,
							InetAddress.getByName("127.0.0.1"));
				} catch (IOException e1) {
					serverSocket = null;
				}
			}
			// Both binds failed, so no socket is published, getPort() stays 0 and buildUrl()
			// returns null.
			if (serverSocket == null)
				return;
			try {
				synchronized (this) {
					if (!isInterrupted()) {
						this.serverSocket = serverSocket;
					} else {
						serverSocket.close();
					}
				}

				if (isInterrupted()) {
					return;
				}

				// The local socket, since shutdown() may clear the field at any time; a socket it has
				// closed throws SocketException here.
				serverSocket.setReuseAddress(true);
				// Each pass serves one request on one connection and then shuts it down, so
				// connections are not kept alive.
				while (!isInterrupted()) {
					try {
						Socket socket = serverSocket.accept();
						// Rechecks under the lock so that a shutdown racing with accept() does not
						// leave this connection open.
						synchronized (this) {
							if (isInterrupted()) {
								socket.close();
								return;
							}
							this.clientSocket = socket;
						}
						DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
						conn.bind(clientSocket, new BasicHttpParams());
						httpService.handleRequest(conn, httpContext);
						conn.shutdown();
						clientSocket = null;
					} catch (ConnectionClosedException e) {
						LOG.debug("client connection closed");
					} catch (HttpException e) {
						LOG.error(e);
					} catch (IOException e) {
						// A client that resets or drops its connection ends only its own request;
						// after a shutdown the loop condition ends the server.
						LOG.debug("client connection failed. err={}", e.toString());
					} finally {
						if (clientSocket != null) {
							try {
								clientSocket.close();
							} catch (IOException e) {
							}
							clientSocket = null;
						}
					}
				}
			} catch (SocketException e) {
				LOG.debug("server socket has already closed");
			} catch (IOException e) {
				LOG.error(e);
			} finally {
				if (clientSocket != null) {
					try {
						clientSocket.close();
					} catch (IOException e) {
					}
				}
				if (this.serverSocket != null) {
					try {
						this.serverSocket.close();
						this.serverSocket = null;
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private final HttpRequestHandler redirectHandler = new HttpRequestHandler() {
		@Override
		public void handle(HttpRequest request, HttpResponse response,
				HttpContext context) {
			// A new parser is made for each request. If none is available or parsing throws,
			// realUrl stays null and the 301 is still sent; a failed parse is also reported with
			// the requested path.
			IParser parser = ParserModule.createParser();
			String realUrl = null;
			String virtualUrl = request.getRequestLine().getUri();
			if (parser != null) {
				try {
					realUrl = parser.getRealUrlByVirtualPath(virtualUrl);
				} catch (ParseException e) {
					e.printStackTrace();
					Reporter.getInstance().report(
							new ParseFailEvent(KankanApplication.instance,
									virtualUrl));
				}
			}
			response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);
			response.setHeader("Location", realUrl);
		}
	};

	private HttpService httpService;
	private HttpContext httpContext;

	public RedirectServer() {
		httpService = new HttpService(new BasicHttpProcessor(),
				new DefaultConnectionReuseStrategy(),
				new DefaultHttpResponseFactory());
		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		// The wildcard pattern routes every request path to redirectHandler.
		registry.register("*", redirectHandler);
		httpService.setHandlerResolver(registry);
		httpContext = new BasicHttpContext();
	}

	public void startServer() {
		assert serverThread == null;
		serverThread = new ServerThread();
		serverThread.start();
	}

	public void stopServer() {
		assert serverThread != null;
		serverThread.shutdown();
		serverThread = null;
	}

	public String buildUrl(String virtualPath) {
		int port = getPort();
		return port > 0 ? String.format(Locale.US, "http://127.0.0.1:%d%s",
				port, virtualPath) : null;
	}

	public int getPort() {
		return serverThread != null ? serverThread.getPort() : 0;
	}
}
