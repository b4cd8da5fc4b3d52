/*
 * Stand-in for mireka's PopServer (the mireka mail server library is served by no registry): a
 * POP3 server (RFC 1939) that serves each user's maildrop from the MaildropRepository. start()
 * binds the port (default 110, setPort changes it) on the loopback address and then accepts
 * connections on its own thread, one thread per connection, until stop().
 *
 * Commands: USER, PASS (checked by the login specification; the maildrop comes from the principal
 * maildrop table and is locked for the session), STAT, LIST [n], UIDL [n], RETR n, DELE n, NOOP,
 * RSET, QUIT (deleted messages are removed only then). Anything else gets -ERR. Lines end in CRLF
 * both ways (a bare LF from the client is accepted). Messages are sent with CRLF line ends and
 * dot-stuffed, ended by ".". Sizes are the octets of the message with CRLF line ends. The unique id
 * of a message is its file name without ".eml".
 */
package mireka.pop;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import mireka.login.GlobalUser;
import mireka.login.GlobalUsersLoginSpecification;
import mireka.login.GlobalUsersPrincipalMaildropTable;
import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropRepository;

public class PopServer {
    private MaildropRepository maildropRepository;
    private GlobalUsersLoginSpecification loginSpecification;
    private GlobalUsersPrincipalMaildropTable principalMaildropTable;
    private int port = 110;
    private ServerSocket serverSocket;
    private final Set<String> lockedMaildrops = Collections.synchronizedSet(new HashSet<String>());

    public void setMaildropRepository(MaildropRepository maildropRepository) {
        this.maildropRepository = maildropRepository;
    }

    public void setLoginSpecification(GlobalUsersLoginSpecification loginSpecification) {
        this.loginSpecification = loginSpecification;
    }

    public void setPrincipalMaildropTable(GlobalUsersPrincipalMaildropTable principalMaildropTable) {
        this.principalMaildropTable = principalMaildropTable;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void start() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new IllegalStateException("POP server cannot listen on port " + port, e);
        }
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "POP server " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the listening socket; sessions already open run on to their end. */
    public void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread session = new Thread(new Runnable() {
                    public void run() {
                        new Session(socket).run();
                    }
                }, "POP session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** One client connection, from the greeting to QUIT or the end of the connection. */
    private class Session {
        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        private String user;
        private Maildrop maildrop;
        private File[] messages;
        private long[] sizes;
        private boolean[] deleted;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                socket.setSoTimeout(10 * 60 * 1000);
                in = socket.getInputStream();
                out = new BufferedOutputStream(socket.getOutputStream());
                reply("+OK POP3 server ready");
                String line;
                while ((line = readLine()) != null) {
                    if (!command(line)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // connection lost: nothing is deleted
            } finally {
                if (maildrop != null) {
                    lockedMaildrops.remove(maildrop.getName());
                    maildropRepository.releaseMaildrop(maildrop);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        /** Handles one command line; false once the session is over. */
        private boolean command(String line) throws IOException {
            int space = line.indexOf(' ');
            String cmd = (space < 0 ? line : line.substring(0, space)).toUpperCase();
            String arg = space < 0 ? null : line.substring(space + 1).trim();

            if (cmd.equals("QUIT")) {
                quit();
                return false;
            }
            if (maildrop == null) {
                if (cmd.equals("USER") && arg != null && arg.length() > 0) {
                    user = arg;
                    reply("+OK");
                } else if (cmd.equals("PASS") && user != null) {
                    pass(space < 0 ? "" : line.substring(space + 1));
                } else if (cmd.equals("PASS")) {
                    reply("-ERR USER first");
                } else {
                    reply("-ERR unknown command or not logged in");
                }
                return true;
            }
            if (cmd.equals("STAT")) {
                int count = 0;
                long size = 0;
                for (int i = 0; i < messages.length; i++) {
                    if (!deleted[i]) {
                        count++;
                        size += sizes[i];
                    }
                }
                reply("+OK " + count + " " + size);
            } else if ((cmd.equals("LIST") || cmd.equals("UIDL")) && arg == null) {
                reply("+OK");
                for (int i = 0; i < messages.length; i++) {
                    if (!deleted[i]) {
                        reply((i + 1) + " " + (cmd.equals("LIST") ? String.valueOf(sizes[i]) : uid(i)));
                    }
                }
                reply(".");
            } else if (cmd.equals("LIST") || cmd.equals("UIDL")) {
                int i = message(arg);
                if (i >= 0) {
                    reply("+OK " + (i + 1) + " " + (cmd.equals("LIST") ? String.valueOf(sizes[i]) : uid(i)));
                }
            } else if (cmd.equals("RETR")) {
                int i = message(arg);
                if (i >= 0) {
                    byte[] content = Files.readAllBytes(messages[i].toPath());
                    reply("+OK " + sizes[i] + " octets");
                    writeMessage(content);
                    reply(".");
                }
            } else if (cmd.equals("DELE")) {
                int i = message(arg);
                if (i >= 0) {
                    deleted[i] = true;
                    reply("+OK message " + (i + 1) + " deleted");
                }
            } else if (cmd.equals("NOOP") && arg == null) {
                reply("+OK");
            } else if (cmd.equals("RSET") && arg == null) {
                deleted = new boolean[messages.length];
                reply("+OK");
            } else {
                reply("-ERR unknown command");
            }
            return true;
        }

        private void pass(String password) throws IOException {
            GlobalUser principal = loginSpecification.authenticate(user, password);
            user = null;
            if (principal == null) {
                reply("-ERR invalid user name or password");
                return;
            }
            String name = principalMaildropTable.lookupMaildropName(principal);
            if (!lockedMaildrops.add(name)) {
                reply("-ERR maildrop already locked");
                return;
            }
            try {
                maildrop = maildropRepository.borrowMaildrop(name);
            } catch (Exception e) {
                lockedMaildrops.remove(name);
                reply("-ERR cannot open maildrop");
                return;
            }
            messages = maildrop.listMessages();
            sizes = new long[messages.length];
            deleted = new boolean[messages.length];
            for (int i = 0; i < messages.length; i++) {
                sizes[i] = crlfSize(Files.readAllBytes(messages[i].toPath()));
            }
            reply("+OK " + messages.length + " messages");
        }

        private void quit() throws IOException {
            if (maildrop == null) {
                reply("+OK bye");
                return;
            }
            boolean removed = true;
            for (int i = 0; i < messages.length; i++) {
                if (deleted[i] && !messages[i].delete() && messages[i].exists()) {
                    removed = false;
                }
            }
            reply(removed ? "+OK bye" : "-ERR some deleted messages not removed");
        }

        /** The index of a message that exists and is not deleted, or -1 after an -ERR reply. */
        private int message(String arg) throws IOException {
            int n;
            try {
                n = Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                reply("-ERR no such message");
                return -1;
            }
            if (n < 1 || n > messages.length) {
                reply("-ERR no such message");
                return -1;
            }
            if (deleted[n - 1]) {
                reply("-ERR message " + n + " already deleted");
                return -1;
            }
            return n - 1;
        }

        private String uid(int i) {
            String name = messages[i].getName();
            return name.substring(0, name.length() - ".eml".length());
        }

        /** Writes the message line by line with CRLF line ends, dot-stuffed. */
        private void writeMessage(byte[] content) throws IOException {
            int start = 0;
            while (start < content.length) {
                int end = start;
                while (end < content.length && content[end] != '\n') {
                    end++;
                }
                int lineEnd = end > start && content[end - 1] == '\r' ? end - 1 : end;
                if (lineEnd > start && content[start] == '.') {
                    out.write('.');
                }
                out.write(content, start, lineEnd - start);
                out.write('\r');
                out.write('\n');
                start = end + 1;
            }
        }

        private void reply(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** One command line without its line end, or null at the end of the connection. */
        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }
    }

    /** The size of a message sent with CRLF line ends (before dot-stuffing). */
    private static long crlfSize(byte[] content) {
        long size = 0;
        int start = 0;
        while (start < content.length) {
            int end = start;
            while (end < content.length && content[end] != '\n') {
                end++;
            }
            int lineEnd = end > start && content[end - 1] == '\r' ? end - 1 : end;
            size += lineEnd - start + 2;
            start = end + 1;
        }
        return size;
    }
}
