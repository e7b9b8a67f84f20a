/*
 * Checks the documents provider that offers the app's log files to the system file picker through
 * DocumentsContract URIs under a single root. Document ids are the root prefix followed by a path
 * below the app's external files directory, as the created and escaping ids show. The static
 * switches providerReadEnabled and providerWriteEnabled on the application decide whether the root
 * is listed and whether create, delete and write access are offered. The first test expects
 * reading on and writing off, and the second turns writing on and then reading off.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpSensorManStorageProviderTest {

    /**
     * ROOT_DOC is the root's own document id and the prefix of every id beneath it.
     */
    private static final String AUTHORITY = "com.welmelio.android.ipantman.documents";
    private static final String ROOT_DOC = "IpSensorMan:";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Cursor roots() {
        // Asks for the roots with no query arguments.
        return resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
    }

    private Cursor search(String name) {
        // As the system picker asks: the name goes in the query arguments.
        Bundle args = new Bundle();
        args.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, name);
        // The search URI takes the root id "IpSensorMan", not ROOT_DOC.
        return resolver.query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY, "IpSensorMan", name), null, args, null);
    }

    @Test
    public void filePickerListsReadsAndSearchesTheDebugLogs() throws Exception {
        // As AntPlusMan does when logging to file is on (S11).
        File log = AntPlusManApplication.GetNewTempFile(".csv", "log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("HRM,72\n".getBytes());
        }

        Cursor roots = roots();
        // There is one root with these ids and title, and while writing is off it does not offer
        // create.
        assertTrue(roots.moveToFirst());
        assertEquals("IpSensorMan", roots.getString(roots.getColumnIndex(Root.COLUMN_ROOT_ID)));
        assertEquals(ROOT_DOC, roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        assertEquals("IpSensorMan logs", roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
        assertEquals(0, roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_CREATE);

        Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, ROOT_DOC), null, (Bundle) null, null);
        // The log file is the only child. Its id is ROOT_DOC plus the file name, its type
        // text/csv, and it cannot be deleted while writing is off.
        assertEquals(1, children.getCount());
        children.moveToFirst();
        String docId = children.getString(children.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
        assertEquals(ROOT_DOC + log.getName(), docId);
        assertEquals("text/csv", children.getString(children.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        assertEquals(0, children.getInt(children.getColumnIndex(Document.COLUMN_FLAGS)) & Document.FLAG_SUPPORTS_DELETE);

        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, docId);
        // Only the stream is closed: ParcelFileDescriptor.close needs java.io opened to Robolectric.
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(doc, "r").getFileDescriptor())) {
            // Reading returns the bytes written above.
            assertEquals("HRM,72", new String(in.readAllBytes()).trim());
        }
        // Writing stays off until the user enables it.
        try {
            // A write mode throws UnsupportedOperationException, which is not the
            // FileNotFoundException used for bad ids.
            resolver.openFileDescriptor(doc, "w");
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // Searching "LOG" finds the one log file, and "gpx" finds nothing.
        assertEquals(1, search("LOG").getCount());
        assertEquals(0, search("gpx").getCount());
    }

    @Test
    public void writeEnabledCreatesAndDeletesAndReadDisabledHidesTheRoot() throws Exception {
        // With writing on, the root now offers create.
        AntPlusManApplication.providerWriteEnabled = true;
        Cursor roots = roots();
        assertTrue(roots.moveToFirst());
        assertEquals(Root.FLAG_SUPPORTS_CREATE, roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_CREATE);

        Uri parent = DocumentsContract.buildDocumentUri(AUTHORITY, ROOT_DOC);
        // Creating notes.txt makes a real file in the external files directory; its id is ROOT_DOC
        // plus the name.
        Uri created = DocumentsContract.createDocument(resolver, parent, "text/plain", "notes.txt");
        assertEquals(ROOT_DOC + "notes.txt", DocumentsContract.getDocumentId(created));
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "notes.txt");
        assertTrue(file.isFile());
        // A second create with the same name does not hand back the file already there.
        try {
            DocumentsContract.createDocument(resolver, parent, "text/plain", "notes.txt");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Deleting through the provider removes the file from disk.
        assertTrue(DocumentsContract.deleteDocument(resolver, created));
        assertFalse(file.exists());
        // A folder is deleted with the files in it.
        Uri folder = DocumentsContract.createDocument(resolver, parent, Document.MIME_TYPE_DIR, "trips");
        DocumentsContract.createDocument(resolver, folder, "text/plain", "day1.txt");
        assertTrue(DocumentsContract.deleteDocument(resolver, folder));
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "trips").exists());

        AntPlusManApplication.providerReadEnabled = false;
        // With reading off, the roots cursor is empty, so the root is not offered at all.
        assertEquals(0, roots().getCount());
    }

    @Test
    public void idsEscapingTheRootAreRefused() throws Exception {
        // The file sits one level above the directory the root serves; "../secret.txt" resolves to
        // it if the path is not checked.
        File outside = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), "secret.txt");
        assertTrue(outside.createNewFile());
        Uri escape = DocumentsContract.buildDocumentUri(AUTHORITY, ROOT_DOC + "../secret.txt");
        // DocumentsProvider turns the FileNotFoundException of a query into no cursor.
        assertNull(resolver.query(escape, null, (Bundle) null, null));
        try {
            // Opening the escaping id fails with FileNotFoundException, the same as an id that
            // does not exist.
            resolver.openFileDescriptor(escape, "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
