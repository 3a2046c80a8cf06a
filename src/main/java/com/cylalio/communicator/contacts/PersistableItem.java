/*
 * Base for stored records, pairing a native handle with the uid that getUid returns unchanged.
 */
package com.cylalio.communicator.contacts;

public class PersistableItem
{
    /** The native record; 0 once freed. */
    private long nativeRef;
    private final String uid;

    protected PersistableItem(long nativeRef, String uid)
    {
        this.nativeRef = nativeRef;
        this.uid = uid;
    }

    public String getUid() { return uid; }
}
