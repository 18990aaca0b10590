/*
 * Tunnels a socket connection over HTTP POST requests. The constructor reads settings from a
 * Hashtable or Applet, builds the header table and the first URL, and calls connect2. connect2
 * posts one byte to get a connection id from the ConnectionId response header, derives the other
 * endpoint URLs, creates the send and receive streams, and starts a daemon requester thread (run)
 * and a pinger thread. The requester keeps posting to the request-data URL and queues each
 * response body into the HttpReceiveStream returned by getInputStream. close sends a close
 * request, interrupts both threads and ends the streams; lastReceiveTime is shared between threads
 * under timeLock.
 */
package progress.message.net.http.client.tunnel;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Extends Socket through its no-argument, unconnected constructor and overrides the stream,
 * address and port getters, so callers use HTTP-backed streams instead of a real socket.
 */
public class HttpClientSocket extends Socket implements java.lang.Runnable {
	/**
	 * These paths are resolved against newConnectionUrl, so every request goes to the same scheme,
	 * host and port; New is used before the connection id is known, the rest after.
	 */
	public static final String NEW_CONNECTION_URI = "/SC/New";
	public static final String EXISTIN_CONNECTION_URI = "/SC/Exist";
	public static final String CLOSE_CONNECTION_URI = "/SC/Close";
	public static final String REQUEST_DATA_URI = "/SC/ReqData";

	/**
	 * Counts total tries, not extra ones: with 3, connect2 rethrows on the third failure, while
	 * run sleeps and retries after each of three I/O failures and gives up on the fourth.
	 */
	private int maxRetryAttempts = 3;
	private int requestSize = 65536;
	private boolean allowInteraction = true;
	private boolean mapHostToIp = true;
	private boolean debugRead = false;
	private boolean debugSend = false;
	private boolean debugConnect = false;
	private boolean debugThread = false;
	/**
	 * A Hashtable or Applet; any other type, or null, leaves every setting at its default.
	 */
	private java.lang.Object parameters = null;
	private java.net.URL newConnectionUrl = null;
	private java.net.URL requestDataUrl = null;
	private java.net.URL existConnectionUrl = null;
	private java.net.URL closeConnectionUrl = null;
	private HttpReceiveStream responseBuffer = null;
	private java.io.OutputStream requestStream = null;
	/**
	 * Stays -1 until connect2 parses the ConnectionId header, and is then sent on every later
	 * request.
	 */
	private int connectionId = -1;
	private java.lang.Thread requesterThread = null;
	/**
	 * Set by sendClose and checked by run's loop condition, so the requester stops after close.
	 */
	private boolean closed = false;
	public static final String PING_REQUEST_HDR = "SONIC_CLIENT_PING";
	private java.lang.Thread pingerThread = null;
	/**
	 * Static, so openConnection calls from every instance and every thread are serialized.
	 */
	private static java.lang.Object connectLock = new java.lang.Object();
	private long lastReceiveTime = 0L;

	private void setLastReceiveTime(long time) {
		synchronized (timeLock) {
			lastReceiveTime = time;
		}
	}

	private long getLastReceiveTime() {
		synchronized (timeLock) {
			return lastReceiveTime;
		}
	}

	/**
	 * Field initializers run before the constructor body, so this lock exists before any thread
	 * can reach the time accessors above.
	 */
	private java.lang.Object timeLock = new java.lang.Object();
	/**
	 * Filled from the constructor's header table before connect2 adds Content-Length; run and
	 * sendClose clone it and add their own entries.
	 */
	private java.util.Hashtable baseHeaders = null;
	private java.util.Hashtable sessionHeaders = null;
	private java.util.Hashtable pollHeaders = null;
	private java.util.Hashtable requesterHeaders = null;

	/**
	 * Sets up no URLs, streams or threads; getPort then reports -1 and close returns at once.
	 */
	public HttpClientSocket() {
		super();
	}

	public HttpClientSocket(java.lang.String host, int port,
			java.lang.Object parameters) throws java.net.UnknownHostException,
			java.io.IOException {
		super();
		this.parameters = parameters;
		String s = null;
		// A value that is not a decimal integer makes parseInt throw NumberFormatException out of
		// the constructor.
		s = getParameter2("HTTP_REQUEST_SIZE");

		if (s != null) {
			requestSize = Integer.parseInt(s);
		}

		s = getParameter2("HTTP_RETRY_ATTEMPTS");

		if (s != null) {
			maxRetryAttempts = Integer.parseInt(s);
		}

		s = getParameter2("HTTP_DEBUG_READ");

		if (s != null) {
			// Boolean.valueOf is true only for "true" in any case, so any other string turns the
			// flag off.
			debugRead = Boolean.valueOf(s).booleanValue();
		}

		s = getParameter2("HTTP_DEBUG_CONNECT");

		if (s != null) {
			debugConnect = Boolean.valueOf(s).booleanValue();
		}

		s = getParameter2("HTTP_DEBUG_SEND");
		if (s!=null) {
			debugSend = Boolean.valueOf(s).booleanValue();
		}

		s = getParameter2("HTTP_ALLOW_INTERACTION");
		if (s!=null) {
			allowInteraction = Boolean.valueOf(s).booleanValue();
		}
		
		s = getParameter2("HTTP_MAP_HOST_TO_IP");
		if (s!=null) {
			mapHostToIp = Boolean.valueOf(s).booleanValue();
		}

		String contentTypeHdr = "application/octet-stream";
		contentTypeHdr = getParameterOrDefault("HTTP_CONTENT_TYPE_HEADER",
				contentTypeHdr);

		// Connection and Content-type go in first, so a numbered custom header with the same key
		// replaces them; Hashtable keys are case-sensitive, so "Content-Type" would become a
		// second entry.
		java.util.Hashtable customHdrs = new java.util.Hashtable();
		customHdrs.put("Connection", getParameterOrDefault(
				"HTTP_CONNECTION_HEADER", "keep-alive"));
		customHdrs.put("Content-type", contentTypeHdr);

		int customHdrCount = Integer.parseInt(getParameterOrDefault(
				"HTTP_CUSTOM_HEADER_COUNT", "0"));

		// Custom headers are numbered from 1: with a count of 2, HTTP_CUSTOM_HEADER_1 pairs with
		// HTTP_CUSTOM_HEADER_VALUE_1, then _2 with _2; a pair missing either half is skipped.
		for (int i = 0; i < customHdrCount; i++) {
			String hdr = getParameter2("HTTP_CUSTOM_HEADER_" + (i + 1));
			String val = getParameter2("HTTP_CUSTOM_HEADER_VALUE_" + (i + 1));

			if ((hdr != null) && (val != null)) {
				customHdrs.put(hdr, val);
			}
		}

		if (debugRead || debugSend || debugConnect) {
			System.out.println("HTTP_DEBUG: Creating HttpClientSocket "
					+ " Protocol is " + getProtocol());
		}

		// The host is resolved once here, so the URL holds a literal address; an unknown host
		// throws UnknownHostException out of the constructor.
		if (mapHostToIp) {
			java.net.InetAddress addr = java.net.InetAddress.getByName(host);
			String ipAddress = addr.getHostAddress();

			if (debugConnect) {
				System.out.println("HTTP_DEBUG: Creating URL with host "
						+ host + " mapped to " + ipAddress);
			}

			newConnectionUrl = createUrl(getProtocol(), ipAddress, port,
					NEW_CONNECTION_URI);
		} else {
			if (debugConnect) {
				System.out.println("HTTP_DEBUG: Creating URL with host "
						+ host);
			}

			newConnectionUrl = createUrl(getProtocol(), host, port,
					NEW_CONNECTION_URI);
		}

		// Cloned before connect2 puts Content-Length into customHdrs, so baseHeaders does not
		// carry it.
		baseHeaders = (java.util.Hashtable) customHdrs.clone();
		connect2(newConnectionUrl, customHdrs);
	}

	/**
	 * Resolves the URL's host each time; with host mapping on, it is already an address literal.
	 */
	public java.net.InetAddress getInetAddress() {
		try {
			return java.net.InetAddress.getByName(newConnectionUrl.getHost());
		} catch (java.net.UnknownHostException e) {
			return null;
		}
	}

	/**
	 * The URL was built with an explicit port, so this returns the constructor's port until close
	 * clears the URL, then -1.
	 */
	public int getPort() {
		if (newConnectionUrl == null) {
			return -1;
		} else {
			return newConnectionUrl.getPort();
		}
	}

	/**
	 * Posts one byte to newConnectionUrl, expects status 200 and a numeric ConnectionId header,
	 * then builds the endpoint URLs, streams and threads. The streams are created before the
	 * requester starts because run queues data into responseBuffer.
	 */
	private void connect2(java.net.URL newConnectionUrl2,
			java.util.Hashtable customHdrs) throws java.io.IOException {
		java.net.URLConnection c = null;

		if (newConnectionUrl == null) {
			throw new java.lang.IllegalStateException(
					prAccessor.getString("STR004"));
		}

		int retries = 0;
		// Matches the single byte written below, since the body is one octet.
		customHdrs.put("Content-Length", "1");
		for (;;) {
			retries++;

			try {
				c = openConnection(newConnectionUrl, customHdrs);

				if (debugConnect) {
					System.out
							.println("HTTP_DEBUG_CONNECT: In connect(), connection is of type: "
									+ c.getClass());
				}

				java.io.OutputStream os = c.getOutputStream();

				os.write(1); // write one octet of payload data
				os.flush();
				// The output is closed before getInputStream so the request body is complete when
				// the response is read.
				closeOutputStream(os);

				java.io.InputStream is = c.getInputStream();
				int responseCode = getResponseCode2(c);

				// A non-200 status becomes an IOException, so it is retried like a network
				// failure.
				if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
					throw new java.io.IOException(
							prAccessor.getString("STR001"));
				}

				if (debugConnect) {
					String val = null;
					String name = null;
					int i = 0;

					// Starts at index 0 so the status line, whose key is null, is printed too;
					// stops when both key and value are null.
					for (;;) {
						val = c.getHeaderField(i);
						name = c.getHeaderFieldKey(i);

						if (val == null && name == null) {
							break;
						}else{
							System.out.println("HTTP_DEBUG_CONNECT: response headers were: "+
									name + ":" + val);
						}

						i++;
					}
				}

				// getConnectionId throws IOException for a missing or non-numeric header, which
				// also sends this attempt to the retry branch.
				this.connectionId = getConnectionId(c);
				closeStream(is);
				drainConnection(c);

				if (debugConnect) {
					System.out
							.println("HTTP_DEBUG_CONNECT: In connect(), connection id = "
									+ connectionId);
				}

				if (debugThread) {
					String agentId = c.getHeaderField("AgentId");
					System.out
							.println("HTTP_DEBUG_THREAD: "
									+ Thread.currentThread().getName()
									+ " received CONNECT response from agent "
									+ agentId
									+ ", connection id = " + connectionId);
				}
			} catch (java.io.IOException e) {
				// Each failed attempt is disconnected before retrying; retries follow at once,
				// without a delay.
				disconnect2(c);

				if (retries == maxRetryAttempts) {
					if (debugThread || debugConnect) {
						System.out
								.println("HTTP_DEBUG_THREAD: "
										+ Thread.currentThread()
										+ " exiting ... failed to connect to the broker: "
										+ e);
						e.printStackTrace();
					}

					throw e;
				}

				if (retries < maxRetryAttempts) {
					continue;
				}
			}

			break;
		}

		// Resolving against newConnectionUrl keeps its scheme, host and port while the absolute
		// path replaces its path.
		requestDataUrl = resolveUrl(newConnectionUrl, REQUEST_DATA_URI);
		existConnectionUrl = resolveUrl(newConnectionUrl,
				EXISTIN_CONNECTION_URI);
		closeConnectionUrl = resolveUrl(newConnectionUrl, CLOSE_CONNECTION_URI);
		requestStream = new HttpSendStream(this, requestSize);
		responseBuffer = new HttpReceiveStream(this);
		// The requester runs this object's run method; as a daemon it does not keep the JVM alive.
		requesterThread = new java.lang.Thread(this);
		requesterThread.setName("HttpClientSocket$Requester" + connectionId);
		requesterThread.setDaemon(true);
		requesterThread.start();
		// The pinger is started inside startPinger, so its name is set only after it is already
		// running.
		pingerThread = startPinger();
		pingerThread.setName("HttpClientSocket$Pinger" + connectionId);
	}

	boolean isRequesterAlive() {
		return requesterThread.isAlive();
	}

	/**
	 * Polls the request-data URL in a loop, one POST per iteration, until close. Status 200 data
	 * is queued into responseBuffer, 204 means poll again, and any other status or exhausted
	 * retries ends the input stream and the thread.
	 */
	public void run() {
		int seq = 0;
		java.net.URLConnection c = null;
		int retries = 0;

		if (debugRead) {
			System.out
					.println("HTTP_DEBUG_READ: HttpClientSocket requester thread starting");
		}

		// Built once per socket from baseHeaders plus the connection id and a one-byte
		// Content-Length; only SequenceNumber changes per request.
		if (requesterHeaders == null) {
			requesterHeaders = (java.util.Hashtable) baseHeaders.clone();
			requesterHeaders.put("ConnectionId", String.valueOf(connectionId));
			requesterHeaders.put("Content-Length", "1");
		}

		while (newConnectionUrl != null && !closed) {
			// The number rises on every iteration, including 204 polls and retries, so the first
			// request carries 1.
			requesterHeaders.put("SequenceNumber", String.valueOf(++seq));

			if (debugThread) {
				System.out.println("HTTP_DEBUG_THREAD: "
						+ Thread.currentThread().getName()
						+ " requesting data at " + System.currentTimeMillis()
						+ ", sequence number " + seq);
			}

			try {
				c = openConnection(requestDataUrl, requesterHeaders);

				if (debugRead) {
					System.out
							.println("HTTP_DEBUG_READ: In run(), connection class is of type: "
									+ c.getClass());
				}

				java.io.OutputStream os = c.getOutputStream();

				os.write(1); // write one octet of payload data
				os.flush();
				closeOutputStream(os);

				if (debugRead) {
					System.out.println("HTTP_DEBUG_READ: ConnId = "
							+ connectionId + " posting " + REQUEST_DATA_URI
							+ " request");
				}

				java.io.InputStream is = c.getInputStream();
				int responseCode = getResponseCode2(c);

				if (debugRead) {
					System.out
							.println("HTTP_DEBUG_READ: ConnId = "
									+ connectionId
									+ " response code to request POST was: "
									+ responseCode);

					String val = null;
					String name = null;
					// Starts at index 1 to skip the status line and stops at the first null key or
					// value.
					int i = 1;

					for (;;) {
						val = c.getHeaderField(i);
						name = c.getHeaderFieldKey(i);

						if (val == null || name == null) {
							break;
						}

						System.out.println("HTTP_DEBUG_READ: ConnId = "
								+ connectionId + " response headers were: "
								+ name + ":" + val);
						i++;
					}
				}

				if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
					// a 204 response carries no data; poll again
					if (responseCode == java.net.HttpURLConnection.HTTP_NO_CONTENT) {
						// A 204 neither resets retries nor updates lastReceiveTime.
						closeInputStream(is, getContentLength(c));
						drainConnection(c);

						continue;
					}

					if (debugThread) {
						String agentId = c.getHeaderField("AgentId");
						System.out.println("HTTP_DEBUG_THREAD: "
								+ java.lang.Thread.currentThread()
								+ " exiting at "
								+ System.currentTimeMillis()
								+ ", response status = " + responseCode
								+ " for sequence number " + seq
								+ " from agent " + agentId);
					}

					// A plain Exception goes to the catch-all below, which ends the input and
					// exits without retrying.
					throw new java.lang.Exception(
							"HttpClientSocket received response code of "
									+ responseCode);
				}

				if (debugThread) {
					String agentId = c.getHeaderField("AgentId");
					System.out
							.println("HTTP_DEBUG_THREAD: "
									+ Thread.currentThread().getName()
									+ " received data at "
									+ System.currentTimeMillis()
									+ ", sequence number "
									+ seq
									+ " from agent "
									+ agentId);
				}

				// Only a 200 response records the receive time and clears the retry count.
				setLastReceiveTime(System.currentTimeMillis());
				retries = 0;

				int len = getContentLength(c);

				if (debugRead) {
					System.out
							.println("HTTP_DEBUG_READ : ConnId = "
									+ connectionId
									+ " getdata response contentLength = "
									+ len);
				}

				if (len > 0) {
					// read the response body in chunks as the data arrives
					byte[] rawBuf = new byte[java.lang.Math.min(len, 65536)];
					int readAmt = 0;
					int totalAmountRead = 0;
					int cumulativeAmt = len;

					while (cumulativeAmt > 0
							&& (readAmt = is.read(rawBuf, 0, java.lang.Math.min(
									rawBuf.length, cumulativeAmt))) >= 0) {
						totalAmountRead += readAmt;
						cumulativeAmt -= readAmt;

						if (debugRead) {
							System.out.println("HTTP_DEBUG_READ: ConnId = "
									+ connectionId + " read "
									+ totalAmountRead + " of " + len
									+ " from response input stream");
						}

						if (readAmt > 0) {
							byte[] b = new byte[readAmt];
							System.arraycopy(rawBuf, 0, b, 0, readAmt);
							responseBuffer.enqueue(b);
						}
					}
				} else if (len < 0) {
					// default to 1K if available is less than that
					byte[] rawBuf = new byte[java.lang.Math.max(is.available(),
							1024)];
					int bytesRead = -1;
					int totalAmountRead = 0;

					while ((bytesRead = is.read(rawBuf)) != -1) {
						totalAmountRead += bytesRead;

						if (debugRead) {
							System.out.println("HTTP_DEBUG_READ: conn id = "
									+ connectionId + " seq id = " + seq
									+ " bytes read = " + bytesRead);
						}

						if (bytesRead > 0) {
							byte[] rawBuf2 = new byte[bytesRead];
							System.arraycopy(rawBuf, 0, rawBuf2, 0, bytesRead);
							responseBuffer.enqueue(rawBuf2);
						}
					}

					if (debugRead) {
						System.out.println("HTTP_DEBUG_READ: conn id = "
								+ connectionId + " seq id = " + seq
								+ " total bytes read = " + totalAmountRead);
					}
				}

				// The len argument is ignored by closeInputStream, so 0 is passed.
				closeInputStream(is, 0);
				drainConnection(c);
			} catch (java.lang.InterruptedException e) {
				if (closed) {
					disconnect2(c);

					return;
				}
			} catch (java.io.FileNotFoundException e) {
				if (debugRead) {
					System.out.println("HTTP_DEBUG_READ: ConnId = "
							+ connectionId
							+ " Requester thread received Exception: "
							+ e.getMessage());
					e.printStackTrace(System.out);
				}

				abortInput();
				disconnect2(c);

				return;
			} catch (java.io.IOException e) {
				// Reset to 0 after each 200, so only consecutive failures count toward the limit.
				retries++;

				if (retries <= maxRetryAttempts) {
					try {
						java.lang.Thread.sleep(1000);
					} catch (java.lang.Exception e2) {
					}

					continue;
				}

				if (debugConnect || debugThread) {
					System.out
							.println("HTTP_DEBUG_THREAD: "
									+ java.lang.Thread.currentThread()
											.getName()
									+ " exiting ... failed to retrieve data from the broker: "
									+ e);
				}

				abortInput();

				return;
			} catch (java.lang.Exception e) {
				if (debugRead) {
					System.out.println("HTTP_DEBUG_READ: ConnId = "
							+ connectionId
							+ " Requester thread received Exception: "
							+ e.getMessage());
					e.printStackTrace(System.out);
				}

				abortInput();
				disconnect2(c);

				return;
			} catch (java.lang.Error e) {
				if (debugRead) {
					System.out.println("HTTP_DEBUG_READ: ConnId = "
							+ connectionId
							+ " Requester thread received Error: "
							+ e.getClass());
					e.printStackTrace();
				}

				abortInput();
				disconnect2(c);

				throw e;
			}
		}

		// Reached when close ended the loop normally; the queue still gets its end marker.
		abortInput();
		disconnect2(c);
	}

	/**
	 * The HttpSendStream created in connect2; null after the no-argument constructor.
	 */
	public java.io.OutputStream getOutputStream() {
		return requestStream;
	}

	public java.io.InputStream getInputStream() {
		return responseBuffer;
	}

	/**
	 * Synchronized and guarded by the null URL, so a second call returns at once; the finally
	 * clears the URL even when sendClose fails, which also ends run's loop.
	 */
	synchronized public void close() throws java.io.IOException {
		if (newConnectionUrl == null) {
			return;
		}

		try {
			sendClose();
		} catch (java.io.IOException e) {
			throw e;
		} finally {
			newConnectionUrl = null;
		}
	}

	 /**
	  * Adds an end marker to the receive queue so readers of getInputStream see the end of the
	  * stream.
	  */
	 void abortInput() {
		responseBuffer.addEndMarker();
	}

	 /**
	  * Sets closed and interrupts the pinger first so both loops stop, posts a close request with
	  * Connection: close, ignores any failure of that request, then interrupts the requester and
	  * closes both streams.
	  */
	 private void sendClose() throws java.io.IOException {
		if (debugConnect || debugThread) {
			System.out.println("HTTP_DEBUG_THREAD: "
					+ java.lang.Thread.currentThread()
					+ " closing socket, connection id = " + connectionId);
		}
		closed = true;
		pingerThread.interrupt();

		java.net.URLConnection c = null;

		try {
			java.util.Hashtable hdrs = (java.util.Hashtable) baseHeaders
					.clone();
			hdrs.put("ConnectionId", String.valueOf(connectionId));
			hdrs.put("Connection", "close");
			hdrs.put("Content-Length", "1");
            c=openConnection(closeConnectionUrl, hdrs);
            java.io.OutputStream os = c.getOutputStream();

            os.write(1); // write one octet of payload data
            os.flush();
            closeOutputStream(os);

            java.io.InputStream is = c.getInputStream();
            int responseCode = getResponseCode2(c);
            closeStream(is);

            if (debugThread) {
            	String agentId = c.getHeaderField("AgentId");
            	System.out.println("HTTP_DEBUG_THREAD: "
            			+ java.lang.Thread.currentThread().getName()
            			+ " received CLOSE response from agent " + agentId
            			+ ", connection id = " + connectionId);
            }

		} catch (java.lang.Exception e) {
		} finally {
			disconnect2(c);
		}
        requesterThread.interrupt();
        abortInput();
        responseBuffer.close();
        requestStream.close();
	}

	/**
	 * Opens a connection to url while holding the static connectLock, applies the given headers,
	 * or only ConnectionId when headers is null, and enables input, output and no caching. A null
	 * url is rejected with IOException; an IOException from setup is retried immediately until
	 * maxRetryAttempts tries are used.
	 */
	private java.net.URLConnection openConnection(
			java.net.URL url, java.util.Hashtable headers)
			throws java.io.IOException {
		if (url == null) {
			throw new java.io.IOException(prAccessor.getString("STR003"));
		}

		java.net.URLConnection c = null;

		if (debugRead || debugSend || debugConnect) {
			System.out.println("HTTP_DEBUG: Opening " + url
					+ " connection to host = " + url.getHost());
		}

		int retries = 0;
		synchronized (connectLock) {
			for (;;) {
				retries++;

				try {
					c = url.openConnection();

					if (debugRead || debugSend || debugConnect) {
						System.out
								.println("HTTP_DEBUG: Creating a URL connection "
										+ c.getURL() + " of " + c.getClass());
					}

					// the caller can supply its own headers
					if (headers != null) {
						java.util.Enumeration e = headers.keys();
						String s;

						while (e.hasMoreElements()) {
							s = (String) e.nextElement();

							if (debugRead || debugSend || debugConnect) {
								System.out
										.println("HTTP_DEBUG: Setting custom header:: "
												+ s
												+ ": "
												+ ((String) headers.get(s)));
							}

							// Headers are applied in Hashtable enumeration order;
							// setRequestProperty replaces any earlier value for the same key.
							c.setRequestProperty(s, (String) headers.get(s));
						}
					} else {
						// otherwise send only the connection id
						c.setRequestProperty("ConnectionId", String
								.valueOf(connectionId));
					}

					c.setDoInput(true);
					// With HttpURLConnection, enabling output makes the request a POST.
					c.setDoOutput(true);
					c.setAllowUserInteraction(allowInteraction);
					c.setUseCaches(false);
				} catch (java.io.IOException e) {
					if (retries == maxRetryAttempts) {
						throw e;
					}

					if (retries < maxRetryAttempts) {
						continue;
					}
				}

				break;
			}
		}

		return c;
	}

	/**
	 * Subclasses can return another scheme; only the first URL uses it directly, and the others
	 * inherit it through resolveUrl.
	 */
	protected java.lang.String getProtocol() {
		return "http";
	}

	protected java.net.URL createUrl(java.lang.String protocol,
			java.lang.String host, int port, java.lang.String uri)
			throws java.net.MalformedURLException {
		return new java.net.URL(protocol, host, port, uri);
	}

	protected java.net.URL resolveUrl(java.net.URL base,
			java.lang.String newPath) throws java.net.MalformedURLException {
		return new java.net.URL(base, newPath);
	}

	/**
	 * The cast requires an HttpURLConnection; any other connection type raises ClassCastException.
	 */
	protected int getResponseCode2(java.net.URLConnection c)
			throws java.io.IOException {
		return ((java.net.HttpURLConnection) c).getResponseCode();
	}

	protected int getContentLength(java.net.URLConnection c)
			throws java.io.IOException {
		// Returns -1 when the response gives no length, which run treats as read until end of
		// stream.
		int len = c.getContentLength();

		if (debugRead) {
			System.out.println("HTTP_DEBUG_READ: " + c.getURL()
					+ " response length = " + len);
		}

		return len;
	}

	/**
	 * Parses the ConnectionId response header, so "ConnectionId: 42" gives 42; a missing or
	 * non-numeric value ends in an IOException so connect2 can retry.
	 */
	protected int getConnectionId(java.net.URLConnection c)
			throws java.io.IOException {
		String connIdStr = c.getHeaderField("ConnectionId");
		int id = -1;

		try {
			if (connIdStr != null) {
				id = Integer.parseInt(connIdStr);

				if (debugConnect) {
					System.out.println("HTTP_DEBUG_CONNECT: conn id = " + id);
				}

				return id;
			}
		} catch (NumberFormatException e) {
			if (debugConnect) {
				e.printStackTrace();
			}
		}

		throw new java.io.IOException(prAccessor.getString("STR001"));
	}

	protected void closeStream(java.io.InputStream is) throws java.io.IOException {

		if (is!=null) {
			is.close();
		}
	}

	protected void closeOutputStream(java.io.OutputStream is)
			throws java.io.IOException {

		if (is != null) {
			is.close();
		}
	}

	/**
	 * Closes the stream only; len is not used.
	 */
	protected void closeInputStream(java.io.InputStream is, int len)
			throws java.io.IOException {

		if (is == null) {
			return;
		}

		is.close();
	}

	/**
	 * Closes both streams of a finished exchange; any exception is swallowed so cleanup never
	 * stops the caller, and is printed only when debugConnect is on.
	 */
	protected void drainConnection(java.net.URLConnection c) {

		if (c!=null) {
			try {
				c.getOutputStream().close();
				c.getInputStream().close();
			} catch (java.lang.Exception e) {
				if (debugConnect) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * HTTP connections are disconnected; other connection types only have their input stream
	 * closed, with I/O errors ignored.
	 */
	protected void disconnect2(java.net.URLConnection c) {

		if (c == null) {
			return;
		}

		if (c instanceof java.net.HttpURLConnection) {
			((java.net.HttpURLConnection) c).disconnect();
		} else {
			try {
				java.io.InputStream is = c.getInputStream();

				if (is != null) {
					is.close();
				}
			} catch (java.io.IOException e) {
			}
		}
	}

	private String getParameterOrDefault(java.lang.String name,
			java.lang.String def) {
		String s = getParameter2(name);
		return (s == null) ? def : s;
	}

	/**
	 * Hashtable values are cast to String, so a non-String value raises ClassCastException; an
	 * Applet is asked for its parameter by name.
	 */
	private String getParameter2(java.lang.String name) {

		if (parameters == null) {
			return null;
		}

		if (parameters instanceof java.util.Hashtable) {
			return (String) ((java.util.Hashtable) parameters).get(name);
		} else if (parameters instanceof java.applet.Applet) {
			return ((java.applet.Applet) parameters).getParameter(name);
		} else {
			return null;
		}
	}

	/**
	 * Returns the name unchanged when getAllByName cannot resolve it; otherwise returns the text
	 * form of the address chosen by getByName.
	 */
	private String resolveHost(String host) throws java.io.IOException {
		try {
			InetAddress[] allInetAddrs = InetAddress.getAllByName(host);
			String curr = null;

			for (int i = 0; i < allInetAddrs.length; i++) {
				curr = allInetAddrs[i].getHostAddress();
			}
		} catch (java.net.UnknownHostException e) {
			return host;
		}

		String ipAddress = InetAddress.getByName(host).getHostAddress();

		return ipAddress;
	}

	private java.lang.Thread startPinger() {
		Runnable runnable = null;
		java.lang.Thread t = null;
		// PingTask receives this socket; as a daemon thread it does not keep the JVM alive.
		runnable = new PingTask(this);

		t = new java.lang.Thread(runnable);
		t.setDaemon(true);
		t.start();

		return t;
	}

	// package-level accessors for collaborating classes

	static int connectionIdOf(HttpClientSocket socket) {
		return socket.connectionId;
	}

	/**
	 * Within this class the session and poll header tables are assigned only by these static
	 * setters and are not read elsewhere.
	 */
	static java.util.Hashtable sessionHeadersOf(HttpClientSocket socket) {
		return socket.sessionHeaders;
	}

	static java.util.Hashtable setSessionHeaders(HttpClientSocket socket,
			java.util.Hashtable headers) {
		// Returns the stored table so a caller can assign and use it in one expression.
		socket.sessionHeaders = headers;
		return headers;
	}

	static java.util.Hashtable baseHeadersOf(HttpClientSocket socket) {
		return socket.baseHeaders;
	}

	static boolean isClosed(HttpClientSocket socket) {
		return socket.closed;
	}

	static java.net.URL newConnectionUrlOf(HttpClientSocket socket) {
		return socket.newConnectionUrl;
	}

	static long lastReceiveTimeOf(HttpClientSocket socket) {
		// Reads through timeLock, so another thread sees the requester's latest write.
		return socket.getLastReceiveTime();
	}

	static java.net.URLConnection openConnectionFor(HttpClientSocket socket,
			java.net.URL url, java.util.Hashtable headers)
			throws java.io.IOException {
		// Lets collaborating classes share the connectLock serialization, header handling and
		// retry logic.
		return socket.openConnection(url, headers);
	}

	static boolean isDebugThread(HttpClientSocket socket) {
		return socket.debugThread;
	}

	static int maxRetryAttemptsOf(HttpClientSocket socket) {
		return socket.maxRetryAttempts;
	}

	static boolean isDebugConnect(HttpClientSocket socket) {
		return socket.debugConnect;
	}

	static int requestSizeOf(HttpClientSocket socket) {
		return socket.requestSize;
	}

	static java.util.Hashtable pollHeadersOf(HttpClientSocket socket) {
		return socket.pollHeaders;
	}

	static java.util.Hashtable setPollHeaders(HttpClientSocket socket,
			java.util.Hashtable headers) {
		socket.pollHeaders = headers;
		return headers;
	}

	static java.net.URL existConnectionUrlOf(HttpClientSocket socket) {
		return socket.existConnectionUrl;
	}

	static boolean isDebugSend(HttpClientSocket socket) {
		return socket.debugSend;
	}

	static void recordReceiveTime(HttpClientSocket socket, long time) {
		// Writes through timeLock, like the requester after each 200 response.
		socket.setLastReceiveTime(time);
	}

}
