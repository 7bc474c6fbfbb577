/*
 * Wraps one JDBC connection, opened with the configured URL, user and password and keyed by a
 * caller-supplied id, with autocommit turned off. It keeps an ONLINE/OFFLINE status and the time
 * of the last touch(). The session pool reads both of these to test and expire connections, and a
 * connection whose test query fails marks itself OFFLINE. An MCISProc can be attached with setProc
 * and read back with getProc.
 */
package ru.jalbelor.mcis.connections;

import java.io.InvalidObjectException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import ru.jalbelor.mcis.servers.MCISProc;
import ru.jalbelor.mcis.utils.MCISLogger;
import ru.jalbelor.mcis.utils.MCISProperties;

public class MCISDBConnection {
    
   private String _id = "";
   private MCISProc _proc = null;
   private Connection _connection;
   /**
    * Starting point of the idle interval the pool compares against connection_inactive_timeout. It
    * is set only by touch().
    */
   private Date lastOperationDate;
   public static final int ONLINE = 0;
   public static final int OFFLINE = 1;
   /**
    * Holds ONLINE or OFFLINE. The pool closes and drops any connection it finds OFFLINE at the end
    * of a pass.
    */
   private int status;

    public MCISProc getProc()
    {
        return _proc;
    }
    
    public void setProc(MCISProc _proc)
    {
        this._proc = _proc;
    }
   
    public Date getLastOperationDate() {
        return lastOperationDate;
    }

    public void setLastOperationDate(Date lastOperationDate) {
        this.lastOperationDate = lastOperationDate;
    }

    public Connection getConnection() {
        return _connection;
    }
    
    public void setStatus(int status)
    {
        System.out.println("status = " + status);
        this.status = status;
    }
    
    public int getStatus()
    {
        return this.status;                
    }
        
   public String getId()
   {
       return _id;
   }

    public MCISDBConnection(String id)throws InvalidObjectException, SQLException 
    {
        _id = id;
        // The connection starts OFFLINE and becomes ONLINE only once touch() runs at the end of the
        // constructor. If getConnection throws, no object is created.
        status = OFFLINE;
        Properties props = new Properties();
        props.setProperty("user",MCISProperties.getProperty("db_user", ""));
        props.setProperty("password",MCISProperties.getProperty("db_pwd", ""));	
        props.setProperty("characterEncoding", "utf8");
        props.put("v$session.osuser", "Mobile");
        props.put("v$session.machine", "Mobile");
        // The pool's validate query counts sessions whose v$session PROGRAM matches the checking
        // session's program on its first 32 characters, ignoring case. This value therefore
        // decides which group of sessions is counted against the license.
        props.put("v$session.program", "CoreLab.Oracle, Version=3.20.7.2, Culture=neutra");
        _connection = DriverManager.getConnection(
                    MCISProperties.getProperty("db_server_url", ""),props);
        // With autocommit off, work on this connection persists only through explicit commit()
        // calls, such as the ones MCISProc makes after each step.
        _connection.setAutoCommit(false);
        
        touch();
        
    }

    /**
     * Resets the idle clock and sets ONLINE. If a connection is not touched again within
     * connection_inactive_timeout, the next pool pass marks it OFFLINE and closes it.
     */
    public void touch()
    {
        // do some operations on connection
        lastOperationDate = new Date();
        status = ONLINE;
    }
    
    /**
     * Returns true when the query runs, whatever date it returns. On SQLException it logs, sets
     * OFFLINE and returns false. It does not update lastOperationDate, so passing tests alone do
     * not keep a connection from timing out.
     */
    public boolean testConnection()
    {
        String msgOutput = "";
        // проверка работоспособности соединения
        try
        {
            PreparedStatement st = _connection.prepareStatement("select to_char(sysdate) as MSG from dual");
            ResultSet rs = st.executeQuery();
            while(rs.next())
            {
                msgOutput = rs.getString("MSG");
            }
            rs.close();
            st.close();
            System.out.println("test connection: sysdate = " + msgOutput);
            return true;
        }
        catch(SQLException ex)
        {
            MCISLogger.LogStr("MCISDBConnection",ex.getMessage());
            status = OFFLINE;
            return false;
        }
    }
    

}
