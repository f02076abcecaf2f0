/*
 * Checks which classes BaseClassCreator builds for a DB2 connection. kinds() calls ten factories
 * for the statement and metadata types and returns their simple class names in a fixed order, also
 * checking that each object keeps what it was built from. The test compares those names for the
 * JDBC 4.0 creator, then for a connection with a failover mode and for the pre-4.0 creator, checks
 * that the wrapper factories give 40 classes, and checks that the JDBC 4.0 creator returns null
 * without a connection. A second test checks which URL parser is chosen for DB2.
 */
package com.obvivio.jdbc.db2base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BaseClassCreatorTest {

    static List<String> kinds(BaseClassCreator cc, BaseConnection c) throws Exception {
        // 1003 and 1007 are java.sql.ResultSet.TYPE_FORWARD_ONLY and CONCUR_READ_ONLY.
        BaseStatement st = cc.createStatement(c, 1003, 1007);
        BasePreparedStatement ps = cc.createPreparedStatement(c, "values 1", 1003, 1007, false, null, null);
        BaseCallableStatement cs = cc.createCallableStatement(c, "call p()", 1003, 1007);
        BaseStatementPool pool = new BaseStatementPool();
        // The order of this array is the order of the names the tests expect.
        Object[] made = {st, ps, cc.createResultSet(st, new BaseColumns(), null), cs,
            cc.createCallableStatementPoolable(cs, pool), cc.createPreparedStatementPoolable(ps, pool),
            cc.createCallbleStatement(null), cc.createDatabaseMetaData(c, null),
            cc.createParameterMetaData(null), cc.createResultSetMetaData(st, null)};
        assertSame(c, st.connection);
        assertEquals("values 1", ps.sql);
        // A poolable statement keeps the statement it wraps.
        assertSame(cs, cc.createCallableStatementPoolable(cs, pool).statement);
        List<String> names = new ArrayList<>();
        for (Object o : made)
            names.add(o.getClass().getSimpleName());
        return names;
    }

    @Test
    void jdbc40CreatorBuildsEveryKind() throws Exception {
        BaseConnection c = BaseClassUtility.getConnection("DB2");
        assertEquals("BaseConnection40", c.getClass().getSimpleName());
        assertEquals("com.obvivio.jdbc.db2.DB2ImplConnection", c.implConnection.getClass().getName());
        assertEquals("DB2", c.driverName);
        // The creator is a static field of the utility, so every connection it builds uses the
        // same one.
        BaseClassCreator cc = BaseClassUtility.classCreator;
        assertInstanceOf(BaseClassCreatorForJDBC40.class, cc);
        assertEquals(List.of("BaseStatement40", "BasePreparedStatement40", "BaseResultSet40",
            "BaseCallableStatement40", "BaseCallableStatementPoolable40", "BasePreparedStatementPoolable40",
            "BaseCallbleStatement40", "BaseDatabaseMetaData40", "BaseParameterMetaData40",
            "BaseResultSetMetaData40"), kinds(cc, c));

        var pooled = cc.createPooledConnection(c);
        // Null is passed where the test looks only at the class that comes back.
        var wrapper = cc.createConnectionWrapper(pooled, null);
        var sw = cc.createStatementWrapper(wrapper, null);
        Object[] x = {pooled, cc.createXaConnection(null, c), wrapper, sw,
            cc.createPreparedStatementWrapper(wrapper, null), cc.createCallableStatementWrapper(wrapper, null),
            cc.createResultSetWrapper(sw, null, wrapper), cc.createResultSetWrapper(null, wrapper),
            cc.createDatabaseMetaDataWrapper(null, wrapper), cc.createExceptionsGenerator("HY000")};
        // Each wrapper's simple name must end in 40.
        for (Object o : x)
            assertTrue(o.getClass().getSimpleName().endsWith("40"), o.getClass().getName());
        assertSame(c, pooled.connection);
        assertSame(sw, cc.createResultSetWrapper(sw, null, wrapper).statementWrapper);

        // a connection with a failover mode gets the ForFailover kinds
        c.failoverMode = 1;
        assertEquals(List.of("BaseStatement40ForFailover", "BasePreparedStatement40ForFailover",
            "BaseResultSet40ForFailover"), kinds(cc, c).subList(0, 3));
        // The pre-4.0 creator gives classes without 40; its callable statement stays plain
        // BaseCallableStatement even with failover mode set.
        assertEquals(List.of("BaseStatementForFailover", "BasePreparedStatementForFailover",
            "BaseResultSetForFailover", "BaseCallableStatement"),
            kinds(new BaseClassCreatorForPreJDBC40(), c).subList(0, 4));
        // without a connection the JDBC 4.0 creator gives null
        assertNull(cc.createStatement(null, 1003, 1007));
    }

    @Test
    void urlParserFallsBackToConnectDrivers() {
        assertInstanceOf(BaseURLParserConnectDrivers.class, BaseClassUtility.getURLParser("DB2"));
    }
}
