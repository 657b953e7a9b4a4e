/*
 * Manages a Unity assembly file kept under a data path stored in default shared preferences. It
 * records that path, deletes the file when the app's versionCode has risen since the last recorded
 * run, and otherwise reads the whole file and passes the bytes to native LoadDll. It also provides
 * an install identifier kept in private preferences and mirrored to a file on external storage.
 * Calls into the native methods fail unless a loaded native library has registered them.
 */
package com.lanlalix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class LanlalixLib {
    /**
     * Appended to the stored data path to form the assembly file location.
     */
    private final static String libPath = "/Assembly-CSharp.dll";
    private static final String VERSION_KEY = "VersionCode";
    private static final String DataPath_key = "UnityDataPathKey";
    private static native int TestAdd(int a, int b);

    public static int test() {
        return LanlalixLib.TestAdd(1, 2);
    }

    public static void LoadDllTask(Context ctx, Handler handler) {
        new LoadDllThread(ctx, handler).execute();
    }
    /**
     * commit writes synchronously, so the path is in place for PreLoadDll and StartHook on the
     * next launch.
     */
    public static void initUnityDataPath(Context ctx, String strPath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(DataPath_key, strPath).commit();
    }

    /**
     * Does nothing when no path is stored or the file is absent; otherwise it reads into a buffer
     * sized by available() and hands it to LoadDll, logging any exception.
     */
    public static void PreLoadDll(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String strPath = prefs.getString(DataPath_key,"");
        if(strPath == "")
            return;
        strPath = strPath + libPath;
        Log.d("preload", strPath);
        File dllFile = new File(strPath);
        if(dllFile.exists()) {
            Log.d("file exists:", strPath);
            int size = 0;
            try {
                FileInputStream fis = new FileInputStream(dllFile);
                size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                LoadDll(buffer);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Log.d("file not exists : ", strPath);
    }

    /**
     * CheckFirstRun records the new version as a side effect, so the deletion happens at most once
     * per version increase; if no path is stored, nothing is deleted but the version is still
     * recorded.
     */
    public static void StartHook(Context ctx) {
        if(LanlalixLib.CheckFirstRun(ctx)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String strPath = prefs.getString(DataPath_key,"");
            if(strPath == "")
                return;
            strPath = strPath + libPath;

            File dllFile = new File(strPath);
            LanlalixLib.deleteFile(dllFile);
        }
    }

    /**
     * Directories are emptied recursively before the directory itself is deleted.
     */
    private static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }
            else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++)
                {
                    LanlalixLib.deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    private static native int LoadDll(byte[] data);

    /**
     * A missing key counts as 0: with versionCode 5 and nothing stored, it stores 5 and returns
     * true, and a later call with 5 returns false. A package-lookup failure also returns false.
     */
    public static boolean CheckFirstRun(Context ctx) {
        try {
            int version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int lastVer = prefs.getInt(VERSION_KEY, 0);
            if (version > lastVer) {
                prefs.edit().putInt(VERSION_KEY, version).commit();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private final static String UUID_KEY = "UUID_KEY";
    /**
     * Looks first in preferences, then in the external config file, and otherwise generates
     * "android_" plus a random UUID; any value found or made is saved to preferences. The file is
     * rewritten only for a newly generated id, since rebuild is false whenever preferences or the
     * file supplied it.
     */
    public static String getUUID(Context context) {
        boolean rebuild = false;
        //1.在内存中寻找键值
        String UUID_PREFS = "com.lanlalix.Harbingers.UUID";
        SharedPreferences sharedPreferences = context.getSharedPreferences(UUID_PREFS, Context.MODE_PRIVATE);
        String uuidStr = sharedPreferences.getString(UUID_KEY, "");
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/LanlalixGame";

        if (uuidStr.equals("")) {
            rebuild = true;
            //寻找
            File uuidFile = new File(rootPath
                    + "/config");
            if(uuidFile.exists()) {
                try {
                    RandomAccessFile readFile = new RandomAccessFile(uuidFile, "r");
                    byte []bfile=new byte[(int) readFile.length()];
                    readFile.readFully(bfile);
                    readFile.close();
                    uuidStr = new String(bfile);
                    rebuild = false;
                } catch (Exception e) {
                    rebuild = true;
                    e.printStackTrace();
                }
            }

            if(rebuild) {
                uuidStr = "android_" + UUID.randomUUID().toString();
            }
            sharedPreferences.edit().putString(UUID_KEY, uuidStr).commit();
        }

        if(rebuild) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File filedir = new File(rootPath);
                // If the folder cannot be created, the id is returned without being written to the
                // file and stays only in preferences.
                if(!filedir.exists())
                    if(!filedir.mkdir())
                        return uuidStr;
                //写入文件
                try (FileOutputStream fout = new FileOutputStream(rootPath + "/config"))
                {
                    byte[] bytes = uuidStr.getBytes();
                    fout.write(bytes);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        }

        return uuidStr;
    }
}
