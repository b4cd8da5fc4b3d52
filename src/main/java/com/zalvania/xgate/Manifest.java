/*
 * Holds the four custom permission names as string constants. They sit in a nested permission
 * class, so callers write Manifest.permission.NAME, and all four values share one prefix.
 */
package com.zalvania.xgate;

public final class Manifest {
    public static final class permission {
        public static final String DELETE_MESSAGES = "com.melletix.k9.com.globalstar.satfi.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT = "com.melletix.k9.com.globalstar.satfi.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES = "com.melletix.k9.com.globalstar.satfi.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL = "com.melletix.k9.com.globalstar.satfi.permission.REMOTE_CONTROL";
    }
}
