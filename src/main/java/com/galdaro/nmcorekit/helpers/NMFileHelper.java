/*
 * Copies streams into files, checks external storage state, creates and removes files on external
 * storage and in the app's external cache directory, and writes or looks up cached files there.
 * Both copy overloads end in one stream loop, and that loop closes both the input and the output.
 * The cache helpers resolve paths against getExternalCacheDir and print I/O failures instead of
 * throwing them.
 */
package com.galdaro.nmcorekit.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NMFileHelper {

    /**
     * The opened input stream is handed to the stream overload, which closes it.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        copy(in, dst);
    }

    public static void copy(InputStream in, File dst) throws IOException {
        // An existing destination is reused, and FileOutputStream then truncates it, so old
        // content is replaced rather than appended to.
        if (!dst.exists() && !dst.createNewFile()) {
            throw new IOException("Cannot create new file. Please check your config");
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;

            // Copies in chunks of up to 1024 bytes and stops once read returns no data.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // The nested finally still closes the output when closing the input throws.
            try {
                in.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount gives false.
     */
    public static final Boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when external storage isn't mounted. An existing file with that name keeps its
     * contents, because createNewFile leaves existing files alone.
     */
    public static final File temImageFile(Context context, String fileName) {
        File file = null;
        if (isSDCARDMounted()) {
            file = new File(context.getExternalCacheDir(), fileName);
            try {
                file.createNewFile();
            } catch (IOException e) {
                // ignored: the file is returned even if it could not be created
            }
        }

        return file;
    }

    public static final File temImageFileInSDCARD(Context context, String fileName) {
        File file = null;
        if (isSDCARDMounted()) {
            file = new File(Environment.getExternalStorageDirectory(), fileName);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Recurses into subdirectories but deletes only entries that are not directories, so the
     * directory tree itself remains.
     */
    public static final void deleteFilesInDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }

        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                deleteFilesInDirectory(f);
            }
        } else {
            dir.delete();
        }
    }

    /**
     * Copies the given file into the external cache under fileName and overwrites any file already
     * there. I/O errors are printed and swallowed.
     */
    public static void storeCacheFile(Context context, File file, String fileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);

            File cacheFile = new File(context.getExternalCacheDir(), fileName);
            out = new FileOutputStream(cacheFile);

            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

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
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void storeCache(byte[] data, String fileName, Context context) {
        File f = context.getExternalCacheDir();
        // Nothing is written when the external cache directory is unavailable.
        if (f != null) {
            File file = new File(f, fileName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null unless the cache directory exists and the name resolves to an existing regular
     * file.
     */
    public static File getCacheFile(String filename, Context context) {
        File file = null;
        File f = context.getExternalCacheDir();
        if (f != null) {
            file = new File(f.getPath() + File.separator + filename);
            if (!file.isFile()) {
                file = null;
            }
        }
        return file;
    }
}
