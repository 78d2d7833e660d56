/*
 * Runs the MIDlet's user interface: a menu list offering Start and About, with every command
 * routed through commandAction. Start creates a ServerThread, which later replaces the screen with
 * its own form carrying stopCommand. About shows a static form carrying backCommand. Stop clears
 * the server's running flag, closes its server socket and returns to the menu. Commands are told
 * apart by object identity, not by label or type.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class EchoBox extends MIDlet implements CommandListener {

	public Command exitCommand;
	public Command selectCommand;
	public Command backCommand;
	public Command stopCommand = null;
	public List mainList = null;
	public ServerThread serverThread = null;

	public EchoBox() {
		
		exitCommand = new Command("Exit", Command.EXIT, 1);
		selectCommand = new Command("Select", Command.ITEM, 0);
		backCommand = new Command("Back", Command.BACK, 0);
		// This has the same label and type as backCommand. Because it is a separate object, the
		// identity checks in commandAction send it to the stop branch instead.
		stopCommand = new Command("Back", Command.BACK, 0);
		// Index 0 (Start) and index 1 (About) are the values compared in commandAction.
		mainList = new List("EchoBox", List.IMPLICIT, new String[]{"Start", "About"}, null);
		
	}

	public void startApp() {

		// Selecting an item in the implicit list fires selectCommand rather than the default
		// select command.
		mainList.setSelectCommand(selectCommand);
		mainList.addCommand(exitCommand);
		mainList.setCommandListener(this);
		Display.getDisplay(this).setCurrent(mainList);
		
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		System.out.println(c);

		// ###### Exit ######
		
		if(c == exitCommand) {
			
			// destroyApp does nothing here; notifyDestroyed tells the platform the MIDlet has
			// ended.
			destroyApp(false);
			notifyDestroyed();
			
		// ###### Select Button ######
		} else if(c == selectCommand) {
			
			// ###### Start ######
			
			if(mainList.getSelectedIndex() == 0) {
			
				try {
					
					// Each Start press builds a new server thread and stores it in serverThread,
					// where the stop branch finds it.
					serverThread = new ServerThread(this);
					serverThread.start();
					
					} catch (Exception ex) {
						ex.printStackTrace();
						
					}
			
			} else if(mainList.getSelectedIndex() == 1) {
			
				Form aboutForm = new Form("EchoBox");
				aboutForm.append(new StringItem("About", "A client-server Java application Java that plays sound recordings from client (J2SE) to server (J2ME)"));
				aboutForm.append(new StringItem("Requirements", "A Wifi J2ME phone (or a Wireless Toolkit such as Sun's WTK) and the Java Runtime Environment installed on the computer"));
				aboutForm.append(new StringItem("Running It", "First start both client and server applications, then type the phone's IP address into \"Phone IP\" on the desktop application. Click record and record something, then send to the phone. You should hear the recording that was sent from the desktop application"));
				aboutForm.append(new StringItem("Made By", "Example Studio, 2007"));
				aboutForm.addCommand(backCommand);
				aboutForm.setCommandListener(this);
				Display.getDisplay(this).setCurrent(aboutForm);
				
			}
		
		} else
		
		// ###### Back ######
			
		if(c == backCommand) {
		
			System.out.println("backhome");
			Display.getDisplay(this).setCurrent(mainList);
		
		} else if(c == stopCommand) {
			
			try{
				
			serverThread.running = false;
			
			} catch(Exception ex){}
			
			// The server loop checks running only after acceptAndOpen returns. Closing the socket
			// is what ends the blocked accept, which lands in the server's catch.
			if(serverThread.serverSocket != null) {
				
				try{
				
				serverThread.serverSocket.close();
				
				} catch(Exception ex) {}
				
			}
			
			Display.getDisplay(this).setCurrent(mainList);
			
		}
		
	}
}
