/*
 * Hosts the web management app in a full-screen WebView and bridges it to Android features. Links
 * on the configured base host stay in the view, and other links go to external apps. Files shared
 * into the app are held in condivisi, the photo page is loaded, and the page's next file chooser
 * receives them directly. Otherwise the chooser opens a system picker, optionally with a camera
 * intent writing through FotoProvider, and onActivityResult answers the pending callback.
 * Downloads go through DownloadManager carrying the view's cookies, and permission answers resume
 * the saved chooser or download.
 */
package net.norsaren.amministrazione;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Guscio nativo del gestionale web.
 *
 * Mostra il gestionale dentro una vista web a schermo pieno. I file ricevuti
 * con "Condividi" aprono la pagina delle foto e vengono passati al primo
 * selettore file della pagina.
 */
public class MainActivity extends Activity {

    static final String PREDEFINITO = "https://amministrazione.example";
    /**
     * SCELTA is the request code checked in onActivityResult; the other two are permission request
     * codes routed in onRequestPermissionsResult.
     */
    static final int SCELTA = 10, PERMESSO_CAMERA = 11, PERMESSO_DOWNLOAD = 12;

    WebView web;
    ProgressBar barra;
    /**
     * Callback the page is waiting on; it must get exactly one value (null means cancelled) and is
     * then cleared, so the page can open a chooser again.
     */
    ValueCallback<Uri[]> attesaFile;
    /**
     * Chooser parameters kept across a camera permission request so apriScelta can run with them
     * once the user answers.
     */
    FileChooserParams attesaParametri;
    /**
     * URI given to the camera for the current chooser; null when no camera intent was offered.
     */
    Uri fotoUri;
    /**
     * Download waiting on the storage permission, stored as url, user agent, disposition and mime
     * type, in scarica's argument order.
     */
    String[] downloadInAttesa;
    /**
     * URIs from a share intent, at most 10, consumed whole by the next file chooser.
     */
    ArrayList<Uri> condivisi = new ArrayList<>();

    SharedPreferences prefs() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }

    String base() {
        String u = prefs().getString("url", PREDEFINITO);
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle stato) {
        super.onCreate(stato);

        FrameLayout radice = new FrameLayout(this);
        web = new WebView(this);
        radice.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        // The bar fills the width and is 8 pixels high, a thin strip overlaid on top of the web
        // view.
        radice.addView(barra, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 8));
        setContentView(radice);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        // Suffisso nell'user agent che identifica l'app.
        s.setUserAgentString(s.getUserAgentString() + " ImmoGestApp/1.0");

        // Cookies hold the login session of the web app.
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return apriFuori(url);
            }
            @Override
            public void onPageStarted(WebView v, String url, Bitmap icona) {
                barra.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                barra.setVisibility(View.GONE);
                // Writing cookies to storage after each page lets the login survive the process
                // being killed.
                CookieManager.getInstance().flush();
                // The hint appears only while shared files are still waiting and the photo page
                // has loaded.
                if (!condivisi.isEmpty() && url.contains("/app/foto/")) {
                    Toast.makeText(MainActivity.this,
                            condivisi.size() + " file ricevuti: tocca «Scegli foto o PDF» per allegarli",
                            Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onReceivedError(WebView v, int codice, String msg, String url) {
                // Only failures on the management site's own URLs raise the dialog; failing
                // external resources are ignored.
                if (url != null && url.startsWith(base())) errore(msg);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
                barra.setProgress(p);
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A callback still pending from an earlier chooser is answered with null first, so
                // every callback gets exactly one answer.
                if (attesaFile != null) attesaFile.onReceiveValue(null);
                attesaFile = cb;
                attesaParametri = p;
                // Shared files are delivered without showing any picker, and clearing the list
                // makes the next chooser behave normally.
                if (!condivisi.isEmpty()) {
                    Uri[] u = condivisi.toArray(new Uri[0]);
                    condivisi.clear();
                    attesaFile.onReceiveValue(u);
                    attesaFile = null;
                } else if (vuoleFoto(p) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission the parameters stay saved, and the picker opens
                    // from onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMESSO_CAMERA);
                } else {
                    apriScelta(p, true);
                }
                // Returning true tells the WebView the app owns the callback and will answer it.
                return true;
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String disposizione,
                                        String mime, long lunghezza) {
                scarica(url, userAgent, disposizione, mime);
            }
        });

        // On recreation the saved history is restored and the launching intent is not handled
        // again, so shared files are not queued twice.
        if (stato != null) {
            web.restoreState(stato);
        } else {
            gestisciIntent(getIntent(), true);
        }
    }

    /** Ritorna false se l'URL è del gestionale e va caricato nella vista web;
     *  altrimenti lo passa a un'app esterna (o avvisa per l'accesso Google) e ritorna true. */
    boolean apriFuori(String url) {
        Uri u = Uri.parse(url);
        Uri b = Uri.parse(base());
        String host = u.getHost() == null ? "" : u.getHost();
        // Host comparison ignores case, port and path; a page on the base host stays in the view,
        // while a mailto link or another host goes to ACTION_VIEW.
        if (("https".equals(u.getScheme()) || "http".equals(u.getScheme()))
                && host.equalsIgnoreCase(b.getHost())) return false; // è il gestionale: resta nella vista web
        // Matches any host ending in this suffix; the navigation is cancelled and only the notice
        // is shown.
        if (host.endsWith("accounts.google.com")) {
            Toast.makeText(this, "L'accesso con Google non è disponibile nell'app: usa nome utente e password, oppure il gestionale da Chrome.", Toast.LENGTH_LONG).show();
            return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Nessuna app per aprire il collegamento", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /** Raccoglie i file ricevuti da "Condividi" (al massimo 10) e apre la pagina delle
     *  foto; senza condivisione carica la pagina iniziale, se richiesto. */
    void gestisciIntent(Intent i, boolean caricaIniziale) {
        String azione = i == null ? null : i.getAction();
        boolean condivisione = Intent.ACTION_SEND.equals(azione)
                || Intent.ACTION_SEND_MULTIPLE.equals(azione);
        if (condivisione) {
            // A new share replaces any files not yet consumed.
            condivisi.clear();
            Uri solo = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (solo != null) condivisi.add(solo);
            // Both extras are read so either send action works; a URI already added from the
            // single extra is skipped.
            ArrayList<Uri> lista = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (lista != null) for (Uri u : lista) {
                if (u != null && !condivisi.contains(u)) condivisi.add(u);
            }
            // Keeps the first 10; for example, 13 shared URIs leave the first 10.
            if (condivisi.size() > 10) condivisi.subList(10, condivisi.size()).clear();
            web.loadUrl(base() + "/app/foto/");
        } else if (caricaIniziale) {
            web.loadUrl(base() + "/?app=1");
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Keeps getIntent returning the latest intent.
        setIntent(i);
        // false keeps a plain relaunch from reloading the current page.
        gestisciIntent(i, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle stato) {
        super.onSaveInstanceState(stato);
        // Saves the WebView history that onCreate restores.
        web.saveState(stato);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush(); // la sessione sopravvive alla chiusura
    }

    void errore(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Gestionale non raggiungibile")
                .setMessage("Controlla la connessione.\n\nIndirizzo: " + base() + "\n(" + msg + ")")
                .setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { web.reload(); }
                })
                .setNeutralButton("Cambia indirizzo", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { cambiaIndirizzo(); }
                })
                .setNegativeButton("Chiudi", null)
                .show();
    }

    void cambiaIndirizzo() {
        final EditText campo = new EditText(this);
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        campo.setText(base());
        new AlertDialog.Builder(this)
                .setTitle("Indirizzo del gestionale")
                .setMessage("Solo indirizzi https://")
                .setView(campo)
                .setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        String u = campo.getText().toString().trim();
                        // Only https addresses are stored; rejected input leaves the saved address
                        // unchanged.
                        if (!u.startsWith("https://")) {
                            Toast.makeText(MainActivity.this, "Serve un indirizzo https://", Toast.LENGTH_LONG).show();
                        } else {
                            prefs().edit().putString("url", u).apply();
                            // base() reads the new value back with any trailing slash removed.
                            web.loadUrl(base() + "/?app=1");
                        }
                    }
                })
                .setNegativeButton("Annulla", null)
                .show();
    }

    // ---------------------------------------------------------- selettori file

    boolean vuoleFoto(FileChooserParams p) {
        if (p == null) return false;
        if (p.isCaptureEnabled()) return true;
        for (String mime : p.getAcceptTypes()) {
            // An empty or missing accept type counts as accepting anything, so the camera is
            // offered; accept types of only "application/pdf" without capture return false.
            if (mime == null || mime.isEmpty() || mime.startsWith("image")) return true;
        }
        return false;
    }

    void apriScelta(FileChooserParams param, boolean conFotocamera) {
        // Reset so a URI from an earlier chooser is never taken as a new photo in
        // onActivityResult.
        fotoUri = null;
        Intent camera = null;
        if (conFotocamera && vuoleFoto(param)) {
            File cartella = new File(getCacheDir(), "foto");
            cartella.mkdirs();
            // The millisecond timestamp yields a name matching FotoProvider's foto-<digits>.jpg
            // pattern, which is all FotoProvider.file resolves.
            String nome = "foto-" + System.currentTimeMillis() + ".jpg";
            // Directory visibile a FotoProvider (cacheDir della stessa app).
            fotoUri = Uri.parse("content://" + getPackageName() + ".foto/" + nome);
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
            // The ClipData together with the grant flags passes read and write access on the URI
            // to the camera app.
            camera.setClipData(ClipData.newRawUri("", fotoUri));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent scelta;
        // With the capture attribute set and images accepted, the camera opens directly with no
        // picker.
        if (camera != null && param.isCaptureEnabled()) {
            scelta = camera;
        } else {
            Intent galleria = new Intent(Intent.ACTION_GET_CONTENT);
            galleria.addCategory(Intent.CATEGORY_OPENABLE);
            galleria.setType("*/*");
            ArrayList<String> tipi = new ArrayList<>();
            for (String mime : param.getAcceptTypes()) if (mime != null && mime.contains("/")) tipi.add(mime);
            if (!tipi.isEmpty()) galleria.putExtra(Intent.EXTRA_MIME_TYPES, tipi.toArray(new String[0]));
            galleria.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    param.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            scelta = Intent.createChooser(galleria, "Scegli foto o documenti");
            if (camera != null) {
                // The camera appears as an extra entry inside the chooser.
                scelta.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            }
        }
        try {
            startActivityForResult(scelta, SCELTA);
        } catch (ActivityNotFoundException e) {
            // Answers the page with null so its file input does not wait forever.
            if (attesaFile != null) { attesaFile.onReceiveValue(null); attesaFile = null; }
            Toast.makeText(this, "Nessuna app per scegliere i file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int esito, Intent dati) {
        if (req != SCELTA) { super.onActivityResult(req, esito, dati); return; }
        Uri[] risposta = null;
        if (esito == RESULT_OK) {
            ArrayList<Uri> uscite = new ArrayList<>();
            if (dati != null && dati.getClipData() != null) {
                ClipData cd = dati.getClipData();
                for (int i = 0; i < cd.getItemCount(); i++) {
                    // Multi-selection arrives as ClipData; the camera URI is skipped here because
                    // it is added only when the photo has content.
                    if (cd.getItemAt(i).getUri() != null
                            && !cd.getItemAt(i).getUri().equals(fotoUri)) {
                        uscite.add(cd.getItemAt(i).getUri());
                    }
                }
            }
            // The single result is added unless the ClipData already supplied it.
            if (dati != null && dati.getData() != null && !uscite.contains(dati.getData()))
                uscite.add(dati.getData());
            // Used only when nothing else came back and the photo file is non-empty; a cancelled
            // capture leaves length 0 and the page gets null.
            if (uscite.isEmpty() && fotoUri != null
                    && FotoProvider.file(this, fotoUri).length() > 0) {
                uscite.add(fotoUri);
            }
            if (!uscite.isEmpty()) risposta = uscite.toArray(new Uri[0]);
        }
        if (attesaFile != null) { attesaFile.onReceiveValue(risposta); attesaFile = null; }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permessi, int[] esiti) {
        boolean ok = esiti.length > 0 && esiti[0] == PackageManager.PERMISSION_GRANTED;
        // Runs only if a chooser is still waiting; when permission is denied, ok is false and the
        // picker opens without the camera.
        if (req == PERMESSO_CAMERA && attesaParametri != null && attesaFile != null) {
            apriScelta(attesaParametri, ok);
        } else if (req == PERMESSO_DOWNLOAD && downloadInAttesa != null) {
            // Cleared before retrying so a repeated answer cannot start it twice; a denial drops
            // the download.
            String[] d = downloadInAttesa; downloadInAttesa = null;
            if (ok) scarica(d[0], d[1], d[2], d[3]);
        }
    }

    // ----------------------------------------------------- salvataggio file

    /** Scarica il file nella cartella Download; da Android 6 a 9 chiede prima
     *  il permesso di scrittura. */
    void scarica(String url, String userAgent, String disposizione, String mime) {
        // Only API 23 to 28 ask at runtime for permission to write to the public Downloads folder.
        boolean servePermesso = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        if (servePermesso) {
            downloadInAttesa = new String[]{url, userAgent, disposizione, mime};
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMESSO_DOWNLOAD);
            return;
        }
        try {
            // Derives the file name from Content-Disposition, the URL and the mime type.
            String nome = URLUtil.guessFileName(url, disposizione, mime);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager runs outside the WebView, so the view's cookies are copied in to
            // reuse the same session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            r.addRequestHeader("User-Agent", userAgent);
            r.setTitle(nome);
            r.setMimeType(mime);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(this, "Download di «" + nome + "» avviato (cartella Download)", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(this, "Download non riuscito: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
