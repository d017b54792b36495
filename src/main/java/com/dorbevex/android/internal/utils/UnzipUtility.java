/*
 * Extracts every entry of a zip archive into a destination directory, stopping at the first entry
 * whose resolved path falls outside it. The constructor only stores both paths, and unzip opens
 * the archive, checks each entry's target with isPathFileSafe, creates directories and copies file
 * bytes through a 16 KB buffer. The name of a rejected entry is kept for
 * getPathFileWithZipSlipVulnerability.
 */
package com.dorbevex.android.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This utility extracts files and directories of a standard zip file to
 * a destination directory.
 *
 */
public final class UnzipUtility {
    /**
     * Size of the buffer to read/write data
     */
    private static final int BUFFER_SIZE = 16384;

    @NonNull
    private final String mOrigin;
    private final String mDestination;
    @Nullable
    String mPathFileWithZipSlipVulnerability = null;

    public UnzipUtility(@NonNull String zipFile, String location) {
        mOrigin = zipFile;
        mDestination = location;
    }

    /**
     * Extracts the zip file to the destination directory (parent directories
     * are created as needed)
     *
     * @return A boolean result. True if at least one file was extracted, false otherwise
     */
    public boolean unzip() {
        // True only after a file entry is fully copied, so an empty or directories-only archive
        // yields false.
        boolean extractionResult = false;
        File sourceFile = new File(mOrigin);
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        ZipFile zipFile = null;

        try {
            if (!sourceFile.exists()) {
                return false;
            }

            zipFile = new ZipFile(sourceFile);
            Enumeration<?> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                String relativeFilePath = entry.getName();
                File destinationFile = new File(mDestination, relativeFilePath);

                // On rejection the method returns false through the finally block, which still
                // closes the archive, while files written for earlier entries stay on disk.
                if (!isPathFileSafe(destinationFile)) {
                    mPathFileWithZipSlipVulnerability = relativeFilePath;
                    return false;
                }

                (entry.isDirectory() ? destinationFile : destinationFile.getParentFile()).mkdirs();

                if (!entry.isDirectory()) {
                    bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                    int currentByte;
                    byte[] data = new byte[BUFFER_SIZE];
                    fileOutputStream = new FileOutputStream(destinationFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

                    // Only the count actually read is written, so a last partial chunk is not
                    // padded.
                    while ((currentByte = bufferedInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                        bufferedOutputStream.write(data, 0, currentByte);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    bufferedInputStream.close();
                    extractionResult = true;
                }

            }
        } catch (IOException e) {
            // An IOException from opening the archive, reading an entry or the path check ends
            // extraction with the result as it stood.
            e.printStackTrace();
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return extractionResult;
    }

    /**
     * Guards against zip slip: the file must resolve inside the destination directory
     */
    @VisibleForTesting
    boolean isPathFileSafe(File destinationFile) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so under destination /data/out the
        // entry "../a.txt" resolves to /data/a.txt and is rejected.
        String destinationFileCanonicalPath = destinationFile.getCanonicalPath();
        String destinationCanonicalPath = new File(mDestination).getCanonicalPath();
        // The added separator keeps a sibling with a shared prefix out: /data/outside/x starts
        // with /data/out but not with /data/out/. Equality admits the destination itself.
        return destinationFileCanonicalPath.equals(destinationCanonicalPath)
                || destinationFileCanonicalPath.startsWith(destinationCanonicalPath + File.separator);
    }

    @Nullable
    public String getPathFileWithZipSlipVulnerability() {
        return mPathFileWithZipSlipVulnerability;
    }
}
