/*
 * Disk cache of response bodies keyed by URL, each stored as a UTF-8 file named by the URL's MD5
 * hex plus .json. An index map from URL to CacheEntry keeps the response headers and the parsed
 * Expires date. It is serialized to cache.map after each store or cleanup, and read back when the
 * cache is built, limited to an allowlist of classes. The manager asks getNotModifiedHeader for an
 * If-None-Match header built from a stored ETag, and on a 304 reads the body back with
 * getCacheForRequest. Expired entries, file and index both, are purged whenever one is found
 * expired.
 */
package nl.obleza.nosvideo.network.http.impl;

import android.os.Environment;

import com.google.inject.Inject;

import app.util.Logs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import nl.obleza.nosvideo.util.HexEncoder;
import nl.obleza.nosvideo.util.HttpEntityUtils;
import nl.obleza.nosvideo.util.Parser;
import nl.obleza.nosvideo.network.http.HttpCache;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BufferedHeader;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.CharArrayBuffer;

public class NosHttpCacheString implements HttpCache<String> {

    private static final String HTTP_HEADER_EXPIRES = "Expires";
    private static final String HTTP_HEADER_ETAG = "ETag";
    private static final String HTTP_HEADER_IF_NONE_MATCH = "If-None-Match";

    private static final String CACHE_MAP_FILE_NAME = "cache.map";
    private static final String FILE_ENCODING = "UTF-8";

    /**
     * Only these classes may be read back from cache.map; any other class name in the stream
     * throws InvalidClassException, and loadCache starts empty. A new field type in CacheEntry or
     * its headers must be added here, or every saved index fails to load.
     */
    private static final Set<String> CACHE_MAP_CLASSES = new HashSet<String>(Arrays.asList(
            HashMap.class.getName(),
            ArrayList.class.getName(),
            Date.class.getName(),
            HeaderGroup.class.getName(),
            BasicHeader.class.getName(),
            BufferedHeader.class.getName(),
            CharArrayBuffer.class.getName(),
            char[].class.getName(),
            CacheEntry.class.getName()));

    private final String path;
    /**
     * Index of stored entries, guarded by this object's lock in the public methods.
     */
    private Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();

    /**
     * Loads the index, then drops entries that have already expired and rewrites cache.map.
     */
    @Inject
    public NosHttpCacheString(String path) {
        super();
        this.path = path;
        loadCache();
        cleanup();
    }

    /**
     * Checks only the device's external storage state, whatever directory path names; every write
     * and delete is skipped when that storage is not mounted.
     */
    protected boolean canWriteToExternalStorage() {
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Read-only mounted media still allows reads.
     */
    protected boolean canReadFromExternalStorage() {
        if (canWriteToExternalStorage()) {
            return true;
        }
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    @Override
    public synchronized Header getNotModifiedHeader(String url) {
        if (hasCacheForRequest(url)) {
            Header[] headers = cacheMap.get(url).getHeadersNamed(HTTP_HEADER_ETAG);
            if (headers != null && headers.length > 0) {
                return new BasicHeader(HTTP_HEADER_IF_NONE_MATCH, headers[0].getValue());
            }
        }
        return null;
    }

    /**
     * Entries without an Expires header never expire. Finding one expired purges every expired
     * entry, so the call returns false and a later store starts fresh.
     */
    public synchronized boolean hasCacheForRequest(String url) {
        if (cacheMap.containsKey(url)) {
            boolean expired = cacheMap.get(url).isExpired();
            if (expired) {
                cleanup();
            }
            return !expired;
        }
        return false;
    }

    @Override
    public synchronized String getCacheForRequest(String url) {
        if (hasCacheForRequest(url)) {
            if (canReadFromExternalStorage()) {
                CacheEntry entry = cacheMap.get(url);
                try {
                    return HttpEntityUtils.readStream(new FileInputStream(path + "/" + entry.getFileName()), FILE_ENCODING, 0);
                } catch (Exception e) {
                    Logs.errorStack(e);
                    removeCacheForUrl(url);
                    cleanup();
                }
            }
        }
        return null;
    }

    @Override
    public synchronized boolean storeCacheForResponse(String responseBody, HttpResponse response, HttpRequest request) {
        boolean successful = false;
        if (canWriteToExternalStorage() && responseBody != null) {
            RequestLine requestLine = request.getRequestLine();
            if (requestLine != null) {
                String url = requestLine.getUri();
                Header[] headers = response.getAllHeaders();
                CacheEntry entry = new CacheEntry(url, headers);
                String filePath = path + "/" + entry.getFileName();
                File file = new File(filePath);
                if (!file.exists() || file.delete()) {
                    try (FileOutputStream fos = new FileOutputStream(filePath);
                            BufferedOutputStream bos = new BufferedOutputStream(fos, 1024)) {
                        bos.write(responseBody.getBytes(FILE_ENCODING));
                        successful = true;
                    } catch(Throwable t) {
                        Logs.debugThrowable(t, "Could not save http cache:" + url);
                    }

                    if (successful) {
                        cacheMap.put(url, entry);
                        successful = saveCacheMap();
                    }
                }
            }
        }
        return successful;
    }

    /**
     * Empties the index in memory and deletes files in the cache directory. Returns true whenever
     * storage is writable, even if some deletes fail.
     */
    public synchronized boolean clear() {
        boolean successful = false;
        Logs.debug("Clear http cache");
        cacheMap.clear();
        if (canWriteToExternalStorage()) {
            successful = true;
            File[] files = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Accepts every plain file, cache.map included, and any directory not named
                    // cache.map.
                    return !file.isDirectory() || !file.getName().equals(CACHE_MAP_FILE_NAME);
                }
            });
            if (files != null) {
                for (File file : files) {
                    try {
                        file.delete();
                    } catch (Throwable t) {
                        Logs.errorStack(t);
                    }
                }
            }
        }
        return successful;
    }

    /**
     * Collects expired keys first and removes them afterwards, since removing while iterating the
     * key set would throw ConcurrentModificationException. Always rewrites cache.map, even when
     * nothing expired.
     */
    protected void cleanup() {
        Set<String> keys = cacheMap.keySet();
        List<String> expiredEntries = new ArrayList<String>();
        for (String key : keys) {
            CacheEntry entry = cacheMap.get(key);
            if (entry != null && entry.isExpired()) {
                expiredEntries.add(entry.getUrl());
            }
        }
        for (String entry : expiredEntries) {
            removeCacheForUrl(entry);
        }
        saveCacheMap();
    }

    /**
     * Any failure, including a disallowed class or a truncated file, leaves an empty index. A
     * missing cache.map also creates the cache directory.
     */
    protected void loadCache() {
        try {
            File file = new File(getCacheMapPath());
            if (file.exists()) {
                // Both streams are closed also when the read throws.
                try (FileInputStream fileStream = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fileStream) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                if (!CACHE_MAP_CLASSES.contains(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Unexpected class in cache map");
                                }
                                return super.resolveClass(desc);
                            }
                        }) {
                    Object object = ois.readObject();
                    // A non-map object leaves cacheMap as it was, the empty map from the field
                    // initializer.
                    if (object instanceof Map) {
                        cacheMap = (Map<String, CacheEntry>) object;
                    } else {
                        Logs.verbose("loadCache loaded wrong object");
                    }
                }
            } else {
                File dir = new File(path);
                dir.mkdirs();
                cacheMap = new HashMap<String, CacheEntry>();
            }
        } catch (Throwable t) {
            //ignore
            cacheMap = new HashMap<String, CacheEntry>();
            Logs.errorStack(t);
        }
    }

    protected String getCacheMapPath() {
        return path + "/" + CACHE_MAP_FILE_NAME;
    }

    /**
     * Deletes and rewrites cache.map. An empty index writes only the stream header, so the next
     * loadCache hits end of stream in readObject and starts empty, which gives the same result.
     * Returns false when storage is unwritable, the old file can't be deleted or writing fails.
     */
    protected boolean saveCacheMap() {
        boolean successful = false;
        if (canWriteToExternalStorage()) {
            try {
                File file = new File(getCacheMapPath());
                if (!file.exists() || file.delete()) {
                    try (FileOutputStream fileStream = new FileOutputStream(file);
                            ObjectOutputStream oos = new ObjectOutputStream(fileStream)) {
                        if (cacheMap.size() > 0) {
                            oos.writeObject(cacheMap);
                        }
                    }
                    successful = true;
                }
            } catch (Throwable t) {
                //ignore
                Logs.errorStack(t);
            }
        }
        return successful;
    }

    /**
     * Always removes the entry from the index, but deletes its body file only when external
     * storage is writable; the index is not saved here.
     */
    protected void removeCacheForUrl(String url) {
        if (canWriteToExternalStorage()) {
            CacheEntry entry = cacheMap.get(url);
            if (entry == null) {
                return;
            }
            File file = new File(path + "/" + entry.getFileName());
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Throwable t) {
                    //ignore
                    Logs.errorStack(t);
                }
            }
        }
        cacheMap.remove(url);
    }

    /**
     * Serialized in cache.map, so its field types must stay on the allowlist above.
     */
    private static class CacheEntry implements Serializable {
        private String url;
        private String fileName;
        private HeaderGroup headers;
        private Date expires;

        /**
         * Expires comes from the first such header; an unparsable value leaves it null, so the
         * entry never expires.
         */
        public CacheEntry(String url, Header[] headers) {
            this.headers = new HeaderGroup();
            this.url = url;
            this.headers.setHeaders(headers);
            if (this.headers.containsHeader(HTTP_HEADER_EXPIRES)) {
                expires = parseDateFromHeader(getHeadersNamed(HTTP_HEADER_EXPIRES)[0]);
            }
        }

        public Header[] getHeadersNamed(String name) {
            return headers.getHeaders(name);
        }

        /**
         * Computed once and kept, so the name is also stored in cache.map.
         */
        public String getFileName() {
            if (fileName == null) {
                fileName = hashForUrl(url) + ".json";
            }
            return fileName;
        }

        public boolean isExpired() {
            return expires != null && (System.currentTimeMillis() > expires.getTime());
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Hashes the ISO-8859-1 bytes with MD5; that charset gives one byte per character, so
     * key.length() covers the whole key. Returns null for a null or empty key or on any exception,
     * which gives a file name of null.json.
     */
    protected static String hashForUrl(String key) {
        MessageDigest m;
        String cacheKey = null;
        try {
            if (key != null && key.length() != 0) {
                m = MessageDigest.getInstance("MD5");
                m.update(key.getBytes("iso-8859-1"), 0, key.length());
                byte[] sum = m.digest();
                cacheKey = HexEncoder.toHex(sum);
            }
        } catch (Exception ex) {
            //ignore
        }
        return cacheKey;
    }

    /**
     * Returns null instead of throwing when the value doesn't parse.
     */
    public static Date parseDateFromHeader(Header header) {
        Date date = null;
        try {
            date = parseEEEddMMM(header.getValue(), 0);
        } catch (Throwable t) {
            Logs.errorStack(t);
        }
        return date;
    }

    /**
     * Reads an HTTP date in the form weekday, day, short English month name, year, hh:mm:ss, zone,
     * starting at startIndex. The month is matched case-insensitively against US short names, and
     * no match returns null. The zone name goes through TimeZone.getTimeZone, which yields GMT for
     * an unknown name. The Calendar starts from the current time, but every field down to
     * milliseconds is set.
     */
    public static Date parseEEEddMMM(String date, int startIndex) {
        int month, day, year, hour, minute, second;
        String monthString, timeZoneString;
        Calendar calendar = Calendar.getInstance();
        String delimiters = " ,:";
        char[] delimiterArray = delimiters.toCharArray();

        Parser parser = new Parser(date, startIndex);
        parser.nextToken(); //skip Day of week
        day = parser.nextInt();
        monthString = parser.nextToken();
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        // Leaves month at 12 when nothing matched.
        for (month = 0; month < 12; month++) {
            if (monthString.equalsIgnoreCase(dfs.getShortMonths()[month]))
                break;
        }
        if (month == 12) {
            return null;
        }
        year = parser.nextInt();
        hour = Integer.parseInt(parser.nextTokenDelimited(delimiterArray));
        minute = Integer.parseInt(parser.nextTokenDelimited(delimiterArray));
        second = Integer.parseInt(parser.nextTokenDelimited(delimiterArray));
        timeZoneString = parser.nextToken();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(SimpleTimeZone.getTimeZone(timeZoneString));

        return calendar.getTime();
    }

    /**
     * Builds the reverse form: the US short weekday, a comma and space, then Date.toGMTString,
     * whose day is not zero-padded.
     */
    public static String formatEEEddMMM(Date date) {
        String dateString = date.toGMTString();
        // The weekday is taken in GMT, like the rest of the string.
        Calendar calendar = Calendar.getInstance(SimpleTimeZone.getTimeZone("GMT"), Locale.US);
        calendar.setTime(date);
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.US);
        String dayOfWeek = dateFormatSymbols.getShortWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)];
        return dayOfWeek + ", " + dateString;
    }
}
