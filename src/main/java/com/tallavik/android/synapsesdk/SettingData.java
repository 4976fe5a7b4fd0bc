/*
 * Holds a setting value that is decoded from Base64 once, at construction, and tagged with whether
 * it came from the local copy or the server.
 */
package com.tallavik.android.synapsesdk;

import android.util.Base64;

public class SettingData
{
    public enum SettingSource
    {
        LOCAL,
        SERVER,
        UNKNOWN
    }

    private final SettingSource m_source;
    private final byte[] m_data;

    public SettingSource GetSource()
    {
        return m_source;
    }

    public String GetString()
    {
        return new String(m_data);
    }

    public int GetInt()
    {
        // Throws NumberFormatException when the text is not a whole number.
        return Integer.valueOf(GetString());
    }

    /**
     * Returns the array this object holds, not a copy, so changes made to it show in later calls.
     */
    public byte[] GetBytes()
    {
        return m_data;
    }

    public SettingData(String data, SettingSource source)
    {
        m_data = Base64.decode(data,Base64.DEFAULT);
        m_source = source;
    }
}
