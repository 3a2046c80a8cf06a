/* The contacts store on SQLite: native side of com.cylalio.communicator.contacts. */
#include "common.h"
#include <sqlite3.h>

#define CP PKG "contacts/"
/* Throws ContactManagerException led by a ContactManager.Status name. */
#define FAIL(status, ...) throwf(e, CP "ContactManagerException", #status ": " __VA_ARGS__)
#define CM(ret, name, ...) J(ret, contacts_ContactManager_##name, jclass cls, ##__VA_ARGS__)
#define CT(ret, name, ...) J(ret, contacts_Contact_##name, jobject c, ##__VA_ARGS__)
#define PREFIX(column, n) "(?" #n " IS NULL OR instr(lower(" column "), lower(?" #n ")) = 1)"
#define LIST(c, kind) FID(c, kind ? "phoneNumbers" : "emails", "Ljava/util/Collection;")
#define ITEM(c, kind, t, uid) jnew(e, JN(FindClass, kind < 0 ? CP "Avatar" : kind ? CP "PhoneNumber" : CP "Email"), "(JLjava/lang/String;L" CP "Contact;)V", PTR(t), js(e, uid), c)
#define TABLE "CREATE TABLE IF NOT EXISTS "
#define EXEC(sql) sqlite3_exec(db, sql, NULL, NULL, NULL)

/* An email (f: email, note) or phone number (number, type, note); Rec.c, a contact's fields. */
typedef struct { char uid[33]; char *f[5]; int kind; } Item;
typedef struct { Item c; int deleted, n, type, height, width, size; Item **items; char avatar[33]; void *blob; } Rec;

static sqlite3 *db;
static const char *tables[] = { "contacts WHERE uid", "emails WHERE contact_uid", "phone_numbers WHERE contact_uid", "avatars WHERE contact_uid" };

static int closed(JNIEnv *e)
{
    return !db && (FAIL(GENERIC_FAILURE, "not initialized"), 1);
}

static int dberr(JNIEnv *e)
{
    nlog(L_ERROR, "SQLite: %s", sqlite3_errmsg(db));
    FAIL(COMMUNICATION_ERROR, "%s", sqlite3_errmsg(db));
    return -1;
}

/* A statement with its first n parameters bound to a; NULL on an exception. */
static sqlite3_stmt *query(JNIEnv *e, const char *sql, int n, const char **a)
{
    sqlite3_stmt *s = NULL;
    if (!closed(e) && sqlite3_prepare_v2(db, sql, -1, &s, NULL)) dberr(e);
    for (int i = 0; s && i < n; i++) sqlite3_bind_text(s, i + 1, a[i], -1, SQLITE_TRANSIENT);
    return s;
}

static int run(JNIEnv *e, sqlite3_stmt *s)
{
    int r = s ? sqlite3_step(s) : SQLITE_ERROR;
    sqlite3_finalize(s);
    return r == SQLITE_DONE ? 0 : s ? dberr(e) : -1;
}

/* Deletes a stored contact and its items in a transaction, left open when keep is set. */
static int delete(JNIEnv *e, const char *uid, int keep)
{
    char sql[64];
    int bad = EXEC("BEGIN") ? dberr(e) : 0;
    for (int i = 0; i < 4 && !bad; i++) {
        snprintf(sql, sizeof sql, "DELETE FROM %s = ?", tables[i]);
        bad = run(e, query(e, sql, 1, &uid));
    }
    if (bad || !keep) EXEC(bad ? "ROLLBACK" : "COMMIT");
    return bad;
}

static const char *col(sqlite3_stmt *s, int i) { return (const char *)sqlite3_column_text(s, i); }

static void newuid(char *uid, const char *from)
{
    unsigned char b[16];
    sqlite3_randomness(sizeof b, b);
    for (int i = 0; i < 16; i++) sprintf(uid + 2 * i, "%02x", b[i]);
    if (from) snprintf(uid, 33, "%s", from);
}

/* The record of a contact or item; IllegalStateException once closed. */
static void *ref(JNIEnv *e, jobject o)
{
    void *p = o ? getref(e, o) : NULL;
    if (p && JN(IsInstanceOf, o, JN(FindClass, CP "PersistableContactItem")))
        p = getref(e, JN(GetObjectField, o, FID(o, "contact", "L" CP "Contact;"))) ? p : NULL;
    if (!p) throwf(e, "java/lang/IllegalStateException", "closed");
    return p;
}

static void setf(JNIEnv *e, jobject o, int i, jstring v)
{
    Item *t = ref(e, o);
    if (t) free(t->f[i]), t->f[i] = jdup(e, v);
}

#define SET(cls, name, i) J(void, contacts_##cls##__1set##name, jobject o, jstring v) { setf(e, o, i, v); }
SET(Contact, FirstName, 0) SET(Contact, MiddleName, 1) SET(Contact, LastName, 2) SET(Contact, CompanyName, 3) SET(Contact, Note, 4)
SET(Email, Email, 0) SET(Email, Note, 1)
SET(PhoneNumber, PhoneNumber, 0) SET(PhoneNumber, Type, 1) SET(PhoneNumber, Note, 2)

static void freeitem(Item *t)
{
    for (int i = 0; i < 5; i++) free(t->f[i]);
    free(t);
}

static void collect(JNIEnv *e, jobject c, int kind, const char *m, jobject o)
{
    jobject l = JN(GetObjectField, c, LIST(c, kind));
    JN(CallBooleanMethod, l, JN(GetMethodID, JN(GetObjectClass, l), m, "(Ljava/lang/Object;)Z"), o);
}

static jobject newcontact(JNIEnv *e, const char *uid)
{
    Rec *r = calloc(1, sizeof *r);
    newuid(r->c.uid, uid);
    jobject c = jnew(e, JN(FindClass, CP "Contact"), "(JLjava/lang/String;)V", PTR(r), js(e, r->c.uid));
    for (int k = 0; k < 2; k++) JN(SetObjectField, c, LIST(c, k), jnew(e, JN(FindClass, "java/util/ArrayList"), "()V"));
    return c;
}

static jobject additem(JNIEnv *e, jobject c, int kind, const char *uid)
{
    Rec *r = ref(e, c);
    if (!r) return NULL;
    Item *t = calloc(1, sizeof *t);
    t->kind = kind;
    newuid(t->uid, uid);
    r->items = realloc(r->items, ++r->n * sizeof t);
    r->items[r->n - 1] = t;
    jobject o = ITEM(c, kind, t, t->uid);
    collect(e, c, kind, "add", o);
    return o;
}

static void removeitem(JNIEnv *e, jobject c, jobject o, int kind)
{
    Rec *r = ref(e, c);
    Item *t = r ? ref(e, o) : NULL;
    for (int i = 0; t && i < r->n; i++)
        if (r->items[i] == t) {
            memmove(r->items + i, r->items + i + 1, (--r->n - i) * sizeof t);
            freeitem(t);
            setref(e, o, 0);
            collect(e, c, kind, "remove", o);
        }
}

CT(jobject, addEmail) { return additem(e, c, 0, NULL); }
CT(jobject, addPhoneNumber) { return additem(e, c, 1, NULL); }
CT(void, removeEmail, jobject o) { removeitem(e, c, o, 0); }
CT(void, removePhoneNumber, jobject o) { removeitem(e, c, o, 1); }

CT(void, setAvatar, jobject type, jint height, jint width, jbyteArray blob)
{
    Rec *r = ref(e, c);
    if (!r) return;
    jfieldID f = FID(c, "avatar", "L" CP "Avatar;");
    jobject a = JN(GetObjectField, c, f);
    if (!a) {
        if (!r->avatar[0]) newuid(r->avatar, NULL);
        JN(SetObjectField, c, f, a = ITEM(c, -1, r, r->avatar));
    }
    r->type = type ? ordinal(e, type) : -1;
    r->height = height;
    r->width = width;
    r->size = blob ? JN(GetArrayLength, blob) : 0;
    r->blob = realloc(r->blob, r->size + 1);
    if (blob) JN(GetByteArrayRegion, blob, 0, r->size, r->blob);
    JN(SetObjectField, a, FID(a, "imageType", "L" CP "Avatar$ImageType;"), type);
    JN(SetIntField, a, FID(a, "height", "I"), height);
    JN(SetIntField, a, FID(a, "width", "I"), width);
    JN(SetObjectField, a, FID(a, "blob", "[B"), blob);
}

CT(void, close)
{
    Rec *r = getref(e, c);
    if (!r) return;
    while (r->n) freeitem(r->items[--r->n]);
    for (int i = 0; i < 5; i++) free(r->c.f[i]);
    free(r->items);
    free(r->blob);
    free(r);
    setref(e, c, 0);
}

CT(void, delete)
{
    Rec *r = ref(e, c);
    if (r && !closed(e)) r->deleted |= !delete(e, r->c.uid, 0);
}

CM(void, initialize, jstring host, jstring path)
{
    char *h = jdup(e, host), *p = jdup(e, path), uri[4096];
    snprintf(uri, sizeof uri, p ? "file:%s%s%s" : ":memory:", h ? "//" : "", h ? h : "", p);
    sqlite3_close(db);
    if (sqlite3_open_v2(uri, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_URI, NULL) ||
        sqlite3_exec(db, TABLE "contacts(uid PRIMARY KEY, first_name, middle_name, last_name, company_name, note);" TABLE "emails(uid PRIMARY KEY, contact_uid, email, note);"
                         TABLE "phone_numbers(uid PRIMARY KEY, contact_uid, phone_number, type, note);" TABLE "avatars(uid PRIMARY KEY, contact_uid, type, height, width, data);", NULL, NULL, NULL))
        dberr(e), sqlite3_close(db), db = NULL;
    else nlog(L_INFO, "opened the contacts database %s", uri);
    free(h);
    free(p);
}

CM(void, shutdown)
{
    if (closed(e)) return;
    sqlite3_close_v2(db);
    db = NULL;
    nlog(L_INFO, "closed the contacts database");
}

CM(jobject, createContact) { return closed(e) ? NULL : newcontact(e, NULL); }

CM(void, saveContact, jobject c)
{
    Rec *r = ref(e, c);
    if (!r || closed(e)) return;
    if (r->deleted) return FAIL(OBJECT_DELETED, "contact %s was deleted", r->c.uid);
    const char *u = r->c.uid, **f = (const char **)r->c.f;
    int bad = delete(e, u, 1) || run(e, query(e, "INSERT INTO contacts VALUES(?,?,?,?,?,?)", 6, (const char *[]){ u, f[0], f[1], f[2], f[3], f[4] }));
    for (int i = 0; i < r->n && !bad; i++) {
        Item *t = r->items[i];
        bad = run(e, query(e, t->kind ? "INSERT INTO phone_numbers VALUES(?,?,?,?,?)" : "INSERT INTO emails VALUES(?,?,?,?)", 4 + t->kind,
                           (const char *[]){ t->uid, u, t->f[0], t->f[1], t->f[2] }));
    }
    sqlite3_stmt *s = bad || !r->avatar[0] ? NULL : query(e, "INSERT INTO avatars VALUES(?,?,?,?,?,?)", 2, (const char *[]){ r->avatar, u });
    if (s) {
        sqlite3_bind_int(s, 3, r->type);
        sqlite3_bind_int(s, 4, r->height);
        sqlite3_bind_int(s, 5, r->width);
        sqlite3_bind_blob(s, 6, r->blob, r->size, SQLITE_TRANSIENT);
        bad = run(e, s);
    }
    EXEC(bad ? "ROLLBACK" : "COMMIT");
}

static void fetchavatar(JNIEnv *e, jobject c, sqlite3_stmt *s)
{
    Rec *r = getref(e, c);
    snprintf(r->avatar, sizeof r->avatar, "%s", col(s, 0));
    int type = sqlite3_column_int(s, 2), n = sqlite3_column_bytes(s, 5);
    jclass tc = JN(FindClass, CP "Avatar$ImageType");
    jobject t = type < 0 ? NULL : JN(GetObjectArrayElement, JN(CallStaticObjectMethod, tc, JN(GetStaticMethodID, tc, "values", "()[L" CP "Avatar$ImageType;")), type);
    jbyteArray b = JN(NewByteArray, n);
    JN(SetByteArrayRegion, b, 0, n, sqlite3_column_blob(s, 5));
    Java_com_cylalio_communicator_contacts_Contact_setAvatar(e, c, t, sqlite3_column_int(s, 3), sqlite3_column_int(s, 4), b);
}

CM(jobject, fetchContact, jstring juid)
{
    static const char *setters[3][5] = { { "setFirstName", "setMiddleName", "setLastName", "setCompanyName", "setNote" },
        { "setEmail", "setNote" }, { "setPhoneNumber", "setType", "setNote" } };
    char *uid = jdup(e, juid), sql[64];
    jobject c = NULL;
    /* Rows go through the setters, which fill the native record and the Java fields. */
    for (int k = 0; k < 4; k++) {
        snprintf(sql, sizeof sql, "SELECT * FROM %s = ?", tables[k]);
        sqlite3_stmt *s = query(e, sql, 1, (const char **)&uid);
        while (s && sqlite3_step(s) == SQLITE_ROW) {
            jobject o = k == 3 ? NULL : k ? additem(e, c, k - 1, col(s, 0)) : (c = newcontact(e, uid));
            for (int i = 0; o && i < 5 && setters[k][i]; i++)
                JN(CallVoidMethod, o, JN(GetMethodID, JN(GetObjectClass, o), setters[k][i], "(Ljava/lang/String;)V"), js(e, col(s, i + 1 + !!k)));
            if (k == 3) fetchavatar(e, c, s);
        }
        sqlite3_finalize(s);
        if (!c) {
            if (s) FAIL(INVALID_PARAMETER, "no contact %s", uid);
            break;
        }
    }
    free(uid);
    return c;
}

CM(void, enumerateContacts, jobject query_, jobject cb)
{
    static const char *fields[] = { "uid", "firstName", "middleName", "lastName", "email", "phoneNumber" };
    char *q[5] = { NULL };
    for (int i = 0; query_ && i < 5; i++) q[i] = getstr(e, query_, fields[i + 1]);
    sqlite3_stmt *s = query(e, "SELECT uid, first_name, middle_name, last_name,"
        " (SELECT email FROM emails WHERE contact_uid = c.uid AND " PREFIX("email", 4) " ORDER BY rowid) e,"
        " (SELECT phone_number FROM phone_numbers WHERE contact_uid = c.uid AND " PREFIX("phone_number", 5) " ORDER BY rowid) p FROM contacts c WHERE "
        PREFIX("first_name", 1) " AND " PREFIX("middle_name", 2) " AND " PREFIX("last_name", 3) " AND (?4 IS NULL OR e NOT NULL) AND (?5 IS NULL OR p NOT NULL) ORDER BY rowid",
        5, (const char **)q);
    jclass ic = JN(FindClass, CP "ContactManager$EnumerateQueryItem");
    jmethodID accept = JN(GetMethodID, JN(GetObjectClass, cb), "accept", "(L" CP "ContactManager$EnumerateQueryItem;)Z");
    for (int go = 1; go && s && sqlite3_step(s) == SQLITE_ROW;) {
        jobject item = jnew(e, ic, "()V");
        for (int i = 0; i < 6; i++) JN(SetObjectField, item, FID(item, fields[i], "Ljava/lang/String;"), js(e, col(s, i)));
        go = JN(CallBooleanMethod, cb, accept, item) && !(*e)->ExceptionCheck(e);
    }
    sqlite3_finalize(s);
    for (int i = 0; i < 5; i++) free(q[i]);
}
