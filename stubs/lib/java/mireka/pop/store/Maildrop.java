/*
 * Stand-in for mireka's Maildrop (the mireka mail server library is served by no registry): one
 * user's mailbox, a folder holding one "<time>-<sequence>.eml" file per message. The names sort in
 * arrival order, and the name without ".eml" is the message's unique id (POP3 UIDL). A message
 * becomes visible only when its appender commits (the file is written under a hidden temporary
 * name and renamed), so a reader never sees half a message.
 */
package mireka.pop.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import mireka.transmission.LocalMailSystemException;

public class Maildrop {
    static final String SUFFIX = ".eml";
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final String name;
    private final File folder;
    int borrowCount;

    Maildrop(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public MaildropAppender allocateAppender() throws LocalMailSystemException {
        try {
            File temp = File.createTempFile(".append-", ".tmp", folder);
            return new MaildropAppender(this, temp, new FileOutputStream(temp));
        } catch (IOException e) {
            throw new LocalMailSystemException("Cannot create a message file in " + folder, e);
        }
    }

    /** The committed message files, oldest first. */
    public File[] listMessages() {
        File[] files = folder.listFiles((d, n) -> n.endsWith(SUFFIX) && !n.startsWith("."));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Gives the written temporary file its final, unique name. */
    synchronized void commit(File temp) throws LocalMailSystemException {
        File target;
        do {
            target = new File(folder, String.format("%013d-%06d%s",
                    System.currentTimeMillis(), SEQUENCE.incrementAndGet() % 1000000, SUFFIX));
        } while (target.exists());
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new LocalMailSystemException("Cannot store message " + target);
        }
    }
}
