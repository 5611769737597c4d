/*
 * Serves JPEG photos kept in the app's private cache "foto" directory to other apps through
 * content URIs. file() maps a URI's last path segment to a file there, and openFile hands out a
 * descriptor for it: read-only, or write-only with create and truncate when the mode contains "w".
 * That write mode lets a camera app save the picture the activity requested. query reports name
 * and size for the same file, and insert, delete and update change nothing.
 */
package net.norsaren.amministrazione;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Distribuisce a fotocamere e selettori file esterni le immagini scattate dentro
 * l'app, tramite Uri content://.
 * I file restano nella cache privata dell'app.
 */
public class FotoProvider extends ContentProvider {

    static File file(Context c, Uri uri) {
        String nome = uri.getLastPathSegment();
        // Only names like foto-123.jpg pass; anything else, null included, maps to a fixed file in
        // the cache root whose name then fails the check in openFile.
        if (nome == null || !nome.matches("foto-[0-9]+\\.jpg")) {
            return new File(c.getCacheDir(), "inesistente");
        }
        return new File(new File(c.getCacheDir(), "foto"), nome);
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(getContext(), uri);
        // Rejects the fallback file from file(), so only names that matched the pattern are ever
        // opened.
        if (!f.getName().startsWith("foto-")) throw new FileNotFoundException();
        // Creates the foto directory if absent, so a write-mode open can create the file.
        f.getParentFile().mkdirs();
        int modo = mode.contains("w")
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(f, modo);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        File f = file(getContext(), uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A file not yet written or missing reports size 0, because File.length returns 0 in that
        // case.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
