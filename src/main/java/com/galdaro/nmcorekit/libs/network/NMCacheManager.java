package com.galdaro.nmcorekit.libs.network;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class cung cấp các phương thức lưu, xóa, kiểm tra,... cache file<br/>
 * Phải khởi tạo instance mới sử dụng được <b>initializeInstance()</b><br/>
 * Cache directory được lấy theo mặc định trong <b>Context.getCacheDir().</b><br/>
 * Tổng kích thước bộ nhớ cache tối đa được phép lưu trữ là: <b>100MB.</b><br/>
 * <br/>
 * Ví dụ:<br/><br/>
 * <b>
 * {@code NMCacheManager.initializeInstance(context, null);}<br/>
 * {@code NMCacheManager.getInstance().storeCache(some_byte_array, "anh1.jpg");}<br/>
 * {@code NMCacheManager.getInstance().storeCacheURL(some_byte_array, "some_url");}
 * </b>
 */

public class NMCacheManager {
    /**
     * Process-wide instance; set only by the first initializeInstance call that finds it null.
     */
    private static NMCacheManager instance = null;
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes. storeCache applies it to regular files directly
     * inside cacheDir.
     */
    private static final long MAX_SIZE = 1024 * 1024 * 100;//100mb
    private File cacheDir = null;
    private Context context = null;

    /**
     * Khởi tạo instance sử dụng cho class
     *
     * @param context
     */
    public static void initializeInstance(Context context, String parentDir) {
        // Only the first call has effect. A later call with another parentDir keeps the directory
        // chosen first.
        if (instance == null) {
            instance = new NMCacheManager(context, parentDir);
        }
    }

    /**
     * Lấy instance sử dụng cho class
     *
     * @return instance của class hoặc throws Exception nếu instance chưa được khởi tạo
     */
    public static NMCacheManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(NMCacheManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Khởi tạo class với folderName truyền vào, nếu folder chưa tồn tại tự động tạo ở thư mục
     * <b>Context.getFilesDir()</b><br/>
     * Thiết lập thư mục mặc định cho việc cache file là <b>Context.getCacheDir().</b>
     *
     * @param context
     * @param folderName thư mục cần lưu file cache, nếu truyền null thì sẽ lưu ở thư mục mặc định
     */
    public NMCacheManager(Context context, String folderName) {
        this.context = context;
        if (folderName != null) {
            // folderName is resolved under getFilesDir(). mkdir creates only the last path
            // element, so the parent directories must already exist.
            cacheDir = new File(context.getFilesDir(), folderName);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

        } else {
            cacheDir = context.getCacheDir();
        }
    }

    /**
     * Xóa toàn bộ cache file có trong Cache folder.
     */
    public void removeAllCache() {
        if (cacheDir.exists()) {
            // Same directory; File drops the trailing separator.
            cacheDir = new File(cacheDir.getPath() + "/");
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Xóa cache file có trong Cache folder cho đến khi tổng kích thước
     * đã xóa lớn hơn hoặc bằng byteSize
     *
     * @param byteSize kích thước cần xóa cache
     */
    public void removeCacheWithSize(long byteSize) {
        if (cacheDir != null) {
            long counter = 0;
            File[] files = cacheDir.listFiles();
            if (files == null) {
                return;
            }
            // Deletion follows listFiles order, which File does not guarantee. A file's length is
            // counted before the delete, whether or not the delete succeeds.
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                counter += file.length();
                file.delete();
                // The check runs after each delete, so at least one file goes even when byteSize
                // is 0 or less. Deletion stops at the file that reaches the total.
                if (counter >= byteSize) {
                    break;
                }
            }
        }
    }

    /**
     * Lưu cache data vào thư mục cache với tên filename,
     * nếu file đã tồn tại thì tự động ghi đè nội dung mới.<br/>
     * <b>Nếu tổng kích thước cache lớn hơn 100MB thì sẽ tự động xóa lần lượt
     * cache file cho đến khi đủ 100MB</b>
     *
     * @param data
     * @param filename
     */
    public void storeCache(byte[] data, String filename) {
        if (cacheDir != null) {
            // Eviction runs before the write. Example: 99 MB cached plus 3 MB of data gives 102
            // MB, so at least 2 MB of existing files are removed first. A file with the same name
            // is still counted and may be evicted.
            long cacheSize = getCacheSize();
            long totalSize = cacheSize + data.length;
            if (totalSize > MAX_SIZE) {
                long sizeWantToDelete = totalSize - MAX_SIZE;
                removeCacheWithSize(sizeWantToDelete);
            }
            File outputFile = new File(cacheDir, filename);
            FileOutputStream fos = null;
            try {
                // Overwrites an existing file with that name. On failure the error is only
                // printed, and the caller is not told.
                fos = new FileOutputStream(outputFile);
                fos.write(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

        }
    }

    /**
     * Lưu cache với key là URL.<br/>
     * Phương thức tự động mã hóa url thành MD5 và lưu vào thư mục cache
     * nếu key đó đã tồn tại thì thay thế bằng byte[] data mới
     *
     * @param data
     * @param URL
     */
    public void storeCacheURL(byte[] data, String URL) {
        // A null URL is ignored, and nothing is stored.
        if (URL == null) {
            return;
        }
        String encodedURL = encodeURL(URL);
        storeCache(data, encodedURL);
    }

    /**
     * Xóa cache file filename.
     *
     * @param filename
     */
    public void removeCache(String filename) {
        if (cacheDir != null) {
            File cacheFile = new File(cacheDir.getPath() + File.separator + filename);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Xóa cache file theo URL đã có trong thư mục Cache.
     */
    public void removeCacheURL(String URL) {
        if (URL == null) {
            return;
        }
        String encodedURL = encodeURL(URL);
        removeCache(encodedURL);
    }

    /**
     * Lấy kích thước của thư mục cache hiện tại.
     *
     * @return kích thước thư mục cache
     */
    public long getCacheSize() {
        if (cacheDir == null) {
            return 0;
        }
        long size = 0;
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            // Subdirectories and their contents are not counted.
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * @return Đường dẫn File tới thư mục cache hiện tại.
     */
    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * @return Đường dẫn tới thư mục cache hiện tại.
     */
    public String getCachePath() {
        if (cacheDir == null) {
            return null;
        }
        return cacheDir.getPath();
    }

    /**
     * Kiểm tra sự tồn tại của một cache file.
     *
     * @param filename
     * @return true nếu file tồn tại trong thư mục cache
     */
    public boolean cacheExist(String filename) {
        if (cacheDir == null) {
            return false;
        }
        File file = new File(cacheDir.getPath() + File.separator + filename);
        return file.exists();
    }

    /**
     * Kiểm tra sự tồn tại của một cache file được hash MD5 từ URL.<br/>
     * Phương thức auto hashMD5 URL và kiểm tra sự tồn tại của File có tên là MD5 của URL.
     *
     * @param URL
     * @return true nếu file được hash MD5 từ url truyền vào có sự tồn tại
     * ở trong thư mục cache
     */
    public boolean cacheExistURL(String URL) {
        if (URL == null) {
            return false;
        }
        String encodedURL = encodeURL(URL);
        return cacheExist(encodedURL);
    }

    /**
     * Lấy một File của cache theo filename.
     *
     * @param filename
     * @return File của cache file, trả về null nếu chưa có thư mục cache.
     */
    public File cacheFile(String filename) {
        if (cacheDir == null) {
            return null;
        }
        // The File is returned whether or not it exists. Check with cacheExist when that matters.
        return new File(cacheDir.getPath() + File.separator + filename);
    }

    /**
     * Lấy File tương ứng với URL.<br/>
     * Phương thức auto hashMD5 URL và trả về File có tên là MD5 của URL.
     *
     * @param URL
     * @return File tương ứng với URL trong thư mục cache, trả về null nếu URL là null
     * hoặc chưa có thư mục cache
     */
    public File cacheFileURL(String URL) {
        if (URL == null) {
            return null;
        }
        String encodedURL = encodeURL(URL);
        return cacheFile(encodedURL);
    }

    /**
     * Hàm mã hóa kí tự thành MD5.
     *
     * @param s
     * @return MD5 của url được mã hóa.
     */
    public static final String encodeURL(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same URL maps to the same name
            // only under the same charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            // 16 digest bytes become 32 lowercase hex characters.
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values: 0x0A gives "a", which becomes "0a". This keeps every
                // byte at two characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
