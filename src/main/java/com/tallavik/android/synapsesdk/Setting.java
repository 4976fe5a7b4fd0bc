/*
 * Describes one stored setting by name, path and timestamp, plus a URL from which its Base64
 * content is fetched and decoded on demand.
 */
package com.tallavik.android.synapsesdk;

import android.util.Base64;

public class Setting
{
    public String Name;
    public String Path;
    public long Timestamp;
    public String DataUrl;

    public Setting(Setting setting)
    {
        this.Name = setting.Name;
        this.Path = setting.Path;
        this.Timestamp = setting.Timestamp;
        this.DataUrl = setting.DataUrl;
    }

    public Setting()
    {
        Name = new String();
        Path = new String();
        Timestamp = 0;
        DataUrl = new String();
    }

    /**
     * Fetches on every call; nothing is cached.
     */
    public byte[] GetData()
    {
        return Base64.decode((new String(HttpUtility.getInstance().HttpGetBytes(DataUrl))),Base64.DEFAULT);
    }
}
