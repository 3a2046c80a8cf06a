/*
 * Tests the contact store end to end, with a fresh initialize before each test and a shutdown
 * after it. The save helper builds and stores a named contact with an email derived from the name.
 * The fails helper asserts a ContactManagerException and returns its error code for comparison.
 * The tests cover persistence across restarts, full round trips, prefix queries, and refusal of
 * deleted or released contacts.
 */
package com.cylalio.communicator.contacts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

class ContactManagerTest
{
    @BeforeEach void open() throws Exception { ContactManager.initialize(); }
    /**
     * Shutdown errors are swallowed so that teardown cannot hide the test's own result.
     */
    @AfterEach void close() { try { ContactManager.shutdown(); } catch (ContactManagerException e) {} }

    static Contact save(String first) throws Exception
    {
        Contact c = ContactManager.createContact();
        c.setFirstName(first);
        c.addEmail().setEmail(first.toLowerCase() + "@example.org");
        ContactManager.saveContact(c);
        return c;
    }

    /**
     * Keeps the text before the first colon, so a message such as "OBJECT_DELETED: reason" yields
     * OBJECT_DELETED.
     */
    static String fails(Executable call) { return assertThrows(ContactManagerException.class, call).getMessage().split(":")[0]; }

    @Test void fileSurvivesShutdownAndCallsFailWhileClosed() throws Exception
    {
        String path = System.getProperty("user.dir") + "/target/contacts.db";
        ContactManager.shutdown();
        fails(ContactManager::createContact);
        // Opening with host example.org is expected to fail with COMMUNICATION_ERROR, while
        // localhost and a null host both open the same file.
        assertEquals("COMMUNICATION_ERROR", fails(() -> ContactManager.initialize("example.org", path)));
        ContactManager.initialize("localhost", path);
        String uid = save("Ada").getUid();
        ContactManager.shutdown();
        ContactManager.initialize(null, path);
        assertEquals("Ada", ContactManager.fetchContact(uid).getFirstName());
    }

    @Test void savedContactIsFetchedWithEveryField() throws Exception
    {
        Contact c = ContactManager.createContact();
        assertTrue(c.getEmails().isEmpty() && c.getPhoneNumbers().isEmpty());
        c.setLastName("Hopper");
        Email dropped = c.addEmail(), email = c.addEmail();
        email.setNote("work");
        c.addPhoneNumber().setType("mobile");
        // The first email is removed before saving, so the fetched contact's first email must
        // equal the kept one that carries the note.
        c.removeEmail(dropped);
        c.setAvatar(Avatar.ImageType.JPEG, 2, 3, new byte[] { 1, 2, 3 });
        ContactManager.saveContact(c);
        c.setNote("replaced");
        ContactManager.saveContact(c);
        Contact f = ContactManager.fetchContact(c.getUid());
        assertEquals(c.toString(), f.toString());
        assertEquals(List.of(email, c.getAvatar()), List.of(f.getEmails().iterator().next(), f.getAvatar()));
        assertEquals("INVALID_PARAMETER", fails(() -> ContactManager.fetchContact("none")));
    }

    @Test void enumerateMatchesEveryQueryFieldByPrefix() throws Exception
    {
        Contact a = save("Alan");
        a.addEmail().setEmail("turing@example.org");
        ContactManager.saveContact(a);
        save("Alonzo");
        ContactManager.EnumerateQuery q = new ContactManager.EnumerateQuery();
        // Both fields must match, each as a case-insensitive prefix: Alan matches through turing@,
        // while Alonzo fails on email.
        q.firstName = "al";
        q.email = "TUR";
        List<String> found = new ArrayList<>();
        ContactManager.enumerateContacts(q, item -> found.add(item.getUid() + " " + item.getEmail()));
        // Returning false stops enumeration, so only the first contact's email is recorded.
        ContactManager.enumerateContacts(null, item -> !found.add(item.getEmail()));
        assertEquals(List.of(a.getUid() + " turing@example.org", "alan@example.org"), found);
    }

    @Test void deletedOrClosedContactsAreRefused() throws Exception
    {
        Contact c = save("Kurt");
        Email email = c.getEmails().iterator().next();
        c.delete();
        fails(() -> ContactManager.fetchContact(c.getUid()));
        assertEquals("OBJECT_DELETED", fails(() -> ContactManager.saveContact(c)));
        // After release, even the email obtained earlier rejects changes.
        ContactManager.releaseContacts(List.of(c));
        assertThrows(IllegalStateException.class, () -> c.setNote("x"));
        assertThrows(IllegalStateException.class, () -> email.setNote("x"));
    }
}
