/*
 * Stand-in for the PC's operating system: this machine is Linux, which EnergyMgmt refuses. PcOs
 * poses as Mac OS X (or as the system property pc.os, e.g. -Dpc.os="Windows 10") and runs
 * tortetro.EnergyMgmt.main with its own arguments. os.name is set only after the JDK has opened a
 * socket and started a process, so that the JDK itself stays set up for Linux.
 * Run from target/: ../stubs/pc java -cp EnergyMgmt.jar ../stubs/PcOs.java ADDRESS PORT SYSLOG_ADDRESS
 */
import java.lang.reflect.Field;
import java.net.DatagramSocket;

public class PcOs {

    public static void main(String[] args) throws Exception {
        new DatagramSocket().close();
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", System.getProperty("pc.os", "Mac OS X"));
        if (args.length >= 3) { // the first message goes there too, not to the code's default
            Field syslogAddr = Class.forName("tortetro.EnergyMgmt").getDeclaredField("SyslogAddr");
            syslogAddr.setAccessible(true);
            syslogAddr.set(null, args[2]);
        }
        tortetro.EnergyMgmt.main(args);
    }
}
