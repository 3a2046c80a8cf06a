/*
 * Checked exception declared by ContactManager operations; its constructors are package-private,
 * so only code in this package creates it.
 */
package com.cylalio.communicator.contacts;

public class ContactManagerException extends Exception
{
    ContactManagerException(Throwable cause)
    {
        super(cause);
    }

    ContactManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    ContactManagerException(String message)
    {
        super(message);
    }
}
