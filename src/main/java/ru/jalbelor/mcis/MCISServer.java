/*
 * Starts the service by loading properties from the path given as the first command-line argument,
 * then initialising the session pool and starting the HTTP server on the configured port. It then
 * reads console tokens until "exit" is typed, and stops the server and exits. Errors while loading
 * properties or parsing the port end the process with status 1.
 */
package ru.jalbelor.mcis;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.sql.SQLException;
import java.util.Scanner;

import ru.jalbelor.mcis.connections.MCISSessionPool;
import ru.jalbelor.mcis.servers.MCISHttpServer;
import ru.jalbelor.mcis.utils.MCISLogger;
import ru.jalbelor.mcis.utils.MCISProperties;

public class MCISServer {


    public static void main(String[] args) throws IOException, SQLException {

        try
        {
            MCISProperties.initProperties(args[0]);            
        }
        catch (IOException e)
        {
            System.out.println("Properties init error:" + e.getMessage());
            System.exit(1);
        }
        
        //-- init connection pool
        
        MCISSessionPool.init();
        
        
        //-- init http server
        
        int httpPort = 0;
        try
        {
            // The port falls back to 1080 when the property is absent, and a value that is not an
            // integer ends the process with status 1.
            httpPort = Integer.parseInt(MCISProperties.getProperty("http_service_port", "1080"));
        }
        catch ( InvalidObjectException | NumberFormatException e)
        {
            System.out.println("HTTP port def error:" + e.getMessage());
            System.exit(1);
        }
        
        MCISHttpServer serv = new MCISHttpServer(httpPort);
        
        serv.start();
        
        System.out.println("Press any key:");
        Scanner in = new Scanner(System.in);
        boolean exitFlag = false;
        while (!exitFlag)
        {
            // Scanner.next() reads one whitespace-delimited token and blocks until one arrives.
            // Both commands are matched without regard to case, and any other token is ignored.
            String userStr = in.next();
            if (userStr.equalsIgnoreCase("exit"))
            {
                System.out.println("Exit server");
                exitFlag = true;
            }
            if (userStr.equalsIgnoreCase("viewlog"))
            {
                System.out.println(MCISLogger.getLogStr());
            }
        }
        

        serv.stop();
        
        System.exit(0);
    }
    
}
