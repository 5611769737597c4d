/*
 * Exercises the app's photo content provider, under the net.norsaren.amministrazione.foto
 * authority, through the application's ContentResolver. A file written to foto-123.jpg reads back
 * byte for byte, and a query reports its name and size. The address foto-x.png is refused when
 * opened for writing.
 */
package net.norsaren.amministrazione;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FotoProviderTest {

    final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void fotoScrittaSiRileggeConNomeEDimensione() throws Exception {
        // The file name is the whole path after the authority, with no folder in between.
        Uri foto = Uri.parse("content://net.norsaren.amministrazione.foto/foto-123.jpg");
        byte[] dati = {9, 8, 7, 6};
        try (OutputStream o = cr.openOutputStream(foto)) {
            o.write(dati);
        }
        try (InputStream i = cr.openInputStream(foto)) {
            assertArrayEquals(dati, i.readAllBytes());
        }
        // A null projection still has to return the OpenableColumns display name and size in one
        // row.
        try (Cursor c = cr.query(foto, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("foto-123.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size is the count of bytes written, 4 here.
            assertEquals(dati.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void nomeDiversoDaFotoNumeroJpgVieneRifiutato() throws Exception {
        // The FileNotFoundException comes from openOutputStream itself, so close is reached only
        // if the name is wrongly accepted.
        cr.openOutputStream(Uri.parse("content://net.norsaren.amministrazione.foto/foto-x.png")).close();
    }
}
