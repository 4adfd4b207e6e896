package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import unnamed.SmsConnection;

/**
 * 系统http统信类
 */
public final class HttpCommunicator {

	/**
	 * Incremented only for accepted requests, so the first id returned is 1 and rejected calls
	 * never use up an id.
	 */
	private int requestCount = 0;
	Vector queue = new Vector();
	SenderThread worker;
	/**
	 * Fixed at 20, so enqueue returns -1 once 20 requests are pending.
	 */
	private final int capacity;
	int priorityCount = 0;

	volatile boolean running = false;
	boolean closed = false;
	protected static boolean useProxy;
	/** host:port of the WAP gateway used in proxy mode; the PortalProxy application property. */
	public static String proxyAddress = "10.0.0.172:80";


	int[] lock = new int[0];

	public HttpCommunicator() {
		capacity = 20;
		worker = new SenderThread(this);
		// MAX_PRIORITY - 5 is 10 - 5 = 5, the same as NORM_PRIORITY.
		worker.setPriority(Thread.MAX_PRIORITY - 5);
	}

	/**
	 * 设置是否使用代理
	 * 
	 * @param isEnable
	 *            true: 使用代理
	 */
	private synchronized void setUseProxy(boolean isEnable) {
		useProxy = isEnable;
	}

	/**
	 * 向系统队列添加一个http请求
	 * 
	 * @param r 请求
	 * @return 请求编号, 队列已关闭或已满时为 -1
	 */
	protected final int enqueue(HttpRequest r) {
		synchronized (lock) {
			// A full or closed queue is rejected before requestCount moves, so ids stay
			// consecutive for accepted requests.
			if (closed || queue.size() >= capacity) {
				return -1;
			}

			// this is the assigned message Id.
			requestCount++;

			// emergent messages are clustered before less emergent messages.
			if (r.priority == 5) {
				// Inserting at priorityCount keeps requests with priority 5 ahead of all others
				// and in arrival order among themselves.
				queue.insertElementAt(r, priorityCount++);
			} else {
				queue.addElement(r);
			}
			// notify SenderThread to process this message。
			lock.notifyAll();

			return requestCount;
		}
	}

	/**
	 * http发送执行类
	 * 
	 * @param communicator http发送类
	 * @param request	http请求
	 * @param sender	发送线程
	 * @param onlyMessage 未使用
	 */
	static void execute(HttpCommunicator communicator, HttpRequest request,
			SenderThread sender, boolean onlyMessage) {
		// A fresh holder carries the result or error to the callback; the request itself is not
		// passed back.
		HttpRequest responseObject = new HttpRequest(null, null, null);
		ByteArrayOutputStream baos = null;

		GameScreen callback = request.callback;

		HttpConnection httpc = null;
		DataInputStream dis = null;
		OutputStream os = null;
		boolean failed = false;
		String errorMsg = "";

		// local copy of the proxy setting, switched once when an attempt fails
		boolean originUseProxy = HttpCommunicator.useProxy;

		// set after the first retry or a redirect; later failures are not retried
		boolean stopRetry = false;

		// HTTP status, or an error code when the connection fails
		int responseCode;

		try {
			int redirectCount = 0;
			while (true) {
				String uString = request.url;
				HttpConnection newConn;
				if (originUseProxy) {
					int in = "http://".length();
					int pos = uString.indexOf('/', in);
					String host = "";
					String resource = "";
					if (pos < 0)
						host = uString.substring(in);
					else {
						host = uString.substring(in, pos);
						resource = uString.substring(pos);
					}
					String proxyURL = "http://" + proxyAddress + resource;
					Connection conn = new SmsConnection();
					if (!proxyURL.startsWith("sms")) {
						conn = Connector.open(proxyURL);
					}
					newConn = (HttpConnection) conn;
					// The proxy receives only the path, so the real host travels in this header.
					newConn.setRequestProperty("X-Online-Host", host);
				} else {
					Connection conn = new SmsConnection();
					if (!uString.startsWith("sms")) {
						conn = Connector.open(uString);
					}
					newConn = (HttpConnection) conn;
				}

				newConn.setRequestMethod(request.method);
				newConn
						.setRequestProperty("Q-UA",
								GameScreen.platformName);
				newConn.setRequestProperty("screen",
						GameScreen.screenSize);
				newConn.setRequestProperty("bigchar",
						GameScreen.fontMetricsLarge);
				newConn.setRequestProperty("midchar",
						GameScreen.fontMetricsMedium);
				newConn.setRequestProperty("smlchar",
						GameScreen.fontMetricsSmall);
				httpc = newConn;

				// get message body.
				if (request.method.equals("POST")) {
					byte[] body = request.getBody();
					httpc.setRequestProperty("Content-Length", String
							.valueOf(body.length));
					os = httpc.openOutputStream();
					os.write(body);
				}

				try {
					if (GameScreen.platformName.indexOf("wtk") > 0)
						Thread.sleep(3000);

					responseCode = httpc.getResponseCode();

					// cancelled while waiting for the response
					if (sender.cancelled) {
						// Returns without any callback; the finally block still closes the streams
						// and the connection.
						return;
					}
				} catch (Throwable e) {

					// try again
					if (stopRetry == false) {
						// One retry in the opposite proxy mode. stopRetry makes the next failure
						// propagate to the outer handlers.
						originUseProxy = !originUseProxy;
						stopRetry = true;
						try {
							// triggers reconnection
							if (os != null)
								os.close();
							if (httpc != null)
								httpc.close();
							Thread.sleep(80);
						} catch (Throwable ex) {
							// nothing.
						}
						continue;
					} else {
						throw e;
					}
				}

				if (responseCode == HttpConnection.HTTP_OK
						|| responseCode == HttpConnection.HTTP_PARTIAL) {
					dis = ((InputConnection) httpc).openDataInputStream();
					boolean overSize = false;
					baos = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int bytesRead = 0;

					// Stops at end of stream (-1) and also on a read of 0 bytes.
					while ((bytesRead = dis.read(chunk)) > 0) {

						request.dataUsed += (long) bytesRead;

						// dataUsed is kept on the request, so bytes from earlier attempts count
						// too. The chunk that reaches 409600 bytes is not written, and the call
						// ends as a failure.
						if (request.dataUsed < 409600L) {
							// used to cancel a message.
							if(communicator.running == false || sender.cancelled == true){
								// Caught below as an IOException, so onError is still called, but
								// without a display message.
								throw new IOException("HttpCommunicator closed or msg caceled!");
							}

							baos.write(chunk, 0, bytesRead);
						} else {
							overSize = true;
							break;
						}
					}
					baos.flush();
					byte[] data = baos.toByteArray();
					if (overSize) {
						failed = true;
						errorMsg = "the package is over max limit";
						break;
					}
					responseObject.body = null;
					if (data != null) {
						responseObject.body = new byte[data.length];
						System.arraycopy(data, 0, responseObject.body,
								0, responseObject.body.length);
					}
					break;
				}

				// maximum redirect 16 times
				if ((responseCode == HttpConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpConnection.HTTP_MOVED_PERM)
						&& redirectCount < 16) {
					String newLoc = httpc.getHeaderField("Location");
					if (newLoc == null) {
						throw new IOException("Redirect failed!");
					}
					// triggers reconnection
					try {
						if (os != null)
							os.close();
						if (httpc != null)
							httpc.close();
						Thread.sleep(80);
					} catch (Throwable ex) {
						// nothing.
					}
					request.url = newLoc;
					// A redirect is always followed with GET and no body, and it disables the
					// proxy retry.
					request.method = HttpConnection.GET;
					stopRetry = true;
					redirectCount++;
				} else {
					failed = true;
					errorMsg = "Response code: "
							+ responseCode + " "
							+ httpc.getResponseMessage();
					break;
				}
			}

		} catch (IllegalArgumentException e) {
			// Error during connection opening
			failed = true;
			// Each exception type leaves its own code in responseCode, which onError receives.
			responseCode = 16842754;
			errorMsg = "IllegalArgumentException: " + e.getMessage();
			responseObject.displayMessage = "\u7f51??\u63a5\u9047\u5230\u975e\u6cd5??, ??\u67e5\u4f60\u7684\u7f51??\u7f6e\u518d?!";
		} catch (ConnectionNotFoundException e) {
			// Error during connection opening: Connection Not found
			failed = true;
			responseCode = 16842753;
			errorMsg = "ConnectionNotFoundException: " + e.getMessage();
			responseObject.displayMessage = "?\u6cd5\u627e\u5230\u6307\u5b9a\u7f51??\u63a5, ?\u7a0d\u540e\u518d?!";
		} catch (IOException e) {
			// Error during connection opening: TCP error
			failed = true;
			responseCode = 16777216;
			errorMsg = "IOException: " + e.getMessage();
			if (!sender.cancelled) {
				responseObject.displayMessage = "\u670d?\u5668\u7e41\u5fd9, ?\u6cd5?\u53d6?\ue19d!, ?\u7a0d\u540e\u518d?";
			}
		} catch (SecurityException e) {
			// Error during connection opening: Security exception
			failed = true;
			responseCode = 16842755;
			errorMsg = "SecurityException: " + e.getMessage();
			responseObject.displayMessage = "\u7f51??\u63a5??, ?\u786e?\u540e\u518d?!";
		} catch (Throwable e) {
			// for unknown error.
			failed = true;
			responseCode = 16777216;
			errorMsg = "Throwable: " + e.getMessage();
			responseObject.displayMessage = "\u7f51??\u63a5\u9047\u5230\u672a\u77e5??, ?\u786e?\u540e\u518d?!";
		} finally {
			// release streams and connection
			if (baos != null)
				try {
					baos.close();
				} catch (IOException e) {
				}
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e) {
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
			if (httpc != null)
				try {
					httpc.close();
				} catch (IOException e) {
				}
		}

		// report the failure to the callback
		if (failed) {
			// Callback exceptions are swallowed so they cannot escape execute.
			try {
				responseObject.errorText = errorMsg;
				responseObject.statusCode = responseCode;
				callback.onError(responseObject);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return;
		}

		// Stores the proxy mode that worked so later requests start with it.
		if (HttpCommunicator.useProxy != originUseProxy) {
			communicator.setUseProxy(originUseProxy);
		}

		// cancel a message.
		if (sender.cancelled) {
			return;
		}

		// call back
		try {
			callback.onResponse(responseObject);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
