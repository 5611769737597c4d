/*
 * Drives MainActivity under Robolectric by calling the web view's client, chrome client and
 * download listener directly, as the web view would. The activity's reactions are then read back
 * from shadows: the URL that was loaded, started intents, toasts, dialogs, download requests and
 * the arrays given to the file chooser callback. Each test starts a fresh activity through avvia,
 * from the launcher intent or from a share intent. Permission prompts are answered through
 * risponde, which replays the system's answer as an activity result.
 */
package net.norsaren.amministrazione;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default server address, as both a.base() and the loaded URLs show it; the start page is
     * this with "/?app=1" added.
     */
    static final String BASE = "https://amministrazione.example";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controllo;
    MainActivity a;
    ShadowActivity sa;
    ShadowWebView w;
    /**
     * Holds every answer given to the chooser callback, null included, in call order, so
     * risposte.get(n) is the answer to the n-th chooser.
     */
    final List<Uri[]> risposte = new ArrayList<>();
    final ValueCallback<Uri[]> cb = risposte::add;

    /**
     * setup() takes the activity through create, start and resume, and the shadows are refreshed
     * for the new instance on every call.
     */
    void avvia(Intent i) {
        controllo = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = controllo.get();
        sa = shadowOf(a);
        w = shadowOf(a.web);
    }

    Intent lancio() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    WebViewClient client() {
        return w.getWebViewClient();
    }

    /**
     * Stands in for a file input on the page: the chrome client receives cb as the callback that
     * must be answered.
     */
    void sceglie(FileChooserParams p) {
        w.getWebChromeClient().onShowFileChooser(a.web, cb, p);
    }

    /**
     * Only the mode, accept types and capture flag carry values; title, file name hint and
     * createIntent all return null.
     */
    static FileChooserParams parametri(final boolean cattura, final int modo, final String... tipi) {
        return new FileChooserParams() {
            @Override public int getMode() { return modo; }
            @Override public String[] getAcceptTypes() { return tipi; }
            @Override public boolean isCaptureEnabled() { return cattura; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Multiple selection of images or PDFs with no capture request, which is the usual case for a
     * gallery chooser.
     */
    static final FileChooserParams IMMAGINI =
            parametri(false, FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf");

    /** Answers the pending permission request the way the system does, through the activity result. */
    void risponde(String permesso, int esito) {
        // Robolectric records the permission prompt as a started-for-result intent; checking its
        // action fails the test if something else is pending first.
        Intent richiesta = sa.getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, richiesta.getAction());
        // The platform's permission activity answers RESULT_OK and puts the outcome in the name
        // and result arrays, so a denial is expressed through the array and not through the result
        // code.
        sa.receiveResult(richiesta, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permesso})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{esito}));
    }

    /**
     * AlertDialog buttons deliver their click through a message on the main looper, so idle() must
     * run before the listener's effects can be checked.
     */
    void clicca(AlertDialog d, int bottone) {
        d.getButton(bottone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void avvioCaricaIlGestionaleConLaBarraDuranteIlCaricamento() {
        // The launcher resolves to MainActivity, and the first load is the start page.
        Intent i = lancio();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        avvia(i);
        assertEquals(BASE + "/?app=1", w.getLastLoadedUrl());
        // onPageFinished hides the progress bar, and a later onPageStarted shows it again.
        client().onPageFinished(a.web, BASE + "/?app=1");
        assertEquals(View.GONE, a.barra.getVisibility());
        client().onPageStarted(a.web, BASE + "/app/foto/", null);
        assertEquals(View.VISIBLE, a.barra.getVisibility());
    }

    @Test
    public void collegamentiRestanoNelGestionaleOEsconoVersoAltreApp() {
        avvia(lancio());
        // Host matching ignores case and port, so this URL stays in the web view (false) and no
        // other app is opened.
        assertFalse(client().shouldOverrideUrlLoading(a.web, "https://AMMINISTRAZIONE.example:8443/app/x"));
        assertNull(sa.getNextStartedActivity());

        // A foreign https host and a mailto address are both handed off as ACTION_VIEW with the
        // unchanged Uri.
        for (String fuori : new String[]{"https://altro.example/p", "mailto:ufficio@altro.example"}) {
            assertTrue(client().shouldOverrideUrlLoading(a.web, fuori));
            Intent i = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(Uri.parse(fuori), i.getData());
        }

        // A Google sign-in page is neither loaded nor handed off; a toast naming Google is the
        // only result.
        assertTrue(client().shouldOverrideUrlLoading(a.web, "https://accounts.google.com/signin"));
        assertNull(sa.getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Google"));
    }

    @Test
    public void fileCondivisiVannoAlPrimoSelettoreSenzaAprireNulla() {
        Uri foto = Uri.parse("content://altra.app/foto/1");
        Intent invio = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, foto);
        // The share intent resolves to MainActivity through the manifest, so the app can be
        // started by sharing.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(invio, 0).activityInfo.name);
        avvia(invio);
        assertEquals(BASE + "/app/foto/", w.getLastLoadedUrl());
        client().onPageFinished(a.web, BASE + "/app/foto/");
        // The count is announced only after the page has finished loading: one file here.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 file ricevuti"));

        // The first chooser is answered with the shared file at once, and no permission prompt or
        // chooser is started, even though the camera permission is not yet granted.
        sceglie(IMMAGINI);
        assertArrayEquals(new Uri[]{foto}, risposte.get(0));
        assertNull(sa.getNextStartedActivityForResult());

        // With the permission granted, the next chooser opens the system chooser, which shows the
        // shared files were used up by the first one.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sceglie(IMMAGINI);
        assertEquals(Intent.ACTION_CHOOSER, sa.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void condivisioneMultiplaConAppAvviataTieneIPrimiDieciSenzaRipetizioni() {
        avvia(lancio());
        ArrayList<Uri> lista = new ArrayList<>();
        for (int n = 0; n < 12; n++) lista.add(Uri.parse("content://altra.app/f/" + n));
        lista.add(1, lista.get(0));
        // newIntent delivers the share to the activity that is already running, which also
        // switches to the photo page.
        controllo.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, lista));
        assertEquals(BASE + "/app/foto/", w.getLastLoadedUrl());

        sceglie(IMMAGINI);
        // Dropping the copy leaves f/0 to f/11, and the first ten of those are expected. The
        // duplicate is therefore removed before the cut to ten and does not count toward it.
        lista.remove(1);
        assertEquals(lista.subList(0, 10), Arrays.asList(risposte.get(0)));
        assertNull(sa.getNextStartedActivityForResult());
    }

    @Test
    public void selettoreConFotocameraEFileSceltiTornanoAllaPagina() {
        avvia(lancio());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sceglie(IMMAGINI);
        ShadowActivity.IntentForResult scelta = sa.getNextStartedActivityForResult();
        // The chooser is started with request code SCELTA. Its EXTRA_INTENT is an openable
        // GET_CONTENT that carries the page's accept types as EXTRA_MIME_TYPES and allows multiple
        // selection because of MODE_OPEN_MULTIPLE.
        assertEquals(MainActivity.SCELTA, scelta.requestCode);
        Intent galleria = scelta.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, galleria.getAction());
        assertTrue(galleria.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(new String[]{"image/*", "application/pdf"},
                galleria.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(galleria.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera is offered as the first initial intent, writing to an address on the app's
        // own photo provider.
        Intent camera = (Intent) scelta.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri uscita = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.norsaren.amministrazione.foto", uscita.getAuthority());

        // The result carries both a data Uri (due) and clip data (uno, due), and the answer is
        // exactly [uno, due]. Clip data is therefore preferred, and due is not added a second
        // time.
        Uri uno = Uri.parse("content://altra.app/1"), due = Uri.parse("content://altra.app/2");
        Intent dati = new Intent().setData(due);
        dati.setClipData(ClipData.newRawUri("", uno));
        dati.getClipData().addItem(new ClipData.Item(due));
        sa.receiveResult(scelta.intent, Activity.RESULT_OK, dati);
        assertArrayEquals(new Uri[]{uno, due}, risposte.get(0));
    }

    @Test
    public void fotoScattataArrivaAllaPaginaECatturaVuotaRispondeNull() throws Exception {
        avvia(lancio());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The capture flag with single mode starts the camera directly, without a chooser.
        FileChooserParams cattura = parametri(true, FileChooserParams.MODE_OPEN, "image/*");

        sceglie(cattura);
        Intent camera = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A successful camera result with nothing written to the output address is answered with
        // null.
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        assertNull(risposte.get(0));

        sceglie(cattura);
        camera = sa.getNextStartedActivityForResult().intent;
        Uri uscita = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // After 3 bytes are written to the output address, the same result is answered with that
        // address.
        try (OutputStream o = app.getContentResolver().openOutputStream(uscita)) {
            o.write(new byte[]{1, 2, 3});
        }
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{uscita}, risposte.get(1));

        sceglie(cattura);
        // A cancelled capture also answers null; indexes 0, 1 and 2 line up with the three
        // choosers.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(risposte.get(2));
    }

    @Test
    public void senzaPermessoCameraLoChiedeEPoiApreIlSelettoreSenzaFotocamera() {
        avvia(lancio());
        sceglie(IMMAGINI);
        // Without camera permission, the chooser first asks for it with request code
        // PERMESSO_CAMERA.
        ShadowActivity.PermissionsRequest chiesto = sa.getLastRequestedPermission();
        assertEquals(MainActivity.PERMESSO_CAMERA, chiesto.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, chiesto.requestedPermissions);

        // A denial still opens the chooser, only without EXTRA_INITIAL_INTENTS and so without a
        // camera option.
        risponde(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        Intent scelta = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        assertNull(scelta.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void downloadVaAlDownloadManagerConCookieENomeDelFile() {
        avvia(lancio());
        String url = BASE + "/documenti/7";
        // The cookie stored for the download URL must reach the DownloadManager request, together
        // with the user agent passed by the listener.
        CookieManager.getInstance().setCookie(url, "sessione=abc");
        w.getDownloadListener().onDownloadStart(url, "Agente/1", "attachment; filename=\"fattura.pdf\"",
                "application/pdf", 100);

        DownloadManager.Request r = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE))
                .getRequest(0);
        List<Pair<String, String>> intestazioni = shadowOf(r).getRequestHeaders();
        assertTrue(intestazioni.contains(Pair.create("Cookie", "sessione=abc")));
        assertTrue(intestazioni.contains(Pair.create("User-Agent", "Agente/1")));
        // The title comes from the Content-Disposition file name, and the toast quotes it in «».
        assertEquals("fattura.pdf", shadowOf(r).getTitle());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("«fattura.pdf»"));
    }

    @Test
    public void downloadSuAndroid9ChiedeIlPermessoELoRiprendeOLoScarta() {
        // SDK 28 is set before start, so the activity runs as on Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        avvia(lancio());
        DownloadManager dm = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        String permesso = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        w.getDownloadListener().onDownloadStart(BASE + "/a.pdf", "Agente/1", null, "application/pdf", 1);
        // A download first asks for the storage permission with PERMESSO_DOWNLOAD; a denial drops
        // it, and no request reaches the DownloadManager.
        assertEquals(MainActivity.PERMESSO_DOWNLOAD, sa.getLastRequestedPermission().requestCode);
        risponde(permesso, PackageManager.PERMISSION_DENIED);
        assertEquals(0, shadowOf(dm).getRequestCount());

        // The second download waits on a new prompt. The permission is granted in the shadow
        // application as well as in the result; then only b.pdf is queued, and a.pdf is not
        // revived.
        w.getDownloadListener().onDownloadStart(BASE + "/b.pdf", "Agente/1", null, "application/pdf", 1);
        assertEquals(0, shadowOf(dm).getRequestCount());
        shadowOf(app).grantPermissions(permesso);
        risponde(permesso, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(BASE + "/b.pdf"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
    }

    @Test
    public void erroreDelGestionaleOffreRiprovaECambioIndirizzo() {
        avvia(lancio());
        // An error on a resource from another host shows no dialog; only errors on the server's
        // own page do.
        client().onReceivedError(a.web, -2, "net::ERR", "https://altro.example/x.js");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client().onReceivedError(a.web, -2, "net::ERR", BASE + "/?app=1");
        AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(errore).getMessage().toString().contains("Indirizzo: " + BASE));
        // The positive button reloads the page exactly once.
        clicca(errore, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, w.getReloadInvocations());

        client().onReceivedError(a.web, -2, "net::ERR", BASE + "/?app=1");
        // The neutral button opens an address dialog whose view is a single EditText.
        clicca(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog indirizzo = ShadowAlertDialog.getLatestAlertDialog();
        EditText campo = (EditText) shadowOf(indirizzo).getView();
        // An http address is refused with a toast: the base stays BASE and nothing new is loaded.
        campo.setText("http://nuovo.example");
        clicca(indirizzo, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Serve un indirizzo https://", ShadowToast.getTextOfLatestToast());
        assertEquals(BASE, a.base());
        assertEquals(BASE + "/?app=1", w.getLastLoadedUrl());

        a.cambiaIndirizzo();
        indirizzo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(indirizzo).getView()).setText(" https://nuovo.example/ ");
        clicca(indirizzo, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://nuovo.example/?app=1", w.getLastLoadedUrl());
    }

    @Test
    public void indietroTornaNellaCronologiaPoiEsceDallApp() {
        avvia(lancio());
        // Two history entries let the first back press go back one step, and the activity stays
        // open.
        w.pushEntryToHistory(BASE + "/?app=1");
        w.pushEntryToHistory(BASE + "/app/foto/");
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With nothing left to go back to, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
