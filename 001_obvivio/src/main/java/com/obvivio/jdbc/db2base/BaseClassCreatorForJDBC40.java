/*
 * Builds the JDBC 4.0 flavour of each driver object (connections, statements, result sets,
 * metadata, pooled and XA connections, wrappers and exception generators). Each create method
 * loads a class named in one of the static fields with Class.forName, creates it through its
 * no-argument constructor, casts it to the expected base type and then calls its init with the
 * method's arguments. Statements, prepared statements and result sets pick a failover class
 * instead whenever the connection's failoverMode is not zero. Any exception from loading,
 * instantiation or the cast is caught, and the method returns null. Whether an init failure
 * reaches the caller depends on the method, as noted on each.
 */
package com.obvivio.jdbc.db2base;

import com.obvivio.jdbcx.db2base.BaseCallableStatementWrapper;
import com.obvivio.jdbcx.db2base.BaseConnectionWrapper;
import com.obvivio.jdbcx.db2base.BaseDatabaseMetaDataWrapper;
import com.obvivio.jdbcx.db2base.BasePooledConnection;
import com.obvivio.jdbcx.db2base.BasePreparedStatementWrapper;
import com.obvivio.jdbcx.db2base.BaseResultSetWrapper;
import com.obvivio.jdbcx.db2base.BaseStatementWrapper;
import com.obvivio.jdbcx.db2base.BaseXAConnection;
import com.obvivio.jdbcx.db2base.BaseXADataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The default class creator for JDBC4.0.  In this case,
 * we will use creators for JDBC classes in 4.0, if
 * applicable.
 *
 */
public class BaseClassCreatorForJDBC40 implements BaseClassCreator {

    private static String footprint =
        "$Revision:   1.8.2.1  $";

    /**
     * Fully qualified names resolved at run time with Class.forName; a name that does not match a
     * loadable class shows up only when the matching create method returns null, not at compile
     * time.
     */
    static String baseStatementWrapper40ClassName = "com.obvivio.jdbcx.db2base.BaseStatementWrapper40";
    static String baseCallableStatement40ClassName= "com.obvivio.jdbc.db2base.BaseCallableStatement40";
    static String baseCallableStatementPoolable40ClassName= "com.obvivio.jdbc.db2base.BaseCallableStatementPoolable40";
    static String baseCallbleStatement40ClassName= "com.obvivio.jdbc.db2base.BaseCallbleStatement40";
    static String baseConnection40ClassName= "com.obvivio.jdbc.db2base.BaseConnection40";
    static String baseDatabaseMetaData40ClassName= "com.obvivio.jdbc.db2base.BaseDatabaseMetaData40";
    static String baseParameterMetaData40ClassName= "com.obvivio.jdbc.db2base.BaseParameterMetaData40";
    static String basePreparedStatement40ClassName= "com.obvivio.jdbc.db2base.BasePreparedStatement40";
    static String baseXaConnection40ClassName= "com.obvivio.jdbcx.db2base.BaseXAConnection40";
    static String basePreparedStatementWrapper40ClassName = "com.obvivio.jdbcx.db2base.BasePreparedStatementWrapper40";
    static String baseResultSetWrapper40ClassName="com.obvivio.jdbcx.db2base.BaseResultSetWrapper40";
    static String basePooledConnection40ClassName="com.obvivio.jdbcx.db2base.BasePooledConnection40";

    static String baseDatabaseMetaDataWrapper40ClassName="com.obvivio.jdbcx.db2base.BaseDatabaseMetaDataWrapper40";
    static String baseConnectionWrapper40ClassName="com.obvivio.jdbcx.db2base.BaseConnectionWrapper40";
    static String baseCallableStatementWrapper40ClassName="com.obvivio.jdbcx.db2base.BaseCallableStatementWrapper40";

    static String baseStatement40ClassName="com.obvivio.jdbc.db2base.BaseStatement40";
    static String baseResultSetMetaData40ClassName="com.obvivio.jdbc.db2base.BaseResultSetMetaData40";
    static String baseResultSet40ClassName="com.obvivio.jdbc.db2base.BaseResultSet40";
    static String basePreparedStatementPoolable40ClassName="com.obvivio.jdbc.db2base.BasePreparedStatementPoolable40";
    static String baseExceptions40ClassName="com.obvivio.jdbc.db2base.BaseExceptions40";

    /**
     * Used instead of the plain 40 classes by createStatement, createPreparedStatement and
     * createResultSet when the connection's failoverMode is non-zero.
     */
    static String baseStatement40ForFailoverClassName = "com.obvivio.jdbc.db2base.BaseStatement40ForFailover";
    static String basePreparedStatement40ForFailoverClassName="com.obvivio.jdbc.db2base.BasePreparedStatement40ForFailover";
    static String baseResultSet40ForFailoverClassName="com.obvivio.jdbc.db2base.BaseResultSet40ForFailover";


    /**
     * Holds no instance state; every create method works only from the static class names and its
     * own arguments.
     */
    public BaseClassCreatorForJDBC40() {
    }

    /**
     * Unlike the other create methods this calls no init, so the caller must fill in the new
     * connection. Returns null if the class cannot be loaded, instantiated or cast.
     */
    public BaseConnection createConnection() {
        BaseConnection baseConnection=null;
        try {
            baseConnection=(BaseConnection)(Class.forName(baseConnection40ClassName).newInstance());
        } catch( Exception e){
        }
        return baseConnection;
    }

    /**
     * init runs outside the try block, so an SQLException from init reaches the caller, while a
     * load failure yields null and skips init.
     */
    public BaseXAConnection createXaConnection(BaseXADataSource baseXaDataSource,BaseConnection physicalConnection) throws SQLException{
        BaseXAConnection baseXaConnection=null;
        try {
            baseXaConnection=(BaseXAConnection)(Class.forName(baseXaConnection40ClassName).newInstance());
        } catch( Exception e ){
        }
        if( null != baseXaConnection )
            baseXaConnection.init(baseXaDataSource,physicalConnection);
        return baseXaConnection;
    }

    /**
     * Loading failures are swallowed and give null, but init is called after the try, so any
     * SQLException init raises with the connection, SQL text, type and concurrency propagates.
     */
    public BaseCallableStatement createCallableStatement(BaseConnection connection,
            String sql,
            int resultSetType,
            int resultSetConcurrency) throws SQLException{

        BaseCallableStatement baseCallableStatement=null;
        try {
            baseCallableStatement=(BaseCallableStatement)(Class.forName(baseCallableStatement40ClassName).newInstance());
        } catch( Exception e ){
        }
        if( null != baseCallableStatement )
            baseCallableStatement.init(connection,sql,resultSetType,resultSetConcurrency);
        return baseCallableStatement;
    }

    /**
     * Pairs the callable statement with the statement pool by passing both to init. Here init sits
     * inside the try, so any exception it raises is dropped and the already created object is
     * returned anyway.
     */
    public BaseCallableStatementPoolable createCallableStatementPoolable(BaseCallableStatement callableStatement,
            BaseStatementPool statementPool){

        BaseCallableStatementPoolable baseCallableStatementPoolable=null;
        try {
            baseCallableStatementPoolable=(BaseCallableStatementPoolable)(Class.forName(baseCallableStatementPoolable40ClassName).newInstance());
        } catch( Exception e ){
        }
        if( null != baseCallableStatementPoolable)
            baseCallableStatementPoolable.init(callableStatement,statementPool);
        return baseCallableStatementPoolable;
    }

    /**
     * Takes a plain java.sql.Connection, not a BaseConnection. If init throws, the exception is
     * caught and the created object is still returned; null comes back only when loading,
     * instantiation or the cast fails.
     */
    public BaseCallbleStatement createCallbleStatement(Connection connection) {
        BaseCallbleStatement baseCallbleStatement = null;
        try {
            baseCallbleStatement = (BaseCallbleStatement) (Class.forName(
                baseCallbleStatement40ClassName).newInstance());
            baseCallbleStatement.init(connection);
        }
        catch (Exception e) {}
        return baseCallbleStatement;
    }

    /**
     * init receives both the driver connection and the implementation metadata. Its failures are
     * caught like load failures, but the object is returned if it was created before init threw.
     */
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection baseConnection, BaseImplDatabaseMetaData implMetaData){
        BaseDatabaseMetaData baseDatabaseMetaData = null;
        try {
            baseDatabaseMetaData = (BaseDatabaseMetaData)(Class.forName(baseDatabaseMetaData40ClassName).newInstance());
            baseDatabaseMetaData.init(baseConnection,implMetaData);
        } catch( Exception e ){
        }
        return baseDatabaseMetaData;
    }

    /**
     * Builds parameter metadata from the given parameters, with the same catch-all handling as
     * createDatabaseMetaData.
     */
    public BaseParameterMetaData createParameterMetaData(BaseParameters params){
        BaseParameterMetaData baseParameterMetaData = null;
        try{
            baseParameterMetaData=(BaseParameterMetaData)(Class.forName(baseParameterMetaData40ClassName).newInstance());
            baseParameterMetaData.init(params);
        } catch( Exception e ){
        }
            return baseParameterMetaData;
    }

     public BasePreparedStatement createPreparedStatement(BaseConnection baseConnection,
             String sql,
             int resultSetType,
             int resultSetConcurrency,
             boolean autogeneratedKeys,
             BaseColumns autogeneratedKeysColumns,
             String[] autogeneratedKeysColumnNames) throws SQLException{

         BasePreparedStatement basePreparedStatement=null;
         try{
             // A failoverMode of 0 selects BasePreparedStatement40; any other value, for example
             // 1, selects BasePreparedStatement40ForFailover. Reading the field on a null
             // connection throws inside the try and so gives null.
             if( baseConnection.failoverMode == 0 ) {
                 basePreparedStatement = (BasePreparedStatement) (Class.forName(basePreparedStatement40ClassName).newInstance());
             } else {
                 basePreparedStatement = (BasePreparedStatement) (Class.forName(basePreparedStatement40ForFailoverClassName).newInstance());
             }
         } catch( Exception e ){
         }
         // Only a successfully created statement is initialised. init receives the remaining six
         // arguments unchanged, and its SQLException propagates to the caller.
         if( null != basePreparedStatement)
             basePreparedStatement.init(baseConnection,sql,resultSetType,resultSetConcurrency,autogeneratedKeys,autogeneratedKeysColumns,autogeneratedKeysColumnNames);
         return basePreparedStatement;
     }
 
     /**
      * Loading and init share one try, so an init failure is silent and the created object is
      * returned.
      */
     public BasePreparedStatementPoolable createPreparedStatementPoolable(BasePreparedStatement basePreparedStatement,
             BaseStatementPool baseStatementPool){

         BasePreparedStatementPoolable basePreparedStatementPoolable=null;
         try {
             basePreparedStatementPoolable=(BasePreparedStatementPoolable)(Class.forName(basePreparedStatementPoolable40ClassName).newInstance());
             basePreparedStatementPoolable.init(basePreparedStatement,baseStatementPool);
         } catch( Exception e ){
         }
         return basePreparedStatementPoolable;
     }

     public BaseResultSet createResultSet(BaseStatement baseStatement,
             BaseColumns baseColumns,
             BaseImplResultSet impl) throws SQLException{

         BaseResultSet baseResultSet=null;
         try {
             // The mode is read through the statement's connection, so a result set follows the
             // failover setting of the connection behind its statement: mode 0 gives
             // BaseResultSet40, any other value gives BaseResultSet40ForFailover.
             if(baseStatement.connection.failoverMode == 0) {
                 baseResultSet = (BaseResultSet) (Class.forName(baseResultSet40ClassName).newInstance());
             } else {
                 baseResultSet = (BaseResultSet) (Class.forName(baseResultSet40ForFailoverClassName).newInstance());
             }
         } catch( Exception e ){
         }
         if( null != baseResultSet )
             baseResultSet.init(baseStatement,baseColumns,impl);
         return baseResultSet;
     }

     /**
      * obj is typed Object and handed to init as is, so the loaded class decides what it accepts.
      * If init throws, the exception is caught and the object is still returned.
      */
     public BaseResultSetMetaData createResultSetMetaData(Object obj, BaseExceptions exceptions){
         
         BaseResultSetMetaData baseResultSetMetaData = null;
         try {
             baseResultSetMetaData=(BaseResultSetMetaData)(Class.forName(baseResultSetMetaData40ClassName).newInstance());
             baseResultSetMetaData.init(obj,exceptions);
         } catch( Exception e ){
         }
         return baseResultSetMetaData;
     }

     public BaseStatement createStatement(BaseConnection baseConnection,
             int resultSetType,
             int resultSetConcurrency) throws SQLException{

         BaseStatement baseStatement=null;
         try{
             // Same failover switch as createPreparedStatement: 0 selects BaseStatement40,
             // anything else selects BaseStatement40ForFailover.
             if(baseConnection.failoverMode == 0) {
                 baseStatement = (BaseStatement) (Class.forName(baseStatement40ClassName).newInstance());
             } else {
                 baseStatement = (BaseStatement) (Class.forName(baseStatement40ForFailoverClassName).newInstance());
             }
         } catch( Exception e ){
         }
         // init always gets false as its last argument here. The connection, type and concurrency
         // come from the caller, and an SQLException from init propagates.
         if( null != baseStatement )
             baseStatement.init(baseConnection,resultSetType,resultSetConcurrency,false);
         return baseStatement;
     }

     /**
      * This and the other wrapper creators below load, instantiate and init inside one try, so
      * every exception is swallowed. The result is null if loading failed, or the created object
      * if only init failed.
      */
     public BaseCallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper baseConnectionWrapper,
             CallableStatement callableStatement) {

         BaseCallableStatementWrapper baseCallableStatementWrapper=null;

         try {
             baseCallableStatementWrapper = (BaseCallableStatementWrapper) (Class.forName(baseCallableStatementWrapper40ClassName).newInstance());
             baseCallableStatementWrapper.init(baseConnectionWrapper,callableStatement);
         } catch( Exception e ){
         }
         return baseCallableStatementWrapper;
     }

     /**
      * The wrapper is tied to the pooled connection and the exceptions generator, both passed to
      * init.
      */
     public BaseConnectionWrapper createConnectionWrapper(BasePooledConnection basePooledConnection,BaseExceptions exceptions){
         BaseConnectionWrapper baseConnectionWrapper=null;
         try {
             baseConnectionWrapper = (BaseConnectionWrapper) (Class.forName(baseConnectionWrapper40ClassName).newInstance());
             baseConnectionWrapper.init(basePooledConnection,exceptions);
         } catch( Exception e ){
         }
         return baseConnectionWrapper;
     }

     /**
      * Argument order differs from the other wrapper creators: the wrapped metadata comes first
      * and the connection wrapper second, matching init.
      */
     public BaseDatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData databaseMetaData,
             BaseConnectionWrapper baseConnectionWrapper){

         BaseDatabaseMetaDataWrapper baseDatabaseMetaDataWrapper=null;
         try {
             baseDatabaseMetaDataWrapper = (BaseDatabaseMetaDataWrapper) (Class.forName(baseDatabaseMetaDataWrapper40ClassName).newInstance());
             baseDatabaseMetaDataWrapper.init(databaseMetaData,baseConnectionWrapper);
         } catch( Exception e ){
         }
         return baseDatabaseMetaDataWrapper;
     }

     /**
      * Builds the pooled connection around a BaseConnection; if init throws, the created object is
      * returned even though init did not complete.
      */
     public BasePooledConnection createPooledConnection(BaseConnection baseConnection) {
         BasePooledConnection basePooledConnection = null;

         try {
             basePooledConnection = (BasePooledConnection) (Class.forName(basePooledConnection40ClassName).newInstance());
             basePooledConnection.init(baseConnection);
         } catch( Exception e ){
         }
         return basePooledConnection;
     }

     /**
      * Mirrors createCallableStatementWrapper for prepared statements, loading
      * BasePreparedStatementWrapper40.
      */
     public BasePreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper baseConnectionWrapper,
             PreparedStatement preparedStatement) {

         BasePreparedStatementWrapper basePreparedStatementWrapper=null;
         try {
             basePreparedStatementWrapper=(BasePreparedStatementWrapper)(Class.forName(basePreparedStatementWrapper40ClassName).newInstance());
             basePreparedStatementWrapper.init(baseConnectionWrapper,preparedStatement);
         } catch( Exception e ){
         }
         return basePreparedStatementWrapper;
     }



     /**
      * Although declared to throw SQLException, an SQLException from init is caught here and not
      * passed on.
      */
     public BaseResultSetWrapper createResultSetWrapper(BaseStatementWrapper baseStatementWrapper,
             ResultSet resultSet, BaseConnectionWrapper baseConnectionWrapper) throws SQLException{

         BaseResultSetWrapper baseResultSetWrapper=null;
         try {
             baseResultSetWrapper = (BaseResultSetWrapper) (Class.forName(baseResultSetWrapper40ClassName).newInstance());
             baseResultSetWrapper.init(baseStatementWrapper,resultSet,baseConnectionWrapper);
         } catch( Exception e ){
         }
         return baseResultSetWrapper;
     }

     /**
      * Creates a ResultSetWrapper that has no statement wrapper.
      */
     public BaseResultSetWrapper createResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper baseConnectionWrapper) throws SQLException {
         // Uses the two-argument init, which takes no statement wrapper.
         BaseResultSetWrapper baseResultSetWrapper=null;
         try {
             baseResultSetWrapper = (BaseResultSetWrapper) (Class.forName(baseResultSetWrapper40ClassName).newInstance());
             baseResultSetWrapper.init(resultSet,baseConnectionWrapper);
         } catch( Exception e){
         }
         return baseResultSetWrapper;
     }

     /**
      * Wraps a plain Statement with the same catch-all handling as the other wrapper creators.
      */
     public BaseStatementWrapper createStatementWrapper(BaseConnectionWrapper baseConnectionWrapper, Statement statement) {
         BaseStatementWrapper baseStatementWrapper = null;
         try {
             baseStatementWrapper =
                 (BaseStatementWrapper)(Class.forName(baseStatementWrapper40ClassName).newInstance());
             baseStatementWrapper.init(baseConnectionWrapper, statement);
         }
         catch (Exception e) {}
         return baseStatementWrapper;
     }
     
     /**
      * Initialises from an SQLSTATE string only. As in createXaConnection, init is outside the
      * try, so its SQLException propagates, while a load failure returns null.
      */
     public BaseExceptions createExceptionsGenerator(String sqlState) throws SQLException{
         BaseExceptions baseExceptions=null;
         try {
         baseExceptions=(BaseExceptions)(Class.forName(baseExceptions40ClassName).newInstance());
         } catch( Exception e){
         }
         if( null != baseExceptions)
             baseExceptions.init(sqlState);
         return baseExceptions;
     }

     /**
      * Builds the same BaseExceptions40 class from a BaseMessages object and the reportPath flag.
      * Here init is inside the try, so its failures are silent.
      */
     public BaseExceptions createExceptionsGenerator(BaseMessages messages,boolean reportPath){
         BaseExceptions baseExceptions=null;
         try {
             baseExceptions=(BaseExceptions)(Class.forName(baseExceptions40ClassName).newInstance());
             baseExceptions.init(messages,reportPath);
         } catch( Exception e){
         }
         return baseExceptions;
     }

}
