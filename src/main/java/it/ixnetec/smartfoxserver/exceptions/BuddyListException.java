/*
 * A checked exception whose message is the reason for a refusal; for example, the test expects a
 * duplicate add to give a message starting "Duplicate".
 */
package it.ixnetec.smartfoxserver.exceptions;

/**
 * Thrown when a buddy list request is refused.
 *
 */
public class BuddyListException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	
	public BuddyListException(String message)
	{
		super(message);
	}
}
