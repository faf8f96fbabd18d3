/*
 * Lists image file names in a directory, or checks for one named file, and always returns an
 * array, empty when nothing matches.
 */
package com.ralvatra.optical.extension;

import java.io.File;
import java.io.FilenameFilter;

public final class FileStorageManagement {

    public static String[] listImageFileNames(File dirPath, String name) {
        String[] fileNames = null;
        if (dirPath != null && dirPath.isDirectory()) {
            // A null or empty name lists every file whose lowercased name ends in an accepted
            // extension, so "A.JPG" matches; otherwise only that file's name is returned, and only
            // if it is a regular file, with no extension check.
            if (name == null || name.isEmpty()) {
                fileNames = dirPath.list(new ImageFilenameFilter());
            } else {
                File file = new File(dirPath, name);
                if (file.isFile()) {
                    fileNames = new String[]{file.getName()};
                }
            }
        }

        // File.list returns null on an I/O error, and a missing directory or file also leaves this
        // null; both become an empty array.
        if (fileNames == null) {
            fileNames = new String[]{};
        }

        return fileNames;
    }

    private static final class ImageFilenameFilter implements FilenameFilter {
        private static final String[] okImageExtensions = {
            "png", "jpg", "jpeg", "bmp"
        };

        @Override
        public boolean accept(File dir, String name) {
            name = name.toLowerCase();
            for (String extension : okImageExtensions) {
                if (name.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }
}
