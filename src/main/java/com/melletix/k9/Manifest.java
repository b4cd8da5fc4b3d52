package com.melletix.k9;

/**
 * Android matches permission names as exact strings, so changing a value breaks every app that
 * requests or checks the old name.
 */
public final class Manifest {


	public static final class permission {
		/**
		 * Grants access to read email messages and attached files.
		 */
		public static final String READ_MESSAGES =
				"com.melletix.k9.xgate.permission.READ_MESSAGES";
		/**
		 * Allows to delete messages.
		 */
		public static final String DELETE_MESSAGES =
				"com.melletix.k9.xgate.permission.DELETE_MESSAGES";
		/**
		 * Grants access to the data of a K-9 attachment file.
		 */
		public static final String READ_ATTACHMENT =
				"com.melletix.k9.xgate.permission.READ_ATTACHMENT";

		/**
		 * Allows a third party application to remote control K9.
		 */
		public static final String REMOTE_CONTROL =
				"com.melletix.k9.xgate.permission.REMOTE_CONTROL";
	}
}
