package ru.bellania.trainnote;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.bellania.trainnote.database.DBHelper;

/** DBHelper is a singleton that outlives a Robolectric test: each test opens its own database. */
public final class TestDb {

    /**
     * Closes the old instance and clears the private static field by reflection, so getInstance
     * opens a new database. Renaming dbHelperInstance makes this throw NoSuchFieldException.
     */
    public static DBHelper reset() throws Exception {
        final Field field = DBHelper.class.getDeclaredField("dbHelperInstance");
        field.setAccessible(true);
        final DBHelper old = (DBHelper) field.get(null);
        if (old != null) old.close();
        field.set(null, null);
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private TestDb() {
    }
}
