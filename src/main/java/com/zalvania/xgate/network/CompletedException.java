/*
 * A checked exception with the four standard Exception constructors, each passing its arguments
 * straight to the superclass.
 */
package com.zalvania.xgate.network;

public class CompletedException extends Exception {
	
	public CompletedException(){
		super();
	}
	
	public CompletedException(String message) {
		super(message);
	}
	
	public CompletedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public CompletedException(Throwable cause) {
		super(cause);
	}

}
