/*
 * Assembles a feedback report and posts it as a multipart form to URL plus "/report/submit"
 * through HttpUtility. The report holds the public fields, app and device details, an optional zip
 * of caller-supplied files and an optional zip of this app's logcat lines. Submit drives the work:
 * GetEntity fills in the form and calls AddFiles and then AddLogs, each of which records its temp
 * zip in m_tempFiles. Submit deletes and clears those zips after the request. Callers set the
 * public fields first and then call Submit, which blocks on the network and returns 0 when
 * anything fails.
 */
package com.tallavik.android.synapsesdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Feedback
{
    /**
     * Chunk size in bytes for copying supplemental files into the zip; the same buffer is reused
     * for every file.
     */
    private static final int BUFFSIZE = 4 * 1024;
    /**
     * Sent in place of any text field left null or empty, and for hardware details that are not
     * collected.
     */
    private static final String STR_EMPTY_FIELD = "--notdefined";
    public String Title = STR_EMPTY_FIELD;
    public String Description = STR_EMPTY_FIELD;
    public String SupplementalData = STR_EMPTY_FIELD;
    public Category FeedbackCategory = Category.GENERAL;
    public boolean IncludeLogs = true;
    /**
     * Null or empty means no supplemental zip is attached.
     */
    public List<File> SupplementalFiles;
    /**
     * Root URL of the feedback server, set through SynapseSDK.SetFeedbackAddress.
     */
    public static String URL = "https://feedback.vendor.example";
    /**
     * The temp zips of the report being built, deleted once it is sent.
     */
    private final List<File> m_tempFiles = new ArrayList<File>();

    /**
     * Returns the report id parsed from the server's reply, or 0 if building the form, sending the
     * request or parsing the reply fails. A non-2xx status also gives 0, because HttpUtility turns
     * it into an XML error document that Long.valueOf rejects. Blocks the calling thread for the
     * whole upload.
     */
    public long Submit()
    {
        long reportId = 0;
        try
        {
            Request request = new Request.Builder()
                    .url(URL.concat("/report/submit"))
                    .post(GetEntity())
                    .build();
            String response = HttpUtility.getInstance().getStringResponse(request);

            Logger.i("Feedback", "Feedback response: " + response);
            try
            {
                // The whole body must be a decimal number, so "4821" gives 4821; surrounding
                // whitespace or any other text lands in the catch and the id stays 0.
                reportId = Long.valueOf(response);
            }
            catch (Exception e)
            {
                Logger.e("Feedback", "Parse failed", e);
                Logger.e("Feedback", "Failed to parse \"" + response + "\" as a long");
            }
        }
        catch (Exception e)
        {
            Logger.e("Feedback", "ExecuteRequest failed", e);
        }
        // Runs after both success and failure, so zips made by a failed attempt are still removed.
        // Clearing the list lets the same object be submitted again.
        for (File tempFile : m_tempFiles)
        {
            tempFile.delete();
        }
        m_tempFiles.clear();
        return reportId;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private RequestBody GetEntity() throws UnsupportedEncodingException
    {
        // Null or empty fields are overwritten on the object itself, so after a submit they read
        // as STR_EMPTY_FIELD.
        if(TextUtils.isEmpty(Title))
        {
            Title = STR_EMPTY_FIELD;
        }
        if(TextUtils.isEmpty(Description))
        {
            Description = STR_EMPTY_FIELD;
        }
        if(TextUtils.isEmpty(SupplementalData))
        {
            SupplementalData = STR_EMPTY_FIELD;
        }
        // Stays at the marker when the package lookup fails.
        String version = STR_EMPTY_FIELD;

        try
        {
            // Needs SynapseSDK.AppContext and a current user to be set. A null at either point
            // throws, and Submit catches that and returns 0.
            Context context = SynapseSDK.AppContext;
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e("Feedback", "Unable to retrieve version information", e);
        }

        String serverIp = Authentication.getIntance().GetCurrentUser().GetServerIp();
        // A user built from a stored account has no server IP, so a fixed value keeps this part
        // non-null.
        if (serverIp == null)
        {
            serverIp = "0.0.0.0";
        }

        int serviceCode = SynapseSDK.GetInstance().GetServiceCode();

        MultipartBody.Builder entity = new MultipartBody.Builder();
        entity.setType(MultipartBody.FORM);
        // The category is sent as its number, so BUG_REPORT goes out as "3".
        entity.addFormDataPart("category", String.valueOf(Category.GetValue(FeedbackCategory)));
        // Zero-padded to at least four digits: 7 becomes "0007", while 12345 stays "12345".
        entity.addFormDataPart("product", String.format("%04d", serviceCode));
        entity.addFormDataPart("version", version);
        entity.addFormDataPart("title", Title);
        entity.addFormDataPart("description", Description);
        entity.addFormDataPart("extra_data", SupplementalData);
        entity.addFormDataPart("razer_id", Authentication.getIntance().GetCurrentUser().GetId());
        entity.addFormDataPart("server_ip", serverIp);
        entity.addFormDataPart("language", "en");
        entity.addFormDataPart("os", SystemInfo.GetOsName());
        entity.addFormDataPart("os_version", SystemInfo.GetOsVersion());
        entity.addFormDataPart("os_language", SystemInfo.GetLocale());
        entity.addFormDataPart("cpu_type", SystemInfo.GetArchitecture());
        entity.addFormDataPart("cpu_speed", STR_EMPTY_FIELD);
        entity.addFormDataPart("gpu_type", STR_EMPTY_FIELD);
        entity.addFormDataPart("gpu_speed", STR_EMPTY_FIELD);
        entity.addFormDataPart("memory_type", STR_EMPTY_FIELD);
        entity.addFormDataPart("memory_speed", STR_EMPTY_FIELD);
        entity.addFormDataPart("system", "1");
        entity.addFormDataPart("device", "0");
        // ActivityManager.MemoryInfo.totalMem exists only from API 16, which is why the method
        // carries @TargetApi and older devices send the marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            ActivityManager activityManager = (ActivityManager) SynapseSDK.AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            entity.addFormDataPart("memory_size", String.valueOf(memoryInfo.totalMem));
        }
        else
        {
            entity.addFormDataPart("memory_size", STR_EMPTY_FIELD);
        }
        // Files are added before logs, so the supplemental zip part comes before the log zip part
        // in the form.
        AddFiles(entity);
        AddLogs(entity);
        return entity.build();
    }

    public enum Category
    {
        GENERAL, FEATURE_REQUEST, BUG_REPORT;

        /**
         * Maps each category to the number the form sends: GENERAL 1, FEATURE_REQUEST 2,
         * BUG_REPORT 3. A null argument throws NullPointerException at the switch.
         */
        static int GetValue(Category feedbackCategory)
        {
            int value;
            switch (feedbackCategory)
            {
                default:
                case GENERAL:
                    value = 1;
                    break;
                case FEATURE_REQUEST:
                    value = 2;
                    break;
                case BUG_REPORT:
                    value = 3;
                    break;
            }
            return value;
        }
    }

    /**
     * Zips the filtered log text into a single entry and attaches it as a file part. Nothing is
     * attached when IncludeLogs is false, when GetLogs returns null or when writing fails. An
     * empty log still yields a zip with an empty entry.
     */
    private void AddLogs(MultipartBody.Builder entity)
    {
        if (!IncludeLogs)
        {
            return;
        }
        FileOutputStream f = null;
        try
        {
            String logs = GetLogs();
            if (logs == null)
            {
                return;
            }
            File outputDirectory = SynapseSDK.AppContext.getCacheDir();
            File logFile = File.createTempFile("logs", ".zip", outputDirectory);
            // Registered before any writing, so Submit deletes the file even if zipping fails
            // below.
            m_tempFiles.add(logFile);

            f = new FileOutputStream(logFile);
            ZipOutputStream out = new ZipOutputStream(f);
            out.putNextEntry(new ZipEntry("Android_razer.log"));
            out.write(logs.getBytes());
            out.closeEntry();
            // Closing the zip stream finishes the archive and closes the file stream. This must
            // happen before the file is handed to the request body, which reads it later.
            out.close();

            entity.addFormDataPart("zip_log", logFile.getName(),
                    RequestBody.create(null, logFile));
        }
        catch (IOException e)
        {
            Logger.e("Feedback", "Failed to add logs to feedback report", e);
            try
            {
                if (f != null)
                {
                    f.close();
                }
            }
            catch (IOException ioe)
            {
                Logger.e("Feedback", "Parse failed", ioe);
            }
        }
    }

    /**
     * "-d" dumps the current buffer and exits, so the read loop ends. A line is kept once if its
     * pid column (the third field of a threadtime line) is one of the collected pids.
     */
    private String GetLogs()
    {
        try
        {
            List<String> pids = GetProcessIds();
            Process logProcess = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader reader = new BufferedReader(new InputStreamReader(logProcess.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines with fewer than three fields are skipped. Any other line is kept only if
                // its third field exactly equals a collected pid string, so "123" does not match
                // "1234".
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && pids.contains(fields[2]))
                {
                    log.append(line).append('\n');
                }
            }
            reader.close();
            logProcess.destroy();
            return log.toString();
        }
        catch (Exception e)
        {
            Logger.e("Feedback", "Error reading logs", e);
        }
        return null;
    }

    /**
     * Collects the pid strings whose log lines belong to this app. For each logcat line containing
     * the session start marker it takes the first run of digits, and it appends the current
     * process id at the end. Duplicates do no harm because the list is only used with contains. If
     * logcat fails, the error is logged and the list is returned as collected so far, without the
     * current pid.
     */
    private List<String> GetProcessIds()
    {
        List<String> pids = new ArrayList<String>();
        try
        {
            Process logProcess = Runtime.getRuntime().exec("logcat -d -v process");
            BufferedReader reader = new BufferedReader(new InputStreamReader(logProcess.getInputStream()));
            String line;
            Pattern pat = Pattern.compile("[0-9]+");
            while ((line = reader.readLine()) != null)
            {
                if (line.contains("*** Session Start ***"))
                {

                    Matcher m = pat.matcher(line);
                    if (m.find())
                    {
                        // A marker line whose first digits are "4321" adds "4321"; a marker line
                        // with no digits adds nothing.
                        pids.add(m.toMatchResult().group());
                    }
                }
            }
            reader.close();
            logProcess.destroy();
            pids.add(String.valueOf(android.os.Process.myPid()));
        }
        catch (Exception e)
        {
            Logger.e("Feedback", "Error reading logs", e);
        }
        return pids;
    }

    /**
     * Zips every supplemental file into one temp archive, with one entry per file named by its
     * file name, and attaches the archive as a file part. A file that fails while being copied is
     * logged and skipped. This includes a later file whose name is already used, since
     * ZipOutputStream rejects duplicate entries. A file that cannot be opened ends the whole step,
     * and no zip part is attached.
     */
    private void AddFiles(MultipartBody.Builder entity)
    {
        if (SupplementalFiles == null || SupplementalFiles.size() == 0)
        {
            return;
        }
        FileOutputStream f = null;
        try
        {
            File outputDirectory = SynapseSDK.AppContext.getCacheDir();
            File zipFile = File.createTempFile("Supp", ".zip", outputDirectory);
            // Registered at once, so Submit deletes it even if zipping fails.
            m_tempFiles.add(zipFile);
            f = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(f);
            byte data[] = new byte[BUFFSIZE];
            for (File toZip : SupplementalFiles)
            {
                FileInputStream fi = new FileInputStream(toZip);
                BufferedInputStream origin = new BufferedInputStream(
                        fi, BUFFSIZE);
                try
                {
                    ZipEntry entry = new ZipEntry(toZip.getName());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFSIZE)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                }
                catch (Exception e)
                {
                    Logger.e("Feedback", "Failed to add " + toZip.getName() + " to supplemental files.", e);
                }
                finally
                {
                    // Closed in finally for each file, so a failed copy does not leave its input
                    // stream open.
                    origin.close();
                }
            }
            // Finishes the archive before the request body reads the file.
            out.close();
            entity.addFormDataPart("dxdiag", zipFile.getName(),
                    RequestBody.create(null, zipFile));
        }
        catch (IOException e)
        {
            Logger.e("Feedback", "Failed to add logs to feedback report", e);
            try
            {
                if (f != null)
                {
                    f.close();
                }
            }
            catch (IOException ioe)
            {
                Logger.e("Feedback", "Parse failed", ioe);
            }
        }
    }
}
