/*
 * Copies an object's public fields into ContentValues keyed by field name, storing each value as
 * its toString() text.
 */
package ru.bellania.trainnote.util;

import android.content.ContentValues;

import java.lang.reflect.Field;

public class DataConverter {

    public static ContentValues objectToContentValues(Object object) throws IllegalAccessException {
        ContentValues contentValues = new ContentValues();
        // getFields returns public fields only, inherited ones included; null values and types
        // other than boxed numbers, Boolean and String are skipped, and serialVersionUID is
        // excluded by name.
        Field[] fields = object.getClass().getFields();
        for (Field field : fields) {
            Object value = field.get(object);
            if (((value instanceof Double)
                    || (value instanceof Integer)
                    || (value instanceof String)
                    || (value instanceof Boolean)
                    || (value instanceof Long)
                    || (value instanceof Float))
                    && !field.getName().equals("serialVersionUID")) {
                contentValues.put(field.getName(), value.toString());
            }

        }

        return contentValues;
    }
}
