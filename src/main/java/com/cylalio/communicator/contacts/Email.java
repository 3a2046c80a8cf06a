/*
 * Holds one email address and a note for a contact. Each setter calls its native counterpart
 * before updating the Java field, so a failed native call leaves the old value in place. Equality
 * compares only the uid.
 */
package com.cylalio.communicator.contacts;

public class Email extends PersistableContactItem
{
    private String email;
    private String note;

    private native void _setEmail(String value);
    private native void _setNote(String value);

    protected Email(long nativeRef, String uid, Contact contact)
    {
        super(nativeRef, uid, contact);
    }

    public boolean equals(Object object)
    {
        return object instanceof Email && this.getUid().equals(((Email)object).getUid());
    }

    public String toString()
    {
        return String.format("{ email=[%s], note=[%s] }", email, note);
    }

    public String getEmail() { return email; }
    
    public void setEmail(String value)
    {
        this._setEmail(value);
        this.email = value;
    }

    public String getNote() { return note; }

    public void setNote(String value)
    {
        this._setNote(value);
        this.note = value;
    }
}
