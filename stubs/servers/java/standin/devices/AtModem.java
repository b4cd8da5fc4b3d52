/*
 * Stand-in for an AT (Hayes) modem router, what IpDialHayes ("ipproto=at") talks to: a TCP server
 * on a loopback address and port (the shipped INI's AT Modem router: 127.0.0.2:2101). Each line it
 * receives is one command (the app sends each space-separated token of ipdialchat/ipdischat as
 * one line) and gets one answer line holding OK, or ERROR. It keeps the link state and answers
 * from it: ATD<number> (ATDT/ATDP too) brings the link up and keeps the number, ATH and ATZ take it
 * down, +++ and any other AT command are accepted. Tests can read the state and the commands seen,
 * and make it answer every command with an error or not answer at all.
 * Run on its own: java standin.devices.AtModem [host] [port]
 */
package standin.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AtModem {

    protected final String host;
    protected final int port;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<Socket>();
    private final List<String> commands = new ArrayList<String>();

    private volatile boolean linkUp = false;
    private volatile String dialNumber = null;
    private volatile boolean answerErrors = false;
    private volatile boolean silent = false;

    public AtModem(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        AtModem modem = new AtModem(args.length > 0 ? args[0] : "127.0.0.2",
                args.length > 1 ? Integer.parseInt(args[1]) : 2101);
        modem.start();
        System.out.println("AT modem listening on " + modem.host + ":" + modem.port);
        Thread.sleep(Long.MAX_VALUE);
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        final ServerSocket listening = server;
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket client = listening.accept();
                        synchronized (clients) {
                            if (listening.isClosed()) {
                                client.close();
                                continue;
                            }
                            clients.add(client);
                        }
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(client);
                            }
                        }, getClass().getSimpleName() + " client");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, getClass().getSimpleName() + " " + host + ":" + port);
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
    }

    private void serve(Socket client) {
        Session session = new Session();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                synchronized (commands) {
                    commands.add(line);
                }
                if (silent) {
                    continue;
                }
                String reply = answerErrors ? error("command failed") : answer(line, session);
                // one write per answer, so the app reads an answer (text and OK) in one piece
                out.write(("\r\n" + reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Per-connection state of the devices built on this one. */
    protected static class Session {
        boolean loggedIn = false;
    }

    /**
     * The answer line(s) for one command.
     */
    protected String answer(String command, Session session) {
        String upper = command.toUpperCase();
        if (upper.equals("+++")) {
            return "OK";
        }
        if (!upper.startsWith("AT")) {
            return error("unknown command");
        }
        String rest = upper.substring(2);
        if (rest.startsWith("D")) {
            String number = command.substring(3);
            if (number.startsWith("T") || number.startsWith("P") || number.startsWith("t") || number.startsWith("p")) {
                number = number.substring(1);
            }
            if (linkUp) {
                return error("Session in progress");
            }
            if (number.length() > 0) {
                dialNumber = number;
            }
            if (dialNumber == null) {
                return error("no number to dial");
            }
            linkUp = true;
            return "OK";
        }
        if (rest.startsWith("H") || rest.startsWith("Z")) {
            linkUp = false;
        }
        return "OK";
    }

    protected String error(String why) {
        return "ERROR";
    }

    public boolean isLinkUp() {
        return linkUp;
    }

    /** The number of the last dial (ATD or, on a WXA box, at+dp). */
    public String getDialNumber() {
        return dialNumber;
    }

    protected void setDialNumber(String dialNumber) {
        this.dialNumber = dialNumber;
    }

    /** Every command received, in order. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<String>(commands);
        }
    }

    /** Answer every command with an error. */
    public void setAnswerErrors(boolean answerErrors) {
        this.answerErrors = answerErrors;
    }

    /** Read commands but answer none. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
