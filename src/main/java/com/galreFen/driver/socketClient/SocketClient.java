package com.galreFen.driver.socketClient;

import android.net.TrafficStats;
import android.os.Build;

import com.galreFen.driver.CommService;
import com.galreFen.driver.CustomExceptions.CommException;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.Tlog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles socket connections to remote server and also receives and process
 * messages received from server.
 */
public class SocketClient {

	public static String TAG = "SocketClient";
	private Socket connection = null;
	/**
	 * server address
	 */
	private String server;
	/**
	 * server port number.
	 */
	private int serverPort;
	private ThreadPoolExecutor serverCommunicatorPool = null;
	private CommService commService = null;
	private ConnectEvent connectEvent;
	
	/**
	 * Constructs a new SocketClient by obtaining a CommService (to send back
	 * messages to, when messages will arrive from server), the server address,
	 * the port number and the connection event listener.
	 * 
	 * @param comS
	 *            the Android service object that started this server
	 * @param server
	 *            server address
	 * @param port
	 *            server port number
	 * @param conEvent
	 *            notified on connect and disconnect
	 */
	public SocketClient(CommService comS, String server, int port, ConnectEvent conEvent) {
		commService = comS;
		this.server = server;
		this.serverPort = port;
		connectEvent = conEvent;
        
		// The pool must exist before connect(), because startServerComunicator submits to it.
		startServerComunicatorPool();

	}

	/**
	 * Tries to connect only if not already connected.
	 * @return true if could connect/already connected. false if not connected.
	 */
	public boolean connect() {
		return this.connect(false);
	}
	
	/**
	 * When forcereconnect is true, any existing socket is closed and replaced even if it is still
	 * connected. Every failure path calls onDisconnect.
	 */
	public boolean connect(boolean forcereconnect) {

		boolean connected = false;
		if (connection!=null && connection.isConnected() && !connection.isClosed() && !forcereconnect) { // if we are already connected then just return true;
			connected = true;
		} else {
			try {
				// try to close the socket if the socket is open
				if (connection!=null) {
					try {
						connection.getOutputStream().close();
						connection.getInputStream().close();
						connection.close();
					} catch (Exception e) {
					}
				}
				
				connection = new Socket();

				Tlog.w(TAG, "Connecting to:" + server + ":" + serverPort);
				InetSocketAddress inets = new InetSocketAddress(server,
						serverPort);
				
				// Gives up after a 5 second connect timeout.
				connection.connect(inets, Constants.SOCKET_CONNECT_TIMEOUT);
				if (connection.isConnected()) {
					// Each new socket gets its own ServerComunicator reader thread.
					startServerComunicator();
					connectEvent.onConnect();			
				} else {
					connectEvent.onDisconnect();
				}
				connected = connection.isConnected();
			} catch (UnknownHostException unhe) {
				connectEvent.onDisconnect();
			} catch (IOException ioe) {
				connectEvent.onDisconnect();
			}
		}
		return connected;
	}
	
	/**
	 * If the submit fails, a fresh pool is built, but this socket gets no reader.
	 */
	private void startServerComunicator() {
		try {
		serverCommunicatorPool.execute(new ServerComunicator(commService, connection, connectEvent));		
		} catch(Exception e) {
			startServerComunicatorPool();
		}
	}

	// Comunicator threads pool
	private void startServerComunicatorPool() {
		try {
		if (serverCommunicatorPool != null)
		    serverCommunicatorPool.shutdown();
		serverCommunicatorPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
		
		// The maximum is 4, so the core pool size is 2.
		serverCommunicatorPool.setCorePoolSize(serverCommunicatorPool.getMaximumPoolSize()/2);
		serverCommunicatorPool.setKeepAliveTime(1, TimeUnit.MINUTES);
		} catch(Exception e) {
			
		}
		
	}

 
	
	/**
	 * The values 10 and 12 are shared by the OP_ and CTX_ constants, so the two families must not
	 * be mixed in one switch.
	 */
	public static final byte OP_MQ_LISTEN = 10;
	public static final byte CTX_SREQ_CHECK_STATE_CHANGE = 10;
	public static final byte CTX_SREQ_VALIDATE_PROPOSAL = 20;
	public static final byte CTX_SREQ_PING_STATUS = 30;
	public static final byte OP_AUTO_PING = 12;
	public static final byte OP_APP_STATE_CHANGE = 16;
	public static final byte OP_ASSOC_DRIVER_VEHICLE = 17;
	public static final byte OP_SREQ_STATUS_PING = 18;

		
	/**
	 * Sends a message to the server through the socket 'connection'.
	 * @param command
	 *            system command identifier
	 * @param binMessage
	 *            binary message to be sent to the server
	 * @throws CommException
	 *            thrown when server cannot be contacted
	 */
	
	public synchronized void sendMessageToServer(byte command, byte[] binMessage)
			throws CommException {
		// first open a new socket connection
		if (!connect()) {
			connectEvent.onDisconnect();
			throw new CommException();
		}
		// Traffic tagging requires API level 14. Failures there are ignored so that sending
		// continues.
		if (Build.VERSION.SDK_INT >= 14) {
            try {
                TrafficStats.setThreadStatsTag(49098);
                TrafficStats.tagSocket(connection);
            } catch (Exception err) {
                // no need to throw these errors since it's just a server stats flow
            }
        }
		// prepare message header information
		byte[] txMessage;
		byte[] msgTotalSizeByte = new byte[2];
		// The total is payload + 7. For example, a 10-byte payload gives 17, sent as bytes 17, 0
		// with the low byte first. A payload over 32760 bytes makes the short negative, and then
		// the array allocation below throws outside the try.
		short messageSize = (short) (binMessage.length + (2 + 5)); // headers
																	// size
																	// (2bytes)
																	// + msgType
																	// (1 byte) +
																	// msgId (4
																	// bytes)
		msgTotalSizeByte[0] = (byte) (messageSize & 0xff);
		msgTotalSizeByte[1] = (byte) ((messageSize >> 8) & 0xff);
		// The rest of the frame, after the two size bytes: the operation byte, the 4-byte id and
		// the payload.
		byte[] msgBody = new byte[messageSize - 2];
		ByteBuffer buffer;
		try {
			buffer = ByteBuffer.wrap(msgBody);
			// send the header first
			connection.getOutputStream().write(msgTotalSizeByte);

			// we only care about the 3.rd byte, containing the operation

			buffer.put(command); // put operation
			byte[] msgHeaders = new byte[4];
			buffer.put(msgHeaders); // for what is worth, just put 4 bytes of 0
			buffer.put(binMessage); // now put the useful content...

			// send the rest
			txMessage = new byte[buffer.capacity()];

			buffer.position(0);
			buffer.get(txMessage);

			// Send a string...
			String temp = " ";
			for (int i = 0; i < txMessage.length; i++) {
				temp += "." + txMessage[i];
			}
			Tlog.w(TAG, temp);
			connection.getOutputStream().write(txMessage);
			connection.getOutputStream().flush();
		} catch (Exception e) {
			Tlog.w("SOCKETCLIENT", "SOCKET DISCONNECTED, REPORTING EVENT", e);
			connectEvent.onDisconnect();
			throw new CommException();
		}
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

}
