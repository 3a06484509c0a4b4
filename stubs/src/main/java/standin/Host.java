// Not the real host: the stand-in host's container. It holds the host's components, one per type,
// creates a missing one on first use (an interface X through the class XImpl beside it), and creates
// plug-in classes with each constructor argument taken from the components by type.
package standin;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Host {
    private static final Map<Class<?>, Object> components = new LinkedHashMap<>();
    private static File home = new File(System.getProperty("java.io.tmpdir"), "standin-home");

    private Host() {
    }

    /** Starts an empty host whose home folder is the given one. */
    public static synchronized void reset(File homeFolder) {
        components.clear();
        home = homeFolder;
        home.mkdirs();
    }

    public static File home() {
        return home;
    }

    public static synchronized <T> T register(Class<? super T> type, T instance) {
        components.put(type, instance);
        return instance;
    }

    /** The host's component of this type, created on first use. */
    public static synchronized <T> T component(Class<T> type) {
        Object found = components.get(type);
        if (found == null) {
            for (Object candidate : components.values()) {
                if (type.isInstance(candidate)) {
                    return type.cast(candidate);
                }
            }
            found = create(implementation(type));
            components.put(type, found);
        }
        return type.cast(found);
    }

    /** A new instance, each constructor argument taken from the host's components by type. */
    public static <T> T create(Class<T> type) {
        Constructor<?> constructor = java.util.Arrays.stream(type.getDeclaredConstructors())
                .filter(c -> !c.isSynthetic())
                .max(Comparator.comparingInt((Constructor<?> c) -> Modifier.isPublic(c.getModifiers()) ? 1 : 0)
                        .thenComparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalArgumentException("no constructor: " + type));
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = component(parameterTypes[i]);
        }
        try {
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance(arguments));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    private static Class<?> implementation(Class<?> type) {
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            return type;
        }
        try {
            return Class.forName(type.getName() + "Impl", true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the host has no component of type " + type.getName());
        }
    }
}
