package com.zalvania.xgate.data;

/**
 * A mail held back by the server (big-mail notice) or waiting in the outbox.
 * <p>
 * A notice arrives as the value of the {@code X-BigMail} header, on one line:
 * <pre>
 * &lt;id&gt;;&lt;from&gt;;&lt;size&gt;;&lt;date&gt;;&lt;subject&gt;
 * </pre>
 * id is a plain file name (the server's name for the held mail, used in the retrieve/delete
 * control messages), from the sender's address, size the message size in bytes, date the date
 * the server received it. The subject comes last and may itself hold ';'. A value with fewer
 * fields is not a notice and throws.
 */
public class BigMail {

    private String id = null;
    private String from = null;
    private String size = null;
    private String date = null;
    private String subject = null;

    public BigMail() {
    }

    /**
     * Parses an X-BigMail value in the format above.
     */
    public BigMail(String notice) {
        String[] fields = notice.split(";", 5);
        if (fields.length < 5) {
            throw new IllegalArgumentException("not a big-mail notice: " + notice);
        }
        id = fields[0];
        from = fields[1];
        size = fields[2];
        date = fields[3];
        subject = fields[4];
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
