package ru.jalbelor.mcis.utils;

import org.apache.log4j.Logger;

public class MCISLogger
{

    private static final org.apache.log4j.Logger log = Logger.getLogger(MCISLogger.class);

    /**
     * The module argument is ignored; every message is logged at info level.
     */
    public static synchronized void LogStr(String module, String s)
    {
        log.info(s);
    }

    public static String getLogStr()
    {
        String temp = "";

        return temp;
    }
}
