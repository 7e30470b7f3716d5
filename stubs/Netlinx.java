/*
 * Stand-in for the building's network controller, a device that commands the PCs. It answers each
 * registration on TCPPORT with <OK><subnet>GROUP</><pcPrt>PORT</><ID>N</>, N numbering the PCs in
 * the order their MACs first register, and sends each line typed on its input, "ZONES CMD", to
 * GROUP:PORT as one command datagram with a new mNum.
 * Run through the PC stand-in: ../stubs/pc java ../stubs/Netlinx.java TCPPORT GROUP PORT
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class Netlinx {

    public static void main(String[] args) throws IOException {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        final InetAddress group = InetAddress.getByName(args[1]);
        final int port = Integer.parseInt(args[2]);
        final Map<String, Integer> ids = new HashMap<>();

        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    System.out.println("Registration: " + line);
                    String mac = line.substring(line.indexOf("<mac>") + 5, line.indexOf("</mac>"));
                    int id = ids.computeIfAbsent(mac, m -> ids.size() + 1);
                    new PrintWriter(socket.getOutputStream(), true)
                            .println("<OK><subnet>" + args[1] + "</><pcPrt>" + port + "</><ID>" + id + "</>");
                } catch (IOException | RuntimeException e) {
                    System.out.println("Registration failed: " + e);
                }
            }
        }).start();

        MulticastSocket out = new MulticastSocket();
        out.setTimeToLive(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int mNum = 0;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 2) {
                System.out.println("Usage: ZONES CMD (e.g. 01 11: PC 1, the prompt in 15 minutes)");
                continue;
            }
            mNum = mNum % 255 + 1;
            String msg = String.format("<mNum>%02X</><zns>%s</><type>1D</><cmd>%s</>", mNum, words[0], words[1]);
            byte[] data = (msg + "\r").getBytes();
            out.send(new DatagramPacket(data, data.length, group, port));
            System.out.println("Sent: " + msg);
        }
    }
}
