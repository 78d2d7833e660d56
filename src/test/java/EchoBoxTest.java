/*
 * Drives the EchoBox MIDlet inside a headless MicroEmulator by calling its command handler
 * directly, then checks the screens it shows. Each test begins in launch, which boots the emulator
 * and waits for the main list. Each ends in stopAndExit, which stops any running server, exits,
 * and waits until local port 30000 refuses connections, so the next test starts with the port
 * free. Network tests open a fresh socket per payload, then poll the form or an output file with
 * waitFor, since the replies appear asynchronously.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class EchoBoxTest {

	private EchoBox midlet;

	@Before
	public void launch() throws Exception {
		// The system class loader is passed so the MIDlet's class is the same EchoBox this test
		// casts to and whose fields it reads.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "EchoBox" });
		midlet = (EchoBox) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() == midlet.mainList);
	}

	@After
	public void stopAndExit() throws Exception {
		// Stop runs before exit so the listening socket closes. Exit is skipped when a test has
		// already exited and the launcher is current.
		if (midlet.serverThread != null) {
			midlet.commandAction(midlet.stopCommand, current());
		}
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.commandAction(midlet.exitCommand, current());
		}
		waitFor(() -> !portOpen());
	}

	@Test
	public void launchShowsTheListWithStartAndAbout() {
		List list = (List) current();
		assertEquals("EchoBox", list.getTitle());
		assertEquals(2, list.size());
		assertEquals("Start", list.getString(0));
		assertEquals("About", list.getString(1));
	}

	@Test
	public void aboutOpensAndBackReturnsToTheList() throws Exception {
		select(1);
		waitFor(() -> current() instanceof Form);
		Form about = (Form) current();
		assertEquals("About", ((StringItem) about.get(0)).getLabel());
		midlet.commandAction(midlet.backCommand, about);
		waitFor(() -> current() == midlet.mainList);
	}

	@Test
	public void startListensAndBackStopsTheServer() throws Exception {
		startServer();
		assertEquals("My IP", ((StringItem) ((Form) current()).get(0)).getLabel());
		assertTrue(portOpen());
		midlet.commandAction(midlet.stopCommand, current());
		waitFor(() -> !portOpen() && current() == midlet.mainList);
		startServer();
		assertTrue(portOpen());
	}

	@Test
	public void receiveShowsReadBytesForEachClient() throws Exception {
		startServer();
		byte[] first = wav(800, 1);
		byte[] notWav = "not a recording".getBytes("US-ASCII");
		byte[] second = wav(1600, 2);
		send(first);
		send(notWav);
		send(second);
		// Clients may finish in any order, so the checks below use contains rather than positions.
		// The non-WAV payload must still get its own byte count.
		waitFor(() -> texts().stream().filter(t -> t.startsWith("Read ")).count() == 3);
		ArrayList<String> texts = texts();
		assertTrue(texts.contains("Read " + first.length + " bytes"));
		assertTrue(texts.contains("Read " + notWav.length + " bytes"));
		assertTrue(texts.contains("Read " + second.length + " bytes"));
		// Exactly three form items end with CRLF, one per client message.
		assertEquals(3, texts.stream().filter(t -> t.endsWith("\r\n")).count());
	}

	@Test
	public void playWritesTheSamplesOfEachRecording() throws Exception {
		// Deleting the file makes read return empty bytes until playback writes it. The second
		// clip is shorter, 4000 sample bytes against 8000, so the second wait passes only if the
		// file holds exactly its samples.
		File played = new File("target/played.raw");
		played.delete();
		startServer();
		byte[] first = wav(4000, 3);
		send(first);
		waitFor(() -> Arrays.equals(samples(first), read(played)));
		byte[] second = wav(2000, 4);
		send(second);
		waitFor(() -> Arrays.equals(samples(second), read(played)));
	}

	@Test
	public void exitDestroysTheMidletAndReturnsToTheLauncher() {
		midlet.commandAction(midlet.exitCommand, current());
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	private Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Setting the selection and then issuing selectCommand mimics the user choosing that list
	 * item.
	 */
	private void select(int index) {
		midlet.mainList.setSelectedIndex(index, true);
		midlet.commandAction(midlet.selectCommand, midlet.mainList);
	}

	private void startServer() throws Exception {
		select(0);
		waitFor(() -> current() instanceof Form);
	}

	private ArrayList<String> texts() {
		Form form = (Form) current();
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < form.size(); i++) {
			texts.add(((StringItem) form.get(i)).getText());
		}
		return texts;
	}

	private static boolean portOpen() {
		try (Socket socket = new Socket()) {
			// A refused connection means closed. Any other failure, such as the one-second
			// timeout, fails the test instead.
			socket.connect(new InetSocketAddress("127.0.0.1", 30000), 1000);
			return true;
		} catch (ConnectException ex) {
			return false;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void send(byte[] data) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 30000)) {
			socket.getOutputStream().write(data);
		}
	}

	private static byte[] read(File file) throws Exception {
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	private static byte[] samples(byte[] wav) {
		// Skips a 44-byte header. For wav(4000, 3) that leaves 8000 sample bytes of 8044.
		return Arrays.copyOfRange(wav, 44, wav.length);
	}

	// A mono 8000 Hz 16-bit recording whose samples follow from the seed.
	private static byte[] wav(int frames, int seed) throws Exception {
		// Two bytes per mono 16-bit frame. The cast wraps modulo 256, so seed 3 at i = 100 gives
		// 300, stored as 44.
		byte[] samples = new byte[frames * 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (byte) (i * seed);
		}
		AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(samples),
				new AudioFormat(8000, 16, 1, true, false), frames);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(audio, AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 polls 50 ms apart, about ten seconds. An exception thrown by the condition
		// ends the wait at once.
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
