package com.cylalio.communicator.contacts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ContactManagerTest
{
    @TempDir File dir;

    @BeforeEach void open() throws Exception { ContactManager.initialize(); }
    @AfterEach void close() throws Exception { try { ContactManager.shutdown(); } catch (ContactManagerException e) {} }

    private static Contact contact(String first, String last, String email, String phone) throws Exception
    {
        Contact c = ContactManager.createContact();
        c.setFirstName(first);
        c.setLastName(last);
        c.addEmail().setEmail(email);
        c.addPhoneNumber().setPhoneNumber(phone);
        ContactManager.saveContact(c);
        return c;
    }

    @Test void fileStoreSurvivesShutdownAndRejectsCallsWhenClosed() throws Exception
    {
        String path = new File(dir, "c.db").getPath();
        ContactManager.shutdown();
        assertThrows(ContactManagerException.class, ContactManager::createContact);
        assertTrue(assertThrows(ContactManagerException.class, () -> ContactManager.initialize("example.org", path)).getMessage().startsWith("COMMUNICATION_ERROR: "));
        ContactManager.initialize("localhost", path);
        String uid = contact("Ada", "Lovelace", "ada@example.org", "+100").getUid();
        ContactManager.shutdown();
        assertThrows(ContactManagerException.class, () -> ContactManager.fetchContact(uid));
        ContactManager.initialize(null, path);
        assertEquals("Lovelace", ContactManager.fetchContact(uid).getLastName());
    }

    @Test void savedContactIsFetchedWithEveryField() throws Exception
    {
        Contact c = ContactManager.createContact();
        assertNotEquals(c.getUid(), ContactManager.createContact().getUid());
        assertTrue(c.getEmails().isEmpty() && c.getPhoneNumbers().isEmpty());
        c.setFirstName("Grace");
        c.setMiddleName("Brewster");
        c.setLastName("Hopper");
        c.setCompanyName("Navy");
        c.setNote("COBOL");
        Email drop = c.addEmail();
        Email email = c.addEmail();
        email.setEmail("grace@example.org");
        email.setNote("work");
        PhoneNumber phone = c.addPhoneNumber();
        phone.setPhoneNumber("+1 555");
        phone.setType("mobile");
        phone.setNote("day");
        c.removeEmail(drop);
        assertEquals(List.of(email), new ArrayList<>(c.getEmails()));
        assertNotEquals(email.getUid(), drop.getUid());
        c.setAvatar(Avatar.ImageType.JPEG, 2, 3, new byte[] { 1, 2, 3 });
        ContactManager.saveContact(c);
        c.setNote("replaced");
        ContactManager.saveContact(c);

        Contact f = ContactManager.fetchContact(c.getUid());
        assertEquals(c.toString(), f.toString());
        Email e = f.getEmails().iterator().next();
        assertEquals(email.getUid(), e.getUid());
        assertEquals("work", e.getNote());
        assertEquals("mobile", f.getPhoneNumbers().iterator().next().getType());
        assertEquals(c.getAvatar(), f.getAvatar());
        assertArrayEquals(new byte[] { 1, 2, 3 }, f.getAvatar().getImageData());
        assertTrue(assertThrows(ContactManagerException.class, () -> ContactManager.fetchContact("none")).getMessage().startsWith("INVALID_PARAMETER: "));
    }

    @Test void enumerateMatchesEveryQueryFieldByPrefix() throws Exception
    {
        Contact a = contact("Alan", "Turing", "alan@example.org", "+44 1");
        a.addEmail().setEmail("turing@example.org");
        ContactManager.saveContact(a);
        contact("Alonzo", "Church", "church@example.org", "+1 609");
        List<ContactManager.EnumerateQueryItem> items = new ArrayList<>();
        ContactManager.enumerateContacts(null, items::add);
        assertEquals(2, items.size());
        assertEquals("alan@example.org", items.get(0).getEmail());

        ContactManager.EnumerateQuery q = new ContactManager.EnumerateQuery();
        q.firstName = "al";
        q.email = "TUR";
        items.clear();
        ContactManager.enumerateContacts(q, items::add);
        assertEquals(1, items.size());
        assertEquals(a.getUid(), items.get(0).getUid());
        assertEquals("turing@example.org", items.get(0).getEmail());
        assertEquals("+44 1", items.get(0).getPhoneNumber());

        q.email = null;
        items.clear();
        ContactManager.enumerateContacts(q, item -> items.add(item) && false);
        assertEquals(1, items.size());
    }

    @Test void deletedContactIsGoneAndCannotBeSaved() throws Exception
    {
        Contact c = contact("Kurt", "Godel", "kurt@example.org", "+43");
        c.delete();
        assertThrows(ContactManagerException.class, () -> ContactManager.fetchContact(c.getUid()));
        assertTrue(assertThrows(ContactManagerException.class, () -> ContactManager.saveContact(c)).getMessage().startsWith("OBJECT_DELETED: "));
        List<ContactManager.EnumerateQueryItem> items = new ArrayList<>();
        ContactManager.enumerateContacts(null, items::add);
        assertTrue(items.isEmpty());
    }

    @Test void closedRecordsThrowInsteadOfCrashing() throws Exception
    {
        Contact c = contact("Emmy", "Noether", "emmy@example.org", "+49");
        Email email = c.getEmails().iterator().next();
        ContactManager.releaseContacts(List.of(c));
        assertThrows(IllegalStateException.class, () -> c.setNote("x"));
        assertThrows(IllegalStateException.class, () -> email.setNote("x"));
        assertThrows(IllegalStateException.class, c::addPhoneNumber);
        assertNull(c.getNote());
    }
}
