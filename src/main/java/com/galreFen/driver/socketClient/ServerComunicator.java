/*
 * Reads length-prefixed messages from an already connected socket and hands each one to a worker
 * pool that forwards the decoded body to CommService, chosen by the operation code in the
 * message's third byte. run() repeats process() until acceptMsgs is cleared. Only disconnect()
 * clears it, on end of stream or on any exception while reading. disconnect() also shuts down both
 * pools, closes the socket and reports onDisconnect to the listener. sendMsgToClient writes text
 * back over the same socket and may be called from other threads.
 */
package com.galreFen.driver.socketClient;

import android.os.Bundle;

import com.galreFen.driver.CommService;
import com.galreFen.driver.util.Tlog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Listens to proxy server commands and reacts accordingly.
 */
public class ServerComunicator implements Runnable {
	public static final String TAG = "ServerComunicator";
	/**
	 * RETRIES and RETRY_SLEEP are read by startNewWorker when workerPool rejects a task; the sleep
	 * is in milliseconds.
	 */
	private static final int RETRIES = 5;
	private static final int RETRY_SLEEP = 250;
	private Socket connection = null;
	/**
	 * Seven bytes: the two size bytes, the operation code and four more header bytes, the layout
	 * SocketClient.sendMessageToServer writes; worker skips them to reach the body text.
	 */
	public final int msgHeaderSize = 7;
	private ThreadPoolExecutor workerPool = null;
	/**
	 * Cleared by disconnect(); run() checks it after each process() call to decide whether to read
	 * again.
	 */
	private boolean acceptMsgs = true;
	private CommService commServ = null;
	private ConnectEvent connEvent = null;
	long lastActionTime = 0;
	
	public ServerComunicator(CommService commServ, Socket connection, ConnectEvent conEvent) {
		this.commServ = commServ;
		this.connection = connection;
		
		this.connEvent = conEvent;
		// The fixed pool is created with four threads and then lowered to a core of two; threads
		// above the core size exit after one idle minute.
		workerPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
		
		workerPool.setCorePoolSize(2);
		workerPool.setKeepAliveTime(1, TimeUnit.MINUTES);
		
	}

	private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(2);

	
	/*
	 * The main processing loop
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		lastActionTime = System.currentTimeMillis();
		Tlog.w(TAG, "Server Comunicator thread running... ");
		
		do {
			process();
		} while(acceptMsgs);
		Tlog.w(TAG, "Server Comunicator thread ended.");
		}

	/**
	 * Turns a signed Java byte into its unsigned value 0 to 255, so length bytes combine
	 * correctly. For example, -1 becomes 255 and -128 becomes 128.
	 */
	public int correctByteVal(byte val) {
		if (val < 0) {
			return val+256;
		} else {
			return val;
		}
	}
	/**
	 * Handles one read cycle. The first two bytes give the message length, low byte first, and
	 * that length counts the two size bytes too. For example, bytes 0x2C 0x01 give 44+256*1 = 300.
	 * Reads go on until the whole message has arrived, so a message split across reads stays whole.
	 */
	private void process() {
		byte[] msgSize = new byte[2];
		byte[] maxMsgSizeBuf = new byte[65000 + 536];
		int incomingBytes = 0;
		int msgReportedSize = 0;
		lastActionTime = System.currentTimeMillis();
		
		// Receives the response from the server
		try {

			// A read may return just one byte, so the second size byte is read separately, and
			// Math.max keeps a -1 from lowering the count. If the first read returns -1, the
			// end-of-stream branch below disconnects. If only one byte ever arrives, neither
			// branch runs and run() tries again.
			incomingBytes = connection.getInputStream().read(msgSize, 0, 2);
			if (incomingBytes == 1) {
				incomingBytes += Math.max(connection.getInputStream().read(msgSize, 1, 1), 0);
			}
			if (incomingBytes == 2) {
				maxMsgSizeBuf[0] = msgSize[0];
				maxMsgSizeBuf[1] = msgSize[1];
				msgReportedSize = (256 * correctByteVal(maxMsgSizeBuf[1]))
						+ correctByteVal(maxMsgSizeBuf[0]);
				// A single read can return part of a message, so reading goes on until the
				// reported size has arrived. The buffer holds the largest 16-bit length plus slack.
				int read = 0;
				while (incomingBytes < msgReportedSize && read >= 0) {
					read = connection.getInputStream().read(
							maxMsgSizeBuf, incomingBytes, msgReportedSize - incomingBytes);
					incomingBytes += Math.max(read, 0);
				}

				
				Tlog.w(TAG, "got first 2 bytes:" + msgSize[0] + " "
						+ msgSize[1] + " msgRepSize="
						+ msgReportedSize+" incBytes="+incomingBytes);

				// If the stream ends before the reported size arrives, the count stays short and
				// the error branch below drops the partial bytes.
				if (incomingBytes == msgReportedSize) {
					// if we got the right ammount of bytes then process them
					byte[] tempMessage = new byte[incomingBytes];
					for (int i = 0; i < incomingBytes; i++) {
						tempMessage[i] = maxMsgSizeBuf[i];
					}
					processNewMessage(tempMessage);
				} else if (msgReportedSize < incomingBytes) {
					// got a full message and probably will
					// get/have more incoming messages
					int offset = 0;
					int msgSizeAtOffset = 0;
					int totvalidmessages = 0;
					// Each pass reads the size at offset and steps past that message;
					// isValidMessage rejects a size of zero, so the offset always moves forward
					// and the loop ends.
					while (isValidMessage(maxMsgSizeBuf, offset, incomingBytes)) {
						totvalidmessages++;
						msgSizeAtOffset = (256 * correctByteVal(maxMsgSizeBuf[offset + 1]))
								+ correctByteVal(maxMsgSizeBuf[offset + 0]);
						processNewMessage(extractMessageFromBufferAt(
								maxMsgSizeBuf, offset));
						offset += msgSizeAtOffset;
					}
					Tlog.d(TAG, "Detected " + totvalidmessages
							+ " inner valid messages...");
				} else {
					Tlog.e(TAG, "Invalid message size/data!");
				}
			} else if (incomingBytes == -1) {
				Tlog.e(TAG, "EndOfStream Detected! disconnecting...");
				disconnect();
			}
		} catch (Exception e) {
			disconnect();
		}
	}


	/**
	 * True when both size bytes at offset lie inside the received bytes and the message they
	 * announce ends no later than totRxBytes. Example: totRxBytes 10, offset 4 and size 6 give
	 * 4+6=10, which is valid; size 7 would be invalid.
	 */
	boolean isValidMessage(byte[] maxMsgSizeBuf, int offset, int totRxBytes) {
		int msgSizeAtOffset = 0;
		boolean valid = false;
		if (offset >= 0 && offset + 1 < totRxBytes
				&& totRxBytes <= maxMsgSizeBuf.length) { // if we didn't reach end of message yet
									// then there might be more messages
			msgSizeAtOffset = (256 * correctByteVal(maxMsgSizeBuf[offset + 1]))
					+ correctByteVal(maxMsgSizeBuf[offset + 0]);
			if (msgSizeAtOffset > 0 && (offset + msgSizeAtOffset) <= totRxBytes) {
				valid = true;
			}
		}

		return valid;
	}
		
	private void processNewMessage(byte[] message) {
		ByteBuffer receivedMsg;
		try {
			receivedMsg = ByteBuffer.allocate(message.length);
			receivedMsg.put(message, 0, message.length);

			// Messages under three bytes carry no operation code and are dropped without a log
			// entry.
			if (message.length >= 3) {
				switch (receivedMsg.array()[2]) {
				case SocketClient.OP_MQ_LISTEN:
					Tlog.d(TAG, "Operation is 'OP_MQ_LISTEN'.");
					startNewWorker(SocketClient.OP_MQ_LISTEN, receivedMsg.array());
					break;
				case SocketClient.OP_SREQ_STATUS_PING:
					Tlog.d(TAG, "Operation is 'OP_SREQ_STATUS_PING'.");
					startNewWorker(SocketClient.OP_SREQ_STATUS_PING, receivedMsg.array());
					break;
				case SocketClient.OP_ASSOC_DRIVER_VEHICLE:
					Tlog.d(TAG, "Operation is 'OP_ASSOC_DRIVER_VEHICLE'.");
					startNewWorker(SocketClient.OP_ASSOC_DRIVER_VEHICLE, receivedMsg.array());
					break;
				case SocketClient.OP_APP_STATE_CHANGE:
					Tlog.d(TAG, "Operation is 'OP_APP_STATE_CHANGE'.");
					startNewWorker(SocketClient.OP_APP_STATE_CHANGE, receivedMsg.array());
					break;
				// Auto pings are only logged; no worker is started for them.
				case SocketClient.OP_AUTO_PING:
					Tlog.d(TAG, "Operation is 'OP_AUTO_PING'.");
					break;
				default:
					Tlog.d(TAG,
							"Unknown Operation was '"
									+ receivedMsg.array()[2] + "'.");
					break;
				}
			}
		} catch (Exception e) {
			Tlog.e(TAG, "Error processing new message from server "
					+ e.toString());
		}
	}
	
	

	/**
	 * Creates a PrintWriter over the socket stream on each call and flushes without closing it, so
	 * the socket stays open; text uses the platform default charset. synchronized keeps concurrent
	 * callers from interleaving output. An IOException is logged, not thrown.
	 */
	public synchronized void sendMsgToClient(String msg) {
		try {
			// Obtains the output stream for sending response to client
			PrintWriter printwriter = new PrintWriter(
					connection.getOutputStream(), false);

			// Sends the response back to the client
			printwriter.write(msg);

			// Writes the data to the client
			printwriter.flush();
		} catch (IOException e) {
			Tlog.e(TAG, "ClientComunicator: Error sending response to client! :", e);
		}
	}
	
	/**
	 * Pools are shut down first so no new workers are accepted, then the loop flag is cleared and
	 * the socket closed. If close() throws IOException, the listener is not told of the
	 * disconnect.
	 */
	private void disconnect() {
		// Stops any created threads
		try {

			Tlog.w(TAG, "Closing connection.");
			threadPool.shutdown();
			workerPool.shutdown();

			// Stops sending requests
			acceptMsgs = false;

			// Closes the socket connection
			connection.close();

			connEvent.onDisconnect();
		} catch (IOException e) {
			Tlog.w(TAG, "Error closing connection.", e);
		}
		
	}

	/**
	 * Submits one worker. If workerPool rejects it, as it does once shut down, this logs, waits
	 * RETRY_SLEEP milliseconds and tries again. Any other exception ends the attempt with a log
	 * entry.
	 */
	private void startNewWorker(int workerType, byte[] message) {
		boolean retry = true;
		
		while(retry) {
		Tlog.d(TAG, workerPool.getActiveCount()+" active threads on "+workerPool.getPoolSize()+" started threads of "+workerPool.getMaximumPoolSize()+" max worker pool.");
		int retryCnt = 0;
		try {
		Tlog.d(TAG, "Starting worker thread.");
			workerPool.execute(new worker(commServ, workerType, message));
			retry = false;
		} catch (RejectedExecutionException rje) {
			Tlog.e(TAG, "Couldn't start a new worker thread. Retrying...", rje);
			if (retryCnt > RETRIES) {
				Tlog.e(TAG, "Quiting after "+RETRIES+" retries.");
				retry = false;
			} else {
				Tlog.w(TAG, "Retry number "+retryCnt+". Waiting for "+RETRY_SLEEP+" milisec.");
				retryCnt++;
				try {
					Thread.sleep(RETRY_SLEEP);
				} catch(Exception e) { }
			}
		} catch (Exception e) {
			Tlog.e(TAG, "Error ", e);
			retry = false;
		}
		}
	}

	/**
	 * Copies the message whose little-endian size sits at offset, size bytes included; callers
	 * check isValidMessage first so the copy stays within the received data.
	 */
	private byte[] extractMessageFromBufferAt(byte[] dataBuffer, int offset) {
		int msgReportedSize = (256 * correctByteVal(dataBuffer[offset + 1]))
				+ correctByteVal(dataBuffer[offset + 0]);
		byte[] tempB = new byte[msgReportedSize];

		for (int i = 0; i < msgReportedSize; i++) {
			tempB[i] = dataBuffer[i + offset];
		}
		return tempB;
	}

	/**
	 * Runs one message on workerPool and passes its text to the CommService handler for its
	 * operation.
	 */
	class worker implements Runnable {
		CommService cserv = null;
		int operationType = 0;
		byte[] message = null;
		public worker(CommService cserv, int operationType, byte[] message) {
			this.cserv = cserv;
			this.operationType = operationType;
			this.message = message;
		}

		@Override
		public void run() {
			Bundle serverResponse;
			// Status pings carry a byte at index 7 that is passed separately, so their text starts
			// at index 8 and they need one byte more. Example: a 10-byte status ping yields byte 7
			// and text from bytes 8 and 9.
			int requiredLength = (operationType == SocketClient.OP_SREQ_STATUS_PING)
					? msgHeaderSize + 1 : msgHeaderSize;
			// Shorter messages would make the String constructors below throw, so they are logged
			// and dropped.
			if (message == null || message.length < requiredLength) {
				Tlog.e(TAG, "Message too short for operation " + operationType);
				return;
			}
			switch (operationType) {
			case SocketClient.OP_MQ_LISTEN:
				serverResponse = new Bundle();
				// Body text is decoded with the platform default charset.
				serverResponse.putString("response",
						new String(message, msgHeaderSize, message.length - msgHeaderSize));
				cserv.dealWithMQMessageFromServer(serverResponse);
				break;
			case SocketClient.OP_AUTO_PING:
				serverResponse = new Bundle();
				serverResponse.putString("response",
						new String(message, msgHeaderSize, message.length - msgHeaderSize));
				cserv.dealWithMQMessageFromServer(serverResponse);
				break;
			case SocketClient.OP_SREQ_STATUS_PING:
				serverResponse = new Bundle();
				serverResponse.putString("response",
						new String(message, 8, message.length - 8));
				cserv.dealWithSreqPingBack(serverResponse,
						message[7]);
				break;
			case SocketClient.OP_APP_STATE_CHANGE:
				serverResponse = new Bundle();
				serverResponse.putString("response",
						new String(message, msgHeaderSize, message.length - msgHeaderSize));
				cserv.dealWithStateChangeResponseFromServer(serverResponse);
				break;
			}
		}
	}
}
