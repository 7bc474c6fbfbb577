/*
 * All tests share one server and database, started once by start(), so each test uses its own
 * terminal id, A to E, and the dialogue one test leaves behind never reaches another. Screens are
 * parsed with json-simple, so numbers such as node and ord compare as Long.
 */
package ru.jalbelor.mcis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A terminal's dialogue over HTTP, on the stand-in's menu (stubs/resources/mcis-standin.sql). */
public class MCISDialogueTest extends MCISTestBase
{
    @BeforeClass
    public static void start() throws Exception
    {
        startServer("");
        // With 100 seats, the licence check never refuses any of the five terminals.
        grantSeats(100);
    }

    @Test
    public void firstRequestAnswersMainMenu() throws Exception
    {
        JSONObject screen = get("id=A");
        // the text line goes to msg; the other copy's item and the permit item stay hidden
        assertEquals("Выберите пункт меню", screen.get("msg"));
        assertEquals("1 2", keys(screen));
        JSONObject item = (JSONObject) ((JSONArray) screen.get("menu")).get(1);
        assertEquals("Вход по пропуску", item.get("caption"));
        assertEquals(1L, item.get("ord"));
    }

    @Test
    public void keyMovesOnAndBackReturns() throws Exception
    {
        get("id=B");
        // Key 1 leads from node 1 to node 2, whose only menu key, 027, leads back; the plain
        // request after it shows that the node is kept between requests.
        JSONObject screen = get("id=B&keycode=1");
        assertEquals(2L, screen.get("node"));
        assertEquals("027", keys(screen));
        assertEquals(1L, get("id=B&keycode=027").get("node"));
        assertEquals(1L, get("id=B").get("node"));
    }

    @Test
    public void scansAnswerTheirNodesMessages() throws Exception
    {
        assertTrue(get("id=C&scancode=4711").get("msg").toString().startsWith("Штрихкод здесь не ожидается"));
        get("id=C&keycode=1");
        JSONObject screen = get("id=C&scancode=4711");
        assertEquals("Приёмка товара: 4711", screen.get("msg"));
        // The scan accepted at node 2 counts one step into pProcN.
        assertEquals(1L, screen.get("pProcN"));
    }

    @Test
    public void badgeScanShowsPermitItem() throws Exception
    {
        get("id=D&keycode=2");
        get("id=D&scancode=1001");
        // Key 2 enters the pass node, and after badge 1001 is scanned there, the main menu shows a
        // third item.
        assertEquals("1 2 3", keys(get("id=D&keycode=027")));
    }

    @Test
    public void unknownKeyAndMissingIdAnswerTheirMessages() throws Exception
    {
        JSONObject screen = get("id=E&keycode=7");
        assertTrue(screen.toString(), screen.get("msg").toString().startsWith("Клавиша 7 здесь не действует"));
        assertEquals(1L, screen.get("node"));
        assertEquals("Terminal id is not set", get("keycode=1").get("error"));
    }
}
