/*
 * A small stand-in for the Wi-Fi camera, so the app can be run and tested without the device.
 * On 127.0.0.1 it serves the MJPEG stream over HTTP (GET /?action=stream, one multipart part per
 * given JPEG file, looping, at a steady frame rate) and the control socket (records what the app
 * sends, and sends the app what it is told to, e.g. "e" = snap key, "f" = battery low).
 *
 * Standalone: java stubs/camera/stub/CameraStub.java STREAM_PORT CTRL_PORT FPS frame1.jpg [frame2.jpg ...]
 * then each line typed on stdin is sent to the connected app.
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraStub {

	private static final String BOUNDARY = "bellazoframe";

	private final ServerSocket streamServer;
	private final ServerSocket ctrlServer;
	private final long frameIntervalMs;
	private final List<byte[]> frames = new ArrayList<byte[]>();

	private final List<Socket> clients = new ArrayList<Socket>();
	private final StringBuilder received = new StringBuilder();
	private final Object ctrlLock = new Object();
	private Socket ctrlClient = null;
	private volatile boolean hold = false;
	private volatile boolean stopped = false;

	public CameraStub(int streamPort, int ctrlPort, int fps, List<File> frameFiles) throws IOException {
		if (frameFiles.isEmpty()) {
			throw new IllegalArgumentException("no frames given");
		}
		for (File f : frameFiles) {
			frames.add(Files.readAllBytes(f.toPath()));
		}
		frameIntervalMs = 1000 / Math.max(1, fps);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		streamServer = new ServerSocket(streamPort, 50, local);
		try {
			ctrlServer = new ServerSocket(ctrlPort, 50, local);
		} catch (IOException e) {
			streamServer.close();
			throw e;
		}
	}

	public int streamPort() {
		return streamServer.getLocalPort();
	}

	public int ctrlPort() {
		return ctrlServer.getLocalPort();
	}

	public void start() {
		startThread("camera-stream-accept", new Runnable() {
			public void run() {
				acceptStream();
			}
		});
		startThread("camera-ctrl-accept", new Runnable() {
			public void run() {
				acceptCtrl();
			}
		});
	}

	/**
	 * Sends text to the connected control client, waiting up to about 5 s for one to connect.
	 */
	public void send(String text) {
		Socket s;
		synchronized (ctrlLock) {
			long end = System.currentTimeMillis() + 5000;
			while (ctrlClient == null && !stopped) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					ctrlLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			s = ctrlClient;
		}
		if (s == null) {
			throw new IllegalStateException("no app connected on the control port");
		}
		try {
			OutputStream out = s.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException("sending to the app failed: " + e, e);
		}
	}

	public String received() {
		synchronized (ctrlLock) {
			return received.toString();
		}
	}

	public boolean awaitReceived(String text, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (ctrlLock) {
			while (received.indexOf(text) < 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					ctrlLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * While held, stream connections stay open but no frame is sent.
	 */
	public void holdFrames(boolean hold) {
		this.hold = hold;
	}

	public void stop() {
		stopped = true;
		closeQuietly(streamServer);
		closeQuietly(ctrlServer);
		List<Socket> all;
		synchronized (clients) {
			all = new ArrayList<Socket>(clients);
			clients.clear();
		}
		for (Socket s : all) {
			closeQuietly(s);
		}
		synchronized (ctrlLock) {
			ctrlClient = null;
			ctrlLock.notifyAll();
		}
	}

	private void acceptStream() {
		while (!stopped) {
			try {
				final Socket s = streamServer.accept();
				addClient(s);
				startThread("camera-stream", new Runnable() {
					public void run() {
						serveStream(s);
					}
				});
			} catch (IOException e) {
				if (!stopped) {
					System.out.println("camera: stream accept failed: " + e);
				}
				return;
			}
		}
	}

	private void serveStream(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			// The rest of the request header is read up to its blank line and ignored.
			String line = requestLine;
			while (line != null && !line.isEmpty()) {
				line = readLine(in);
			}
			OutputStream out = s.getOutputStream();
			if (requestLine == null || !requestLine.startsWith("GET /?action=stream ")) {
				String body = "Not found\n";
				out.write(("HTTP/1.0 404 Not Found\r\n"
						+ "Content-Type: text/plain\r\n"
						+ "Content-Length: " + body.length() + "\r\n"
						+ "\r\n" + body).getBytes(StandardCharsets.US_ASCII));
				out.flush();
				return;
			}
			out.write(("HTTP/1.0 200 OK\r\n"
					+ "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n"
					+ "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();

			int index = 0;
			long next = System.currentTimeMillis();
			while (!stopped && !s.isClosed()) {
				if (hold) {
					Thread.sleep(frameIntervalMs);
					next = System.currentTimeMillis();
					continue;
				}
				byte[] frame = frames.get(index);
				out.write(("--" + BOUNDARY + "\r\n"
						+ "Content-Type: image/jpeg\r\n"
						+ "Content-Length: " + frame.length + "\r\n"
						+ "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(frame);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				index = (index + 1) % frames.size();

				next += frameIntervalMs;
				long wait = next - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				} else {
					// Behind schedule: start counting again from now instead of bursting.
					next = System.currentTimeMillis();
				}
			}
		} catch (IOException e) {
			// The client went away (or stop() closed it): stop writing to it.
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			removeClient(s);
			closeQuietly(s);
		}
	}

	private void acceptCtrl() {
		while (!stopped) {
			try {
				final Socket s = ctrlServer.accept();
				addClient(s);
				synchronized (ctrlLock) {
					// The latest connection is the one send() writes to.
					ctrlClient = s;
					ctrlLock.notifyAll();
				}
				System.out.println("camera: control connected");
				startThread("camera-ctrl", new Runnable() {
					public void run() {
						readCtrl(s);
					}
				});
			} catch (IOException e) {
				if (!stopped) {
					System.out.println("camera: control accept failed: " + e);
				}
				return;
			}
		}
	}

	private void readCtrl(Socket s) {
		try {
			InputStream in = s.getInputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				String text = new String(buf, 0, n, StandardCharsets.UTF_8);
				System.out.println("camera: received " + text);
				synchronized (ctrlLock) {
					received.append(text);
					ctrlLock.notifyAll();
				}
			}
		} catch (IOException e) {
			// The app closed the socket, or stop() did.
		} finally {
			synchronized (ctrlLock) {
				if (ctrlClient == s) {
					ctrlClient = null;
				}
			}
			removeClient(s);
			closeQuietly(s);
		}
	}

	/**
	 * Reads one header line (ISO-8859-1, without its CR LF); null at end of stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c == -1 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	private void addClient(Socket s) {
		synchronized (clients) {
			clients.add(s);
		}
		// A stop() racing with accept() must still close this socket.
		if (stopped) {
			closeQuietly(s);
		}
	}

	private void removeClient(Socket s) {
		synchronized (clients) {
			clients.remove(s);
		}
	}

	private static void startThread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: java CameraStub.java STREAM_PORT CTRL_PORT FPS frame1.jpg [frame2.jpg ...]");
			System.exit(2);
		}
		List<File> files = new ArrayList<File>();
		for (int i = 3; i < args.length; i++) {
			files.add(new File(args[i]));
		}
		CameraStub camera = new CameraStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), files);
		camera.start();
		System.out.println("camera: listening on 127.0.0.1, stream port " + camera.streamPort()
				+ ", control port " + camera.ctrlPort() + ", " + files.size() + " frames");

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			try {
				camera.send(line);
				System.out.println("camera: sent " + line);
			} catch (IllegalStateException e) {
				System.out.println("camera: " + e.getMessage());
			}
		}
		// Without stdin (e.g. run in the background) it keeps serving until killed.
		Thread.sleep(Long.MAX_VALUE);
	}
}
