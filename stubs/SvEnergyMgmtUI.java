/*
 * Stand-in for the shut-down prompt app (SvEnergyMgmtUI.jar), a separate program that asks the
 * person at the PC. It asks nobody: its answer is the number in the first line of ui-answer in its
 * working directory (-1, as when nobody answers, without that file). It sends <resp>ANSWER</> as one
 * line to the agent on 127.0.0.1:12301 and prints the agent's reply.
 * stubs/pc builds it into SvEnergyMgmtUI.jar in the working directory.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

public class SvEnergyMgmtUI {

    public static void main(String[] args) throws IOException {
        String answer = "-1";
        File file = new File("ui-answer");
        if (file.exists()) {
            List<String> lines = Files.readAllLines(file.toPath());
            if (!lines.isEmpty()) {
                answer = lines.get(0).trim();
            }
        }
        try (Socket socket = new Socket("127.0.0.1", 12301)) {
            new PrintWriter(socket.getOutputStream(), true).println("<resp>" + answer + "</>");
            System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
    }
}
