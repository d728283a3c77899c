/*
 * Reads and writes text and images as files under the context's files dir, one file per name.
 * Failures are logged through BriviBexLog rather than thrown, so callers get "" or null instead of
 * an exception.
 */
package com.brivibex.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files in the app's internal storage (the files dir), one file per name.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static boolean isFileInternalExists(Context context, String name) {
        return file(context, name).exists();
    }

    public static String getFileInternal(Context context, String name) {
        try {
            // Decodes the whole file as UTF-8; a missing file throws here and ends up as "".
            return new String(Files.readAllBytes(file(context, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BriviBexLog.Debug(TAG, "getFileInternal: " + e);
            return "";
        }
    }

    public static void saveFileInternal(Context context, String text, String name) {
        // FileOutputStream without append truncates, so each save replaces the earlier content;
        // the stream is closed even when writing fails.
        try (FileOutputStream out = new FileOutputStream(file(context, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            BriviBexLog.Debug(TAG, "saveFileInternal: " + e);
        }
    }

    public static void saveBitmapInternal(Context context, Bitmap bitmap, String name) {
        try (FileOutputStream out = new FileOutputStream(file(context, name))) {
            // JPEG at quality 90 is lossy and keeps no transparency, so an image read back is not
            // identical to the bitmap given.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            BriviBexLog.Debug(TAG, "saveBitmapInternal: " + e);
        }
    }

    /**
     * The saved image, or null when there is none.
     */
    public static Bitmap getBitmapInternal(Context context, String name) {
        File f = file(context, name);
        // decodeFile also returns null when the file exists but cannot be decoded.
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }
}
