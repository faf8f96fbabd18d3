package com.ralvatra.optical.extension.imagewriter;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class Disk {

    /**
     * Read data from a file on the external storage device.
     * @param path File path on external storage device.
     * @return The file contents.
     * @throws IOException If an input or output exception occurred.
     * @throws FileNotFoundException If the file does not exist, cannot be accessed for any reason, or path denotes a directory.
     */
    @Deprecated
    public static String readExternalTextFile(String path) throws FileNotFoundException, IOException {
        StringBuffer sb = new StringBuffer();
        // Resolves against the shared external storage root, not the app-specific folder the
        // Context overloads use.
        String externalPath = Environment.getExternalStorageDirectory() + "/" + path;

        String line;
        try (BufferedReader reader = new BufferedReader(new FileReader(externalPath))) {
            while ((line = reader.readLine()) != null) {
                // readLine strips the line break, so each line gets "\n" back.
                sb.append(line).append('\n');
            }
        }

        return sb.toString();
    }

    public static boolean externalFileExist(Context context, String path) {
        File file = new File(context.getExternalFilesDir(null), path);
        return file.exists();
    }

    public static String readExternalTextFile(Context context, String path) {
        File file = new File(context.getExternalFilesDir(null), path);
        return readTextFile(file);
    }

    /**
     * Read errors are only printed; a missing or unreadable file yields an empty or partial
     * string, never an exception.
     */
    public static String readTextFile(File file) {
        StringBuffer contents = new StringBuffer();

        String line;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while ((line = reader.readLine()) != null) {
                contents.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return contents.toString();
    }

    /**
     * Write data to a file on the external storage device.
     * @param path File path on external storage device.
     * @param data The data to write to file.
     * @return True if successful, false if not.
     */
    public static boolean writeExternalTextFile(String path, String data) {
        // The path is used as given, not under the external storage root as the javadoc suggests.
        File file = new File(path);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            fos.write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    // A failed flush or close also reports false, even if the write itself
                    // succeeded.
                    return false;
                }
            }
        }

        return true;
    }


    public static boolean write(String path, String data, Context context) {
        File file;

        try {
            // Resolves the name inside the app's private files directory, so path must be a plain
            // file name.
            file = new File(context.getFileStreamPath(path).getPath());
            byte[] bData = data.getBytes();

            // Closed on the error path too.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(bData);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
