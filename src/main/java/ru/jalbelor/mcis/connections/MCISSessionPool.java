/*
 * Keeps one process-wide pool of MCISDBConnection objects keyed by id, created by init(), which
 * exits with status 2 on setup failure. Construction starts a background thread running run(),
 * then checks the database once with a separate connection. checkout() returns the stored
 * connection for an id or opens a new one, and in both cases runs a license check that throws when
 * too many matching sessions exist. checkout() and run() both synchronize on the pool instance, so
 * map changes and passes never overlap.
 */
package ru.jalbelor.mcis.connections;

import java.io.InvalidObjectException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ru.jalbelor.mcis.utils.MCISLogger;
import ru.jalbelor.mcis.utils.MCISProperties;

public class MCISSessionPool implements Runnable {
    
    private Connection internalConnection = null;
    
    private Thread cleanupThread = null;

    /**
     * Set only by init(), so getInstance() returns null until init() has run.
     */
    private static MCISSessionPool _instance = null;
	
    /**
     * Read and replaced under the pool's lock. run() swaps in a new map rather than editing this
     * one.
     */
    private  Map<String, MCISDBConnection> _connections = null;
    
    
    /**
     * Not synchronized. A second call after success does nothing, and a failure to read settings
     * or build the pool ends the process with exit status 2.
     */
    public static void init()
	{
            if(_instance == null) 
            {
                String url ="";
                String user = "";
                String passwd = "";
                try
                {
                    url = MCISProperties.getProperty("db_server_url", null);
                    user = MCISProperties.getProperty("db_user", null);
                    passwd = MCISProperties.getProperty("db_pwd", null);
                }
                catch (InvalidObjectException ex)
                {
                    System.err.println(ex.getMessage());
                    System.exit(2);
                }
                try
                {
                    _instance = new MCISSessionPool();
                }
                catch(SQLException | InvalidObjectException ex)
                {
                    System.err.println(ex.getMessage());
                    System.exit(2);
                    
                }

         }
    }
	
    /**
     * The internal connection is used only for this start-up query, which prints the database
     * date, and is closed after it.
     */
    private MCISSessionPool() throws SQLException, InvalidObjectException
    {
        // The map is created before the thread starts, so the first pass sees an empty map instead
        // of null.
        _connections = new HashMap<String, MCISDBConnection>();
        cleanupThread = new Thread(this);
        cleanupThread.start();
		
        // create internal connection for testing db connection
        Properties props = new Properties();
        props.setProperty("user",MCISProperties.getProperty("db_user", ""));
        props.setProperty("password",MCISProperties.getProperty("db_pwd", ""));	
 
        props.put("v$session.process", "process1");
        // Its program name differs from the one each MCISDBConnection sets, so validate does not
        // count this start-up session in the same group.
        props.put("v$session.program", "MCISServer");
 
        internalConnection = DriverManager.getConnection(
                                    MCISProperties.getProperty("db_server_url", ""),props);
        
        
        
        String sql = "select sysdate as current_day from dual";
    
        PreparedStatement preStatement = internalConnection.prepareStatement(sql);
        ResultSet result = preStatement.executeQuery();
        
        System.out.println("Testing internal DB connection");
        
        while (result.next())
        {
          System.out.println("Current Date from Oracle : " + result.getString("current_day"));
        }
        result.close();
        preStatement.close();
        internalConnection.close();
        
        System.out.println("done");
        
    }
	
    public static MCISSessionPool getInstance()
    {
	 return _instance;
    }
    
    /**
     * Counts sessions of the current schema that are not KILLED and logged on within the last 3
     * hours (SYSDATE - 3/24) and whose program matches the calling session's. It compares that
     * count with MOBILE_LICENSE_CNT from the cis_copy row with n = 0 that is valid now. The count
     * includes the checking session itself. With a limit of 5 and 4 other matching sessions, the
     * count is 5 and the check throws.
     */
    private void validate(Connection connection) throws SQLException
    {
        String sql = "SELECT\n" +
"	c.MOBILE_LICENSE_CNT, x.CNT\n" +
"FROM cis_copy c\n" +
"   JOIN (\n" +
"	SELECT\n" +
"		COUNT(1) AS cnt\n" +
"	FROM v$session\n" +
"	WHERE\n" +
"		UPPER(substr(PROGRAM,1,32)) IN (\n" +
"		SELECT UPPER(substr(PROGRAM,1,32))\n" +
"		 FROM v$session\n" +
"		 WHERE AUDSID = SYS_CONTEXT('USERENV', 'SESSIONID')\n" +
"			)\n" +
"		AND UPPER(SCHEMANAME) = UPPER(SYS_CONTEXT ('USERENV', 'SESSION_USER'))\n" +
"		AND status <> 'KILLED'\n" +
"		AND LOGON_TIME > SYSDATE - 3 / 24 ) x ON (1 = 1)\n" +
"WHERE c.n = 0\n" +
"	AND SYSDATE BETWEEN c.fd AND c.td";
        PreparedStatement preStatement = connection.prepareStatement(sql);
        ResultSet result = preStatement.executeQuery();
        // If no cis_copy row qualifies, next() returns false and reading the columns fails with
        // SQLException, so the check refuses.
        result.next();
        int licCnt = result.getInt("MOBILE_LICENSE_CNT");
        int totalCnt = result.getInt("CNT");
        
        result.close();
        preStatement.close();
 
        if (totalCnt >= licCnt)
        {
             throw  new SQLException("ПРЕВЫШЕНО КОЛИЧЕСТВО МОБИЛЬНЫХ ПОДКЛЮЧЕНИЙ");
        }
        
    }
    
    
    /**
     * A known id returns the same object after running the license check again. A refused check
     * throws but leaves that connection in the map. An unknown id opens a new connection and adds
     * it only if the check passes. checkout() does not call touch(), so it does not reset the idle
     * clock.
     */
    public synchronized MCISDBConnection checkout(String id) throws SQLException, InvalidObjectException
    {
        MCISDBConnection connection;
        if(_connections.containsKey(id))
        {
            connection = _connections.get(id);
            // check connection
            validate(connection.getConnection());
        }
        else
        {
            connection = new MCISDBConnection(id);
            MCISLogger.LogStr("Session pool", "Create connection for " + id);
            
            // check connection; a refused session is closed, so that it no longer counts
            try
            {
                validate(connection.getConnection());
            }
            catch (SQLException ex)
            {
                // The refused session is already open and counted in v$session. Closing it stops
                // it counting toward the limit for later checks.
                connection.getConnection().close();
                throw ex;
            }
            
            _connections.put(id, connection);	

        }				

        return connection;
            
    }

    
    /**
     * Each pass tests every connection, then marks idle ones OFFLINE, then rebuilds the map
     * without the OFFLINE ones, which are closed. A failed test sets OFFLINE itself, so that
     * connection is dropped in the same pass. A pass holds the pool's lock, as checkout() does,
     * and the pause between passes releases it.
     */
    @Override
    public synchronized void run()
    {
        // Переодически тестируем соединения
        try
        {
           
            Date now;
            while (true)
            {
             
                now = new Date();
                for (MCISDBConnection conn: _connections.values())
                {
                    // попробуем протестировать соединение
                    if (conn.testConnection())
                    {
                        MCISLogger.LogStr("Connection pool","Connection test OK");
                    }
                    else
                    {
                        MCISLogger.LogStr("Connection pool","Connection test failed. Possible disconnected. Remove from session pool");
                    }
                    
                    
                    
                    
                    // Idle time of a connection in milliseconds. For example, a last touch 40,000
                    // ms before the pass starts exceeds the default 30000 and marks the connection
                    // OFFLINE.
                    long diffInMillies = now.getTime() - conn.getLastOperationDate().getTime();
                    
                    System.out.println(conn.getId() + ":" + diffInMillies);
                    // The timeout is read from properties for each connection on each pass, so a
                    // changed value takes effect on the next comparison.
                    if (diffInMillies > Long.parseLong(MCISProperties.getProperty("connection_inactive_timeout", "30000")))
                    {
                        conn.setStatus(MCISDBConnection.OFFLINE);
                    }
                    
                }
                
                // Building a new map avoids removing entries from _connections while iterating
                // over it.
                Map<String, MCISDBConnection>  connectionsCopy = new HashMap<String, MCISDBConnection>();
                
                // копируем только не оффлайн соединения, чтобы потом из старой коллекции их удалить
                boolean needCopy = false;
                for (MCISDBConnection conn: _connections.values())
                {
                    if (conn.getStatus() != MCISDBConnection.OFFLINE)
                    {
                        connectionsCopy.put(conn.getId(),conn);
                    }
                    else
                    {
                        needCopy = true;
                        try
                        {
                            conn.getConnection().close();
                        }
                        catch (SQLException ex)
                        {
                            MCISLogger.LogStr("Connection pool", ex.getMessage());
                        }
                    }
                    
                }
                
                // The map is replaced only when at least one connection was dropped. Otherwise the
                // existing map stays.
                if(needCopy)
                {
                    _connections = connectionsCopy;
                    
                }
                
                System.out.println("CLEANUP & PING : Available Connections : "+_connections.size());
                
                // wait() releases the pool's monitor for the interval (default 30000 ms), and this
                // is when checkout() can get the lock.
                wait(Long.parseLong(MCISProperties.getProperty("connection_test_interval", "30000")));
                

            }
        }
        catch(InterruptedException | InvalidObjectException ex)
        {
            MCISLogger.LogStr("Connection pool", ex.getMessage());
        }
        
    }
	
}
