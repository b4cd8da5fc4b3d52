/*
 * Loads a resource found through a given class into memory as one byte array.
 */
package com.zalvania.xgate.smtp.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
    /**
     * The name resolves relative to clazz's package unless it starts with '/'; a missing resource
     * throws IllegalArgumentException, and an empty one yields a zero-length array.
     */
    public static byte[] loadResource(Class<?> clazz, String resource) {
        InputStream inputStream = clazz.getResourceAsStream(resource);
        if (inputStream == null) {
            throw new IllegalArgumentException(resource + " not found");
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] bs = new byte[8192];
            while (true) {
                int numRead = inputStream.read(bs);
                if (-1 == numRead) {
                    break;
                }
                outputStream.write(bs, 0, numRead);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            // Read and close failures both surface as a RuntimeException wrapping the IOException.
            throw new RuntimeException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
