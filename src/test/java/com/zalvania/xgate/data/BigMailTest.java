/*
 * Checks how BigMail splits a semicolon-separated notice line into id, sender, size, date and
 * subject, and that a line with too few fields is rejected.
 */
package com.zalvania.xgate.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BigMailTest {

    @Test
    public void aNoticeLineGivesItsFieldsAndTheSubjectKeepsItsSemicolons() {
        BigMail mail = new BigMail("bm-7f3a;ann@vendor.example;2500000;Thu, 17 Dec 2026 22:10:00 +0000;Photos; part 1;2");
        assertEquals("bm-7f3a", mail.getId());
        assertEquals("ann@vendor.example", mail.getFrom());
        assertEquals("2500000", mail.getSize());
        assertEquals("Thu, 17 Dec 2026 22:10:00 +0000", mail.getDate());
        // The first four semicolons end fields; everything after the fourth, its own semicolons
        // included, is the subject.
        assertEquals("Photos; part 1;2", mail.getSubject());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aLineWithoutAllFieldsIsNoNotice() {
        new BigMail("bm-7f3a;ann@vendor.example;2500000");
    }
}
