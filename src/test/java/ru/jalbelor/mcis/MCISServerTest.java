/*
 * Runs MCISServer in a child JVM and reads its merged output up to the console prompt. It then
 * writes commands to the child's standard input and checks the log text and exit status.
 * settings() picks the port that get() then calls.
 */
package ru.jalbelor.mcis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Starts the program as its users do: a java process with a settings file and a console. */
public class MCISServerTest extends MCISTestBase
{
    private static Process start(String settingsFile) throws Exception
    {
        // Uses the running JDK's java and the classpath that Maven Surefire sets, with stderr
        // merged into the stream that is read.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("surefire.test.class.path"),
                MCISServer.class.getName(), settingsFile).redirectErrorStream(true).start();
    }

    @Test(timeout = 60000)
    public void consoleServesTerminalShowsLogAndExits() throws Exception
    {
        Process server = start(settings(""));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while (!(line = out.readLine()).equals("Press any key:"))
        {
            System.out.println(line);
        }
        // No seats are granted in the child's own in-memory database, so T1 is refused, yet its
        // connection is still logged for viewlog to show.
        assertEquals(REFUSED, get("id=T1").get("error"));
        try (OutputStream in = server.getOutputStream())
        {
            in.write("viewlog\nexit\n".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder rest = new StringBuilder();
        while ((line = out.readLine()) != null)
        {
            rest.append(line).append('\n');
        }
        assertTrue(rest.toString(), rest.indexOf("Create connection for T1\n") >= 0 && rest.indexOf("Exit server") >= 0);
        assertEquals(0, server.waitFor());
    }

    @Test(timeout = 60000)
    public void missingSettingsFileEndsWithStatusOne() throws Exception
    {
        Process server = start("target/no-such.properties");
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output, output.contains("Properties init error"));
        assertEquals(1, server.waitFor());
    }
}
