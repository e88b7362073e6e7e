/*
 * Static helpers for the resource update flow: reading assets or files, rewriting the manifest,
 * copying and deleting files, JSON access, version parsing, and device information. Paths that
 * contain Constant.PreloadPath are treated as files on disk and all others as assets, and both
 * readAssetOrFile and isFileExistCfg depend on that rule. The JSON getters wrap org.json calls,
 * print any exception and return null or 0 instead of throwing. The file writers call createFile
 * first so that parent directories exist.
 */
package com.lanrenia.sgldzgp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanrenia.sgldzgp.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

    /**
     * No instances, because every member is static.
     */
    private AppUtils() {
    }

    // 读取文本：路径在PreloadPath下时读文件，否则读assets
    public static String readAssetOrFile(Context context, String path) {
        String result = null;
        InputStream in = null;
        try {
            // The path is read from assets unless it contains PreloadPath anywhere. For example,
            // "android.html" opens from assets, while PreloadPath + "android.html" opens from
            // disk.
            if (path.lastIndexOf(Constant.PreloadPath) == -1) {
                in = context.getResources().getAssets().open(path);
            } else {
                in = new FileInputStream(path);
            }
            // The buffer is sized from available() and filled by a single read. The bytes are
            // decoded with the platform default charset.
            byte[] buff = new byte[in.available()];
            in.read(buff);
            result = new String(buff);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when opening or reading throws.
        return result;
    }

    //更新固定文件json
    public static void copyManifestFile(String src, String desPath) {
        // Parses src as JSON and rewrites desPath as a new object that holds only the "initial"
        // and "game" arrays, with "./" put in front of each entry. For example, initial
        // ["a.js","b.js"] is written as "./a.js", and "./b.js". Any other keys in the source are
        // dropped.
        File f1 = new File(src);
        File f2 = new File(desPath);
        if (!f2.exists()) {
            // 如果文件不存，创建文件
            AppUtils.createFile(desPath);
        }
        try {
            InputStream in = new FileInputStream(f1);
            byte[] buff = new byte[in.available()];
            in.read(buff);
            String manifest = new String(buff);
            JSONObject jsonMa = AppUtils.getJsonByStr(manifest);//实例化manifes
            // getJsonArrayData catches any exception, including one caused by a null jsonMa after
            // a parse failure, and returns null. Malformed JSON therefore reaches the early return
            // below.
            JSONArray jInitial = AppUtils.getJsonArrayData("initial", jsonMa);
            JSONArray jArr = AppUtils.getJsonArrayData("game", jsonMa);
            // A source that is not a manifest with both lists writes nothing, so an earlier copy stays.
            if (jInitial == null || jArr == null) {
                in.close();
                return;
            }
            String updateManifest = "";
            String gameUpdates = "";
            String initialUpdates = "";
            for (int i = 0; i < jInitial.length(); i++) {
                try {
                    // Only the last entry leaves out the trailing comma, which keeps the written
                    // list valid JSON.
                    if (i == jInitial.length() - 1) {
                        initialUpdates += ("\"./" + jInitial.get(i).toString() + "\"\n");
                    } else {
                        initialUpdates += ("\"./" + jInitial.get(i).toString() + "\",\n");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int j = 0; j < jArr.length(); j++) {
                try {
                    if (j == jArr.length() - 1) {
                        gameUpdates += ("\"./" + jArr.get(j).toString() + "\"\n");
                    } else {
                        gameUpdates += ("\"./" + jArr.get(j).toString() + "\",\n");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            updateManifest = "{\n\"initial\": \n[\n" + initialUpdates + "], \n\"game\":\n [\n" + gameUpdates + "]\n}";
            // A FileWriter without append truncates desPath before writing.
            FileWriter writer = new FileWriter(desPath);
            writer.write(updateManifest);
            in.close();
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //拷贝本地文件余更新文件
    public static void copyFile(String fromFile, String toFile) {
        // Copies raw bytes in 1 KB chunks and truncates the destination first. If the source is
        // missing, the error is printed, and the destination may already exist as an empty file.
        File f1 = new File(fromFile);
        File f2 = new File(toFile);
        if (!f2.exists()) {
            // 如果文件不存，创建文件
            AppUtils.createFile(toFile);
        }
        try {
            InputStream in = new FileInputStream(f1);
            OutputStream out = new FileOutputStream(f2);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the text is not a JSON object. The other getters turn that null into their
     * own fallback.
     */
    public static JSONObject getJsonByStr(String str) {
        JSONObject jsonOBJ = null;
        try {
            jsonOBJ = new JSONObject(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonOBJ;
    }

    /**
     * Returns 0 for a missing or non-integer key, which callers cannot tell apart from a stored 0.
     */
    public static int getJsonIntData(String key, JSONObject jsonObj) {
        int result = 0;
        try {
            result = jsonObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object getJsonObjData(String key, JSONObject jsonObj) {
        Object result = null;
        try {
            result = jsonObj.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getJsonStringData(String key, JSONObject jsonObj) {
        String result = null;
        try {
            result = jsonObj.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null data writes nothing and returns null. Otherwise the file is created with its parents
     * and then overwritten. Unlike the other writers, this one passes IO errors on to the caller.
     */
    public static File saveFile(String sdPath, byte[] resdata) throws Exception {
        File file = null;
        if (resdata != null) {
            createFile(sdPath);
            file = new File(sdPath);
            FileOutputStream output = new FileOutputStream(file);
            output.write(resdata, 0, resdata.length);
            output.flush();
            output.close();
        }
        return file;
    }

    /**
     * Charset used only by readFile.
     */
    private static String codeName = "utf-8";

    static public String readFile(File file) {
        String data = null;
        // The buffer is sized from file.length(). A missing file has length 0, so it decodes to an
        // empty string.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            data = new String(buffer, codeName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONArray getJsonArrayData(String key, JSONObject jsonObj) {
        JSONArray result = null;
        try {
            result = jsonObj.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static JSONObject getJSONObjectInArray(int index, JSONArray arr) {
        JSONObject result = null;
        try {
            result = arr.getJSONObject(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void mkdirs(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * createNewFile leaves an existing file untouched, so calling this before a write does not
     * clear the file. The writer that follows does the truncating.
     */
    public static void createFile(String path) {
        File f = new File(path);
        try {
            //在创建文件的时候，若目录目录没有存在，则抛出异常，原本创建的文件就创建失败了，所以在这里做下判断
            File father = f.getParentFile();
            if (!father.exists()) {
                father.mkdirs();
            }
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the whole file with the string, creating the file and its parents first if
     * needed.
     */
    public static void writerFile(String string, String LoadingPath) {
        if (!fileIsExists(LoadingPath)) {
            AppUtils.createFile(LoadingPath);
        }
        try {
            FileWriter fstream = new FileWriter(LoadingPath, false); //true tells to append data. false overwrites file
            fstream.write(string);
            fstream.flush();
            fstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the ASCII digits '0' to '9', joins them and parses the result. For example,
     * "1.2.3" gives 123, "v10" gives 10, and null, empty or digit-free input gives 0. A digit
     * string beyond int range makes parseInt throw, and nothing here catches that.
     */
    public static int getVerNumCfg(String strSrc) {
        int iRet = 0;
        if (strSrc != null && strSrc.length() > 0) {
            String numbers = "";
            char tempChar;
            for (int i = 0; i < strSrc.length(); i++) {
                tempChar = strSrc.charAt(i);
                if (((tempChar >= 48) && (tempChar <= 57))) {
                    numbers += strSrc.charAt(i);
                }
            }
            numbers = numbers.trim();
            if (numbers.length() > 0) {
                iRet = Integer.parseInt(numbers);
            }

        }
        return iRet;
    }

    /**
     * Splits the path at the last slash, lists that directory under "game/" in assets and looks
     * for the file name there. For example, "js/main.js" searches "game/js" for "main.js". The
     * name is trimmed, but the listed names are not.
     */
    public static boolean bAssetsFile(Context context, String strSrc) {
        // 查找用的都是相对路径
        // A name without a slash is looked up in "game/" itself.
        int nLastEnd = strSrc.lastIndexOf("/");
        // With no slash, nLastEnd is -1, so the directory part is empty and "game/" itself is
        // listed.
        String strSub = strSrc.substring(0, Math.max(nLastEnd, 0));
        String strGAME = "game/";
        strSub = strGAME + strSub;//路径设置
        String strSrcLast = strSrc.substring(nLastEnd + 1);

        AssetManager am = context.getAssets();
        try {
            String[] names = am.list(strSub);
            for (int i = 0; i < names.length; i++) {

                if (names[i].equals(strSrcLast.trim())) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Mode 0 checks disk only for paths under PreloadPath and then falls back to assets. Mode 1
     * checks assets only, mode 2 checks disk only, and any other mode gives false. The switch
     * unboxes nfileLocat, so null throws.
     */
    public static boolean isFileExistCfg(Context context, String strSrc, Integer nfileLocat) {
        boolean bRet = false;
        if (strSrc == null || strSrc.length() == 0) {
            return bRet;
        }
        switch (nfileLocat) {
            case 0:  // all
                if (strSrc.lastIndexOf(Constant.PreloadPath) != -1) {
                    bRet = fileIsExists(strSrc);
                }
                if (!bRet) {
                    bRet = bAssetsFile(context, strSrc);
                }
                break;
            case 1: // 只assets
                bRet = bAssetsFile(context, strSrc);
                break;
            case 2: // 只data
                bRet = fileIsExists(strSrc);
                break;
            default:
                break;
        }
        return bRet;
    }
    /**
     * Deletes the directory tree at the given path, and does nothing if the path is not an
     * existing directory.
     */
    public static void deleteDir(String path){
        File file = new File(path);
        deleteDirWithFile(file);
    }

    // 递归删除目录下的所有文件及子目录下所有文件
    public static void deleteDirWithFile(File dir) {
        // Returns without doing anything for null, a missing path or a plain file, so a file path
        // is never deleted here.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWithFile(file); // 递规的方式删除文件夹
        }
        // The directory itself is deleted last, because File.delete fails on a directory that
        // still has entries.
        dir.delete();// 删除目录本身
    }
    /*
     * 返回当前程序版本信息
      */

    public static int getAPKVersion(Context ctxt) {

        // Returns 0 if the package lookup fails.
        int verCode = 0;
        try {
            verCode = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * @Description 返回当前程序版本信息名称
     */

    public static String getAPKVersionName(Context ctxt) {
        // Returns an empty string if the package lookup fails.
        String verName = "";
        try {
            verName = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * 获取MAC
     */


    public static String getMAC(Context context) {

        // Asks WifiManager first, and falls back to the network interface only when the result is
        // exactly that literal. The "0" fallback from getMacOld is returned as it is.
        String macAddress = getMacOld(context);
        if (macAddress.equals("02:00:00:00:00:00")) {
            macAddress = getMacAddr();
        }
        return macAddress;
    }

    public static String getMacOld(Context context) {

        String DefaultMacAddress = "0";
        String macAddress = DefaultMacAddress;
        // The do/while(false) is a block that can be left with break. A null context, service or
        // connection info leaves the default "0".
        do {
            if (context == null) {
                break;
            }
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null) {
                break;
            }
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo == null) {
                break;
            }
            macAddress = wifiInfo.getMacAddress();
        } while (false);
        if ((macAddress == null) || macAddress.equals("")) {
            return DefaultMacAddress;
        } else {
            return macAddress;
        }
    }

    /**
     * Looks only at the interface named wlan0, compared without regard to case. Each byte becomes
     * two uppercase hex digits, joined with colons, so the bytes 0x0A and 0x1B give "0A:1B".
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface with no hardware address gives an empty string, not the
                // fallback literal.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    // Drops the colon left after the last byte.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when there is no wlan0 or when enumeration throws, and getMAC checks for this
        // exact value.
        return "02:00:00:00:00:00";
    }

    /**
     * 获取IMEI
     */
    public static String getIMEI(Context context) {

        String DefaultIMEIAdress = "0";
        String IMEIadress = DefaultIMEIAdress;
        // Same breakable block as in getMacOld: a null context or service, or a null or empty
        // device id, gives "0".
        do {
            if (context == null) {
                break;
            }
            TelephonyManager _telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (_telephonyManager == null) {
                break;
            }
            IMEIadress = _telephonyManager.getDeviceId();
        } while (false);
        if ((IMEIadress == null) || IMEIadress.equals("")) {
            return DefaultIMEIAdress;
        } else {
            return IMEIadress;
        }
    }


    /**
     * 计算文件的MD5值
     */
    public static String getFileMD5(File file) {


        // A missing path or a directory gives null before any hashing starts.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[8192];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is hashed in 8 KB chunks, so it is never held in memory all at once.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Padded to 32 hex characters, since a positive BigInteger prints without leading zeros.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns null when the digest or the read throws.
        return null;
    }

}
