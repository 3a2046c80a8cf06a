/*
 * Holds one phone number of a contact, with a free-form type string and a note. Each setter calls
 * its native counterpart first and assigns the field only after that call returns, so a native
 * failure leaves the previous value visible through the getter. Equality compares only the uid.
 */
package com.cylalio.communicator.contacts;

public class PhoneNumber extends PersistableContactItem
{
    private String phoneNumber;
    private String type;
    private String note;
    
    private native void _setPhoneNumber(String value);
    private native void _setType(String value);
    private native void _setNote(String value);

    protected PhoneNumber(long nativeRef, String uid, Contact contact)
    {
        super(nativeRef, uid, contact);
    }

    /**
     * Two PhoneNumber objects with the same uid are equal even if their number, type or note
     * differ.
     */
    public boolean equals(Object object)
    {
        return object instanceof PhoneNumber && this.getUid().equals(((PhoneNumber)object).getUid());
    }

    public String toString()
    {
        return String.format("{ phoneNumber=[%s], type=[%s], note=[%s] }", phoneNumber, type, note);
    }

    public String getPhoneNumber() { return phoneNumber; }

    public void setPhoneNumber(String value)
    {
        this._setPhoneNumber(value);
        this.phoneNumber = value;
    }

    public String getType() { return type; }

    public void setType(String value)
    {
        this._setType(value);
        this.type = value;
    }

    public String getNote() { return note; }

    public void setNote(String value)
    {
        this._setNote(value);
        this.note = value;
    }
}
