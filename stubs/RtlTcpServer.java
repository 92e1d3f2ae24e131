/*
 * Stand-in for an rtl_tcp server: the real one drives an RTL-SDR stick, which is not here.
 * It serves the IQ bytes of a .cu8 recording (looped) to one client at a time, paced at the
 * sample rate, after the 12-byte header "RTL0" + tuner type + gain count, and prints each
 * 5-byte command the client sends (command byte, value as u32 big-endian).
 *
 * Start: java stubs/RtlTcpServer.java <port> <file.cu8> [sampleRate, default 1024000]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class RtlTcpServer {
    static final String[] NAMES = {"?", "frequency", "sample_rate", "gain_mode", "gain", "ppm", "if_gain", "test_mode", "agc"};
    static volatile int rate;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] iq = Files.readAllBytes(Path.of(args[1]));
        rate = args.length > 2 ? Integer.parseInt(args[2]) : 1_024_000;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + port + ", " + iq.length + " bytes");
            while (true) {
                try (Socket s = server.accept()) {
                    System.out.println("client " + s.getRemoteSocketAddress());
                    serve(s, iq);
                } catch (IOException | InterruptedException e) {
                    System.out.println("client gone: " + e.getMessage());
                }
            }
        }
    }

    static void serve(Socket s, byte[] iq) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        Thread commands = new Thread(() -> {
            try {
                while (true) {
                    int c = in.readUnsignedByte();
                    int v = in.readInt();
                    if (c == 2 && v > 0) rate = v;
                    System.out.println("command " + (c < NAMES.length ? NAMES[c] : "0x" + Integer.toHexString(c)) + " " + v);
                }
            } catch (IOException e) {
                // client closed
            }
        });
        commands.setDaemon(true);
        commands.start();
        OutputStream out = s.getOutputStream();
        DataOutputStream header = new DataOutputStream(out);
        header.writeBytes("RTL0");
        header.writeInt(5);   // tuner type R820T
        header.writeInt(29);  // number of gain steps
        long t0 = System.nanoTime();
        long sent = 0;
        int pos = 0;
        while (true) {
            int n = Math.min(16384, iq.length - pos);
            out.write(iq, pos, n);
            pos = (pos + n) % iq.length;
            sent += n;
            long ahead = (long) (sent / 2.0 / rate * 1e9) - (System.nanoTime() - t0);
            if (ahead > 0) Thread.sleep(ahead / 1_000_000);
        }
    }
}
