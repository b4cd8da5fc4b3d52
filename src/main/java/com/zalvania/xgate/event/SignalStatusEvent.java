/*
 * Carries a signal number and a status string as one event.
 */
package com.zalvania.xgate.event;

public class SignalStatusEvent {

	public int signal = 0;
	public String status = null;
	
	public SignalStatusEvent( int val, String stat ) {
		signal = val;
		status = stat;	
	}
	
}
