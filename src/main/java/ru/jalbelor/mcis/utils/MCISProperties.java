/*
 * Holds one process-wide Properties set loaded from a file. initProperties must succeed once
 * before getProperty works, and a second call throws.
 */
package ru.jalbelor.mcis.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.Properties;

public class MCISProperties
{
    private static Properties _instance = null;

    public static void initProperties(String fileName) throws FileNotFoundException, IOException, InvalidObjectException
    {
        if (_instance == null)
        {
            Properties loaded = new Properties();
            // The stream is closed even when load throws, and that exception propagates to the
            // caller.
            try (FileInputStream in = new FileInputStream(fileName))
            {
                loaded.load(in);
            }
            // only mark as initialized once loading succeeded
            _instance = loaded;
        }
        else
        {
            throw new InvalidObjectException("Properties already initialized");
        }
    }

    public static String getProperty(String key, String defValue) throws InvalidObjectException
    {
        if (_instance != null)
        {
            // A missing key returns defValue: getProperty("port", "80") gives "80" when the file
            // has no port entry.
            return _instance.getProperty(key, defValue);
        }
        else throw new InvalidObjectException("Properties not initialized");
    }
}
