package com.cylalio.communicator.contacts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ContactManagerTest
{
    @TempDir File dir;

    @BeforeEach void open() throws Exception { ContactManager.initialize(); }
    @AfterEach void close() { try { ContactManager.shutdown(); } catch (ContactManagerException e) {} }

    static Contact save(String first, String email) throws Exception
    {
        Contact c = ContactManager.createContact();
        c.setFirstName(first);
        c.addEmail().setEmail(email);
        ContactManager.saveContact(c);
        return c;
    }

    static String fails(Executable call) { return assertThrows(ContactManagerException.class, call).getMessage(); }

    static List<ContactManager.EnumerateQueryItem> list(ContactManager.EnumerateQuery query) throws Exception
    {
        List<ContactManager.EnumerateQueryItem> items = new ArrayList<>();
        ContactManager.enumerateContacts(query, items::add);
        return items;
    }

    @Test void fileSurvivesShutdownAndCallsFailWhileClosed() throws Exception
    {
        String path = new File(dir, "c.db").getPath();
        ContactManager.shutdown();
        fails(ContactManager::createContact);
        assertTrue(fails(() -> ContactManager.initialize("example.org", path)).startsWith("COMMUNICATION_ERROR: "));
        ContactManager.initialize("localhost", path);
        String uid = save("Ada", "ada@example.org").getUid();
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
        email.setEmail("grace@example.org");
        email.setNote("work");
        PhoneNumber phone = c.addPhoneNumber();
        phone.setType("mobile");
        c.removeEmail(dropped);
        assertEquals(List.of(email), new ArrayList<>(c.getEmails()));
        c.setAvatar(Avatar.ImageType.JPEG, 2, 3, new byte[] { 1, 2, 3 });
        ContactManager.saveContact(c);
        c.setNote("replaced");
        ContactManager.saveContact(c);

        Contact f = ContactManager.fetchContact(c.getUid());
        assertEquals(c.toString(), f.toString());
        assertEquals(email.getUid(), f.getEmails().iterator().next().getUid());
        assertEquals(c.getAvatar(), f.getAvatar());
        assertTrue(fails(() -> ContactManager.fetchContact("none")).startsWith("INVALID_PARAMETER: "));
    }

    @Test void enumerateMatchesEveryQueryFieldByPrefix() throws Exception
    {
        Contact a = save("Alan", "alan@example.org");
        a.addEmail().setEmail("turing@example.org");
        ContactManager.saveContact(a);
        save("Alonzo", "church@example.org");
        assertEquals("alan@example.org", list(null).get(0).getEmail());
        ContactManager.EnumerateQuery q = new ContactManager.EnumerateQuery();
        q.firstName = "al";
        q.email = "TUR";
        var items = list(q);
        assertEquals(1, items.size());
        assertEquals("turing@example.org " + a.getUid(), items.get(0).getEmail() + " " + items.get(0).getUid());
        int[] calls = { 0 };
        ContactManager.enumerateContacts(null, item -> ++calls[0] > 1);
        assertEquals(1, calls[0]);
    }

    @Test void deletedContactIsGoneAndCannotBeSaved() throws Exception
    {
        Contact c = save("Kurt", "kurt@example.org");
        c.delete();
        fails(() -> ContactManager.fetchContact(c.getUid()));
        assertTrue(fails(() -> ContactManager.saveContact(c)).startsWith("OBJECT_DELETED: "));
        assertTrue(list(null).isEmpty());
    }

    @Test void closedRecordsThrowInsteadOfCrashing() throws Exception
    {
        Contact c = save("Emmy", "emmy@example.org");
        Email email = c.getEmails().iterator().next();
        ContactManager.releaseContacts(List.of(c));
        assertThrows(IllegalStateException.class, () -> c.setNote("x"));
        assertThrows(IllegalStateException.class, () -> email.setNote("x"));
        assertNull(c.getNote());
    }
}
