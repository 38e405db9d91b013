/*
 * Calls getters and reads fields by reflection through one access method. That method builds a key
 * from the class and member, rethrows at once for a key that failed before, and records the key on
 * any new failure. The failure set is never cleared, so a member that failed for a class is not
 * tried again.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads objects of classes the agent does not link. A failure is remembered by class and name, and
 * thrown again, marked cached, without another try.
 */
public final class ReflectionUtility {
    private static final Set<String> failures = ConcurrentHashMap.newKeySet();

    private ReflectionUtility() {}

    /**
     * Calls the public no-argument method of that name.
     */
    public static Object invokeSimpleGetter(Object obj, String name) throws ReflectionException {
        return access(obj, name + "()", () -> {
            Method method = obj.getClass().getMethod(name);
            // Needed when a public method belongs to a non-public class; without it, invoke can
            // throw IllegalAccessException.
            method.setAccessible(true);
            return method.invoke(obj);
        });
    }

    /**
     * Reads the field of that name, declared in the object's class or a superclass.
     */
    public static Object getField(Object obj, String name) throws ReflectionException {
        return access(obj, name, () -> {
            for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
                try {
                    Field field = cls.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(obj);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException(name);
        });
    }

    private static Object access(Object obj, String member, Callable<Object> access) throws ReflectionException {
        // Getter keys end in "()", so a getter and a field of one name fail separately; a String
        // passed as a record gives "java.lang.String.topic()". A null obj fails under "null." plus
        // the member.
        String key = (obj == null ? "null" : obj.getClass().getName()) + "." + member;
        if (failures.contains(key)) {
            throw new ReflectionException(key, null, true);
        }
        try {
            return access.call();
        } catch (Exception e) {
            failures.add(key);
            throw new ReflectionException(key, e, false);
        }
    }
}
