// Stand-in for Firebase Realtime Database (not served by the registry): the one in-memory JSON tree of
// the process, its child-listener registrations, and the value rules of the real SDK (numbers come back
// as Long or Double, maps as HashMap, lists as ArrayList, beans are written as maps of their properties).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class Tree {
    static final Object LOCK = new Object();
    static final List<Registration> REGISTRATIONS = new ArrayList<>();

    /** Keys that are 32-bit integers come first, by number; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null && !x.equals(y)) return Integer.compare(x, y);
        if (x != null && y == null) return -1;
        if (x == null && y != null) return 1;
        return a.compareTo(b);
    };

    private static TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);

    private Tree() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- paths and keys ----

    static List<String> parse(List<String> base, String pathString) {
        List<String> out = new ArrayList<>(base);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) out.add(checkKey(segment, pathString));
        }
        return out;
    }

    private static String checkKey(String key, String where) {
        for (char c : key.toCharArray()) {
            // Only the characters are checked here. The real SDK also rejects keys longer than 768
            // bytes, which this stub accepts.
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                throw new DatabaseException("Invalid Firebase Database path or key: " + where
                        + " (keys can't hold '.', '#', '$', '[', ']' or control characters)");
            }
        }
        return key;
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] pushTail = new int[12];
    private static long lastPushTime = -1;

    /** 20 characters: 8 of time (ms), 12 random ones counted up within one ms; sorts by creation. */
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            for (int i = 0; i < pushTail.length; i++) pushTail[i] = RANDOM.nextInt(64);
            lastPushTime = now;
        } else {
            int i = pushTail.length - 1;
            while (i >= 0 && pushTail[i] == 63) pushTail[i--] = 0;
            if (i >= 0) pushTail[i]++;
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < pushTail.length; i++) id[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        return new String(id);
    }

    // ---- the tree (call under LOCK) ----

    static Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Child of a node by a parsed path, for orderByChild. */
    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Sets a normalised value (null deletes); maps left empty are removed, as the tree holds no empty nodes. */
    @SuppressWarnings("unchecked")
    private static void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof TreeMap ? (TreeMap<String, Object>) value : new TreeMap<>(KEY_ORDER);
            return;
        }
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = (TreeMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, value);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(path.get(i));
        }
    }

    static Task<Void> write(Map<List<String>, ?> writes) {
        Map<List<String>, Object> normalised = new LinkedHashMap<>();
        for (Map.Entry<List<String>, ?> e : writes.entrySet()) normalised.put(e.getKey(), normalise(e.getValue()));
        synchronized (LOCK) {
            // The paths are applied one after another in map order. A path and its ancestor in one
            // update therefore both take effect, the later one winning. The real SDK rejects an
            // update whose paths overlap like that.
            for (Map.Entry<List<String>, Object> e : normalised.entrySet()) put(e.getKey(), e.getValue());
            for (Registration r : new ArrayList<>(REGISTRATIONS)) {
                for (List<String> written : normalised.keySet()) {
                    if (overlaps(written, r.query.path)) {
                        r.refresh();
                        break;
                    }
                }
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The Task succeeds after every write, with nothing acknowledging it. The real SDK
        // completes it only once the server accepts the write and fails it on a rule or network
        // error.
        post(() -> source.setResult(null));
        return source.getTask();
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Deep copy keeping key order; an empty map is no value. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out.isEmpty() ? null : out;
    }

    // ---- values ----

    /** What the tree stores: TreeMap, Long, Double, String, Boolean; null (or an empty map) is no value. */
    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Whole numbers are read back as Long, like the real SDK does.
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Collection) value = ((Collection<?>) value).toArray();
        // Arrays are stored as index-keyed maps here. The real SDK refuses to serialize arrays and
        // asks for Lists instead.
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            Map<String, Object> byIndex = new LinkedHashMap<>();
            for (int i = 0; i < items.length; i++) byIndex.put(String.valueOf(i), items[i]);
            value = byIndex;
        }
        if (!(value instanceof Map)) value = beanToMap(value);
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        // Any key object is turned into a string with String.valueOf. The real SDK throws for maps
        // whose keys are not strings.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            String key = checkKey(String.valueOf(e.getKey()), String.valueOf(e.getKey()));
            Object child = normalise(e.getValue());
            if (child != null) out.put(key, child);
        }
        return out.isEmpty() ? null : out;
    }

    /** Public fields and getters (getX / isX) of a plain object, by bean rules. */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new HashMap<>();
        try {
            // Annotations such as @Exclude and @PropertyName are ignored here, so every public
            // field and getter is written under its own name. The real mapper honours them.
            for (Field f : bean.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) out.put(f.getName(), f.get(bean));
            }
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                        : name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class ? name.substring(2) : null;
                if (property != null) out.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't write an object of class " + bean.getClass().getName(), e);
        }
        return out;
    }

    /** What getValue() returns: HashMap, or ArrayList (nulls in the gaps) when every key is an index and the largest is under twice their count; leaves as stored. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean isList = true;
        for (Object key : map.keySet()) {
            Integer index = intKey((String) key);
            if (index == null || index < 0) {
                isList = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (isList && max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) list.set(intKey((String) e.getKey()), plain(e.getValue()));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    /** getValue(Class): numbers, String, Boolean, Map, List as they are; other classes filled by bean rules. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (value instanceof Number) {
            Number n = (Number) value;
            switch (type.getName()) {
                case "long": case "java.lang.Long": return (T) (Object) n.longValue();
                // A Long outside the int range wraps silently through intValue(). The real mapper
                // throws for such a value.
                case "int": case "java.lang.Integer": return (T) (Object) n.intValue();
                case "double": case "java.lang.Double": return (T) (Object) n.doubleValue();
                case "float": case "java.lang.Float": return (T) (Object) n.floatValue();
                default: break;
            }
        }
        if (type.isInstance(value) || (type == boolean.class && value instanceof Boolean)) return (T) value;
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return mapToBean((Map<String, Object>) value, type);
        }
        throw new DatabaseException("Can't convert a value of type " + value.getClass().getName() + " to " + type.getName());
    }

    private static <T> T mapToBean(Map<String, Object> map, Class<T> type) {
        Constructor<T> constructor;
        try {
            constructor = type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " has no constructor without arguments, so it can't be read from the database");
        }
        try {
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String name = e.getKey();
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                boolean done = false;
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                        m.invoke(bean, convert(e.getValue(), m.getParameterTypes()[0]));
                        done = true;
                        break;
                    }
                }
                for (Class<?> c = type; !done && c != null; c = c.getSuperclass()) {
                    try {
                        Field f = c.getDeclaredField(name);
                        f.setAccessible(true);
                        f.set(bean, convert(e.getValue(), f.getType()));
                        done = true;
                    } catch (NoSuchFieldException ignored) {
                        // not in this class; properties the class doesn't have are skipped
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read an object of class " + type.getName(), e);
        }
    }

    /** Order of orderByChild: no value, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** One addChildEventListener: what its listener last saw, to tell added, changed and removed children. */
    static final class Registration {
        final Query query;
        final ChildEventListener listener;
        private Map<String, Object> seen = new LinkedHashMap<>();

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Call under LOCK; the events go to the main looper, and only while still registered. */
        void refresh() {
            Map<String, Object> before = seen;
            Map<String, Object> now = query.children();
            seen = now;
            List<Runnable> events = new ArrayList<>();
            // Only removed, added and changed events are produced. onChildMoved is never called,
            // even when a child's new value moves it in an ordered query, where the real SDK
            // reports a move.
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    events.add(() -> listener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String previousKey = previous;
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                if (!before.containsKey(e.getKey())) {
                    events.add(() -> listener.onChildAdded(snapshot, previousKey));
                } else if (!before.get(e.getKey()).equals(e.getValue())) {
                    events.add(() -> listener.onChildChanged(snapshot, previousKey));
                }
                previous = e.getKey();
            }
            if (events.isEmpty()) return;
            post(() -> {
                for (Runnable event : events) {
                    synchronized (LOCK) {
                        if (!REGISTRATIONS.contains(this)) return;
                    }
                    event.run();
                }
            });
        }
    }
}
