// Stand-in for the maker's ConfigUtil: binds a configuration section to a bean through its
// setters (text, numbers, booleans, nested beans and lists of either).
package lansaren.ember.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * A bean with its defaults when the section is absent.
     */
    public static <T> T createBean(final Config config, final String path, final Class<T> type) {
        return bind(config.hasPath(path) ? config.getValue(path) : ConfigFactory.empty().root(), type, path);
    }

    /** Null when the path is absent; otherwise binds the definition and returns what its create() makes. */
    public static Object createBySpecifiedFactory(final Config config, final String path, final Class<?> definitionType) {
        if (!config.hasPath(path)) {
            return null;
        }
        try {
            return definitionType.getMethod("create").invoke(createBean(config, path, definitionType));
        } catch (final ReflectiveOperationException e) {
            throw new IllegalArgumentException("Setting can't be bound: " + path, e);
        }
    }

    /** Null when the path is absent. */
    public static List<String> getStringList(final Config config, final String path) {
        return config.hasPath(path) ? config.getStringList(path) : null;
    }

    /** Null when the path is absent. */
    public static String getString(final Config config, final String path) {
        return config.hasPath(path) ? config.getString(path) : null;
    }

    private static <T> T bind(final ConfigValue value, final Class<T> type, final String path) {
        if (value.valueType() != ConfigValueType.OBJECT) {
            throw new IllegalArgumentException("Setting is not an object: " + path);
        }
        try {
            final T bean = type.getDeclaredConstructor().newInstance();
            for (final Map.Entry<String, ConfigValue> entry : ((ConfigObject) value).entrySet()) {
                final Method setter = setter(type, entry.getKey(), path);
                setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0], path + "." + entry.getKey()));
            }
            return bean;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalArgumentException("Setting can't be bound: " + path, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(final ConfigValue value, final Type type, final String path) {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
            if (value.valueType() != ConfigValueType.LIST) {
                throw new IllegalArgumentException("Setting is not a list: " + path);
            }
            final Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            final List<Object> list = new ArrayList<>();
            for (final ConfigValue item : (List<ConfigValue>) value) {
                list.add(convert(item, element, path + "[" + list.size() + "]"));
            }
            return list;
        }
        final Class<?> raw = (Class<?>) type;
        final Object unwrapped = value.unwrapped();
        if (raw == String.class) {
            return String.valueOf(unwrapped);
        } else if (raw == int.class || raw == Integer.class) {
            return number(unwrapped, path).intValue();
        } else if (raw == long.class || raw == Long.class) {
            return number(unwrapped, path).longValue();
        } else if (raw == double.class || raw == Double.class) {
            return number(unwrapped, path).doubleValue();
        } else if (raw == boolean.class || raw == Boolean.class) {
            if (!(unwrapped instanceof Boolean)) {
                throw new IllegalArgumentException("Setting is not a boolean: " + path);
            }
            return unwrapped;
        }
        return bind(value, raw, path);
    }

    private static Number number(final Object value, final String path) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Setting is not a number: " + path);
        }
        return (Number) value;
    }

    private static Method setter(final Class<?> type, final String name, final String path) {
        final String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (final Method method : type.getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new IllegalArgumentException("Unknown setting: " + path + "." + name);
    }
}
