/*
 * The start, not a test: starts the app as the phone's launcher does, from the package's launch
 * intent, and prints its title and the address that its web view loads.
 * Run with: mvn -q test -Dtest=Avvio
 */
package net.norsaren.amministrazione;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() {
        Intent lancio = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.norsaren.amministrazione");
        MainActivity app = Robolectric.buildActivity(MainActivity.class, lancio).setup().get();
        System.out.println(app.getTitle());
        System.out.println(Shadows.shadowOf(app.web).getLastLoadedUrl());
    }
}
