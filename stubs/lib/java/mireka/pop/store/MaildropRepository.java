/*
 * Stand-in for mireka's MaildropRepository (the mireka mail server library is served by no
 * registry): the store of maildrops under one folder, one sub-folder per maildrop (user name), one
 * file per message. Maildrops are borrowed and released; borrowers of the same name in one
 * repository share one Maildrop. Several repositories on the same folder (the POP server's and the
 * one the mail download appends through) see each other's messages, because every message is a file.
 */
package mireka.pop.store;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mireka.transmission.LocalMailSystemException;

public class MaildropRepository {
    private File dir;
    private final Map<String, Maildrop> borrowed = new HashMap<String, Maildrop>();

    public void setDir(File dir) {
        this.dir = dir;
    }

    public synchronized Maildrop borrowMaildrop(String maildropName) throws LocalMailSystemException {
        Maildrop maildrop = borrowed.get(maildropName);
        if (maildrop == null) {
            File folder = new File(dir, maildropName);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new LocalMailSystemException("Cannot create maildrop folder " + folder);
            }
            maildrop = new Maildrop(maildropName, folder);
            borrowed.put(maildropName, maildrop);
        }
        maildrop.borrowCount++;
        return maildrop;
    }

    public synchronized void releaseMaildrop(Maildrop maildrop) {
        if (--maildrop.borrowCount <= 0) {
            borrowed.remove(maildrop.getName());
        }
    }
}
