/*
 * Stand-in for the Oracle server (test classpath only): a JDBC driver for URLs
 * "jdbc:standin:<H2 database>" that opens H2 in Oracle mode and takes the server's Oracle SQL.
 */
package ru.jalbelor.mcis.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MCISOracleDriver implements Driver
{
    private static final String PREFIX = "jdbc:standin:";

    // begin :PRET := PKG.FN(:A, :B, ...); end;
    private static final Pattern CALL = Pattern.compile("begin\\s*(:\\w+)\\s*:=\\s*\\w+\\.(\\w+)\\s*\\((.*)\\)\\s*;\\s*end;", Pattern.CASE_INSENSITIVE);

    private static boolean _schemaBuilt = false;

    static
    {
        try
        {
            DriverManager.registerDriver(new MCISOracleDriver());
        }
        catch (SQLException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle",
                info.getProperty("user"), info.getProperty("password"));
        synchronized (MCISOracleDriver.class)
        {
            if (!_schemaBuilt)
            {
                h2.createStatement().execute("RUNSCRIPT FROM 'classpath:/mcis-standin.sql'");
                _schemaBuilt = true;
            }
        }
        MCISOraclePackages.value(h2, "insert into v$session (AUDSID, PROGRAM, SCHEMANAME, STATUS, LOGON_TIME) values (SESSION_ID(), ?, ?, 'ACTIVE', sysdate)",
                info.getProperty("v$session.program"), info.getProperty("user"));
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) ->
        {
            switch (method.getName())
            {
                case "prepareStatement":
                    // :name binds go by position; a division of whole numbers is exact, as in Oracle
                    args[0] = ((String) args[0]).replaceAll(":[A-Za-z]\\w*", "?").replaceAll("(?<![\\w.])(\\d+)\\s*/\\s*(\\d+)(?![\\w.])", "$1.0 / $2");
                    break;
                case "prepareCall":
                    return prepareCall(h2, (String) args[0]);
                case "close":
                    h2.setAutoCommit(true);
                    MCISOraclePackages.value(h2, "delete from v$session where AUDSID = SESSION_ID()");
                    break;
                default:
                    break;
            }
            return invoke(method, h2, args);
        });
    }

    /**
     * Keeps the binds by name; on execute, runs the stand-in's function with the binds in call
     * order and writes the in/out values and the result back by name.
     */
    private static CallableStatement prepareCall(Connection h2, String sql) throws SQLException
    {
        Matcher call = CALL.matcher(sql.trim());
        // Only the form begin :r := PKG.FN(...); end; is accepted. PKG is ignored, and FN must
        // match, ignoring case, a two-parameter MCISOraclePackages method. Any other call raises
        // SQLException here, whereas an Oracle server runs any valid PL/SQL block.
        Method fn = !call.matches() ? null : Arrays.stream(MCISOraclePackages.class.getMethods())
                .filter(m -> m.getName().equalsIgnoreCase(call.group(2)) && m.getParameterCount() == 2).findFirst().orElse(null);
        if (fn == null)
        {
            throw new SQLException("Stand-in has no call for " + sql);
        }
        String[] names = call.group(3).trim().split("\\s*,\\s*");
        Map<String, Object> binds = new HashMap<String, Object>();
        return (CallableStatement) Proxy.newProxyInstance(MCISOracleDriver.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, (proxy, method, args) ->
        {
            String name = method.getName();
            Object value = args == null ? null : binds.get(args[0]);
            if (name.startsWith("set"))
            {
                binds.put((String) args[0], args[1]);
            }
            else if (name.equals("getInt"))
            {
                return value == null ? 0 : ((Number) value).intValue();
            }
            else if (name.equals("getString"))
            {
                return value == null ? null : value.toString();
            }
            else if (name.equals("executeUpdate"))
            {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++)
                {
                    values[i] = binds.get(names[i]);
                }
                binds.put(call.group(1), invoke(fn, null, h2, values));
                for (int i = 0; i < names.length; i++)
                {
                    binds.put(names[i], values[i]);
                }
                return 0;
            }
            // Other CallableStatement methods, such as registerOutParameter, do nothing here and
            // return null, and executeUpdate always returns 0.
            return null;
        });
    }

    /** Calls method, throwing what it throws rather than its InvocationTargetException. */
    private static Object invoke(Method method, Object target, Object... args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException ex)
        {
            throw ex.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
