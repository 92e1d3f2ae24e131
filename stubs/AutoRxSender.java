/*
 * Stand-in for radiosonde_auto_rx's UDP output: the real sender is another program, not here.
 * It computes the flight of one sonde (rising 5 m/s, drifting north-east at 10 m/s) and sends
 * one payload_summary JSON datagram per second to 127.0.0.1 on the given port.
 *
 * Start: java stubs/AutoRxSender.java <port> [count, 0 = endless] [start lat] [start lon]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public class AutoRxSender {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int count = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        double lat = args.length > 2 ? Double.parseDouble(args[2]) : 48.0;
        double lon = args.length > 3 ? Double.parseDouble(args[3]) : 11.0;
        double alt = 500.0, vh = 10.0, vv = 5.0, heading = 45.0;
        InetAddress to = InetAddress.getLoopbackAddress();
        try (DatagramSocket sock = new DatagramSocket()) {
            for (int frame = 1; count == 0 || frame <= count; frame++) {
                String json = String.format(Locale.ROOT,
                    "{\"type\":\"payload_summary\",\"model\":\"RS41\",\"callsign\":\"S1234567\",\"frame\":%d," +
                    "\"datetime\":\"%s\",\"latitude\":%.6f,\"longitude\":%.6f,\"altitude\":%.1f," +
                    "\"vel_h\":%.1f,\"vel_v\":%.1f,\"heading\":%.1f,\"sats\":9,\"frequency\":404.0,\"snr\":12.5}",
                    frame, Instant.now().truncatedTo(ChronoUnit.SECONDS), lat, lon, alt, vh, vv, heading);
                byte[] b = json.getBytes("UTF-8");
                sock.send(new DatagramPacket(b, b.length, to, port));
                System.out.println(json);
                // One second of flight: metres north and east turned into degrees.
                double d = vh * Math.sqrt(0.5);
                lat += d / 111_320.0;
                lon += d / (111_320.0 * Math.cos(Math.toRadians(lat)));
                alt += vv;
                Thread.sleep(1000);
            }
        }
    }
}
