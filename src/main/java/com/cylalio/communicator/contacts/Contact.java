/*
 * Models one contact held on the native side: names, company, note, an avatar and collections of
 * emails and phone numbers. Each string setter first passes the value to its private native method
 * and only then updates the Java field, so a getter shows the last value the native call took
 * without throwing. Emails and phone numbers are added and removed through native methods. The
 * object is AutoCloseable with a native close, which ContactManager.releaseContacts calls for each
 * contact it is given.
 */
package com.cylalio.communicator.contacts;

import java.util.Collection;

public class Contact extends PersistableItem implements AutoCloseable
{
    private String firstName;
    private String middleName;
    private String lastName;
    private String companyName;
    private String note;

    private Avatar avatar;
    private Collection<Email> emails;
    private Collection<PhoneNumber> phoneNumbers;

    private native void _setFirstName(String value);
    private native void _setLastName(String value);
    private native void _setMiddleName(String value);
    private native void _setCompanyName(String value);
    private native void _setNote(String value);

    /**
     * Identity is the uid alone and every other field is ignored, so an edited copy still equals
     * the original.
     */
    public boolean equals(Object object)
    {
        return object instanceof Contact && this.getUid().equals(((Contact)object).getUid());
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder().
            append("{ firstName=[").append(firstName).
            append("], lastName=[").append(lastName).
            append("], middleName=[").append(middleName).
            append("], companyName=[").append(companyName).
            append("], avatar=[").append(avatar).
            append("], note=[").append(note);

        // Each entry is followed by one space, so two emails render as "emails=[{...} {...} ]"
        // with a trailing space before the bracket.
        builder.append("], emails=[");
        for (Email email : emails) {
            builder.append(email).append(" ");
        }

        builder.append("], phoneNumbers=[");
        for (PhoneNumber number : phoneNumbers) {
            builder.append(number).append(" ");
        }

        builder.append("] }");
        return builder.toString();
    }

    public native Email addEmail();

    public native void removeEmail(Email value);

    public native PhoneNumber addPhoneNumber();

    public native void removePhoneNumber(PhoneNumber value);

    /**
     * Protected, so code outside the package that is not a subclass gets contacts from
     * ContactManager.createContact or fetchContact.
     */
    protected Contact(long nativeRef, String uid)
    {
        super(nativeRef, uid);
    }

    public native void close() throws Exception;

    public native void delete();

    public String getFirstName() { return firstName; }

    public void setFirstName(String value)
    {
        // The native call runs first; if it throws, firstName keeps its old value, and the same
        // order holds in every setter below.
        this._setFirstName(value);
        firstName = value;
    }

    public String getLastName() { return lastName; }

    public void setLastName(String value)
    {
        this._setLastName(value);
        lastName = value;
    }

    public String getMiddleName() { return middleName; }

    public void setMiddleName(String value)
    {
        this._setMiddleName(value);
        middleName = value;
    }

    public String getCompanyName() { return companyName; }

    public void setCompanyName(String value)
    {
        this._setCompanyName(value);
        companyName = value;
    }

    public String getNote() { return note; }

    public void setNote(String value)
    {
        this._setNote(value);
        note = value;
    }

    /**
     * getAvatar reads the field, while setAvatar is native and takes type, size and bytes rather
     * than an Avatar; no Java code in this class assigns avatar, emails or phoneNumbers.
     */
    public Avatar getAvatar() { return avatar; }
    public native void setAvatar(Avatar.ImageType imageType, int height, int width, byte[] blob);
    public Collection<Email> getEmails() { return emails; }
    public Collection<PhoneNumber> getPhoneNumbers() { return phoneNumbers; }
}
