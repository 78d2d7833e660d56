/*
 * Serves one accepted client connection on its own thread: it reads everything the client sends
 * until the stream ends, keeps it in memory, and reports the byte count on the shared server form.
 * It then plays those bytes as WAV audio. The handler registers itself as the player's listener,
 * so the player is closed once it reaches the end of the media. The streams and socket are closed
 * in the finally block after playback has been started. Because the audio is already held in
 * memory, closing the socket does not depend on playback.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class ClientHandler extends Thread implements PlayerListener {

	public SocketConnection socket = null;
	public Form form = null;
	public DataInputStream input = null;
	public DataOutputStream output = null;
	public ByteArrayOutputStream buffer = null;
	public Player player = null;
	public ByteArrayInputStream audioStream = null;

	public ClientHandler(SocketConnection socket, EchoBox midlet, Form form) {

		this.socket = socket;
		this.form = form;

	}

	private void addInfoItem(String label, String content) {

		StringItem item = new StringItem(label, content);
		item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
		form.append(item);

	}

	public final void run() {

		try {

			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();

			buffer = new ByteArrayOutputStream();

			byte[] b = new byte[1024];
			int len = 0;

			// The loop ends only when read returns -1, so the client must finish sending and close
			// its side before anything plays. Each pass copies just len bytes, which can be fewer
			// than 1024.
			while ((len = input.read(b, 0, b.length)) != -1) {

				buffer.write(b, 0, len);

			}
			
			byte[] audio = buffer.toByteArray();

			addInfoItem("", "Read " + audio.length + " bytes");
			
			audioStream = new ByteArrayInputStream(audio);

			try {

				// The content type is fixed, so data in any other format fails here or at realize
				// and ends in the inner catch.
				player = Manager.createPlayer(audioStream, "audio/x-wav");
				player.addPlayerListener(this);
				player.realize();
				player.start();

			} catch (Exception ex) {
				
				ex.printStackTrace();
				// If the player was created but realize or start failed, it is released here.
				if (player != null)
					player.close();

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Each close has its own try, so one failing close still lets the others run.
			try {
				if (input != null)
					try {
						input.close();
					} catch (Exception ex) {
					}
				if (output != null)
					try {
						output.close();
					} catch (Exception ex) {
					}
				if (socket != null)
					try {
						socket.close();
					} catch (Exception ex) {
					}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public void playerUpdate(Player player, String event, Object eventData) {

		// Other events are ignored; only end of media frees the player.
		if (PlayerListener.END_OF_MEDIA.equals(event))
			player.close();

	}

}
