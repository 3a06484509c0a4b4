// Stand-in for the host's Active Objects service: hands each call on to net.java.ao's EntityManager over an
// in-memory HSQLDB, migrating the entity tables on first use of each entity type (ids from 1); its SQL is not logged.
package com.atlassian.activeobjects.external;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class ActiveObjects {
    private static final AtomicInteger databases = new AtomicInteger();
    private static final java.util.logging.Logger sqlLog = java.util.logging.Logger.getLogger("net.java.ao");
    private final EntityManager entityManager;
    private final Set<Class<? extends RawEntity<?>>> migrated = new LinkedHashSet<>();

    public ActiveObjects() {
        sqlLog.setLevel(java.util.logging.Level.WARNING);
        // Each instance opens its own in-memory HSQLDB database, named with a counter. The host's
        // service stores entities in the host's configured database, which lasts beyond the
        // process.
        entityManager = new EntityManager("jdbc:hsqldb:mem:standin-ao-" + databases.incrementAndGet(), "sa", "");
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new HashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return create(type, values);
    }

    /** Primitive columns that are not given start as 0 or false, so their getters read a value. */
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        Map<String, Object> values = new HashMap<>(params);
        for (Method method : type.getMethods()) {
            Class<?> returned = method.getReturnType();
            if (returned.isPrimitive() && returned != void.class && method.getParameterCount() == 0
                    && !method.getDeclaringClass().getName().startsWith("net.java.ao.")) {
                values.putIfAbsent(entityManager.getFieldNameConverter().getName(method), returned == boolean.class ? false : 0);
            }
        }
        return call(type, () -> entityManager.create(type, values));
    }

    /** The entity with this id, or null when there is no such row. */
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return call(type, () -> entityManager.count(type, Query.select().where("ID = ?", key)) == 0
                ? null : entityManager.get(type, key));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return call(type, () -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return call(type, () -> entityManager.find(type, query));
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface SqlCall<R> {
        R run() throws SQLException;
    }

    @SuppressWarnings("unchecked")
    private synchronized <R> R call(Class<?> type, SqlCall<R> sqlCall) {
        try {
            if (migrated.add((Class<? extends RawEntity<?>>) type)) {
                // Tables are created lazily, on the first call for each entity type, and their IDs
                // restart at 1.
                entityManager.migrate(migrated.toArray(new Class[0]));
                String table = entityManager.getTableNameConverter().getName((Class<? extends RawEntity<?>>) type);
                try (Connection connection = entityManager.getProvider().getConnection();
                     Statement statement = connection.createStatement()) {
                    statement.execute("ALTER TABLE " + table + " ALTER COLUMN ID RESTART WITH 1");
                }
            }
            return sqlCall.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
