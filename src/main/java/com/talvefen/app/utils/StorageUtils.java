/*
 * Manages the app's storage: finds the external storage root, builds a "Talvefen" folder under it
 * with Crash, Records and Screenshots subfolders, reports their combined size as readable text,
 * and wipes caches. The instance methods read the static appContext, so getInstance(context) must
 * run before clearAllCaches, getCacheSize, createAppDirs or getAppDir. getStoragePath overwrites
 * the static baseDir on every call, and getAppDir calls it each time. Runtime storage permission
 * is checked or requested separately.
 */
package com.talvefen.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvefen.app.db.ParamSetData;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

import org.litepal.crud.DataSupport;

public class StorageUtils {

    /**
     * Overwritten by each getStoragePath call; the value set here holds only until then.
     */
    private static String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Talvefen";
    /**
     * Replaced on every getInstance call, so the instance methods use whichever context was passed
     * last.
     */
    private static Context appContext;

    /**
     * 清空指定目录中文件
     */
    private static void clearDir(String filePath) {
        File dir = new File(filePath);
        deleteFilesIn(dir);
    }

    private static void clearExternalCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesIn(context.getExternalCacheDir());
        }
    }

    private static void clearFilesDir(Context context) {
        deleteFilesIn(context.getFilesDir());
    }

    private static void clearCacheDir(Context context) {
        deleteFilesIn(context.getCacheDir());
    }

    private static void resetParamSetData() {
        // Seeds one new default row only when rows were actually deleted and the table is now
        // empty; a table that was already empty stays empty.
        if (DataSupport.deleteAll(ParamSetData.class)>0){
            if(DataSupport.findAll(ParamSetData.class).size() == 0){
                ParamSetData item = new ParamSetData();
                item.save();
            }
        }
    }

    /**
     * Removes only the direct entries of a directory; a subdirectory that still holds files stays,
     * because File.delete does not remove a non-empty directory. The directory itself is kept.
     */
    private static void deleteFilesIn(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static String getTotalSizeText(File cacheIn, File filesIn, File storageIn) throws Exception {
        long size = 0l;
        if (cacheIn != null) {
            size += getDirSize(cacheIn);
        }
        if (filesIn != null) {
            size += getDirSize(filesIn);
        }
        if (storageIn != null) {
            size += getDirSize(storageIn);
        }
        return formatSize(size);
    }

    /**
     * Recurses into subdirectories and adds up file lengths. Any failure, such as listFiles
     * returning null, is caught, and the sum gathered so far is returned.
     */
    private static long getDirSize(File dir) throws Exception {
        long size = 0;
        try {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getDirSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            // 如果Cache文件夹为空或者处理文件出错了的话，捕获出现的NULL错误
        }
        return size;
    }

    /**
     * Each unit step divides by 1024; for example, 1536 bytes gives kiloByte 1.5, which is not
     * below 1, and megaByte about 0.0015, so the result is "1.50 K". Under 1024 bytes, 500 gives
     * "500.00 Byte".
     */
    private static String formatSize(double size) {
        double kiloByte = size / 1024;
        DecimalFormat fnum = new DecimalFormat("0.00");
        String msg = fnum.format(size);
        if (kiloByte < 1) {
            return msg + " Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal value = new BigDecimal(Double.toString(kiloByte));
            return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " K";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal value = new BigDecimal(Double.toString(megaByte));
            return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " M";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal value = new BigDecimal(Double.toString(gigaByte));
            return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " G";
        }
        BigDecimal value = new BigDecimal(teraBytes);
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " T";
    }

    private static StorageUtils instance;

    /**
     * The context is stored even when the singleton already exists.
     */
    public static StorageUtils getInstance(Context context) {
        appContext = context;
        if (null == instance) {
            instance = new StorageUtils();
        }
        return instance;
    }

    /**
     * 获取外部存储根目录，如SD卡根目录
     *
     * @param context 上下文
     * @return 外部存储根目录
     */
    public static String getStoragePath(Context context) {
        baseDir = "";
        // 获取SdCard状态
        String state = Environment.getExternalStorageState();
        // 判断SdCard是否存在并且是可用的
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File sdDir = null;
                sdDir = context.getExternalFilesDir(null);
                // Walks up from the app's external files folder until the path no longer contains
                // "/Android". For example, /storage/emulated/0/Android/data/pkg/files rises
                // through pkg, data and Android to /storage/emulated/0.
                while (true) {
                    sdDir = sdDir.getParentFile();
                    if (!sdDir.getAbsolutePath().contains("/Android")) {
                        break;
                    }
                }
                baseDir = sdDir.getAbsolutePath();

            } else {
                baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            // Without mounted external storage, the system root directory is used as the base
            // instead.
            baseDir = Environment.getRootDirectory().toString();
        }
        return baseDir;
    }

    /**
     * 确保目录存在，如不存在是创建
     *
     * @param dir 目录对象
     * @return 是否创建了目录
     */
    private static boolean ensureDir(File dir) {
        // Returns true only when the directory was missing and has now been created; an existing
        // directory gives false.
        if (!dir.exists() && dir.mkdirs()) {
            String.format(Locale.getDefault(), "%s目录创建成功", dir.getName());
            return true;
        }
        return false;
    }

    /**
     * 检查有没有读写内存卡的权限，没有时申请
     *
     * @param context context
     */
    public static boolean requestStoragePermission(Context context) {
        boolean permissionGranted = false;
        try {
            int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if ((writePermission == PackageManager.PERMISSION_GRANTED) && (readPermission == PackageManager.PERMISSION_GRANTED)) {
                return true;
            }
        } catch (Exception e) {
            // An exception while checking is treated as permission granted.
            return true;
        }
        try {
            // Request code 1; the user's answer arrives later in the Activity's permission
            // callback, so this call still returns false. The context must be an Activity, or the
            // cast fails and the error is swallowed.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } catch (Exception e) {
        }
        return permissionGranted;
    }

    public void clearAllCaches() {
        clearCacheDir(appContext);
        clearExternalCache(appContext);
        resetParamSetData();
        clearFilesDir(appContext);
        // Only files directly inside these three app folders are removed; the folders themselves
        // remain.
        String[] dirs = {getAppDir() + "/Crash", getAppDir() + "/Records", getAppDir() + "/Screenshots"};
        for (String filePath : dirs) {
            clearDir(filePath);
        }
    }

    /**
     * 删除单个文件
     *
     * @param fileAbsPath 要删除的文件的绝对路径
     * @return 单个文件删除成功，返回true，否则返回false
     */
    public boolean deleteFile(String fileAbsPath) {
        File file = new File(fileAbsPath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + fileAbsPath + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + fileAbsPath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + fileAbsPath + "不存在！");
            return false;
        }
    }

    /**
     * 按指定绝对路径文件名重命名
     *
     * @param originalFilePath ：原来文件的绝对路径
     * @param newFilePath      ：新字符串文件的绝对路径
     */
    public boolean renameFile(String originalFilePath, String newFilePath) {
        File originalFile = new File(originalFilePath);
        File newFile = new File(newFilePath);
        // Identical paths return false without touching the file system.
        if (originalFilePath.equals(newFilePath)) {
            System.out.println("文件名相同，不需要改变，失败！");
            return false;
        } else if (originalFile.renameTo(newFile)) {
            System.out.println("重命名成功！");
            return true;
        } else {
            System.out.println("文件名相同，不需要改变，失败！");
            return false;
        }
    }


    /**
     * 创建软件的所有目录
     *
     */
    public void createAppDirs() {

        // Existing folders are left untouched; ensureDir creates only missing ones, including
        // missing parents.
        String[] dirs = {getAppDir() + "/Crash", getAppDir() + "/Records", getAppDir() + "/Screenshots"};
        // 目录数组
        File dir = null;
        for (String path : dirs) {
            dir = new File(path);
            // 创建文件夹
            ensureDir(dir);
        }
    }

    /**
     *
     * @return String Cache Size
     */
    public String getCacheSize(){
        // Returned unchanged if the size calculation throws.
        String totalSizeText = "0.0 Byte";
        /* 外部存储目录 */
        File cacheOut = appContext.getExternalCacheDir();
        /* 外部存储目录 */
        File filesOut = appContext.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        /* 外部存储目录 */
        File storageOut = new File(getAppDir());

        // Adds the external cache folder, the external Alarms files folder and the app folder; a
        // null folder is skipped.
        try {
            totalSizeText = getTotalSizeText(cacheOut, filesOut, storageOut);
        } catch (Exception e){ }
        return totalSizeText;
    }

    /**
     * Calls getStoragePath each time, so the result follows the current storage state and resets
     * baseDir.
     */
    public String getAppDir(){
        return StorageUtils.getStoragePath(appContext)  + File.separator + "Talvefen";
    }
}
