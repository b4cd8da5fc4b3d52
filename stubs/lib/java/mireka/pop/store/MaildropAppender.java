/*
 * Stand-in for mireka's MaildropAppender (the mireka mail server library is served by no registry):
 * adds one message to a Maildrop. The message is written to getOutputStream(); commit() makes it a
 * message of the maildrop, rollback() throws it away.
 */
package mireka.pop.store;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import mireka.transmission.LocalMailSystemException;

public class MaildropAppender {
    private final Maildrop maildrop;
    private final File temp;
    private final OutputStream out;
    private boolean done;

    MaildropAppender(Maildrop maildrop, File temp, OutputStream out) {
        this.maildrop = maildrop;
        this.temp = temp;
        this.out = new BufferedOutputStream(out);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void commit() throws LocalMailSystemException {
        if (done) {
            return;
        }
        done = true;
        try {
            out.close();
        } catch (IOException e) {
            temp.delete();
            throw new LocalMailSystemException("Cannot write message " + temp, e);
        }
        maildrop.commit(temp);
    }

    public void rollback() {
        if (done) {
            return;
        }
        done = true;
        try {
            out.close();
        } catch (IOException e) {
            // the file is deleted below anyway
        }
        temp.delete();
    }
}
