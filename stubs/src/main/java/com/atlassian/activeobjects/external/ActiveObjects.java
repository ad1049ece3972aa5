// Stand-in for the host's API: hands on to activeobjects-core's EntityManager over the host's database.
package com.atlassian.activeobjects.external;

import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Proxy;
import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

public class ActiveObjects {
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> false);
    private final EntityManager entityManager;

    /**
     * Unlike the host's ActiveObjects, an interface the host implements, this class builds its own
     * EntityManager: an H2 provider over a proxy data source that serves only getConnection,
     * opening a new connection each time, and returns null from every other method.
     */
    public ActiveObjects() {
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DisposableDataSource.class}, (proxy, method, args) ->
                        "getConnection".equals(method.getName()) ? new DefaultOfBizConnectionFactory().getConnection() : null);
        NameConverters nameConverters = new NameConverters() {
            public TableNameConverter getTableNameConverter() {
                return new UnderscoreTableNameConverter(Case.UPPER);
            }

            public FieldNameConverter getFieldNameConverter() {
                return new UnderscoreFieldNameConverter(Case.UPPER);
            }

            public SequenceNameConverter getSequenceNameConverter() {
                return new DefaultSequenceNameConverter();
            }

            public TriggerNameConverter getTriggerNameConverter() {
                return new DefaultTriggerNameConverter();
            }

            public IndexNameConverter getIndexNameConverter() {
                return new DefaultIndexNameConverter();
            }

            public UniqueNameConverter getUniqueNameConverter() {
                return new DefaultUniqueNameConverter();
            }
        };
        entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return false;
            }

            public NameConverters getNameConverters() {
                return nameConverters;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new SimpleEntityInfoResolverFactory();
            }
        });
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        sql(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    /**
     * A call made inside a running transaction joins it.
     */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get()) {
            return callback.doInTransaction();
        }
        return sql(() -> new Transaction<T>(entityManager) {
            @Override
            protected T run() {
                inTransaction.set(true);
                try {
                    return callback.doInTransaction();
                } finally {
                    inTransaction.set(false);
                }
            }
        }.execute());
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager.create(type, params));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
