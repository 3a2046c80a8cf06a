/*
 * Checked exception declared by Dialer and Call operations; its constructors are package-private,
 * so only code in this package creates it.
 */
package com.cylalio.communicator.dialer;

public class DialerException extends Exception
{
    DialerException(Throwable cause)
    {
        super(cause);
    }

    DialerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    DialerException(String message)
    {
        super(message);
    }
}
