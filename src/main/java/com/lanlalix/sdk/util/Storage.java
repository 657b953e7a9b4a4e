/*
 * Keeps two string key-value stores, a global one and one per appId, each held in a HashMap and
 * mirrored to a private SharedPreferences file and, when storage permissions allow, to a
 * Base64-encoded JSON file under an external-storage directory. getInstance hands out the single
 * instance, and init must run once before the get/set/save methods, which return null or do
 * nothing until then. init decides which copy wins for each store: preferences first, then the
 * external file, otherwise a new store holding only its flag key. Setters update the map and
 * preferences at once, but rewrite the external file only on request.
 */
package com.lanlalix.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class Storage {
    /* 本地存储用到的key */
    public static final String KEY_POLICY_ACCEPT = "policy_accept";
    public static final String KEY_LANLALIX_ROLE_ID = "lanlalix_role_id";
    public static final String KEY_LANLALIX_COUNTRY = "lanlalix_country";
    public static final String KEY_LANLALIX_ACCOUNT_TYPE = "lanlalix_account_type";
    public static final String KEY_LANLALIX_DEVICE_ID = "lanlalix_device_id";
    public static final String KEY_LANLALIX_ACCOUNT_ID = "lanlalix_account_id";
    public static final String KEY_LANLALIX_WX_ACCESS_TOKEN = "lanlalix_wx_access_token";
    /**
     * Its presence in the global preferences marks those preferences as already set up, so init
     * loads them instead of the external file.
     */
    public static final String KEY_LANLALIX_GLOBAL_FLAG = "lanlalix_global_falg";
    /**
     * Same marker role as the global flag, checked in the app preferences.
     */
    public static final String KEY_LANLALIX_APP_FLAG = "lanlalix_app_flag";
    public static final String KEY_SECURE_ACCOUNT_EMAIL = "secure_account_email";
    public static final String KEY_SECURE_ACCOUNT_PHONE = "secure_account_phone";

    private final String GlobalFileName = "lanlalix_global";
    private String m_globalFilePath;
    private final String AppFileName = "lanlalix_app";
    private String m_appFilePath;
    private SharedPreferences m_global_sp = null;
    private SharedPreferences m_app_sp = null;
    /**
     * Getters read only these maps, so a value counts as stored once it is here, whatever the
     * preferences or file hold.
     */
    private Map<String, String> m_global_data = new HashMap<String, String>();
    private Map<String, String> m_app_data = new HashMap<String, String>();

    private boolean m_isInit = false;
    private Context m_context = null;

    /**
     * Reads the same "lanlalix_app" preferences file as m_app_sp and works without init; a missing
     * key yields "0", the same as a stored "0".
     */
    public String getSharedData(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("lanlalix_app", Context.MODE_PRIVATE);
        return pref.getString(key, "0");
    }

    /**
     * Writes only to preferences and leaves m_app_data untouched, so getAppData in this process
     * does not see the value until the maps are reloaded.
     */
    public void setSharedData(Context context, String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("lanlalix_app", Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }

    private volatile static Storage m_instance = null;

    /**
     * Creates the instance lazily; the method is synchronized and the null check is also repeated
     * under the class lock.
     */
    public static synchronized Storage getInstance() {
        if (m_instance == null)
        {
            synchronized (Storage.class)
            {
                if (m_instance == null)
                {
                    m_instance = new Storage();
                }
            }
        }
        return m_instance;
    }

    private Storage() {
    };

    /**
     * Only the first call has effect: later calls with another context or appId return at once,
     * and appId only shapes the app file name.
     */
    public void init(Context context, int appId)
    {
        if (m_isInit)
            return;
        m_context = context;
        Logger.d("storage init %s %b", context.getClass().getName(), context instanceof Activity);
        // Holds where the data came from: 0 means nothing loaded, 1 means preferences, 2 means the
        // external file.
        int dataInit = 0;
        m_global_sp = context.getSharedPreferences(GlobalFileName, Context.MODE_PRIVATE);
        m_app_sp = context.getSharedPreferences(AppFileName, Context.MODE_PRIVATE);

        final boolean ExternalStorageReadable = isExternalStorageReadable(context);
        boolean ExternalStorageWritable = isExternalStorageWritable(context);

        // Without read permission the external file is never consulted, and the store comes from
        // preferences only if the flag key is there.
        if (ExternalStorageReadable == false)
        {
            // 读
            if (m_global_sp.contains(KEY_LANLALIX_GLOBAL_FLAG))
            {
                loadDataFromSharedPreferences(m_global_data, m_global_sp);
                dataInit = 1;
            }
        }
        else
        {
            // 读
            String path = Environment.getExternalStorageDirectory().getPath() + "/" + "LanlalixGame";
            m_globalFilePath = path + "/" + GlobalFileName;
            // For example, appId 7 gives "<external>/LanlalixGame/lanlalix_app_7", while the
            // global file name carries no appId.
            m_appFilePath = path + "/" + AppFileName + "_" + appId;
            if (ExternalStorageWritable) {
                File file = new File(path);
                if (!file.exists()) {
                    // 目录创建失败时视为不可写
                    ExternalStorageWritable = file.mkdir();
                    Logger.d("path:%s can't exist! mkdir=%b", path, ExternalStorageWritable);
                }
                else {
                    Logger.d("path:%s exist!", path);
                }
            }
            if (!m_global_sp.contains(KEY_LANLALIX_GLOBAL_FLAG))
            {
                // With no flag in preferences, a successful file load (code 2) makes the file the
                // source; a missing or unparsable file, or no write permission, starts fresh (code
                // 0).
                if (ExternalStorageWritable == false || loadDataFromSdCard(m_global_data, m_globalFilePath) == false)
                    dataInit = 0;
                else
                    dataInit = 2;
            }
            else
            {
                loadDataFromSharedPreferences(m_global_data, m_global_sp);
                dataInit = 1;
            }
        }
        // Trace: flag missing and file loaded gives code 2, so the file's entries are copied into
        // preferences; flag present gives code 1, so preferences overwrite the file.
        if (dataInit == 0)
        {
            m_global_data.put(KEY_LANLALIX_GLOBAL_FLAG, "0");
            saveToSharedPreferences(m_global_data, m_global_sp);
            // 一切从0开始
            if (ExternalStorageWritable) {
                // 写
                saveToSdCard(m_global_data, m_globalFilePath);
            }
        }
        else if (dataInit == 1)
        {
            // 以sharedPreferences数据为准
            if (ExternalStorageWritable)
                saveToSdCard(m_global_data, m_globalFilePath);
        }
        else if (dataInit == 2)
        {
            // 以SdCard为准
            saveToSharedPreferences(m_global_data, m_global_sp);
        }

        // The app store is reconciled the same way, but reads its file only when both read and
        // write permission are granted.
        dataInit = 0;
        if (m_app_sp.contains(KEY_LANLALIX_APP_FLAG)) {
            loadDataFromSharedPreferences(m_app_data, m_app_sp);
            dataInit = 1;
        }
        else if (ExternalStorageWritable && ExternalStorageReadable && loadDataFromSdCard(m_app_data, m_appFilePath)){
            dataInit = 2;
        }

        if (dataInit == 0)
        {
            m_app_data.put(KEY_LANLALIX_APP_FLAG, "0");
            saveToSharedPreferences(m_app_data, m_app_sp);
            // 一切从0开始

            if (ExternalStorageWritable)
                saveToSdCard(m_app_data, m_appFilePath);
        }
        else if (dataInit == 1)
        {
            // 以sharedPreferences为准
            if (ExternalStorageWritable)
                saveToSdCard(m_app_data, m_appFilePath);
        }
        else if (dataInit == 2)
        {
            // 以SdCard为准
            saveToSharedPreferences(m_app_data, m_app_sp);
        }

        m_isInit = true;
    }

    /**
     * Adds or overwrites keys from src and leaves other keys in the preferences as they are; apply
     * writes asynchronously.
     */
    private void saveToSharedPreferences(Map<String, String> src, SharedPreferences dest)
    {
        SharedPreferences.Editor editor = dest.edit();
        for (Map.Entry<String, String> entry : src.entrySet())
        {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private void updateSharedPreferences(String key, String value, SharedPreferences dest)
    {
        SharedPreferences.Editor editor = dest.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores each value through toString, so non-string preference values become text; always
     * reports true.
     */
    private boolean loadDataFromSharedPreferences(Map<String, String> dest, SharedPreferences src)
    {
        Map<String,?> keys = src.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            dest.put(entry.getKey(), entry.getValue().toString());
        }
        return true;
    }

    /**
     * The file holds the whole map as JSON, Base64-encoded with the platform default charset; any
     * write error is printed and dropped.
     */
    private void saveToSdCard(Map<String, String> src, String filePath)
    {
        String strJson = JSON.toJSONString(src);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            out.write(Base64.encode(strJson.getBytes(), Base64.DEFAULT));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the file exists, is read whole, decodes and parses; entries put before
     * a failure stay in dest.
     */
    private boolean loadDataFromSdCard(Map<String, String> dest, String filePath)
    {
        boolean result = false;
        File file = new File(filePath);
        if (file.exists())
        {
            try (RandomAccessFile raf = new RandomAccessFile(file,"r")) {
                // The whole file is buffered at once, its length cast to int.
                byte[] buffer = new byte[(int)raf.length()];
                raf.readFully(buffer);

                String strJson = new String(Base64.decode(buffer, Base64.DEFAULT));
                try {
                    Map Json = JSONObject.parseObject(strJson, Map.class);
                    for (Object o : Json.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        dest.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writable means the media state is mounted and the package holds WRITE_EXTERNAL_STORAGE;
     * either one failing returns false.
     */
    public boolean isExternalStorageWritable(Context context) {
        String state = Environment.getExternalStorageState();
        Logger.d("isExternalStorageWritable 0");
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.d("isExternalStorageWritable 1");
            final PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();
            int permission = packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName);
            Logger.d("isExternalStorageWritable %s %d", packageName, permission);
            if(permission == PackageManager.PERMISSION_GRANTED){
                return true;  //有写权限
            }else {
                return false;  //无写权限
            }
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable(Context context) {
        String state = Environment.getExternalStorageState();
        Logger.d("isExternalStorageReadable 0");
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.d("isExternalStorageWritable 1");
            final PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();
            int permission = packageManager.checkPermission("android.permission.READ_EXTERNAL_STORAGE", packageName);
            Logger.d("isExternalStorageReadable %s %d", packageName, permission);
            if(permission == PackageManager.PERMISSION_GRANTED){
                return true;  //有读权限
            }else {
                return false;  //无读权限
            }
        }
        return false;
    }

    /**
     * Returns null before init as well as for a missing key.
     */
    public String getGlobalData(String key)
    {
        if (m_isInit) {
            return m_global_data.get(key);
        }
        return null;
    }

    /**
     * Preferences are updated on every call; the external file is rewritten in full only when
     * withSave is true and write permission holds at that moment.
     */
    public void setGlobalData(String key, String value, boolean withSave)
    {
        if (m_isInit) {
            m_global_data.put(key, value);
            updateSharedPreferences(key, value, m_global_sp);
            if (withSave && isExternalStorageWritable(m_context))
                saveToSdCard(m_global_data, m_globalFilePath);
        }
    }

    /**
     * Writes the whole global map to the external file, for callers that set values with withSave
     * false.
     */
    public void saveGlobalData() {
        if (m_isInit) {
            if (isExternalStorageWritable(m_context))
                saveToSdCard(m_global_data, m_globalFilePath);
        }
    }

    public String getAppData(String key)
    {
        if (m_isInit)
            return m_app_data.get(key);
        return null;
    }

    public void setAppData(String key, String value, boolean withSave) {
        if (m_isInit) {
            m_app_data.put(key, value);
            updateSharedPreferences(key, value, m_app_sp);
            if (withSave && isExternalStorageWritable(m_context))
                saveToSdCard(m_app_data, m_appFilePath);
        }
    }

    public void saveAppData() {
        if (m_isInit) {
            if (isExternalStorageWritable(m_context))
                saveToSdCard(m_app_data, m_appFilePath);
        }
    }
}
