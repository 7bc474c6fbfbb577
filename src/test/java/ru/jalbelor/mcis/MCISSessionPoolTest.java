/*
 * One server, with a 1500 idle timeout and a check interval of 10 in its settings, is shared by
 * all tests. Each test first waits in allDropped() until the terminals of earlier tests are gone,
 * so its seat count starts with no open terminal sessions.
 */
package ru.jalbelor.mcis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The licence count and the pool's upkeep, with a short idle timeout. */
public class MCISSessionPoolTest extends MCISTestBase
{
    @BeforeClass
    public static void start() throws Exception
    {
        startServer("connection_inactive_timeout=1500\nconnection_test_interval=10\n");
    }

    /** Waits, at most 10 s, until the pool has dropped every terminal. */
    private static boolean allDropped() throws Exception
    {
        // 100 rounds of 100 ms give the 10 s limit.
        for (int i = 0; i < 100 && terminalSessions() > 0; i++)
        {
            Thread.sleep(100);
        }
        return terminalSessions() == 0;
    }

    @Test
    public void licenceCountsOpenSessionsOnly() throws Exception
    {
        assertTrue(allDropped());
        grantSeats(3);
        assertNull(get("id=T1").get("error"));
        assertNull(get("id=T2").get("error"));
        assertEquals(REFUSED, get("id=T3").get("error"));
        // T1 already holds a session, so it is served again although the seats are spent.
        assertNull(get("id=T1").get("error"));
    }

    @Test
    public void idleTerminalIsDroppedAndStartsAgain() throws Exception
    {
        assertTrue(allDropped());
        grantSeats(3);
        get("id=U1");
        assertEquals(2L, get("id=U1&keycode=1").get("node"));
        assertTrue(allDropped());
        // Dropped after idling, U1 starts again at node 1 instead of node 2.
        assertEquals(1L, get("id=U1").get("node"));
    }

    @Test
    public void upkeepGoesOnWhileTerminalsComeIn() throws Exception
    {
        assertTrue(allDropped());
        grantSeats(40);
        for (int i = 0; i < 30; i++)
        {
            assertNull(get("id=V" + i).get("error"));
        }
        assertTrue(allDropped());
    }
}
