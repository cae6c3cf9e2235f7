/*
 * Listener that SocketClient notifies after each connect attempt and that both socket classes
 * notify on disconnect.
 */
package com.galreFen.driver.socketClient;

public interface ConnectEvent {
	public void onConnect();	
	public void onDisconnect();
}
