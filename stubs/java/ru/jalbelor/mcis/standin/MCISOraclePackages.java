/*
 * Stand-in for the Oracle server (test classpath only): the functions that the server's SQL and
 * calls use, computed from the tables of mcis-standin.sql. Those called from SQL are H2 aliases;
 * those called by MCISOracleDriver's CallableStatement take the binds in call order, in/out ones
 * written back into the array.
 */
package ru.jalbelor.mcis.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class MCISOraclePackages
{

    /** Runs sql with the given values and returns the first column of its first row, or null. */
    static Object value(Connection c, String sql, Object... values) throws SQLException
    {
        try (PreparedStatement st = c.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
            {
                st.setObject(i + 1, values[i]);
            }
            if (!st.execute())
            {
                return null;
            }
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static int objN(Connection c, Integer objN) throws SQLException
    {
        return objN != null && objN != 0 ? objN : ((Number) value(c, "select KK_ST_BARCODE.OBJ_SEQ.nextval from dual")).intValue();
    }

    /** SYS_CONTEXT('USERENV', 'SESSIONID' | 'SESSION_USER') of the calling session. */
    public static String sysContext(Connection c, String namespace, String parameter) throws SQLException
    {
        return String.valueOf(value(c, parameter.equalsIgnoreCase("SESSIONID") ? "select SESSION_ID() from dual" : "select CURRENT_USER from dual"));
    }

    /** KK_CONST.GetConstN(name, date, default) */
    public static Integer getConstN(Connection c, String name, Timestamp date, Integer defValue) throws SQLException
    {
        Object n = value(c, "select N from KK_CONST.CONSTS where NAME = ?", name);
        return n == null ? defValue : ((Number) n).intValue();
    }

    /** KK_PERMIT.ExistsPermitAccess(emp, permit, date): 3 when granted, else 0. */
    public static int existsPermitAccess(Connection c, String empN, String permit, Timestamp date) throws SQLException
    {
        return value(c, "select 1 from KK_PERMIT.GRANTS where EMP_N = ? and PERMIT = ?", empN, permit) == null ? 0 : 3;
    }

    /** KK_ST_BARCODE.SessionVarGet(PRObjN, name) */
    public static String sessionVarGet(Connection c, Integer objN, String name) throws SQLException
    {
        return (String) value(c, "select VAL from KK_ST_BARCODE.SESSION_VARS where OBJ_N = ? and NAME = ?", objN, name);
    }

    /** KK_ST_BARCODE.SessionVarSet(PRObjN in/out, name, value) */
    public static int sessionVarSet(Connection c, Object[] a) throws SQLException
    {
        a[0] = objN(c, (Integer) a[0]);
        value(c, "merge into KK_ST_BARCODE.SESSION_VARS key (OBJ_N, NAME) values (?, ?, ?)", a[0], a[1], String.valueOf(a[2]));
        return 0;
    }

    /**
     * KK_ST_BARCODE.Proc3(PCurNode, PNextNode in/out, PKeyCode, PStr, PMsg out, PProcN in/out,
     * PBarProc out, PRObjN in/out, PSubmitOnBar out)
     */
    public static int proc3(Connection c, Object[] a) throws SQLException
    {
        int node = (Integer) a[0];
        String keyCode = (String) a[2];
        String scanCode = (String) a[3];
        a[1] = node;
        a[7] = objN(c, (Integer) a[7]);
        if (keyCode != null && !keyCode.isEmpty())
        {
            try (PreparedStatement st = c.prepareStatement("select BNODE, RESET_PROC_N from MCIS_NODES_PATH where ANODE = ? and KEY_CODE = ?"
                    + " and sysdate between FD and TD and CIS_COPY_N in (0, KK_CONST.GETCONSTN('mcis_nodes.cis_copy_n', sysdate, 0))"))
            {
                st.setInt(1, node);
                st.setString(2, keyCode);
                ResultSet rs = st.executeQuery();
                if (rs.next())
                {
                    a[1] = rs.getInt(1);
                    a[5] = rs.getInt(2) == 1 ? 0 : a[5];
                }
                else
                {
                    a[4] = "Клавиша " + keyCode + " здесь не действует";
                }
            }
        }
        if (scanCode != null && !scanCode.isEmpty())
        {
            String barProc = (String) value(c, "select ON_BARCODE_PROC from MCIS_NODES where N = ?", node);
            if (barProc != null)
            {
                sessionVarSet(c, new Object[] { a[7], barProc, scanCode });
                a[5] = (Integer) a[5] + 1;
                a[4] = value(c, "select MSG from MCIS_NODES where N = ?", node) + ": " + scanCode;
            }
            else
            {
                a[4] = "Штрихкод здесь не ожидается";
            }
        }
        Object submitOnBar = value(c, "select nvl(SUBMIT_ON_BAR, 1) from MCIS_NODES_ACCESS where MCIS_NODES_N = ? and sysdate between FD and TD", a[1]);
        a[8] = submitOnBar == null ? 1 : ((Number) submitOnBar).intValue();
        return 0;
    }
}
