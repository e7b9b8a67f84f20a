package com.welmelio.android.ipantman;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages documents and exposes them to the Android system for sharing.
 */
public class IpSensorManStorageProvider extends DocumentsProvider {

    
    private final static Logger log = LoggerFactory.getLogger(IpSensorManStorageProvider.class);
    
    // Root id and prefix of every document id.
    private final static String ROOT_ID = "IpSensorMan";
    
    // Use these as the default columns to return information about a root if no specific
    // columns are requested in a query.
    private final static String[] rootProjection = new String[] {
        Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
        Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
        Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES
    };
    
    // Use these as the default columns to return information about a document if no specific
    // columns are requested in a query.
    private final static String[] documentProjection = new String[] {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE
    };
    
    // No official policy on how many to return, but make sure you do limit the number of recent
    // and search results.
    private final static int MAX_SEARCH_RESULTS = 20;
    /**
     * Caps queryRecentDocuments at six rows; search results are capped separately.
     */
    private final static int MAX_LAST_MODIFIED = 6;
    
    /**
     * Set in onCreate. Every document id is resolved against this directory.
     */
    private File rootDir;
    
    /**
     * Get a list of supported MIME types for this document. See
     * {@link android.provider.DocumentsContract.Root} for details.
     * 
     * @param file The document to check.
     * @return A concatenated string representing the list of supported MIME types.
     */
    private String getChildMimeTypes(File file) {
        // A set, so the mime types come out in no fixed order. Each one ends with a newline, as
        // the Root column expects.
        Set<String> mimeTypes = new HashSet<String>();

        mimeTypes.add("text/plain");
        mimeTypes.add("text/csv");

        StringBuilder mimeTypesString = new StringBuilder();
        for (String mimeType : mimeTypes) {
            mimeTypesString.append(mimeType).append("\n");
        }

        return mimeTypesString.toString();
    }
    
    /**
     * Gets an ID from a File. In this case we dissect the actual file path and use that. You could
     * use a database key if you have one instead, or any other way to uniquely represent this file
     * under your "root".
     * 
     * @param file The file to get an ID for.
     * @return An ID as a String.
     */
    private String getDocIdForFile(File file) {
        String path = file.getAbsolutePath();
        String rootPath = rootDir.getPath();
        
        // Start at first char of path under root
        if (rootPath.equals(path)) {
            // The root itself maps to "IpSensorMan:" with an empty path.
            path = "";
        } else if (rootPath.endsWith("/")) {
            // Removes the root prefix plus its separator, so "root/a/b.csv" becomes "a/b.csv".
            // This assumes the file lies under rootDir.
            path = path.substring(rootPath.length());
        } else {
            path = path.substring(rootPath.length() + 1);
        }
        
        return ROOT_ID + ":" + path;
    }
    
    /**
     * Gets a file from an ID. In this case we construct the File object using the ID. You could use
     * a database key instead.
     * 
     * @param docId The ID of the file.
     * @return The File object.
     * @throws FileNotFoundException
     */
    private File getFileForDocId(String docId) throws FileNotFoundException {
        File target = rootDir;
        // Only the bare root id maps to the root here. "IpSensorMan:" goes on to the path
        // branch with an empty path.
        if (docId.equals(ROOT_ID)) {
            return target;
        }
        // The search starts at index 1, so a colon at position 0 is not taken as the split. The
        // prefix before the colon is not compared with the provider name.
        int splitIndex = docId.indexOf(':', 1);
        if (splitIndex < 0) {
            log.warn("IpSensorManStorageProvider getFileForDocId '{}' missing root.", docId);
            throw new FileNotFoundException("Missing root for " + docId);
        } else {
            String path = docId.substring(splitIndex + 1);
            target = new File(target, path);
            // Checked on the canonical path, so ids containing "..", or links that resolve outside
            // rootDir, are refused.
            if (!isInsideRoot(target)) {
                log.warn("IpSensorManStorageProvider getFileForDocId '{}' outside root.", docId);
                throw new FileNotFoundException("Missing file for " + docId);
            }
            if (!target.exists()) {
            	log.warn("IpSensorManStorageProvider getFileForDocId '{}' file dose not exist.", docId);
                throw new FileNotFoundException("Missing file for " + docId
                        + " at " + target);
            }
        }
        return target;
    }

    /**
     * Checks that a file resolves to the root directory or a location below it.
     *
     * @param file The file to check.
     * @return true if the file lies within the root directory.
     */
    private boolean isInsideRoot(File file) {
        try {
            String root = rootDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding a separator stops a sibling such as "rootX" from passing as a child of
            // "root".
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(rootPrefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the root.
            return false;
        }
    }
 
    /**
     * Gets the MIME type of a document.
     * 
     * @param file The document to get the MIME type for.
     * @return The MIME type for that document.
     */
    private static String getTypeForFile(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        } else {
            String type = getTypeForName(file.getName());
        	log.debug("IpSensorManStorageProvider getTypeForFile '{}' type '{}'",file.getName(),type);
            return type;
        }
    }
    
    /**
     * Gets the MIME data type of a file given its filename.
     * 
     * @param name The name of the file to get a MIME type for.
     * @return The MIME type of that file.
     */
    private static String getTypeForName(String name) {
        final int lastDot = name.lastIndexOf('.');
        // A name with no dot, or an extension nobody knows, falls through to
        // application/octet-stream.
        if (lastDot >= 0) {
            final String extension = name.substring(lastDot + 1);
            String mime;
            // These extensions are mapped here directly, ahead of the platform lookup.
            switch(extension) {
                case "gpx":
                    mime = "application/gpx+xml";
                    break;
                case "tcx":
                    mime = "application/vnd.garmin.tcx+xml";
                    break;
                case "fit":
                    mime = "application/vnd.dsi.fit";
                    break;
                case "ipp":
                    mime = "application/vnd.ipbike.ipp";
                    break;
                case "map":
                    mime = "application/vnd.mapsforge.map";
                    break;
                case "csv":
                    // The platform says text/comma-separated-values; the root advertises text/csv.
                    mime = "text/csv";
                    break;
                default:
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            	}
            if (mime != null) {
                return mime;
            }
        }
        
        return "application/octet-stream";
    }
    
    /**
     * Preps the cursor columns and populates a single row representing a document to return to the
     * system.
     * 
     * @param result The cursor to modify.
     * @param docId The document ID representing the desired document (if known). If unknown it
     * will be inferred from the passed-in File.
     * @param file The File object representing the desired document. Must not be null.
     * @throws FileNotFoundException
     */
    private void includeFile(MatrixCursor result, String docId, File file)
            throws FileNotFoundException {
        // Find the Document ID if not supplied, vice versa for File.
        if (docId == null) {
            docId = getDocIdForFile(file);
        } else {
            // When a docId is given, the file argument is ignored and rebuilt from the id, so
            // callers may pass null.
            file = getFileForDocId(docId);
        }
        
        // Add a row to the result cursor, and get this row for manipulation.
        // Flags for a file. Also indicates if unknown file types can be represented.
        int flags = 0;
        if (file.isDirectory()) {
            // Flags for directories that support creation of new files within them and deletion.
            if (file.isDirectory() && file.canWrite() && AntPlusManApplication.providerWriteEnabled) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE;
            }
        } else if (file.canWrite() && AntPlusManApplication.providerWriteEnabled) {
            // Flags for files.
            flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        }

        String displayName = file.getName();
        String mimeType = getTypeForFile(file);
        
        final MatrixCursor.RowBuilder row = result.newRow();
        // These columns are required.
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        // Optional columns.
        row.add(Document.COLUMN_FLAGS, flags);
        // COLUMN_ICON is special: it must be a reference to the drawable intented to be used as the
        // icon, or 0 if you'd like to use the default icon based on MIME type.
        row.add(Document.COLUMN_ICON, R.mipmap.ic_launcher);
    }

    private void revokePermissions(File file,boolean sub) {
    	if(file.isDirectory()) { 
    		// listFiles can return null, for example on an I/O error, and the loop does not allow
    		// for that.
    		File[] contents = file.listFiles();
    	    for (File f : contents) {
    	    	if(f.isDirectory()) { 
    	    		// clear sub files first
    	    		revokePermissions(f,true);
    	    		// Sub-directories are revoked, but the top directory itself is not. Its caller
    	    		// deletes it and handles that separately.
    	    		if(sub) {
    	    			revokeDocumentPermission(getDocIdForFile(f));
    	    		}
    	    	} else {
    	    		revokeDocumentPermission(getDocIdForFile(f));
    	    	}
    	    }
    	}
    }

    private void deleteContents(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
    
    /**
     * Create a new document and return its ID. 
     * 
     * @param docId The path of the parent document to put the new directory in.
     * @param mimeType The MIME type of the new directory.
     * @param displayName The name of the new directory.
     * @return
     * @throws FileNotFoundException
     */
    @Override
    public String createDocument(String docId, String mimeType, String displayName)
            throws FileNotFoundException {
    	
    	log.info("IpSensorManStorageProvider createDocument '{}' mimeType '{}' name '{}'",docId,mimeType,displayName);

        // Writes are refused before any path is resolved, so nothing touches the disk when the
        // setting is off.
        if (!AntPlusManApplication.providerWriteEnabled) {
        	log.warn("IpSensorManStorageProvider createDocument '{}' but write not enables.  Throwing UnsupportedOperationException",docId);
        	throw new UnsupportedOperationException(
                    "Create requested for id " + docId + " but writes are not enabled.");
        }
        
    	File parent = getFileForDocId(docId);
        // displayName is joined as a path, so it can hold separators or "..". That is why
        // containment is checked again below.
        File newFile = new File(parent.getPath(), displayName);
        if (!isInsideRoot(newFile)) {
        	log.warn("IpSensorManStorageProvider createDocument '{}' name '{}' outside root",docId,displayName);
            throw new FileNotFoundException("Failed to create document with name "
                    + displayName + " and documentId " + docId);
        }
        try {
            if (mimeType.equals(Document.MIME_TYPE_DIR)) {
                // An existing name or a failed create is refused, so no client is handed an id
                // for a document that was already there.
                if (!newFile.mkdirs()) {
                    throw new IOException("mkdirs failed");
                }
            } else if (!newFile.createNewFile()) {
                throw new IOException("file exists");
            }
          newFile.setWritable(true);
          newFile.setReadable(true);
        } catch (IOException e) {
        	log.warn("IpSensorManStorageProvider createDocument '{}' create failed",docId);
            throw new FileNotFoundException("Failed to create document with name "
                    + displayName + " and documentId " + docId);
        }
        return getDocIdForFile(newFile);
    }

    /**
     * Deletes the requested document.
     * 
     * @param docId The document ID representing the file to delete.
     */
    @Override
    public void deleteDocument(String docId) throws FileNotFoundException {
    	log.info("IpSensorManStorageProvider deleteDocument '{}'",docId);
        if (!AntPlusManApplication.providerWriteEnabled) {
        	log.warn("IpSensorManStorageProvider deleteDocument '{}' but write not enables.  Throwing UnsupportedOperationException",docId);
        	throw new UnsupportedOperationException(
                    "Delete requested for id " + docId + " but writes are not enabled.");
        }
        File file = getFileForDocId(docId);
    	// Revoke grants on children, then delete them, as File.delete only removes empty
    	// directories.
    	if(file.isDirectory()) { 
            // clear sub files first 	
    		revokePermissions(file,false);
    		deleteContents(file);
    	}
        if (!file.delete()) {
        	log.warn("IpSensorManStorageProvider deleteDocument '{}' delete failed",docId);
            throw new FileNotFoundException("Failed to delete document with id " + docId);
        }

    	log.info("Deleted file with id {}", docId);
    }

    /**
     * Obtains the MIME type of a document.
     * 
     * @param docId The document ID representing the desired file.
     * @return The MIME type how we determine it.
     */
    @Override
    public String getDocumentType(String docId) throws FileNotFoundException {
        File file = getFileForDocId(docId);
        return getTypeForFile(file);
    }
    
    /**
     * Opens the requested document for read or read/write.
     * 
     * @param docId The document ID representing the desired file.
     * @param mode Can be "r" for read-only, "w" for write-only, "rw" for read-write, "wt" for write
     * truncate (removes any current file contents).
     * @param signal Used by the caller to be notified if the request is canceled
     * part way through.
     * @return A ParcelFileDescriptor representing the file.
     * @throws FileNotFoundException
     */
    @Override
    public ParcelFileDescriptor openDocument(final String docId, String mode, CancellationSignal signal) throws FileNotFoundException {
    	log.info("IpSensorManStorageProvider openDocument '{}' mode '{}'",docId,mode);
    	File file = getFileForDocId(docId);
        int accessMode = ParcelFileDescriptor.parseMode(mode);

        // Any mode containing 'w' counts as a write, including "rw" and "wt", and is refused while
        // writes are disabled.
        final boolean isWrite = (mode.indexOf('w') != -1);

        if (isWrite) {
            if (!AntPlusManApplication.providerWriteEnabled) {
            	log.warn("IpSensorManStorageProvider openDocument '{}' mode '{}' but write not enables.  Throwing UnsupportedOperationException",docId,mode);
            	throw new UnsupportedOperationException(
                        "Write requested for id " + docId + " but writes are not enabled.");
            }
            try {

            	// The close listener runs on the main looper.
            	final Handler handler = new Handler(getContext().getMainLooper());

            	// Attach a close listener if the document is opened in write mode.
            	try {
            		return ParcelFileDescriptor.open(file, accessMode, handler,
            				new ParcelFileDescriptor.OnCloseListener() {
            			@Override
            			public void onClose(IOException ex) {
            				log.info("IpSensorManStorageProvider file with id {} has been closed!", docId);
            			}
            		});
            	} catch (IOException e) {
            		// Converts the open failure into FileNotFoundException, the one checked type
            		// this method may throw.
            		throw new FileNotFoundException("Failed to open document with id " + docId +  " and mode " + mode);
            	}
            } catch (IOException e) {
            	log.warn("IpSensorManStorageProvider openDocument '{}' IO error",docId);
                throw new FileNotFoundException("Failed to open document with id " + docId + " and mode " + mode);
            }
        } else {
            return ParcelFileDescriptor.open(file, accessMode);
        }
    }
    
    /**
     * Returns the document itself, opened read-only, as its thumbnail.
     */
    @Override
    public AssetFileDescriptor openDocumentThumbnail(String docId, Point sizeHint,
            CancellationSignal signal) throws FileNotFoundException {
    	log.debug("IpSensorManStorageProvider openDocumentThumbnail");
        File file = getFileForDocId(docId);
        // The thumbnail is the document itself, with unknown length, so callers get the whole file
        // rather than a scaled image.
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0 , AssetFileDescriptor.UNKNOWN_LENGTH);
    }
    
    /**
     * Return files contained in the directory specified by the document ID.
     * 
     * @param docId The document ID representing the directory.
     * @param projection The list of columns to put into the cursor. If null all columns are
     * included.
     * @param sortOrder How to order the rows (not implemented).
     * @return A cursor containing representations of the files in the desired directory.
     * @throws FileNotFoundException
     */
    @Override
    public Cursor queryChildDocuments(String docId, String[] projection, String sortOrder) throws FileNotFoundException {
    	log.debug("IpSensorManStorageProvider queryChildDocuments '{}'",docId);
    	final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
    	final File parent = getFileForDocId(docId);
        if (parent.isDirectory()) {
            // listFiles returns null if the directory cannot be read.
            for (File file : parent.listFiles()) {
                // Add a row for each files in the directory.
                includeFile(result, null, file);
            }
        }
        log.info("IpSensorManStorageProvider queryChildDocuments '{}' count :{}",docId,result.getCount());
        return result;
    }
    
    /**
     * Query a document to give info about it without giving a handle to it.
     * 
     * @param docId The document ID representing the file to return info about.
     * @param projection The list of columns to put into the cursor. If null all columns are
     * included.
     * @return A cursor containing representations of the requested file.
     * @throws FileNotFoundException
     */
    @Override
    public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
    	log.debug("IpSensorManStorageProvider queryDocument '{}'",docId);
        // Create a cursor with the requested projection, or the default projection.
    	final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        includeFile(result, docId, null);
        log.info("IpSensorManStorageProvider queryDocument '{}' count: {}",docId,result.getCount());
        return result;
    }
    
    /**
     * Returns an updated list of the six most recently modified documents.
     * The official Android file manager doesn't seem to access this function.
     * According to project documentation we should keep this list to six or less
     * entries.
     * 
     * @param projection The list of columns to include in the resulting cursor.
     * @param docId The document ID representing the desired directory (whose children are 
     * recent documents).
     * @return A cursor representing the six most recent files in the desired top directory.
     * @throws FileNotFoundException
     */
    @Override
    public Cursor queryRecentDocuments(String docId, String[] projection)
            throws FileNotFoundException {
    	log.info("IpSensorManStorageProvider queryRecentDocuments");
    	// Create a cursor with the requested projection, or the default projection.
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        final File parent = getFileForDocId(docId);

        // Create a queue to store the most recent documents, which orders by last modified, newest first.
        PriorityQueue<File> lastModifiedFiles = new PriorityQueue<File>(5, new Comparator<File>() {
            public int compare(File i, File j) {
                // j before i gives newest first, so remove() returns the most recently changed
                // file.
                return Long.compare(j.lastModified(), i.lastModified());
        }});
        
        // Iterate through all files and directories in the file structure under the parent.
        LinkedList<File> pending = new LinkedList<File>();
        // Start by adding the parent to the list of files to be processed
        pending.add(parent);
        // Do while we still have unexamined files
        while (!pending.isEmpty()) {
            // Take a file from the list of unprocessed files
            File file = pending.removeFirst();
            if (file.isDirectory()) {
                // If it's a directory, add all its children to the unprocessed list
                Collections.addAll(pending, file.listFiles());
            } else {
                // If it's a file, add it to ordered queue.
            	lastModifiedFiles.add(file);
            }
          }
        
        // Add the most recent files to the cursor, not exceeding the max number of results.
        for (int i = 0; i < MAX_LAST_MODIFIED && !lastModifiedFiles.isEmpty(); i++) {
            final File file = lastModifiedFiles.remove();
            includeFile(result, null, file);
        }
        return result;
    }

    /**
     * @return root information in the specified projection
     */
    @Override
    public Cursor queryRoots(String[] projection) {
    	
    	log.info("IpSensorManStorageProvider queryRoots ReadEnabled :{} WriteEnabled :{} internal base :{} ", AntPlusManApplication.providerReadEnabled,AntPlusManApplication.providerWriteEnabled,rootDir);

        // When reading is disabled, an empty cursor means no root is shown at all.
        if (!AntPlusManApplication.providerReadEnabled) {
            // No "roots" shown if read capability is not enabled by user.
        	return new MatrixCursor(resolveRootProjection(projection));
        }
    	// No dynamic roots so this is fixed.
        
    	final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        final MatrixCursor.RowBuilder row = result.newRow();
        // These columns are required.
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_SUMMARY, getContext().getString(R.string.documents_providerDescription));
        int flags;
        if (AntPlusManApplication.providerWriteEnabled) {
            // Create support is advertised only when writing is enabled, matching the checks in
            // createDocument and openDocument.
            flags = Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_SEARCH;
        } else {
            flags = Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_SEARCH;
        }
        row.add(Root.COLUMN_FLAGS, flags);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.documents_providerName));
        row.add(Root.COLUMN_DOCUMENT_ID, getDocIdForFile(rootDir));
        row.add(Root.COLUMN_MIME_TYPES, getChildMimeTypes(rootDir));
        row.add(Root.COLUMN_AVAILABLE_BYTES, rootDir.getFreeSpace());
        // COLUMN_ICON is special: it must be a reference to the drawable intented to be used as the
        // icon, or 0 if you'd like to use the default icon based on MIME type.
        row.add(Root.COLUMN_ICON, R.mipmap.ic_launcher);
        return result;
    }
    
    /**
     * Searches for a set of documents based on document ID and the passed-in
     * query (filename, of sorts).
     * 
     * @param projection The columns to put into the cursor.
     * @param docId The document ID representing the directory to search under.
     * @param query
     * @return A cursor representing all files under the given parent directory that match the
     * query. 
     * @throws FileNotFoundException
     */
    @Override
    public Cursor querySearchDocuments(String docId, String query, String[] projection)
            throws FileNotFoundException {
    	log.info("IpSensorManStorageProvider querySearchDocuments query '{}'",query);
        // Create a cursor with the requested projection, or the default projection.
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        final File parent = getFileForDocId(docId);

        // Iterate through all files in the file structure under the parent.
        LinkedList<File> pending = new LinkedList<File>();
        // Start by adding the parent to the list of files to be processed
        pending.add(parent);
        // Do while we still have unexamined files, and fewer than the max search results
        while (!pending.isEmpty() && result.getCount() < MAX_SEARCH_RESULTS) {
            // Take a file from the list of unprocessed files
            File file = pending.removeFirst();
            if (file.isDirectory()) {
                // If it's a directory, add all its children to the unprocessed list
                Collections.addAll(pending, file.listFiles());
            } else {
                // If it's a file, check to see if its filename matches the search query.
                if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                    includeFile(result, null, file);
                }
            }
        }
        log.info("IpSensorManStorageProvider querySearchDocuments query '{}' result count {}",query,result.getCount());
        return result;
    }
    
    /**
     * Exactly what it says it is, it resolves the column names.
     * 
     * @param projection The list of columns.
     * @return Either the list of columns passed in, or if that was null, the list of default
     * columns.
     */
    private static String[] resolveDocumentProjection(String[] projection) {
        return projection == null ? documentProjection : projection;
    }
    
    /**
    * Exactly what it says it is, it resolves the column names.
    * 
    * @param projection The list of columns.
    * @return Either the list of columns passed in, or if that was null, the list of default
    * columns.
    */
    private static String[] resolveRootProjection(String[] projection) {
        return projection == null ? rootProjection : projection;
    }
    
    /**
     * Initializes the root directory.
     */
    @Override
    public boolean onCreate() {
        // Uses app-specific external storage, so no storage permission is needed. This can be null
        // when external storage is unavailable.
        rootDir = getContext().getExternalFilesDir(null);
    	return true;
    }

}
