package com.cylalio.communicator.contacts;

public class PersistableItem
{
    /**
     * The native record behind this item; the native side sets it to 0 once the record is freed.
     */
    private long nativeRef;
    private final String uid;

    protected PersistableItem(long nativeRef, String uid)
    {
        this.nativeRef = nativeRef;
        this.uid = uid;
    }

    public String getUid() { return uid; }
}
