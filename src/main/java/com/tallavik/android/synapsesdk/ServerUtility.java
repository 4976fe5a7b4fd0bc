/*
 * Builds the parts of outgoing HTTP requests: form headers, query-string URLs and a User-Agent
 * line. setUserAgentInfo reads the app version and device details and caches them through
 * SynapseSharedPrefHelper. getUserAgent later rebuilds the string from that cache, so
 * setUserAgentInfo must run first for the fields to be filled. getFormHeaders and
 * getUserAgentHeader both embed that string.
 */
package com.tallavik.android.synapsesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class ServerUtility
{
    /**
     * Returns a new array on every call, holding the form content type and the current User-Agent.
     */
    public static Header[] getFormHeaders()
    {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new BasicHeader("User-Agent", getUserAgent()));

        return headers.toArray(new Header[headers.size()]);
    }

    /**
     * Example: getUrl("base", 5, 9) gives "base?start_time=5&end_time=9".
     */
    protected static String getUrl(String baseUrl, long from, long to)
    {
        List<NameValuePair> parms = new LinkedList<NameValuePair>();
        parms.add(new BasicNameValuePair("start_time", String.valueOf(from)));
        parms.add(new BasicNameValuePair("end_time", String.valueOf(to)));

        return getUrl(baseUrl, parms);
    }

    /**
     * A '?' is added only when baseUrl lacks a trailing one. Parameters are joined with '&' and
     * form-encoded as UTF-8, so a value "a b" becomes "a+b".
     */
    public static String getUrl(String baseUrl, List<NameValuePair> parms)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(baseUrl);

        if(!baseUrl.endsWith("?"))
            sb.append('?');

        sb.append(URLEncodedUtils.format(parms, "utf-8"));

        return sb.toString();
    }

    /**
     * Writes into the caller's own map and returns that same map, replacing any User-Agent already
     * in it. A null map is replaced by a new HashMap.
     */
    public static Map<String, String> getUserAgentHeader(Map<String, String> m)
    {
        if(m == null) m = new HashMap<String, String>();

        m.put("User-Agent", getUserAgent());
        return m;
    }

    public static void setUserAgentInfo()
    {
        PackageInfo pInfo = null;
        String version = "";
        Context mContext = SynapseSDK.AppContext;
        try
        {
            // A missing package is only printed. The version then stays empty, so the cached value
            // is just "NabuUtility/".
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if(pInfo != null)
            version = pInfo.versionName;
        SynapseSharedPrefHelper.saveData(Constants.NABU_UTILITY_VERSION, "NabuUtility/" + version);
        SynapseSharedPrefHelper.saveData(Constants.OS_VERSION, android.os.Build.VERSION.RELEASE);
        SynapseSharedPrefHelper.saveData(Constants.DEVICE_MANUFACTURER, android.os.Build.MANUFACTURER);
        SynapseSharedPrefHelper.saveData(Constants.DEVICE_MODEL, android.os.Build.MODEL);
        SynapseSharedPrefHelper.saveData(Constants.DEVICE_BUILD, android.os.Build.VERSION.INCREMENTAL);

    }

    /**
     * The result has the shape NabuUtility/<version> (Linux; Android <release>; <MANUFACTURER>
     * <model> Build/<incremental>). The manufacturer is upper-cased with Locale.ENGLISH so the
     * text does not change with the device language. Any exception is printed, and whatever was
     * appended up to that point is returned, which may be empty.
     */
    public static String getUserAgent()
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            String strNabuUtilityVer = SynapseSharedPrefHelper.getStringData(Constants.NABU_UTILITY_VERSION);
            String strDeviceOSVer = SynapseSharedPrefHelper.getStringData(Constants.OS_VERSION);
            String strDeviceManufacturer = SynapseSharedPrefHelper.getStringData(Constants.DEVICE_MANUFACTURER);
            String strDeviceModel = SynapseSharedPrefHelper.getStringData(Constants.DEVICE_MODEL);
            String strDeviceBuild = SynapseSharedPrefHelper.getStringData(Constants.DEVICE_BUILD);

            sb.append(strNabuUtilityVer)
            .append(" (Linux; Android ").append(strDeviceOSVer).append("; ")
            .append(strDeviceManufacturer.toUpperCase(Locale.ENGLISH)).append(" ").append(strDeviceModel)
            .append(" Build/").append(strDeviceBuild).append(")");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return sb.toString();
    }

}
