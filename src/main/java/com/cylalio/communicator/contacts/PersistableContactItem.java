/*
 * Base for contact-owned items: forwards the native reference and uid to PersistableItem and keeps
 * the owning Contact in a final field.
 */
package com.cylalio.communicator.contacts;

public class PersistableContactItem extends PersistableItem
{
    private final Contact contact;

    protected PersistableContactItem(long nativeRef, String uid, Contact contact)
    {
        super(nativeRef, uid);
        this.contact = contact;
    }

    public Contact getContact() { return contact; }
}
