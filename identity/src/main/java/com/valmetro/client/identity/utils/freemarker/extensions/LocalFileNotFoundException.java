/*
 * Checked exception that carries only a message and/or cause, with no fields beyond those of
 * Exception.
 */
package com.valmetro.client.identity.utils.freemarker.extensions;

public class LocalFileNotFoundException extends Exception {

	private static final long serialVersionUID = 3538461494988692822L;
	
	public LocalFileNotFoundException(){ super(); }

	public LocalFileNotFoundException(String message){ super(message); }
	
	public LocalFileNotFoundException(Throwable cause) { super(cause); }
  
	public LocalFileNotFoundException(String message, Throwable cause) { super(message, cause); }
}
