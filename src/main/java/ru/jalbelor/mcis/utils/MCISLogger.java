/*
 * Sends each message to log4j at info level and also keeps a copy in memory for later retrieval.
 */
package ru.jalbelor.mcis.utils;

import org.apache.log4j.Logger;

public class MCISLogger
{

    private static final Logger log = Logger.getLogger(MCISLogger.class);

    private static final StringBuilder _logText = new StringBuilder();

    /**
     * Both methods lock the class, so appends and reads never interleave.
     */
    public static synchronized void LogStr(String module, String s)
    {
        log.info(s);
        _logText.append(s).append(System.lineSeparator());
    }

    public static synchronized String getLogStr()
    {
        return _logText.toString();
    }
}
