/*
 * Keeps the scanword game's SQLite database on external storage and the files around it. The
 * constructor opens the database, first copying bundled bin files and, on first run, the bundled
 * database from assets, and then migrates the schema step by step in checkUpdates. Puzzles arrive
 * as zip or bin files in the bin directory: loadBinData unpacks archives with processZip, parses
 * each bin with readScanFromFile into sword and sdata rows, moves images into per-grid folders and
 * empties the directory. Network calls go through postLocation, which rotates the shared
 * mDownloadURL between servers on failure. Static cipher caches and the byte counter are shared by
 * every caller.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.dorvifen.R;
import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The static members work without an instance. Instance methods use myDB, which the constructor
 * sets from open and which stays null when opening fails.
 */
public class DBUtil {

    /**
     * Read once at class load. mBasePath begins with a slash, so paths built with or without
     * File.separator between the two point at the same directory.
     */
    public static String mRootPath = Environment.getExternalStorageDirectory().toString();
    public static String mBasePath = "/Android/data/com.android.obnevo.scanwords/";
    public static String mBinPath = mBasePath + "bin/";
    /**
     * Mutable: postLocation moves it to the next server after a failed request, and later calls
     * start from there. It ends with a query separator so that parameters can be appended to it
     * directly.
     */
    public static String mDownloadURL = "http://www.mirror-one.example/scanwords.aspx?";

    /**
     * One shared generator, used by generateNonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Running total of file bytes saved by downloadFile plus the response-body characters counted
     * by postLocation; traffic formats it for display.
     */
    public static long totalDownloaded = 0;

    /**
     * Caches one initialised cipher per key string. Encrypt and decrypt each have their own map,
     * because a cipher is fixed to one mode at init.
     */
    static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
    static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();

    /**
     * Schema version read from the parameters table. checkUpdates raises it one step at a time, up
     * to 18.
     */
    public int dbVersion;
    /**
     * Full path of the opened database file, set by open.
     */
    protected static String mDbPath;
    SQLiteDatabase myDB;
    private Context mContext;

    /**
     * Memoised result of androidKey, built on the first call.
     */
    static String preparedKey = null;


    /**
     * Opens s_word.sqlite, then runs the migrations. An exception from checkUpdates is printed and
     * swallowed, so the object can end up with a partly migrated database.
     */
    public DBUtil(Context appCtx) {
        mContext = appCtx;
        myDB = open("s_word.sqlite");
        try {
            checkUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins dir and _location and creates that directory with its parents when it is not already a
     * directory. processZip uses it for directory entries. The result of mkdirs is ignored.
     */
    public static void _dirChecker(String dir, String _location) {
        String location = dir;
        location += _location;
        File f = new File(location);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Pads Game.OLD_ANDROID_ID to at least 32 characters by repeating its first character. For
     * example, a 16-character id starting with "a" gets sixteen more "a"s. Longer ids are kept
     * whole. The id must not be empty, since substring(0, 1) needs one character.
     */
    public static String androidKey() {
        if (preparedKey != null)
            return preparedKey;
        String result = Game.OLD_ANDROID_ID;
        while (result.length() < 32) {
            result += result.substring(0, 1);
        }
        preparedKey = result;
        return preparedKey;
    }

    /**
     * Copies every asset under "bins" into the bin directory, overwriting files of the same name.
     * open calls this before opening the database, so bundled puzzles are placed again at each
     * start and later parsed by loadBinData.
     */
    private void copyBins() throws IOException {
        File f = new File(mRootPath + File.separator + mBinPath);
        if (f != null) {
            if (!f.exists())
                f.mkdirs();
            AssetManager asm = mContext.getAssets();
            // The names returned are relative to "bins", which is why the folder prefix is added
            // when opening each asset.
            String[] binFiles = asm.list("bins");

            for (String binFile : binFiles) {
                InputStream inFile = asm.open("bins/" + binFile);
                // No separator is inserted here. It still lands in the bin directory because
                // mBinPath starts with a slash.
                OutputStream out = new FileOutputStream(mRootPath + mBinPath + binFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inFile.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                inFile.close();
            }
        }
    }

    /**
     * Copies the named asset byte for byte to outFileName. open calls it only when the database
     * file does not exist yet, so the first run starts from the bundled database.
     */
    private void copyDataBase(String DATABASE_NAME, String outFileName) throws IOException {
        //Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME);

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Uses the same fixed default key as encrypt(String), so a value from encrypt(v) comes back
     * through decrypt(v).
     */
    public static String decrypt(String v) {
        return decrypt(v, "PLACEHOLDER_KEY_32_BYTES_LONG___");
    }

    /**
     * Base64-decodes v and decrypts it with AES/CBC through the BC provider. The key string's
     * windows-1251 bytes form the AES key, and the IV is Game.IV. The cipher for a key is built on
     * first use and cached in htDecryptKeys. Any failure, such as bad Base64, a wrong key or bad
     * padding, is printed and gives null.
     */
    public static String decrypt(String v, String key) {
        try {
            Cipher ecrCipher = htDecryptKeys.get(key);
            if (ecrCipher == null) {
                ecrCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                // Create key and cipher
                Key aesKey = new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
                // Decrypt cipher
                ecrCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(Game.IV));
                htDecryptKeys.put(key, ecrCipher);
            }
            byte[] bb = Base64.decode(v);
            byte[] utf8 = ecrCipher.doFinal(bb);
            // Decoded with the platform default charset (UTF-8 on Android), which matches
            // v.getBytes() in encrypt, so the text survives a round trip.
            String decryptedString = new String(utf8);
            return decryptedString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches fileURL with a GET request into the bin directory under filename, updating
     * ToolWait's progress. It returns true only when at least one byte was written, and false when
     * offline or on any exception. It needs Game.mDB and Game.mScanUI to be set before it is
     * called.
     */
    public static boolean downloadFile(String fileURL, String filename) {
        try {
            if (!Game.mDB.isOnline())
                return false;
            Game.mScanUI.showInetIcon(true);

            String file = mRootPath + File.separator + mBinPath + filename;
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // A 10-second connect timeout limits how long the call waits to reach the server.
            c.setConnectTimeout(10000);
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            FileOutputStream f = new FileOutputStream(file);
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            int total = 0;
            // getContentLength gives -1 when the server sends no length; the percentage below is
            // then negative.
            int all = c.getContentLength();
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
                total += len1;
                // Rounded percent. For example, 512 bytes of 2048 gives 512/2048*100 + 0.5 = 25.5,
                // cast to 25.
                int proc = (int) ((float) total / all * 100.0f + 0.5f);
                ToolWait.setPercent(proc, Game.r.getString(R.string.downloading));
            }
            // The traffic counter grows only on this success path.
            totalDownloaded += total;
            f.close();
            Game.mScanUI.showInetIcon(false);
            // An empty response still leaves an empty file behind but reports failure.
            return total > 0;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any caught exception; the icon is hidden before returning false.
        Game.mScanUI.showInetIcon(false);
        return false;
    }

    /**
     * Uses the same fixed default key as decrypt(String) and getKey.
     */
    public static String encrypt(String v) {
        return encrypt(v, "PLACEHOLDER_KEY_32_BYTES_LONG___");
    }

    /**
     * Encrypts the platform-default bytes of v with AES/CBC and returns Base64 text, or null on
     * failure. The key and IV are fixed per key string, so the same input and key always give the
     * same output. The cipher is cached in htEncryptKeys; doFinal returns it to its initialised
     * state, which makes reuse give the same result.
     */
    public static String encrypt(String v, String key) {
        try {
            Cipher ecrCipher = htEncryptKeys.get(key);
            if (ecrCipher == null) {
                ecrCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                // Create key and cipher
                Key aesKey = new SecretKeySpec(key.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
                // Encrypt cipher
                ecrCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(Game.IV));
                htEncryptKeys.put(key, ecrCipher);
            }

            byte[] cleartext = v.getBytes();
            byte[] ciphertext = ecrCipher.doFinal(cleartext);
            return Base64.encodeBytes(ciphertext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies in to out, replacing out's contents. readScanFromFile uses it to move images out of
     * the bin directory.
     */
    public static void fileCopy(String in, String out) throws IOException {
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[1024];
        int i = 0;
        while ((i = fis.read(buf)) > 0) {
            fos.write(buf, 0, i);
        }
        fos.flush();
        fos.close();
        fis.close();
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, and a separator is appended to
     * the base. For example, base /x/img rejects /x/img2/a and /x/img/../b but accepts /x/img/a.
     * The base path itself is rejected because it lacks the trailing separator.
     */
    private static boolean isInside(File base, String path) throws IOException {
        String baseCanonical = base.getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(baseCanonical);
    }

    /**
     * readInt reads big-endian, so swapping the bytes gives the little-endian value stored in bin
     * files. For example, bytes 01 00 00 00 read as 0x01000000 and flip to 1.
     */
    private static int flipInt(int value) {
        // reverse the byte order of the value
        return ((value & 0xff) << 24)
                | (((value >>> 8) & 0xff) << 16)
                | (((value >>> 16) & 0xff) << 8)
                | ((value >>> 24) & 0xff);
    }

    /**
     * Any long value, negative included, from the shared SecureRandom.
     */
    public static long generateNonce() {
        return RANDOM.nextLong();
    }

    /**
     * Returns the charset parameter of the first Content-Type element. For example, "text/html;
     * charset=utf-8" gives "utf-8". It returns null when there is no Content-Type header, no
     * element or no charset, and throws for a null entity.
     */
    public static String getContentCharSet(final HttpEntity entity)
            throws ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;

        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Posts the fixed parameters to the info endpoint and returns the trimmed body. It returns ""
     * when offline, on a non-200 reply (null), on an empty body or on an exception. Because this
     * URL matches none of postLocation's rotation prefixes, a thrown request makes postLocation
     * retry the same parameters at mDownloadURL.
     */
    public static String getInfoString() {
        String info = null;
        try {
            info = postLocation(new String[]{"e", "v", "g", "l"}, new String[]{"i", "" + Game.Version, "70", Game.lang}, "http://www.puzzle-host.example/wpuzzle.aspx?");
            if (info != null)
                if (info.length() > 0)
                    return info.trim();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Joins the string form of each element, each followed by ";", and encrypts the result with
     * the default key. For example, {"f", 12} becomes "f;12;" before encryption, and a null
     * element contributes "null;".
     */
    public static String getKey(Object[] params) {
        String request = "";
        for (Object these : params) {
            request += these + ";";
        }
        return encrypt(request);
    }

    /**
     * Same as the Object[] variant, for a String array.
     */
    public static String getKey(String[] params) {
        String request = "";
        for (String these : params) {
            request += these + ";";
        }
        return encrypt(request);
    }

    /**
     * Reads the whole entity into a String. It uses the charset from the Content-Type header, or
     * ISO-8859-1 when none is given. A missing content stream gives "". A declared length above
     * Integer.MAX_VALUE is refused, while an unknown length (-1) is read anyway. Closing the
     * reader in finally also closes the entity stream.
     */
    public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharSet(entity);
        if (charset == null) {
            charset = "ISO-8859-1";
        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds. For example, 90061000 ms is 1 day
     * (86400000) plus 3661000, which is 1 hour, 1 minute and 1 second, giving "1д 1ч 1м 1с". Once
     * a higher unit is non-zero, the lower ones are printed even when zero: 3600000 gives "1ч 0м
     * 0с". Values under 1000 ms give "".
     */
    public static String getTimeString(long time) {
        int days = (int) (time / (24 * 60 * 60 * 1000));
        int hours = (int) ((time % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
        int minutes = (int) ((time % (60 * 60 * 1000)) / (60 * 1000));
        // Seconds come from the remainder within the current minute. For example, 61000 % 60000 =
        // 1000, which is 1 second.
        int seconds = (int) (((time % (60 * 60 * 1000)) % (60 * 1000)) / 1000);
        String rr = "";
        if (days > 0) {
            // The branches of this switch, and of the next one, append the same text, so the day
            // count changes nothing beyond the number printed.
            switch (days) {
                case 1:
                case 21:
                    rr = days + "д ";
                    break;
                case 2:
                case 3:
                case 4:
                case 22:
                case 23:
                case 24:
                    rr = days + "д ";
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                default:
                    rr = days + "д ";
            }
        }
        if (hours > 0 || days > 0) {
            switch (days) {
                case 1:
                case 21:
                    rr += hours + "ч ";
                    break;
                case 2:
                case 3:
                case 4:
                case 22:
                case 23:
                case 24:
                    rr += hours + "ч ";
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                default:
                    rr += hours + "ч ";
            }
        }
        if (minutes > 0 || hours > 0 || days > 0)
            rr += minutes + "м ";
        if (seconds > 0 || minutes > 0 || hours > 0 || days > 0)
            rr += seconds + "с";
        return rr;
    }

    /**
     * Returns true for mounted storage. Read-only storage counts only when requireWriteAccess is
     * false.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Reports an exception with no extra text.
     */
    public static void postError(Exception e) {
        postError(e, null);
    }

    /**
     * Builds a report from err, then the exception's message (or toString when it has none), then
     * only those stack frames whose text contains "scanword", each ending in CRLF. e may be null,
     * as open does when it passes only a message. The report is logged and, when a Game instance
     * exists, handed to Game.sendErrorTrackEvent on the UI thread.
     */
    public static void postError(final Throwable e, String err) {
        String errStr = "";
        if (err != null) {
            errStr += err + "\r\n";
        }
        if (e != null) {
            String message = e.getMessage();
            if (message != null) {
                errStr += e.getMessage() + "\r\n";
            } else {
                errStr += e.toString() + "\r\n";
            }
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement sst : stackTrace) {
                String sst_str = sst.toString() + "\r\n";
                if (sst_str.contains("scanword")) {
                    errStr += sst_str;
                }
            }
        }
        // A final copy is needed so the anonymous Runnable can capture the finished text.
        final String logText = errStr;
        if (e != null)
            Log.e(Game.TAG, errStr, e);
        else
            Log.e(Game.TAG, errStr);
        Game game = Game.Instance;
        if (game != null) {
            game.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.sendErrorTrackEvent(logText, e);
                }
            });
        }
    }

    /**
     * Sends to the current server in mDownloadURL.
     */
    public static String postLocation(String[] params, String[] values) {
        return postLocation(params, values, mDownloadURL);
    }

    /**
     * Appends each param=value pair, URL-encoded as UTF-8 and followed by "&", to the URL and
     * sends an empty POST with 7-second connect and read timeouts. For example, {"r","k"} with
     * {"f","x y"} adds "r=f&k=x+y&". Pairs with a null or empty value are left out, and values
     * must be at least as long as params. It returns the body on status 200, null on another
     * status, and "" when offline.
     */
    public static String postLocation(String[] params, String[] values, String url) {
        String result = "";
        try {
            if (!Game.mDB.isOnline())
                return result;
            if (Game.mScanUI != null)
                Game.mScanUI.showInetIcon(true);
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParameters = httpClient.getParams();
            int timeoutConnection = 7000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 7000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            int i = 0;
            // url is the parameter itself, so the catch below sees it with the query already
            // appended; the prefix checks still work on it.
            while (i < params.length) {
                if (values[i] != null && values[i].length() > 0) {
                    url += params[i] + "=" + URLEncoder.encode(values[i], "utf-8") + "&";
                }
                i++;
            }
            HttpPost httppost = new HttpPost(url);

            HttpResponse response = httpClient.execute(httppost);
            result = getResponseBody(response.getEntity());

            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e(Game.TAG, result);
                if (Game.mScanUI != null)
                    Game.mScanUI.showInetIcon(false);
                result = null;
            } else {
                // Counts characters of the body, not bytes, toward the traffic total.
                totalDownloaded += result.length();
                if (Game.mScanUI != null)
                    Game.mScanUI.showInetIcon(false);
            }
        } catch (Exception e) {
            // switch to the next server and retry
            if (url.startsWith("http://www.puzzle-host.example/scanwords.aspx?")) {
                mDownloadURL = "http://203.0.113.10/scanwords.aspx?";
            } else {
                if (url.startsWith("http://203.0.113.10/scanwords.aspx?")) {
                    mDownloadURL = "http://www.mirror-one.example/scanwords.aspx?";
                } else {
                    if (url.startsWith("http://www.mirror-one.example/scanwords.aspx?")) {
                        mDownloadURL = "http://www.puzzle-host.example/scanwords.aspx?";
                    }
                }
            }
            Log.e(Game.TAG, "Can`t connect to scanwords server: ", e);
            if (Game.mScanUI != null)
                Game.mScanUI.showInetIcon(false);
            // The next server is tried, until there is no other or the round has come back to the
            // first one.
            if (url.startsWith(mDownloadURL) || url.startsWith("http://203.0.113.10/scanwords.aspx?"))
                return null;
            return postLocation(params, values, mDownloadURL);
        }

        return result;
    }

    /**
     * Unzips a file from the bin directory into that same directory and returns true when done, or
     * false after any exception. Files already written stay in place. Two passes are made: the
     * first only counts entries, directories included, to size the progress bar. Directory entries
     * must come before the files inside them, since no parent folders are created for files.
     */
    public static boolean processZip(String fileName) {
        try {
            String zipFile = mRootPath + File.separator + mBinPath + fileName;
            String unzipTargetDirectory = mRootPath + File.separator + mBinPath;
            FileInputStream fis = new FileInputStream(zipFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            int filesCount = 0;
            while (true) {
                ZipEntry entry = zis.getNextEntry();
                if (entry == null) {
                    break;
                }
                filesCount++;
            }
            zis.close();
            int BUFFER_SIZE = 2048;
            // Open Zip file for reading
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);
            // Canonical target with a trailing separator, for the containment test on each entry
            // below.
            String targetCanonical = new File(unzipTargetDirectory).getCanonicalPath() + File.separator;

            // For every zip file entry (or directory)
            ZipEntry entry = null;
            int tt = 0;
            while ((entry = zis.getNextEntry()) != null) {
                // Get zip entry name
                String zipEntryName = entry.getName();
                // Output some information
                Log.v("Decompress", "Unzipping " + zipEntryName);
                // Skip entries that would land outside the target directory
                if (!new File(unzipTargetDirectory + zipEntryName).getCanonicalPath().startsWith(targetCanonical)) {
                    zis.closeEntry();
                    continue;
                }
                // If we encounter a directory
                if (entry.isDirectory()) {
                    // Create directory
                    _dirChecker(unzipTargetDirectory, zipEntryName);
                } else {
                    // File output stream for writing to disk
                    FileOutputStream fos = new FileOutputStream(unzipTargetDirectory + entry.getName());
                    // Actual Zip file decompression code
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead = 0;
                    while ((bytesRead = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    tt++;
                    // Update progress bar
                    ToolWait.setPercent((int) ((float) tt / filesCount * 100), Game.r.getString(R.string.unpacking));
                    zis.closeEntry();
                    bos.close();
                }
            }
            zis.close();
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
        return false;
    }

    /**
     * Uses decimal units with integer division and strict thresholds. 1000 shows "1000 bytes",
     * 1500 shows "1 KB", and 2500000 shows "2 MB".
     */
    public static String traffic() {
        if (totalDownloaded > 1000000000)
            return Long.toString(totalDownloaded / 1000000000) + " GB";
        else if (totalDownloaded > 1000000)
            return Long.toString(totalDownloaded / 1000000) + " MB";
        else if (totalDownloaded > 1000)
            return Long.toString(totalDownloaded / 1000) + " KB";
        else
            return Long.toString(totalDownloaded) + " bytes";
    }

    /**
     * Turns a grid's path text into a folder id and stores it on the sword row. Two specific names
     * map to 1 and 2, and any path longer than six characters becomes 1. A short path is parsed as
     * a number: "7" gives folder 7. A short non-numeric path throws, and the error is logged and
     * posted.
     */
    private void updatePath(String path, int id) {
        int folder_id;
        try {
            if (path.equalsIgnoreCase("Простые"))
                path = "1";
            if (path.equalsIgnoreCase("www.skaniki.com/Коллекция 1"))
                path = "2";
            if (path.length() > 6)
                path = "1";
            if (path.length() <= 6)
                folder_id = Integer.parseInt(path.trim());
            else
                return;
            myDB.execSQL("update sword set folder_id = ? where id = ?", new Object[]{folder_id, id});
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
            e.printStackTrace();
            postError(e);
        }
    }

    /**
     * Appends message and a line break to srcFile under the base directory, creating the file
     * first. Failures are only printed. export writes its dumps through here.
     */
    public void appendFile(String message, String srcFile) {
        StringBuilder dbPath = new StringBuilder();
        dbPath.append(mRootPath).append(File.separator).append(mBasePath).append(srcFile);
        File myLogFile = new File(dbPath.toString());
        if (!myLogFile.exists()) {
            try {
                myLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter fw;
        try {
            fw = new BufferedWriter(new FileWriter(myLogFile, true));
            fw.append(message);
            fw.newLine();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the database schema up to version 18, then prepares the image folders. Each step's
     * finally block records the next version even when the step failed partway, so a failed step
     * is not tried again. Steps 12 and later use ==, so a database can pass through several of
     * them in one call.
     */
    public void checkUpdates() {
        dbVersion = 0;
        // Version stays 0 when the parameters table is missing. When the table exists but has no
        // version row, one is added with value 0.
        Cursor c = myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='parameters';", null);
        if (c != null && c.moveToNext()) {
            Cursor cv = myDB.rawQuery("select value_int from parameters where name like 'version'", null);
            if (cv != null && cv.moveToNext()) {
                dbVersion = cv.getInt(0);
            } else {
                myDB.execSQL("insert into parameters (`name`,`value_int`) values ('version',0)");
            }
            cv.close();
            c.close();
        } else {
            if (c != null) c.close();
        }
        if (dbVersion == 0) {
            Hashtable fields = new Hashtable();
            Cursor ss = myDB.rawQuery("PRAGMA table_info('sword')", null);
            while (ss != null && ss.moveToNext()) {
                fields.put(ss.getString(1), "-");
            }
            if (ss != null)
                ss.close();
            if (!fields.containsKey("update")) {
                String sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"update\" NUMERIC";
                myDB.execSQL(sql);
            }
            if (!fields.containsKey("complete")) {
                String sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"complete\" TINYINT";
                myDB.execSQL(sql);
            }
            // The presence of ax is taken to stand for all five columns added together here.
            if (!fields.containsKey("ax")) {
                String sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"ax\" TINYINT";
                myDB.execSQL(sql);
                sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"ay\" TINYINT";
                myDB.execSQL(sql);
                sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"aw\" TINYINT";
                myDB.execSQL(sql);
                sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"ah\" TINYINT";
                myDB.execSQL(sql);
                sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"start_time\" NUMERIC";
                myDB.execSQL(sql);
            }
            // CREATE fails when the table exists, and the exception is ignored. The version row is
            // then added only for a new table; an existing one already got its row above.
            try {
                String sql = "CREATE  TABLE \"main\".\"parameters\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"name\" VARCHAR(32) NOT NULL  UNIQUE , \"value_int\" INTEGER, \"value_string\" VARCHAR(256), \"value_double\" DOUBLE)";
                myDB.execSQL(sql);
                // The version row that the updates below move on.
                myDB.execSQL("insert into parameters (`name`,`value_int`) values (?,?)", new Object[]{"version", 0});
            } catch (SQLException e) {
            }
            // Replaces the stored text of two words with fixed encrypted values.
            myDB.execSQL("update sdata set text = 'RRw7kCvj8LlAfqDOK7Z2F645+YALLC7zT+mxoT0un+DyEzULxJNFi9YA4tURLMb9' where word like 'КЛИК'");
            myDB.execSQL("update sdata set text = 'axQpJiMBN9MYcfWIrh8+H4KglZo/eoOG+C9JWQYPsLHgm1vGq8qofLpAjvu3EsUx' where word like 'АКСИОМА'");
            myDB.execSQL("update sdata set hy  = 11 where word like 'ЕЖА' and c_id = 102");
            myDB.execSQL("update sdata set hy  = 9 where word like 'ТРИ' and c_id = 103");
            myDB.execSQL("update parameters set value_int = 11 where name like 'version'");
            dbVersion = 11;
        }
        // Builds the folder tree from each grid's slash-separated path and links the grid to its
        // last folder. For example, "A/B" looks up A, creating it with parent -1 as id 1 when
        // missing, then looks up B under 1, creating it as id 2, and sets folder_id to 2. A
        // missing table or column from an earlier run only prints an error.
        if (dbVersion <= 11) {
            try {
                String sql = "CREATE  TABLE \"main\".\"folder\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"parent_id\" INTEGER, \"name\" VARCHAR(256), \"description\" VARCHAR(1024), \"icon\" VARCHAR(256))";
                try {
                    myDB.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sql = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"folder_id\" INT";
                try {
                    myDB.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Cursor cc = myDB.rawQuery("SELECT path,id FROM sword", null);
                while (cc.moveToNext()) {
                    String p = cc.getString(0);
                    int id = cc.getInt(1);
                    String[] pp = p.split("/");
                    int parent_id = -1;
                    int folder_id = -1;
                    for (int i = 0; i < pp.length; i++) {
                        String sql1;
                        // The top level, where parent_id is -1, is looked up without a parent
                        // filter. A first component then reuses a folder of that name found at any
                        // depth.
                        if (parent_id > 0)
                            sql1 = "SELECT * FROM folder where name like ? and parent_id = " + parent_id;
                        else
                            sql1 = "SELECT * FROM folder where name like ?";
                        Cursor ccc = myDB.rawQuery(sql1, new String[]{pp[i].trim()});
                        if (ccc.moveToFirst())
                            folder_id = ccc.getInt(0);
                        else {
                            myDB.execSQL("insert into folder (`parent_id`,`name`) values (?,?)", new Object[]{parent_id, pp[i]});
                            // The new folder's id is read as max(id), which relies on
                            // AUTOINCREMENT ids increasing.
                            Cursor cid = myDB.rawQuery("SELECT max(id) FROM folder", null);
                            if (cid.moveToNext())
                                folder_id = cid.getInt(0);
                            cid.close();
                        }
                        ccc.close();
                        parent_id = folder_id;
                        if (i == pp.length - 1) {
                            myDB.execSQL("update sword set folder_id = ? where id = ?", new Object[]{folder_id, id});
                        }
                    }
                }
                cc.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                myDB.execSQL("update parameters set value_int = 12 where name like 'version'");
                dbVersion = 12;
            }
        }
        // Adds rating and folder version columns, merges folder 3 into folder 2 and renames
        // folders 1 and 2. The first ALTER that fails, for example on an existing column, skips
        // the rest of the block.
        if (dbVersion == 12) {
            try {
                String sql2 = "ALTER TABLE \"main\".\"folder\" ADD COLUMN \"rate\" FLOAT";
                myDB.execSQL(sql2);
                sql2 = "ALTER TABLE \"main\".\"folder\" ADD COLUMN \"version\" INT";
                myDB.execSQL(sql2);
                sql2 = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"num_votes\" INT";
                myDB.execSQL(sql2);
                sql2 = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"votes_val\" INT";
                myDB.execSQL(sql2);
                sql2 = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"rate\" FLOAT";
                myDB.execSQL(sql2);
                sql2 = "update sword set folder_id = 2 where folder_id = 3";
                myDB.execSQL(sql2);
                sql2 = "delete from folder where id = 3";
                myDB.execSQL(sql2);
                sql2 = "update folder set name = 'Выпуск 1 (Простые)' where id = 1";
                myDB.execSQL(sql2);
                sql2 = "update folder set name = 'Выпуск 2 (Сканики N1)' where id = 2";
                myDB.execSQL(sql2);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                myDB.execSQL("update parameters set value_int = 13 where name like 'version'");
                dbVersion = 13;
            }
        }
        // Drops the named folder and those with id 5 or more, then reassigns grids to folders 1 to
        // 4 by name pattern. "Сканик N%" runs after "Сканик %", so the grids it matches end in
        // folder 4. It also creates the messages table, ignoring an error if it already exists.
        if (dbVersion == 13) {
            try {
                String sql2;
                sql2 = "delete from folder where name like 'Простые' or id >= 5";
                myDB.execSQL(sql2);
                sql2 = "update sword set folder_id = 1 where name like 'Простые%'";
                myDB.execSQL(sql2);
                sql2 = "update sword set folder_id = 2 where name like 'Сканик %'";
                myDB.execSQL(sql2);
                sql2 = "update sword set folder_id = 3 where name like 'Мини%'";
                myDB.execSQL(sql2);
                sql2 = "update sword set folder_id = 4 where name like 'Сканик N%'";
                myDB.execSQL(sql2);
                try {
                    sql2 = "CREATE  TABLE \"main\".\"messages\" (\"id\" INTEGER PRIMARY KEY  NOT NULL  UNIQUE , \"text\" VARCHAR(1024), \"read\" INTEGER NOT NULL  DEFAULT 0, \"author\" INTEGER, \"name\" VARCHAR(100))";
                    myDB.execSQL(sql2);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                myDB.execSQL("update parameters set value_int = 14 where name like 'version'");
                dbVersion = 14;
            }
        }
        // sdata rows go first because their subquery needs the sword rows of folders above 5 to
        // still exist.
        if (dbVersion == 14) {
            try {
                String sql2;
                sql2 = "delete from sdata where c_id in ( select id from sword where folder_id > 5 )";
                myDB.execSQL(sql2);
                sql2 = "delete from sword where folder_id > 5";
                myDB.execSQL(sql2);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                myDB.execSQL("update parameters set value_int = 15 where name like 'version'");
                dbVersion = 15;
            }
        }
        // Adds the folder points column. An error here is printed and the version still advances.
        if (dbVersion == 15) {
            try {
                String sql2;
                try {
                    sql2 = "ALTER TABLE \"main\".\"folder\" ADD COLUMN \"points\" INT";
                    myDB.execSQL(sql2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                myDB.execSQL("update parameters set value_int = 16 where name like 'version'");
                dbVersion = 16;
            }
        }
        // Creates the queue used by postPoneRateResult and sendPostPoneRateResult. An error, such
        // as the table already existing, is ignored.
        if (dbVersion == 16) {
            try {
                String sql2;
                sql2 = "CREATE  TABLE \"main\".\"postpone\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"blobresult\" VARCHAR(256) NOT NULL )";
                myDB.execSQL(sql2);
            } catch (SQLException e) {
            } finally {
                myDB.execSQL("update parameters set value_int = 17 where name like 'version'");
                dbVersion = 17;
            }
        }
        // Adds highlight size columns and a grid type column. Existing sdata rows get 1 by 1, the
        // same default readScanFromFile uses for old-format files.
        if (dbVersion == 17) {
            try {
                String sql2;
                try {
                    sql2 = "ALTER TABLE \"main\".\"sdata\" ADD COLUMN \"hw\" INT";
                    myDB.execSQL(sql2);
                    sql2 = "ALTER TABLE \"main\".\"sdata\" ADD COLUMN \"hh\" INT";
                    myDB.execSQL(sql2);
                    sql2 = "ALTER TABLE \"main\".\"sword\" ADD COLUMN \"type\" INT";
                    myDB.execSQL(sql2);
                    sql2 = "update sdata set hh = 1, hw = 1";
                    myDB.execSQL(sql2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                myDB.execSQL("update parameters set value_int = 18 where name like 'version'");
                dbVersion = 18;
            }
        }
        // Runs on every start, after the migrations: renames the images folder to its dot-prefixed
        // name and puts a .nomedia file in each of its entries, which are expected to be folders,
        // so Android's media scanner leaves them out. Errors are printed only.
        try {
            long start = SystemClock.uptimeMillis();
            File oldFile = new File(mRootPath + File.separator + mBasePath + "images/");
            if (oldFile.exists())
                oldFile.renameTo(new File(mRootPath + File.separator + mBasePath + ".images/"));

            oldFile = new File(mRootPath + File.separator + mBasePath + ".images/");
            if (oldFile.exists()) {
                File[] notMedia = oldFile.listFiles();
                for (File file : notMedia) {
                    oldFile = new File(file.getAbsolutePath() + "/.nomedia");
                    if (!oldFile.exists())
                        oldFile.createNewFile();
                }
            }
            long finish = SystemClock.uptimeMillis();
            Log.d(Game.TAG, "Update nomedia: " + (finish - start));
            System.out.println("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every entry of the bin directory, since the filter accepts all names. A non-empty
     * subdirectory survives, because File.delete removes only empty ones. The directory must
     * exist, or listFiles returns null.
     */
    public void cleanBin() {
        File binDir = new File(mRootPath + File.separator + mBinPath);
        File[] delFiles = binDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return true;
            }
        });
        for (File file : delFiles) {
            file.delete();
        }
    }

    /**
     * Resets a grid's progress in one transaction: its sdata rows are removed, and its colors and
     * start time are set to 0. With clr_empty at 0 the grid counts as a ghost for
     * getScanWordsGhostCount and drops out of getScanWords' unfiltered listing. endTransaction
     * commits only when setTransactionSuccessful was reached.
     */
    public void clearScanWord(ScanWordGrid grid) {
        myDB.beginTransaction();
        try {
            myDB.execSQL("delete from sdata where c_id = ?", new Object[]{grid.mID});
            myDB.execSQL("update sword set clr_header = 0,clr_empty = 0,start_time = 0 where id = ?", new Object[]{grid.mID});
            myDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        myDB.endTransaction();
    }

    public void close() {
        myDB.close();
    }

    public void deleteParameter(String name) {
        try {
            myDB.execSQL("delete from parameters where `name` = ?", new Object[]{name});
        } catch (SQLException e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes the grid and its sdata rows and sets its folder's version to 0, all in one
     * transaction.
     */
    public void deleteScanWord(ScanWordGrid word) {
        try {
            myDB.beginTransaction();
            myDB.execSQL("delete from sdata where c_id = ?", new Object[]{word.mID});
            myDB.execSQL("delete from sword where id = ?", new Object[]{word.mID});
            myDB.execSQL("update folder set version = 0 where id = " + word.mFolderId);
            myDB.setTransactionSuccessful();
            myDB.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dumps folders 0 to 45 that exist. For each folder, up to 1000 grids in id order are written:
     * the grid text to scangrids.txt and each container to a per-grid file. Id 42 gives
     * "sc_0042.txt".
     */
    public void export() {
        for (int f = 0; f < 46; f++) {
            ScanFolder folder = getFolder(f);
            if (folder != null) {
                List<ScanWordGrid> grids = Game.mDB.getScanWords(1000, f, "id", "asc");
                for (ScanWordGrid grid : grids) {
                    ScanWordGrid word = getScanWord(grid.mID);
                    appendFile(word.toString(), "scangrids.txt");
                    for (ScanWordContainer rec : word.mScanData) {
                        appendFile(rec.toString(), String.format("sc_%04d.txt", word.mID));
                    }
                }
            }
        }
    }

    /**
     * Counts grids whose complete column is 100, across all folders.
     */
    public int getCompletedCount() {
        int result = 0;
        Cursor cc = myDB.rawQuery("Select count(id) from sword where complete = 100", null);
        if (cc != null && cc.moveToNext()) {
            result = cc.getInt(0);
        }
        if (cc != null)
            cc.close();
        return result;
    }

    /**
     * Returns null for a negative id or a missing row. The columns are passed in the order id,
     * parent_id, name, version, description, icon, points.
     */
    public ScanFolder getFolder(int id) {
        ScanFolder result = null;
        if (id > -1) {
            Cursor cursor = myDB.rawQuery("Select id,parent_id,name,version,description,icon,points from folder where id = " + id, null);
            if (cursor != null && cursor.moveToNext()) {
                result = new ScanFolder(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6));
            }
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Returns -1 only when the cursor yields no row.
     */
    public int getLastMessageID() {
        int result = -1;
        Cursor cursor = myDB.rawQuery("Select max(id) from messages ", null);
        if (cursor != null && cursor.moveToNext())
            result = cursor.getInt(0);
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Returns null when no message has this id.
     */
    public Message getMessage(int id) {
        Message res = null;
        Cursor cc = myDB.rawQuery("Select id,text,read,author,name from messages " + "where id = " + id, null);
        if (cc != null && cc.moveToNext()) {
            res = new Message(cc.getInt(0), cc.getString(1), cc.getInt(2), cc.getInt(3), cc.getString(4));
        }
        if (cc != null)
            cc.close();
        return res;
    }

    /**
     * Oldest unread means the lowest id with read = 0; it returns null when none is unread.
     */
    public Message getOldestMessage() {
        Message res = null;
        Cursor cc = myDB.rawQuery("Select id,text,read,author,name from messages " + "where read = 0 order by id asc limit 0,1", null);
        if (cc != null && cc.moveToNext()) {
            res = new Message(cc.getInt(0), cc.getString(1), cc.getInt(2), cc.getInt(3), cc.getString(4));
        }
        if (cc != null)
            cc.close();
        return res;
    }

    /**
     * LIKE makes the name match case-insensitive for ASCII and lets % and _ act as wildcards. It
     * returns null without a database, when no row matches, or after an error.
     */
    public String getParameter(String name) {
        try {
            if (myDB == null)
                return null;
            Cursor cursor = myDB.rawQuery("select value_string from parameters where name like ?", new String[]{name});
            String res = null;
            if (cursor != null && cursor.moveToNext()) {
                res = cursor.getString(0);
            }
            cursor.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Children of parentFolder sorted by name; the Reverse variant sorts newest id first.
     */
    public ArrayList<ScanFolder> getScanFolders(int parentFolder) {
        ArrayList<ScanFolder> folders = new ArrayList<ScanFolder>();

        Cursor cursor = myDB.rawQuery("Select id,parent_id,name,version,description,icon,points from folder where parent_id = " + parentFolder + " order by name asc ", null);
        while (cursor != null && cursor.moveToNext()) {
            folders.add(new ScanFolder(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
        }
        if (cursor != null)
            cursor.close();
        return folders;
    }

    public ArrayList<ScanFolder> getScanFoldersReverse(int parentFolder) {
        ArrayList<ScanFolder> folders = new ArrayList<ScanFolder>();
        Cursor cursor = myDB.rawQuery("Select id,parent_id,name,version,description,icon,points from folder where parent_id = " + parentFolder + " order by id desc", null);
        while (cursor != null && cursor.moveToNext()) {
            folders.add(new ScanFolder(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
        }
        if (cursor != null)
            cursor.close();
        return folders;
    }

    /**
     * Loads the sdata rows of grid id into containers, then the sword row. It returns null when
     * there is no sword row, even if sdata rows exist. Small fields are cast to byte, so values
     * outside -128 to 127 wrap.
     */
    public ScanWordGrid getScanWord(int id) {
        List<ScanWordContainer> containers = new ArrayList<ScanWordContainer>();
        Cursor cursor = myDB.rawQuery("Select c_id,x,y,horizontal,hx,hy,word,word_open,text,ix,iy,ic,ir,iname,id,hw,hh from sdata where c_id = " + id, null);
        while (cursor != null && cursor.moveToNext()) {
            // The container takes the row id (column 14) first, then c_id, x, y, hx, hy, hw, hh,
            // the horizontal flag as 1 → true, word, word_open, text, ix, iy, ic, ir and iname.
            containers.add(new ScanWordContainer(cursor.getInt(14), cursor.getInt(0), (byte) cursor.getInt(1), (byte) cursor.getInt(2), (byte) cursor.getInt(4), (byte) cursor.getInt(5), (byte) cursor.getInt(15), (byte) cursor.getInt(16), cursor.getInt(3) == 1, cursor.getString(6), cursor.getString(7), cursor.getString(8), (byte) cursor.getInt(9), (byte) cursor.getInt(10), (byte) cursor.getInt(11), (byte) cursor.getInt(12), cursor.getString(13)));
        }
        cursor.close();
        cursor = myDB.rawQuery("Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,author,path,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where id = " + id, null);
        ScanWordGrid wg = null;
        if (cursor != null && cursor.moveToFirst()) {
            // Columns 7, 9 and 8 pass name, path and author in that order. This matches
            // getScanWords, which selects path before author and passes columns 7, 8 and 9.
            wg = new ScanWordGrid(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7), cursor.getString(9), cursor.getString(8), containers.toArray(new ScanWordContainer[containers.size()]), cursor.getLong(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getLong(16), cursor.getInt(17), cursor.getFloat(18), cursor.getInt(19));
            cursor.close();
        } else {
            cursor.close();
            wg = null;
        }
        return wg;
    }

    /**
     * Same sword fields as getScanWord, with a null container array, for callers that need no
     * cells.
     */
    public ScanWordGrid getScanWordNoData(int id) {
        Cursor cursor = myDB.rawQuery("Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,author,path,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where id = " + id, null);
        ScanWordGrid wg = null;
        if (cursor != null && cursor.moveToFirst()) {
            wg = new ScanWordGrid(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7), cursor.getString(9), cursor.getString(8), null, cursor.getLong(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getLong(16), cursor.getInt(17), cursor.getFloat(18), cursor.getInt(19));
            cursor.close();
        } else {
            cursor.close();
            wg = null;
        }
        return wg;
    }

    /**
     * Lists non-ghost grids, most recently updated first.
     */
    public ArrayList<ScanWordGrid> getScanWords(int limit) {
        return getScanWords(limit, -1, "update", "desc");
    }

    /**
     * With folder below 0, lists grids with clr_empty > 0. With folder 0 or above, lists every
     * grid in that folder, ghosts included. order is put inside backticks as a column name, and
     * ascdesc and limit are inserted as given. Name ascending breaks ties.
     */
    public ArrayList<ScanWordGrid> getScanWords(int limit, int folder, String order, String ascdesc) {
        ArrayList<ScanWordGrid> result = new ArrayList<ScanWordGrid>();
        String sql = "Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,path,author,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where clr_empty > 0 order by `" + order + "` " + ascdesc + ",name asc limit 0," + limit;
        if (folder >= 0)
            sql = "Select id,w,h,clr_empty,clr_header,clr_selected,clr_header_selected,name,path,author,`update`,complete,ax,ay,aw,ah,start_time,folder_id,rate,type from sword where folder_id = " + folder + " order by `" + order + "` " + ascdesc + ",name asc limit 0," + limit;
        Cursor cursor = myDB.rawQuery(sql, null);
        while (cursor != null && cursor.moveToNext()) {
            result.add(new ScanWordGrid(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), null, cursor.getLong(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getLong(16), cursor.getInt(17), cursor.getFloat(18), cursor.getInt(19)));
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Averages only positive ratings of the folder's grids.
     */
    public float getScanWordsAverageRate(int folderId) {
        float result = 0;
        Cursor cursor = myDB.rawQuery("Select sum(rate) / count(rate) from sword where rate > 0 and folder_id = " + folderId, null);
        if (cursor != null && cursor.moveToNext()) {
            result = cursor.getFloat(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Counts the folder's grids whose complete column is 100.
     */
    public int getScanWordsCompletedCount(int folderId) {
        int result = 0;
        Cursor cc = myDB.rawQuery("Select count(id) from sword where complete = 100 and folder_id = " + folderId, null);
        if (cc != null && cc.moveToNext()) {
            result = cc.getInt(0);
        }
        if (cc != null)
            cc.close();
        return result;
    }

    public int getScanWordsCount(int folderId) {
        int result = 0;
        Cursor cc = myDB.rawQuery("Select count(id) from sword where folder_id = " + folderId, null);
        if (cc != null && cc.moveToNext()) {
            result = cc.getInt(0);
        }
        if (cc != null)
            cc.close();
        return result;
    }

    /**
     * Ghost grids are those with clr_empty below 1, such as placeholders inserted with complete 0.
     */
    public int getScanWordsGhostCount(int folderId) {
        int result = 0;
        Cursor cc = myDB.rawQuery("Select count(id) from sword where clr_empty < 1 and folder_id = " + folderId, null);
        if (cc != null && cc.moveToNext()) {
            result = cc.getInt(0);
        }
        if (cc != null)
            cc.close();
        return result;
    }

    /**
     * Unread messages, oldest id first.
     */
    public List<Message> getUnreadMessages() {
        List<Message> result = new ArrayList<Message>();
        Cursor cc = myDB.rawQuery("Select id,text,read,author,name from messages " + " where read = 0 order by id asc", null);
        while (cc.moveToNext()) {
            result.add(new Message(cc.getInt(0), cc.getString(1), cc.getInt(2), cc.getInt(3), cc.getString(4)));
        }
        cc.close();
        return result;
    }

    /**
     * Reports the active network state and ignores Settings.USE_INTERNET, unlike isOnline.
     */
    public boolean hasOnline() {
        ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Inserts only when no folder has this id; an existing row is left unchanged, so updateFolder
     * is needed to change it.
     */
    public void insertFolder(int id, int parent_id, String name, String description, int version) {
        if (getFolder(id) == null)
            myDB.execSQL("insert into folder (`id`,`parent_id`,`name`,`description`,`version`) values (?,?,?,?,?)", new Object[]{id, parent_id, name, description, version});
    }

    public void insertFolder(ScanFolder folder) {
        if (getFolder(folder.id) == null)
            myDB.execSQL("insert into folder (`id`,`parent_id`,`name`,`description`,`version`,`icon`) values (?,?,?,?,?,?)", new Object[]{folder.id, folder.parent_id, folder.name, folder.description, folder.version, folder.icon});
    }

    /**
     * Adds a placeholder sword row with no sdata when the id is new. The complete argument is
     * stored in clr_empty, so a value of 0 makes the row count as a ghost. readScanFromFile later
     * replaces the row with the full grid when the existing grid reports isFake, keeping its rate.
     */
    public void insertGhostScanWord(int id,
                                    int w, int h,
                                    String name, String author, int folder_id, int complete, float rate) {
        if (getScanWord(id) == null) {
            myDB.execSQL("INSERT INTO sword (`id`,`w`,`h`,`clr_empty`,`clr_header`,`clr_selected`,`clr_header_selected`,`name`,`author`,`path`,`folder_id`,`rate`) values(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{id, w, h, complete, 0, 0, 0, name, author, "", folder_id, rate});
        }
    }

    public void insertMessage(int id, String text, int read, int author, String name) {
        if (getMessage(id) == null)
            myDB.execSQL("insert into messages (`id`,`text`,`read`,`author`,`name`) values (?,?,?,?,?)", new Object[]{id, text, read, author, name});
    }

    /**
     * The name column is UNIQUE, so inserting an existing name fails and the error is ignored;
     * setParameter updates instead.
     */
    public void insertParameter(String name, String valString) {
        try {
            myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", new Object[]{name, valString});
        } catch (SQLException e) {
        }
    }

    /**
     * False whenever Settings.USE_INTERNET is off; otherwise true only for a connected active
     * network.
     */
    public boolean isOnline() {
        if (Settings.USE_INTERNET) {
            ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = conn.getActiveNetworkInfo();
            return network != null && network.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Counts non-ghost grids to size the array, then fills it in id order. It returns an empty
     * array when there are none, and null only when the count query gives no row.
     */
    public int[] listScanWordIDs() {
        int[] ids = null;
        Cursor cc = myDB.rawQuery("Select count(id) from sword where clr_empty > 0", null);
        if (cc != null && cc.moveToFirst()) {
            ids = new int[cc.getInt(0)];
        }
        cc.close();
        if (ids == null)
            return null;
        cc = myDB.rawQuery("Select id from sword where clr_empty > 0 order by id", null);
        int i = 0;
        while (cc != null && cc.moveToNext()) {
            ids[i] = cc.getInt(0);
            i++;
        }
        cc.close();
        return ids;
    }

    /**
     * Unpacks every zip in the bin directory and deletes them, even ones that failed to unpack. It
     * then parses each bin file into the database with progress updates and empties the directory
     * with cleanBin. Images are moved out during parsing, so cleanBin removes only what remains.
     * The timing is logged only when bin files were found.
     */
    public void loadBinData() {
        File file = new File(mRootPath + File.separator + mBinPath);
        if (file != null) {
            long start = SystemClock.uptimeMillis();
            if (!file.exists())
                file.mkdirs();
            File[] files = new File(mRootPath + File.separator + mBinPath).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".zip");
                }
            });
            try {
                for (File f : files) {
                    processZip(f.getName());
                }
                for (File f : files) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            files = new File(mRootPath + File.separator + mBinPath).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".bin");
                }
            });
            if (files != null && files.length != 0) {
                try {
                    int t = 0;
                    for (File f : files) {
                        readScanFromFile(f.getName());
                        t += 1;
                        ToolWait.setPercent((int) ((float) t / files.length * 100), Game.r.getString(R.string.preparing));
                    }
                    cleanBin();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(Game.TAG, e.getMessage(), e);
                    postError(e);
                }
                long finish = SystemClock.uptimeMillis();
                Log.d(Game.TAG, "Load scans from file: " + (finish - start));
            }
        }
    }

    /**
     * Copies the bundled bins, makes sure the base directory exists, seeds the database from
     * assets if its file is missing, and opens it. It returns null when the directory cannot be
     * made (reported through postError) or on any exception.
     */
    protected synchronized SQLiteDatabase open(String dbName) {
        SQLiteDatabase lDatabase = null;
        if (lDatabase != null && lDatabase.isOpen()) {
            return null;
        } else {
            try {
                copyBins();
                StringBuilder dbPath = new StringBuilder();
                dbPath.append(mRootPath).append(File.separator).append(mBasePath);
                File dbDir = new File(dbPath.toString());
                if ((!dbDir.exists()) && (!dbDir.mkdirs())) {
                    postError(null, "No directory: " + dbDir.getAbsolutePath() + "\r\n" + mRootPath);
                    return lDatabase;
                }
                dbPath = new StringBuilder();
                dbPath.append(dbDir.getAbsolutePath()).append(File.separator).append(dbName);
                mDbPath = dbPath.toString();
                File dbFile = new File(dbPath.toString());
                if (!dbFile.exists()) {
                    copyDataBase(dbName, mDbPath);
                }
                lDatabase = SQLiteDatabase.openOrCreateDatabase(mDbPath, null);
            } catch (Exception e) {
                Log.e(Game.TAG, "failed to open, " + e, e);
                postError(e);
            }
        }
        return lDatabase;
    }

    /**
     * Stores an encoded rating result for a later send by sendPostPoneRateResult.
     */
    public void postPoneRateResult(String enc) {
        myDB.execSQL("insert into  postpone (`blobresult`) values(?)", new Object[]{enc});
    }

    public void readMessage(int id) {
        myDB.execSQL("update messages set read = 1 where id = ?", new Object[]{id});
    }

    /**
     * Parses one bin file into a sword row and its sdata rows and returns the grid id, or 0 on any
     * exception, even after the rows were committed. Integers are little-endian, and single-byte
     * fields are signed, so values above 127 read as negative. Text lines are re-decoded as
     * windows-1251, and a separator byte follows most of them. A grid already present and not fake
     * is left as it is, and its id is returned.
     */
    public int readScanFromFile(String fileName) {
        int scan_id = 0;
        try {
            int version = 1;
            int type = 0;
            RandomAccessFile tf = new RandomAccessFile(mRootPath + mBinPath + fileName, "r");
            // A first int equal to Integer.MAX_VALUE marks the newer layout, read with version 0,
            // where a type byte and the id follow. Otherwise that int is the id, and type stays 0.
            int firstInt = flipInt(tf.readInt());
            if (firstInt == Integer.MAX_VALUE) {
                version = 0;
                type = tf.readByte();
                scan_id = flipInt(tf.readInt());
            } else {
                scan_id = firstInt;
            }
            int w = tf.readByte();
            int h = tf.readByte();
            // length is the number of word entries read in the loop below.
            int length = flipInt(tf.readInt());
            int clr_empty = flipInt(tf.readInt());
            int clr_header = flipInt(tf.readInt());
            int clr_selected = flipInt(tf.readInt());
            int clr_header_selected = flipInt(tf.readInt());
            String s_name = tf.readLine();
            s_name = new String(s_name.getBytes("windows-1252"), "windows-1251");
            String s_author = tf.readLine();
            s_author = new String(s_author.getBytes("windows-1252"), "windows-1251");
            String s_path = tf.readLine();
            s_path = new String(s_path.getBytes("windows-1252"), "windows-1251");
            // One byte after the path line is skipped before the entries begin.
            tf.readByte();
            float rate = 0;
            ArrayList<String> imgs = new ArrayList<String>();
            // One transaction from here: a file that ends early leaves the grid as it was.
            myDB.beginTransaction();
            try {
            ScanWordGrid existing = getScanWord(scan_id);
            if (existing != null) {
                if (existing.isFake()) {
                    rate = existing.rate;
                    // The placeholder row is dropped so the insert below can reuse its id, and the
                    // rating read from it is carried over.
                    myDB.execSQL("delete from sword where id = ?", new Object[]{scan_id});
                } else {
                    tf.close();
                    return scan_id;
                }
            }
            myDB.execSQL("INSERT INTO sword (`id`,`w`,`h`,`clr_empty`,`clr_header`,`clr_selected`,`clr_header_selected`,`name`,`author`,`path`,`rate`,`type`) values(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{scan_id, w, h, clr_empty, clr_header, clr_selected, clr_header_selected, s_name, s_author, s_path, rate, type});
            for (int i = 0; i < length; i++) {
                int x = tf.readByte();
                int y = tf.readByte();
                // A direction byte of 0 means horizontal.
                boolean hrz = tf.readByte() == 0;
                int hx = tf.readByte();
                int hy = tf.readByte();
                int hw = 1;
                int hh = 1;
                // Only the newer layout stores hint width and height; older files keep 1 by 1.
                if (version == 0) {
                    hw = tf.readByte();
                    hh = tf.readByte();
                }
                String word = tf.readLine();
                tf.readByte();
                word = new String(word.getBytes("windows-1252"), "windows-1251").toUpperCase();
                String text = tf.readLine();
                tf.readByte();
                text = new String(text.getBytes("windows-1252"), "windows-1251");
                // For ids above 210, non-empty clue text is decrypted with the default key and
                // re-encrypted with androidKey, so the stored text is tied to the padded device
                // id.
                if (scan_id > 210) {
                    if (text != null && text.length() > 0)
                        text = encrypt(decrypt(text), androidKey());
                }
                int ix = tf.readByte();
                int iy = tf.readByte();
                int ic = tf.readByte();
                int ir = tf.readByte();
                String iname = tf.readLine();
                iname = new String(iname.getBytes("windows-1252"), "windows-1251");
                tf.readByte();
                int wordOpen = 0;
                // Keyword grids carry one more byte per entry. A value of 1 makes word_open hold
                // the word itself instead of "".
                if (type == ScanWordGrid.ScanType.Keyword.id) {
                    wordOpen = tf.readByte() == 1 ? 1 : 0;
                }
                if (iname != null && iname.length() > 0) {
                    imgs.add(iname);
                }
                myDB.execSQL("insert into sdata (`c_id`,`x`,`y`,`horizontal`,`hx`,`hy`,`hw`,`hh`,`word`,`word_open`,`text`,`ix`,`iy`,`ic`,`ir`,`iname`) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{scan_id, x, y, hrz, hx, hy, hw, hh, word, wordOpen == 1 ? word : "", text, ix, iy, ic, ir, iname});
            }
            myDB.setTransactionSuccessful();
            } finally {
                myDB.endTransaction();
            }
            // An optional trailing block: a width byte and, when positive, height, x and y bytes
            // stored as aw, ah, ax and ay. The file may end before it, and the IOException is then
            // ignored.
            int adWidth = 0;
            int ax;
            int ay;
            int ah;
            try {
                adWidth = tf.readByte();
                if (adWidth > 0) {
                    ah = tf.readByte();
                    ax = tf.readByte();
                    ay = tf.readByte();
                    myDB.execSQL("UPDATE sword set `ax` = ?,`ay` = ?,`aw` = ?,`ah` = ? where id = ?", new Object[]{ax, ay, adWidth, ah, scan_id});
                }
            } catch (IOException e) {
            } catch (SQLException e) {
            }
            // Sets folder_id from the path text after the grid rows exist.
            updatePath(s_path, scan_id);
            tf.close();
            if (imgs.size() > 0 || adWidth > 0) {
                File file = new File(mRootPath + File.separator + mBasePath + ".images/" + scan_id);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The ad image name is derived from the id, so grid 305 looks for "305_ad.jpg".
                // The name is added whether or not an ad block was read, and missing files are
                // skipped.
                imgs.add(scan_id + "_ad.jpg");
                File binDir = new File(mRootPath + File.separator + mBinPath);
                for (String im_name : imgs) {
                    final String out = mRootPath + File.separator + mBasePath + ".images/" + scan_id + "/" + im_name;
                    File from = new File(mRootPath + File.separator + mBinPath + im_name);
                    // Names that would resolve outside the grid's image folder or the bin
                    // directory are skipped.
                    if (!isInside(file, out) || !isInside(binDir, from.getPath())) {
                        continue;
                    }
                    if (from.exists()) {
                        fileCopy(from.getAbsolutePath(), out);
                        from.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            scan_id = 0;
        }
        return scan_id;
    }

    /**
     * Sends only the oldest queued row per call. When the reply is non-empty, the row is deleted,
     * the third ';' field of the decrypted blob is taken as the grid id and the first ',' field of
     * the reply as the new rating. For example, "a;b;57;4;" with reply "4.5,12" gives grid 57 a
     * rating of 4.5. A null or empty reply keeps the row for the next call.
     */
    public void sendPostPoneRateResult() {
        Cursor cursor = myDB.rawQuery("select id,blobresult from postpone", null);
        if (cursor != null && cursor.moveToNext()) {
            String blob = cursor.getString(1);
            String fres = postLocation(new String[]{"r", "k"}, new String[]{"f", blob});
            if (fres != null && fres.length() > 0) {
                myDB.execSQL("delete from postpone where id = ?", new Object[]{cursor.getInt(0)});
                ScanWordGrid word = getScanWord(Integer.parseInt(decrypt(blob).split(";")[2]));
                if (word != null) {
                    word.rate = Float.parseFloat(fres.split(",")[0]);
                    Game.mDB.updateGrid(word);
                }
            }
        }
        cursor.close();
    }

    /**
     * Updates the row when the name matches and inserts one otherwise. The LIKE match means the
     * update reaches every row the pattern matches.
     */
    public void setParameter(String name, String valString) {
        try {
            Cursor cursor = myDB.rawQuery("select value_string from parameters where name like ?", new String[]{name});
            if (cursor != null && cursor.moveToNext()) {
                myDB.execSQL("update parameters set value_string = ? where name like ?", new Object[]{valString, name});
            } else {
                myDB.execSQL("insert into  parameters (`name`,`value_string`) values(?,?)", new Object[]{name, valString});
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    /**
     * In one transaction, saves every container's opened word and the grid's progress, rating and
     * start time, stamping mUpdated with the current time in epoch milliseconds. grid.mScanData
     * must be filled, so grids from getScanWordNoData or getScanWords need updateGrid instead.
     */
    public void update(ScanWordGrid grid) {
        myDB.beginTransaction();
        try {
            String sql;

            for (ScanWordContainer w : grid.mScanData) {
                sql = "update sdata set word_open = ?" + " where id = ?";
                myDB.execSQL(sql, new Object[]{w.word_open, w.id});
            }
            grid.mUpdated = new Date();
            sql = "update sword set `update` = ?,complete = ?,rate = ?,start_time = ? where id = ?";
            myDB.execSQL(sql, new Object[]{grid.mUpdated.getTime(), grid.percent, grid.rate, grid.start_time, grid.mID});
            myDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        myDB.endTransaction();
    }

    /**
     * Changes parent, name, version and description; icon and points stay as they are.
     */
    public void updateFolder(int id, int parent_id, String name, int version, String description) {
        myDB.execSQL("update folder set parent_id = ? ,name = ?, version = ? , description = ? where id = ? ", new Object[]{parent_id, name, version, description, id});
    }

    /**
     * Changes name, version, description, icon and points; the parent stays as it is.
     */
    public void updateFolder(ScanFolder folder) {
        myDB.execSQL("update folder set name = ?, version = ? , description = ?,icon = ?,points = ? where id = ? ", new Object[]{folder.name, folder.version, folder.description, folder.icon, folder.points, folder.id});
    }

    /**
     * Same sword update as update, without touching sdata, so it works on grids loaded without
     * containers.
     */
    public void updateGrid(ScanWordGrid grid) {
        myDB.beginTransaction();
        try {
            String sql;
            grid.mUpdated = new Date();
            sql = "update sword set `update` = ?,complete = ? , rate = ?,start_time = ? where id = ?";
            myDB.execSQL(sql, new Object[]{grid.mUpdated.getTime(), grid.percent, grid.rate, grid.start_time, grid.mID});
            myDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        myDB.endTransaction();
    }

    /**
     * Moves the grid to another folder inside a transaction.
     */
    public void updateGridFolder(ScanWordGrid grid, int folder_id) {
        myDB.beginTransaction();
        try {
            String sql;
            sql = "update sword set folder_id = ?  where id = ?";
            myDB.execSQL(sql, new Object[]{folder_id, grid.mID});
            myDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        myDB.endTransaction();
    }

}
