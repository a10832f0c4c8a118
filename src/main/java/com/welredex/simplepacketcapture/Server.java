/*
 * A TCP listener that accepts connections on a set address and port and gives each one its own
 * thread, which reads the lines sent and passes them to SimplePacketCapture.showMessage.
 * getInstance creates the one shared Server. start blocks in an accept loop, so it must run off
 * the calling thread. stop, called from another thread, closes the socket, and the loop then ends
 * with an exception.
 */
package com.welredex.simplepacketcapture;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Server {
	ServerSocket server = null;
	String port = null;
	String listenIp = null;
	Context context = null;
	int pollingcount = 0;
	
	// to become a singleton instance
	private static Server _server = null;

	// private constructor for singleton
	private Server(String port, String listenIp, Context c) {
		this.port = port;
		this.listenIp = listenIp;
		context = c;
	}

	// method for singleton instance
	public static Server getInstance(String port, String listenIp, Context c) {
		// Only the first call keeps listenIp and the context; later calls change only the port,
		// which is used on the next start.
		if (_server == null) {
			_server = new Server(port, listenIp, c);
		} else {
			_server.port = port;
		}
		return _server;
	}
	// default instance
	public static Server getInstance() {
		return _server;
	}
	
	public void start() throws IOException{
		// A non-numeric port throws NumberFormatException before any socket is opened.
		int PORT = Integer.parseInt(port);
		ServerSocket server = new ServerSocket();
		int count = 1;
		
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(listenIp, PORT));
		// Kept only once bound, so a start that finds the port taken leaves stop() the running one.
		this.server = server;
		
		while(true){
			// This blocks until a client connects; once stop closes the socket it throws, which is
			// the only way out of this loop.
			Socket client = server.accept();
			ConnectionThread ct = new ConnectionThread(context, client, count);
			ct.start();
			count++;
		}
	}
	
	public void stop() throws IOException{
		if(server != null)
			server.close();
	}
	
	static class ConnectionThread extends Thread{
		Socket client;
		int count;
		Context context;
		
		public ConnectionThread(Context context, Socket cl, int c){
			client = cl;
			count = c;
			this.context = context;
		}
		
		public void run(){
			try{
				PrintStream outstream = new PrintStream(client.getOutputStream());
				String inline;
				BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()), 64);
				StringBuffer sb = new StringBuffer("");
				inline = reader.readLine();
				// A connection closed before any line has nothing to show.
				if (inline == null) {
					return;
				}
				sb.append(inline);
				// Further lines are read only while input is already available. The first line
				// gets no newline but later ones do, so "a" then "b" gives "ab\n".
				while(reader.ready() && inline != null) {
					inline = reader.readLine();
					sb.append(inline);
					sb.append("\n");
				}
				SimplePacketCapture.showMessage(context, sb.toString());
				outstream.flush();
				outstream.close();
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// This runs in finally, so the socket is released after success, failure or
					// the early return.
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
