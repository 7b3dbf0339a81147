package com.mirero.webtopdf.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.mirero.webtopdf.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {

    public static final int FILE_NAME_LENGTH = 50;

    private static final String[] ILLEGAL_CHARACTERS = {"/", "\n", "\r", "\t", "\u0000", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":"};

    public static File getRootSaveContentFolder() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return createFolder(root, Constants.CONTENT_SAVE_FOLDER);
    }

    public static File createFolder(File root, String child) {
        return createFolder(root + "/" + child);
    }

    public static File createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists())
            folder.mkdirs();

        return folder;
    }

    public static List<File> listFolder(File path) {
        List<File> outputFileList = new ArrayList<>();
        for (File inputFile : path.listFiles()) {
            String extension = getFileExtension(inputFile.getName());

            if (extension.equals(Constants.CONTENT_FILE_EXTENSION) || inputFile.isDirectory()) {
                outputFileList.add(inputFile);
            }
        }

        return outputFileList;
    }

    public static String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    public static String removeExtension(String fileName) {
        return (fileName.indexOf(".") > 0) ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
    }

    public static File getExportTempContentFolder(Context context) {
        File folder = new File(getAppFolder(context), Constants.EXPORT_INNER_TEMP_FOLDER);
        if (!folder.exists())
            folder.mkdir();

        return folder;
    }

    private static File getAppFolder(Context context) {
        return context.getFilesDir();
    }

    public static String getContentFileName(String title, boolean incremented) {
        if (title == null) {
            return Constants.DEFAULT_CONTENT_FILE_NAME_PREFIX + System.currentTimeMillis();
        }
        String fileName = title.substring(0, Math.min(FILE_NAME_LENGTH, title.length()));
        for (String illegalCharacter : ILLEGAL_CHARACTERS) {
            fileName = fileName.replace(illegalCharacter, " ");
        }
        fileName = fileName + (incremented ? Constants.CLEAN_VIEW_MARKER : "");
        return fileName.endsWith(Constants.CONTENT_FILE_DOT_EXTENSION) ? fileName : fileName + Constants.CONTENT_FILE_DOT_EXTENSION;
    }

    public static File copyFromInternalToExternal(File file, String name) {
        File rootSaveContentFolder = getRootSaveContentFolder();

        name = changeNameIfDuplicate(name, rootSaveContentFolder);
        File newFile = new File(rootSaveContentFolder, name);

        // Null when the copy fails.
        return copyFile(file, newFile) ? newFile : null;
    }

    public static File copyFromExternalToInternal(Context context, File contentFile) {
        clearFolder(getExportTempContentFolder(context));

        File newFile = new File(getExportTempContentFolder(context), contentFile.getName());
        // Null when the copy fails.
        return copyFile(contentFile, newFile) ? newFile : null;
    }

    /**
     * False, with no output left, when the input can't be read or the output written.
     */
    private static boolean copyFile(File input, File output) {
        if (output.exists())
            output.delete();

        try {
            byte[] data = getBytesFromFile(input);
            try (FileOutputStream f = new FileOutputStream(output)) {
                f.write(data);
                f.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            output.delete();
            return false;
        }
    }

    public static boolean deleteFileOrDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFileOrDirectory(child);
            }
        }
        return fileOrDirectory.delete();
    }

    public static byte[] getBytesFromFile(File f) throws IOException {
        byte[] data = new byte[(int) f.length()];
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            bis.read(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return data;
    }

    /**
     * Copies the content behind the uri into the app's "imported" folder, under its own name, or
     * under a new one with the extension of its mime type (mht when unknown). Null on failure.
     */
    public static File copyUriToInternal(Context context, Uri uri, String mimeType) {
        String name = uri.getLastPathSegment() == null ? "" : new File(uri.getLastPathSegment()).getName();
        if (name.indexOf(".") <= 0) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            name = "imported_" + System.currentTimeMillis() + "." + (extension == null ? "mht" : extension);
        }
        File output = new File(createFolder(getAppFolder(context), "imported"), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return output;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            output.delete();
            return null;
        }
    }

    public static void clearFolder(File folder) {
        for (String file : folder.list()) {
            new File(folder, file).delete();
            System.out.println(file);
        }
    }

    public static void renameContentFile(File f, String newFileName) {
        long lastModified = f.lastModified();
        newFileName = changeNameIfDuplicate(newFileName + Constants.CONTENT_FILE_DOT_EXTENSION, f.getParentFile());
        f.renameTo(new File(f.getParentFile(), newFileName));
        f.setLastModified(lastModified);
    }

    private static String changeNameIfDuplicate(String name, File folder) {
        if (doesFolderContainsFile(folder, name)) {
            if (name.endsWith(Constants.CONTENT_FILE_DOT_EXTENSION)) {
                return new StringBuilder(name).insert(name.length() - 4, Constants.DUPLICATE_MARKER + System.currentTimeMillis()).toString();
            } else {
                return name + Constants.DUPLICATE_MARKER + System.currentTimeMillis();
            }
        } else
            return name;
    }

    public static boolean isStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean externalStorageIsNotFine(Activity activity) {
        return !isStoragePermissionGranted(activity) || !isExternalStorageReadable();
    }

    public static void moveToFolder(File file, File folder) {
        if (file.getParentFile().equals(folder)) {
            return;
        }
        File from = file.getParentFile();
        long fromLastModified = file.getParentFile().lastModified();
        long folderLastModified = folder.lastModified();
        long fileLastModified = file.lastModified();
        String name = changeNameIfDuplicate(file.getName(), folder);
        file.renameTo(new File(folder + "/" + name));
        from.setLastModified(fromLastModified);
        file.setLastModified(fileLastModified);
        folder.setLastModified(folderLastModified);
    }

    public static boolean doesFolderContainsFile(File folder, String fileName) {
        for (String file : folder.list()) {
            if (file.equals(fileName)) {
                return true;
            }
        }

        return false;
    }
}
