/*
 * Reflection helpers over class names and public int constants.
 */
package com.ralverex.helpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ClassFactory {

    private ClassFactory() {}

    /**
     * Creates an instance of the named class through its no-argument constructor.
     */
    public static Object createInstance(String className) {
        try {
            // getDeclaredConstructor also finds a private constructor, but calling it then fails
            // with IllegalAccessException; that and any exception the constructor throws end up as
            // IllegalStateException.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /**
     * The name of the public static int field of the class that holds the value, or "".
     */
    public static String getFieldName(Class<?> type, int value) {
        for (Field field : type.getFields()) {
            try {
                // getFields includes inherited public fields, and the first match in its order
                // wins when two constants share a value.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getInt(null) == value)
                    return field.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return "";
    }
}
