/*
 * Starts the pool and HTTP server inside the test JVM, and reaches the same in-memory database
 * directly over JDBC to set seats and count sessions. settings() must run before get(), since it
 * chooses _port, which startServer and get then share. Each call picks a new port, so a second
 * startServer in one JVM moves get() to the new server.
 */
package ru.jalbelor.mcis;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.jalbelor.mcis.connections.MCISSessionPool;
import ru.jalbelor.mcis.servers.MCISHttpServer;
import ru.jalbelor.mcis.utils.MCISProperties;

/**
 * Joins the program's parts as MCISServer does, on the stand-in for the Oracle server (stubs/)
 * and a free port.
 */
public abstract class MCISTestBase
{
    /**
     * DB_CLOSE_DELAY=-1 keeps H2's named in-memory database alive while no connection is open, so
     * the helpers below see the server's data.
     */
    protected static final String DB_URL = "jdbc:standin:mem:mcis;DB_CLOSE_DELAY=-1";

    /**
     * The error text the server answers with when a terminal exceeds the seat count.
     */
    protected static final String REFUSED = "ПРЕВЫШЕНО КОЛИЧЕСТВО МОБИЛЬНЫХ ПОДКЛЮЧЕНИЙ";

    protected static int _port;

    /** Writes a settings file for the stand-in and a free port, with extra lines appended. */
    protected static String settings(String extra) throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            _port = socket.getLocalPort();
        }
        File file = File.createTempFile("mcis", ".properties", new File("target"));
        Files.writeString(file.toPath(), "db_server_url=" + DB_URL + "\ndb_user=mcis\ndb_pwd=mcis\nhttp_service_port=" + _port + "\n" + extra);
        return file.getPath();
    }

    protected static void startServer(String extra) throws Exception
    {
        MCISProperties.initProperties(settings(extra));
        MCISSessionPool.init();
        new MCISHttpServer(_port).start();
    }

    /** Sets MOBILE_LICENSE_CNT; the stand-in itself grants no seats. */
    protected static void grantSeats(int count) throws Exception
    {
        try (Connection c = DriverManager.getConnection(DB_URL, "mcis", "mcis");
                PreparedStatement st = c.prepareStatement("update cis_copy set MOBILE_LICENSE_CNT = ? where n = 0"))
        {
            st.setInt(1, count);
            st.executeUpdate();
        }
    }

    /** Open sessions of the terminals' program, as validate() counts them. */
    protected static int terminalSessions() throws Exception
    {
        // Helper connections pass no v$session.program property, so the row the driver adds for
        // them has a null PROGRAM and is not counted here.
        try (Connection c = DriverManager.getConnection(DB_URL, "mcis", "mcis");
                PreparedStatement st = c.prepareStatement("select count(1) from v$session where PROGRAM like 'CoreLab%'");
                ResultSet rs = st.executeQuery())
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    protected static JSONObject get(String query) throws Exception
    {
        try (InputStream in = new URL("http://localhost:" + _port + "/?" + query).openStream())
        {
            return (JSONObject) new JSONParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The menu's keys, in order. */
    protected static String keys(JSONObject screen)
    {
        StringBuilder keys = new StringBuilder();
        for (Object item : (JSONArray) screen.get("menu"))
        {
            keys.append(((JSONObject) item).get("key")).append(' ');
        }
        // trim drops the trailing space, and an empty menu gives an empty string.
        return keys.toString().trim();
    }
}
