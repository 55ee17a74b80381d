package ru.bellania.trainnote;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The app as Robolectric hosts it (robolectric.properties): Android creates the manifest's
 * content providers when the app starts, Robolectric does not, so Picasso's is created here.
 */
public class RobolectricHostApplication extends TrainNoteApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every application start, after super.onCreate(), so Picasso's provider exists
        // before any screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }
}
