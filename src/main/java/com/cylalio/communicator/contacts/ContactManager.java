/*
 * Static entry point to the contact store, backed by the "communicator" native library, which is
 * loaded when the class is first initialized. Its native operations initialize and shut down the
 * store, create, fetch and save contacts, and enumerate them with a query whose results reach a
 * callback one item at a time. Contacts are AutoCloseable and can be closed in bulk with
 * releaseContacts.
 */
package com.cylalio.communicator.contacts;

public class ContactManager
{
    static { System.loadLibrary("communicator"); }

    enum Status
    {
        SUCCESS,
        INVALID_PARAMETER,
        COMMUNICATION_ERROR,
        OBJECT_DELETED,
        LOCAL_UPDATES_SUCCEEDED,
        BAD_REFERENCE,
        GENERIC_FAILURE,
        UNIMPLEMENTED
    }

    /**
     * One enumeration result: a uid plus name, email and phone strings. No Java code in this class
     * assigns its fields.
     */
    public static final class EnumerateQueryItem
    {
        private String uid;
        private String firstName;
        private String middleName;
        private String lastName;
        private String email;
        private String phoneNumber;

        public String getUid() { return uid; }
        public String getFirstName() { return firstName; }
        public String getMiddleName() { return middleName; }
        public String getLastName() { return lastName; }
        public String getEmail() { return email; }
        public String getPhoneNumber() { return phoneNumber; }
    }

    /**
     * Filter passed to enumerateContacts; its fields are public and start as null.
     */
    public static final class EnumerateQuery
    {
        public String firstName;
        public String middleName;
        public String lastName;
        public String email;
        public String phoneNumber;
    }

    public static native void initialize(String databaseHostname, String databasePath) throws ContactManagerException;
    /**
     * The no-argument form passes null for both the hostname and the path.
     */
    public static void initialize() throws ContactManagerException { initialize(null, null); }
    public static native void shutdown() throws ContactManagerException;
    public static native void saveContact(Contact contact) throws ContactManagerException;
    public static native Contact createContact() throws ContactManagerException;
    public static native Contact fetchContact(String uid) throws ContactManagerException;
    public static native void enumerateContacts(EnumerateQuery query, EnumerateQueryCallback callback) throws ContactManagerException;

    /**
     * Closes contacts in iteration order. Because close declares Exception, any failure is wrapped
     * in an unchecked RuntimeException; the loop stops at the first failure, leaving the contacts
     * after it unclosed.
     */
    public static void releaseContacts(Iterable<Contact> contacts)
    {
        try {
            for (Contact contact : contacts) {
                contact.close();
            }
        }
        catch(Exception exception) {
            throw new RuntimeException("Unexpected", exception);
        }
    }

    /**
     * Called by enumerateContacts with each EnumerateQueryItem, and hands a boolean back to the
     * native enumeration.
     */
    public interface EnumerateQueryCallback
    {
        public boolean accept(EnumerateQueryItem item);
    }
}
