/*
 * Runs the listening side on a background thread. It first probes a local HTTP address, then opens
 * a server socket on port 30000. It builds a "Server" form that shows the local address, carries
 * the MIDlet's stopCommand and sends commands to the MIDlet. In a loop it accepts connections,
 * lists each one on the form and starts a ClientHandler that shares the form. The loop stops when
 * running is false at its next check or when accepting throws.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ServerThread extends Thread {
	
	public ServerSocketConnection serverSocket;
	public EchoBox midlet = null;
	public ClientHandler clientHandler = null;
	public Form form = null;
	public boolean running = true;
	
	public ServerThread(EchoBox midlet){
		
		this.midlet = midlet; 
		
	}
	
	private void addInfoItem(String label, String content) {

		StringItem item = new StringItem(label, content);
		item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
		form.append(item);
		
	}
	
	// Opens an HTTP connection to localhost and reads the whole response;
	// returns the response code, or -1 on failure.
	private static int probeLocalHttp() {
		HttpConnection conn = null;
		int result = -1;
		InputStream is = null;
		try {
			conn = (HttpConnection) Connector.open("http://localhost",
					Connector.READ_WRITE);
			result = conn.getResponseCode();
			is = conn.openInputStream();
			int c;
			String entity = "";
			// The whole body is read, but only the response code is returned.
			while ((c = is.read()) != -1) {
				entity += (( char ) c );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If opening failed, is or conn is still null. The exception from closing it is caught and
		// ignored.
		try {
			is.close();
		} catch (Exception e) {
		}
		try {
			conn.close();
		} catch (Exception e) {
		}
		return result;
	}

	public final void run() {
		
		try {

			probeLocalHttp();
			// With no host given, this opens a server socket listening on port 30000.
			serverSocket = (ServerSocketConnection) Connector.open("socket://:30000");
			form = new Form("Server");
			try{
				// If the address lookup fails, only this line is missing from the form.
				addInfoItem("My IP", serverSocket.getLocalAddress());
			} catch(Exception ex) {}
			form.addCommand(midlet.stopCommand);
			form.setCommandListener(midlet);
			Display.getDisplay(midlet).setCurrent(form);

			while (running) {
				
				SocketConnection clientSocket = (SocketConnection) serverSocket.acceptAndOpen();
				form.append(clientSocket + "\r\n");
				// Each client gets its own thread, so accepting resumes at once. The field keeps
				// only the latest handler.
				clientHandler = new ClientHandler(clientSocket, midlet, form);
				clientHandler.start();
				
				}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

}
