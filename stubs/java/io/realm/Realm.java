// Stand-in for Realm's database handle: keeps objects per configuration name in a JSON file.
package io.realm;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are kept by value: queries hand back the stored instances, so setters called on an
 * object from createObject or a query change the stored one. commitTransaction writes every class
 * of the configuration to files/&lt;name&gt; as {"class name": [objects]}; the file is read when
 * the configuration is first opened in the process.
 */
public class Realm {
    private static final String TAG = "Realm";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<String, Store> STORES = new HashMap<String, Store>();
    private static Context sContext;
    private static RealmConfiguration sDefaultConfiguration;

    private final Store mStore;

    private Realm(Store store) {
        mStore = store;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (sContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before opening a Realm");
        }
        if (sDefaultConfiguration == null) {
            sDefaultConfiguration = new RealmConfiguration.Builder().build();
        }
        synchronized (STORES) {
            File file = new File(sContext.getFilesDir(), sDefaultConfiguration.name);
            Store store = STORES.get(file.getPath());
            if (store == null) {
                store = new Store(file);
                STORES.put(file.getPath(), store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    /**
     * This is empty in this stub, so writes need no transaction and take effect at once, unlike
     * Realm, which throws IllegalStateException when a managed object is changed outside one; only
     * commitTransaction does anything, by writing the file.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        synchronized (mStore) {
            mStore.save();
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        // The list is emptied at once, even with no transaction open, and the file keeps the
        // objects until the next commitTransaction, while Realm requires an open write transaction
        // here.
        synchronized (mStore) {
            mStore.table(clazz).clear();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object;
        try {
            object = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        Field key = primaryKey(clazz);
        synchronized (mStore) {
            if (key != null) {
                if (indexOf(clazz, key, primaryKeyValue) >= 0) {
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                }
                setValue(key, object, primaryKeyValue);
            }
            mStore.table(clazz).add(object);
        }
        return object;
    }

    /**
     * Stores the object itself, in place of a stored one with the same primary key.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Unlike Realm, which returns a managed copy and leaves the argument unmanaged, the same
        // instance is stored and returned here, so later changes to it change the stored object.
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no primary key");
        }
        synchronized (mStore) {
            List<RealmObject> table = mStore.table(clazz);
            int index = indexOf(clazz, key, getValue(key, object));
            if (index >= 0) {
                table.set(index, object);
            } else {
                table.add(object);
            }
        }
        return object;
    }

    /**
     * Realm counts open instances and releases the file on the last close, after which the
     * instance can no longer be used; here nothing is released and the instance stays usable.
     */
    public void close() {
        // The objects stay in the store shared by every Realm of this configuration.
    }

    /** A copy of the stored objects of the class, so callers may filter and sort it freely. */
    <E> List<E> objects(Class<E> clazz) {
        List<E> list = new ArrayList<E>();
        synchronized (mStore) {
            for (RealmObject object : mStore.table(clazz)) {
                list.add(clazz.cast(object));
            }
        }
        return list;
    }

    private int indexOf(Class<?> clazz, Field key, Object value) {
        List<RealmObject> table = mStore.table(clazz);
        for (int i = 0; i < table.size(); i++) {
            Object stored = getValue(key, table.get(i));
            if (stored == null ? value == null : stored.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return getValue(field, object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
    }

    private static Object getValue(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setValue(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects of one configuration, by class, and the file they are written to. */
    private static class Store {
        private final AtomicFile file;
        private final Map<String, List<RealmObject>> tables = new LinkedHashMap<String, List<RealmObject>>();

        Store(File file) {
            this.file = new AtomicFile(file);
            load();
        }

        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz.getName());
            if (table == null) {
                table = new ArrayList<RealmObject>();
                tables.put(clazz.getName(), table);
            }
            return table;
        }

        private void load() {
            if (!file.getBaseFile().exists()) {
                return;
            }
            Reader reader = null;
            try {
                reader = new InputStreamReader(file.openRead(), "UTF-8");
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    Class<?> clazz = Class.forName(entry.getKey());
                    List<RealmObject> table = table(clazz);
                    for (JsonElement element : entry.getValue().getAsJsonArray()) {
                        table.add((RealmObject) GSON.fromJson(element, clazz));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot read " + file.getBaseFile(), e);
                tables.clear();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // nothing left to do
                    }
                }
            }
        }

        void save() {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, List<RealmObject>> entry : tables.entrySet()) {
                JsonArray array = new JsonArray();
                for (RealmObject object : entry.getValue()) {
                    array.add(GSON.toJsonTree(object, object.getClass()));
                }
                root.add(entry.getKey(), array);
            }
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(GSON.toJson(root).getBytes("UTF-8"));
                file.finishWrite(out);
            } catch (Exception e) {
                Log.e(TAG, "Cannot write " + file.getBaseFile(), e);
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
    }
}
