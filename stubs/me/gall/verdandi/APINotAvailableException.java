// Stand-in for the platform SDK's exception: thrown by APIBridge when the platform cannot serve a call.
package me.gall.verdandi;

public class APINotAvailableException extends Exception
{
	public APINotAvailableException(String message)
	{
		super(message);
	}
}
