/*
 * Turns each GET into one dialogue request. The id parameter picks the terminal's pooled
 * connection through checkout, and a processor built on that connection's JDBC connection is
 * attached on first use and renders the JSON screen. A keycode or scancode runs one step through
 * proc, while a bare id only reads the screen through get. A missing id, an SQLException or an
 * InvalidObjectException becomes a logged JSON object with one error field.
 */
package ru.jalbelor.mcis.servers;

import java.io.InvalidObjectException;
import java.sql.SQLException;
import java.util.Map;

import org.json.simple.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import ru.jalbelor.mcis.connections.MCISDBConnection;
import ru.jalbelor.mcis.connections.MCISSessionPool;
import ru.jalbelor.mcis.utils.MCISLogger;

/**
 * Answers a terminal's GET request with its screen as JSON. id names the terminal; keycode and/or
 * scancode run one dialogue step, and without both the current screen is returned.
 */
public class MCISHttpServer extends NanoHTTPD
{

    public MCISHttpServer(int port)
    {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        Map<String, String> params = session.getParms();
        String id = params.get("id");
        String output;
        if (id == null)
        {
            output = error("Terminal id is not set");
        }
        else
        {
            try
            {
                MCISDBConnection connection = MCISSessionPool.getInstance().checkout(id);
                // the pool's idle timeout counts from the terminal's last request
                connection.touch();
                // The processor stays on the connection, so later requests that check out the same
                // connection continue its dialogue.
                if (connection.getProc() == null)
                {
                    connection.setProc(new MCISProc(connection.getConnection()));
                }
                if (params.containsKey("keycode") || params.containsKey("scancode"))
                {
                    // Either code alone is enough, and the absent one is passed as an empty
                    // string; for example, id=A&scancode=4711 calls proc("", "4711").
                    output = connection.getProc().proc(params.getOrDefault("keycode", ""), params.getOrDefault("scancode", ""));
                }
                else
                {
                    output = connection.getProc().get();
                }
            }
            catch (SQLException | InvalidObjectException ex)
            {
                output = error(ex.getMessage());
            }
        }
        // Errors also get status 200, so clients detect them by the error key.
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", output);
    }

    private static String error(String message)
    {
        MCISLogger.LogStr("HTTP server", message);
        JSONObject js_output = new JSONObject();
        js_output.put("error", message);
        return js_output.toJSONString();
    }
}
