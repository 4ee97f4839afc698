/*
 * Stores Java-serialized objects as files in the app-private directory BT_SDK_CONFIGS, which
 * Context.getDir returns, and reads or deletes them by file name. loadObject, saveObject and
 * clearCache all build their path from getConfigDir, which yields null unless that directory
 * exists, so callers check isConfigDirReady before saving. I/O and deserialization errors are
 * printed and swallowed: loading then returns null, and saving just ends without a result.
 */
package com.cylalix.bluetooth.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ConfigStorage {

    /**
     * Returns null for an empty name, a missing file or any read or class-lookup failure;
     * otherwise returns the deserialized object, which the caller must cast back to its stored
     * type.
     */
    public static Object loadObject(Context context, String fileName) {
        Object model = null;
        if (!fileName.equals("")) {
            File file = new File(getConfigDir(context) + "/" + fileName);
            if (file.exists()) {
                System.out.println("发现本地配置");
                ObjectInputStream oin = null;
                FileInputStream fin = null;

                try {
                    fin = new FileInputStream(file);
                    oin = new ObjectInputStream(fin);
                    Object readObject = oin.readObject();
                    model = readObject;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the object stream also closes the FileInputStream it wraps, so fin
                    // is closed on its own only when building the ObjectInputStream failed, for
                    // example on a truncated stream header.
                    if (oin != null) {
                        try {
                            oin.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    } else if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                }
            } else {
                System.out.println("本地配置文件不存在");
            }
        }
        return model;
    }

    public static void saveObject(Context context, Object object, String fileName) {
        // Nothing is written for a null object or an empty name; an object that is not
        // Serializable makes writeObject throw, and that exception is only printed.
        if ((object != null) && (!fileName.equals(""))) {
            File file = new File(getConfigDir(context) + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
            ObjectOutputStream out = null;
            try {
                file.createNewFile();
                out = new ObjectOutputStream(new FileOutputStream(file));
                out.writeObject(object);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static boolean isConfigDirReady(Context context) {
        File cacheDir = context.getDir("BT_SDK_CONFIGS", 0);
        if ((cacheDir != null) && (cacheDir.exists()) && (cacheDir.isDirectory())) {
            return true;
        }
        return false;
    }

    private static String getConfigDir(Context context) {
        String cacheDirPath = null;

        File cacheDir = context.getDir("BT_SDK_CONFIGS", 0);
        if ((cacheDir != null) && (cacheDir.exists()) && (cacheDir.isDirectory())) {
            cacheDirPath = cacheDir.getPath();
        }
        return cacheDirPath;
    }

    /**
     * Unlike load and save, this method accepts a null name; a missing file is a no-op.
     */
    public static void clearCache(Context context, String fileName) {
        if ((fileName != null) && (!fileName.equals(""))) {
            File file = new File(getConfigDir(context) + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
