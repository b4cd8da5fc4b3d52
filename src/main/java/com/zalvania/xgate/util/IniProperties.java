package com.zalvania.xgate.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An INI file: [section] headers, then key=value lines. Section names and keys may hold spaces
 * ("[AT Modem]", "Primary Server=127.0.0.1"); whitespace around names and values is dropped.
 * Lines starting with ';' or '#' and blank lines are skipped. Sections and keys keep file order.
 */
public class IniProperties {

    private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

    public void load(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        LinkedHashMap<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = sections.get(name);
                if (section == null) {
                    section = new LinkedHashMap<String, String>();
                    sections.put(name, section);
                }
            }
            else if (section != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * The value of key in section, or null when either is missing.
     */
    public String getProperty(String section, String key) {
        LinkedHashMap<String, String> keys = sections.get(section);
        return keys == null ? null : keys.get(key);
    }

    /**
     * The keys of section in file order, none when the section is missing.
     */
    public ArrayList<String> getOrderedListForSection(String section) {
        LinkedHashMap<String, String> keys = sections.get(section);
        return keys == null ? new ArrayList<String>() : new ArrayList<String>(keys.keySet());
    }

    public Iterator<String> properties(String section) {
        return getOrderedListForSection(section).iterator();
    }
}
