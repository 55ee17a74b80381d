package ru.bellania.trainnote;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.bellania.trainnote.database.DBHelper;

/**
 * A fresh app for each test: DBHelper is a singleton that outlives a Robolectric test, so each test
 * opens its own database; and Robolectric does not create the manifest's content providers at start
 * as Android does, so Picasso's provider is created here.
 */
public final class TestDb {

    public static DBHelper reset() throws Exception {
        final Field field = DBHelper.class.getDeclaredField("dbHelperInstance");
        field.setAccessible(true);
        final DBHelper old = (DBHelper) field.get(null);
        if (old != null) old.close();
        field.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private TestDb() {
    }
}
