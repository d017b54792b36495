/*
 * Manages one heap dump at a time in a heapdump folder under the app's data directory. It writes
 * an hprof file on request, splits it into 30 MB chunk files inside a folder named after the dump,
 * records each chunk's MD5 in SharedPreferences, and uploads the chunks through RequestManager. A
 * persisted flag decides whether dumps may be created at all, and UploadHeapDumpTask reads and
 * updates it. The field holding the upload task guards against starting a second task while it is
 * set; the task clears it when it ends. reset turns the flag off, cancels the task and deletes all
 * files.
 */
package com.dorbevex.android.internal.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

public class HeapDumpManager {
    /**
     * Non-null from the moment an upload task is started until it is marked terminated; it is read
     * and written under this object's lock.
     */
    private UploadHeapDumpTask mUploadHeapDumpTask;
    private Context mContext;
    /**
     * Holds the ShouldCreateHeapDump flag and, keyed by chunk file name, the MD5 of each chunk.
     */
    private SharedPreferences mPreferences;
    private Ln mLogger;
    private RequestManager mRequestManager;

    public HeapDumpManager(Context context, RequestManager requestManager) {
        this.mContext = context;
        this.mPreferences = context.getSharedPreferences("com.norlenor.internal.crash.HeapDumpManager.preferences", Context.MODE_PRIVATE);
        this.mLogger = new Ln(HeapDumpManager.class);
        this.mRequestManager = requestManager;
    }

    synchronized boolean isUploadHeapDumpTaskRunning()
    {
        return mUploadHeapDumpTask != null;
    }

    synchronized void setUploadHeapDumpTaskTerminated()
    {
        mUploadHeapDumpTask = null;
    }

    synchronized void cancelUploadHeapDumpTask()
    {
        if (mUploadHeapDumpTask != null)
        {
            // Interrupts the task if it is running; the field is cleared later by the task's
            // onCancelled, not here.
            mUploadHeapDumpTask.cancel(true);
        }
    }

    @SuppressLint("ApplySharedPref")
    synchronized void setShouldCreateHeapDump(boolean shouldCreateHeapDump) {
        // commit writes to disk before returning, so the flag is persisted when this call ends.
        mPreferences.edit().putBoolean("ShouldCreateHeapDump", shouldCreateHeapDump).commit();
    }

    synchronized boolean getShouldCreateHeapDump() {
        return mPreferences.getBoolean("ShouldCreateHeapDump", false);
    }

    void createHeapDump() throws UnsupportedOperationException, IOException, SecurityException {
        final boolean shouldCreateHeapDump = getShouldCreateHeapDump();

        if (shouldCreateHeapDump) {
            // Nothing is written unless the flag is set, and no second dump is made while an
            // unsplit dump or chunks from an earlier one remain.
            if (!hasHeapDump()) {
                File directory = new File(getHeapDumpDirectory());

                // create the directory or log an error if it has not been created
                if (!directory.mkdirs()) {
                    mLogger.e("Unable to create directory " + directory.getAbsolutePath());
                }

                // create the file name at the end of the path
                String fileName = "heapdump-" + new Date().getTime() + ".hprof";
                // The file name carries the current time in milliseconds, which
                // getDateFromFileName later reads back; for example, heapdump-42.hprof gives
                // Date(42).
                String filePath = (new File(directory, fileName)).getAbsolutePath();

                mLogger.d("Will save heap dump to " + filePath);
                // Writes the hprof synchronously on the calling thread; errors reach CrashHandler
                // as IOException.
                Debug.dumpHprofData(filePath);
            } else
                mLogger.d("Will not save several heap dumps on the device");
        }
    }

    @Nullable
    private File[] getHeapDumps() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Matches only unsplit dumps such as heapdump-42.hprof, not chunk files or chunk
                // folders.
                return file.isFile() && file.getName().matches("heapdump-[0-9]*\\.hprof");
            }
        };

        File heapdumpsDirectory = new File(getHeapDumpDirectory());
        return heapdumpsDirectory.listFiles(fileFilter);
    }

    @Nullable
    private File[] getChunksDirs() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Chunk folders are named like the dump without its extension, for example
                // heapdump-42.
                return file.isDirectory() && file.getName().matches("heapdump-[0-9]*");
            }
        };

        File heapdumpsDirectory = new File(getHeapDumpDirectory());
        return heapdumpsDirectory.listFiles(fileFilter);
    }

    @Nullable
    private File[] getChunks(@NonNull File chunksDir) {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Matches chunk names such as heapdump-42.hprof.0003; the unescaped dot matches
                // any character.
                return file.isFile() && file.getName().matches("heapdump-[0-9]*\\.hprof.[0-9]*");
            }
        };

        return chunksDir.listFiles(fileFilter);
    }

    @Nullable
    File getHeapDump() {
        File[] heapDumps = getHeapDumps();
        // Only the first listed dump is used; listFiles returns null when the directory does not
        // exist, which gives null here.
        return heapDumps != null && heapDumps.length > 0 ? heapDumps[0] : null;
    }

    @Nullable
    private File getChunksDir() {
        File[] chunksDirs = getChunksDirs();
        // Only the first chunk folder is considered, so getChunks returns no chunks from any other
        // folder.
        return chunksDirs != null && chunksDirs.length > 0 ? chunksDirs[0] : null;
    }

    @Nullable
    File[] getChunks() {
        File chunksDir = getChunksDir();
        return chunksDir != null ? getChunks(chunksDir) : null;
    }

    /**
     * The original hprof is deleted only after splitFile returns without throwing; on failure it
     * is kept, and the next call tries again and reuses the chunk folder.
     */
    void splitHeapDumpIfNeeded() {
        File heapDump = getHeapDump();

        if (heapDump != null) {
            try {
                splitFile(heapDump);
                if (!heapDump.delete()) {
                    mLogger.e("Failed to delete heap dump " + heapDump.getAbsolutePath());
                }
            } catch (Exception e) {
                mLogger.e("Failed to split heap dump " + heapDump.getAbsolutePath(), e);
            }
        } else {
            mLogger.d("No heap dump to split");
        }
    }

    /**
     * True while an unsplit dump or chunks in the first chunk folder exist; createHeapDump uses
     * this to keep a single dump on the device.
     */
    boolean hasHeapDump() {
        File[] chunks = getChunks();
        return getHeapDump() != null || (chunks != null && chunks.length > 0);
    }

    private void splitFile(File f) throws Exception {
        if (f.isDirectory()) {
            throw new Exception("File is a directory");
        }

        // The heap dump is split into chunks of 30 Mo.
        int sliceSize = 30 * 1024 * 1024;

        // The format of the extension of the chunks is:
        // 0XXX if the chunks has a size of sliceSize
        // OR
        // 1XXX if the chunks has a size inferior than sliceSize
        // where XXX is the number of the chunks.
        //
        // For instance, if we have a file A of 83 Mo and a sliceSize of 30 Mo,
        // we will get: 0001 0002 1003

        String basePathFolder = getHeapDumpChunkDirPath(f);
        mLogger.d("Splitting " + f.getName() + " into chunks of 30MB in " + basePathFolder);

        File folder = new File(basePathFolder);
        // A chunk folder left over from an earlier attempt is reused and its chunks overwritten.
        if (!folder.mkdir() && !folder.isDirectory()) {
            throw new Exception("Unable to create chunks destination directory");
        }

        FileInputStream fileInputStream = new FileInputStream(f);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        try {
            byte[] buffer = new byte[sliceSize];
            // Chunk numbers start at 1 and are printed as three digits after the 0 or 1 prefix.
            int partCounter = 1;
            int bytesNb = 0;

            while ((bytesNb = bufferedInputStream.read(buffer)) > 0) {
                // Prefix 1 marks a chunk shorter than the slice, which is the last one; when the
                // file length is an exact multiple of 30 MB, every chunk gets 0, and an empty file
                // yields no chunks at all.
                String fileSuffix = bytesNb == sliceSize ? "0" : "1";

                File newFile = new File(basePathFolder + File.separator + f.getName() + "." + String.format(Locale.US, "%s%03d", fileSuffix, partCounter++));
                FileOutputStream out = new FileOutputStream(newFile);
                try {
                    out.write(buffer, 0, bytesNb);
                } finally {
                    out.close();
                }

                // The checksum covers only the bytes written, because the rest of the buffer may
                // still hold data from the previous chunk.
                String fileChecksum = getMD5ChecksumString(buffer, bytesNb);
                mLogger.d("Chunk " + newFile.getName() + " saved, checksum = " + fileChecksum);
                // Stored under the chunk's file name so that uploadChunk can look it up later;
                // apply writes asynchronously.
                mPreferences.edit().putString(newFile.getName(), fileChecksum).apply();
            }
        } finally {
            bufferedInputStream.close();
            fileInputStream.close();
        }
    }

    @NonNull
    private static String getHeapDumpChunkDirPath(@NonNull File heapDump)
    {
        // Cuts at the last dot: /.../heapdump/heapdump-42.hprof gives /.../heapdump/heapdump-42.
        return heapDump.getAbsolutePath().substring(0, heapDump.getAbsolutePath().lastIndexOf('.'));
    }

    private static String getMD5ChecksumString(byte[] data, int len) throws NoSuchAlgorithmException {
        MessageDigest mdEnc = MessageDigest.getInstance("MD5");
        mdEnc.update(data, 0, len);

        // A positive BigInteger printed in base 16 drops leading zeros, so a 16-byte digest whose
        // first byte is 0x0f yields 31 digits and needs one pad.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);

        // pad with leading zeros up to 32 characters
        while(md5.length() < 32 ) {
            md5 = "0" + md5;
        }

        return md5;
    }

    /**
     * Order matters: chunks are removed before their folders, and folders before the heapdump
     * directory, because File.delete fails on a non-empty directory.
     */
    void deleteHeapDumpsData() {
        // delete heap dumps
        File[] heapDumps = getHeapDumps();
        if (heapDumps != null)
            deleteFiles(heapDumps);

        // delete chunks
        File[] chunksDirs = getChunksDirs();
        if (chunksDirs != null) {
            for (File chunksDir : chunksDirs) {
                File[] chunks = getChunks(chunksDir);
                if (chunks != null) {
                    deleteFiles(chunks);
                }
            }

            // delete chunks dirs
            deleteFiles(chunksDirs);
        }

        // cleanup directories
        File heapdumpsDirectory = new File(getHeapDumpDirectory());
        deleteFile(heapdumpsDirectory);
    }

    private void deleteFile(@NonNull File file) {
        if (!file.delete()) {
            mLogger.e("Can't delete " + file.getAbsolutePath());
        }
    }

    private void deleteFiles(@NonNull File[] files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    /**
     * Returns the task just started, or the one that is already running.
     */
    public UploadHeapDumpTask uploadHeapDumpIfNeeded() {
        if (!isUploadHeapDumpTaskRunning()) {
            synchronized (this) {
                mUploadHeapDumpTask = new UploadHeapDumpTask();
                mUploadHeapDumpTask.execute(this, this.mRequestManager, this.mContext);
            }
        } else {
            mLogger.d("UploadHeapDumpTask already running, will not start it again");
        }
        return mUploadHeapDumpTask;
    }

    /**
     * Returns true only when a stored checksum exists and RequestManager reports success, and then
     * the local chunk is deleted. Any exception, including a name that getDateFromFileName cannot
     * parse, is logged and gives false.
     */
    boolean uploadChunk(File chunk)
    {
        boolean result = false;

        try {
            Date date = getDateFromFileName(chunk.getName());
            String md5Checksum = mPreferences.getString(chunk.getName(), null);
            if (md5Checksum == null) {
                throw new Exception("Checksum not found for chunk " + chunk.getAbsolutePath());
            } else if (!mRequestManager.uploadHeapDumpChunk(date, chunk, md5Checksum)) {
                throw new Exception("Error while uploading chunk " + chunk.getAbsolutePath());
            } else {
                mLogger.d("Successfully uploaded chunk " + chunk.getAbsolutePath());
                if (!chunk.delete())
                    mLogger.e("Failed to delete chunk " + chunk.getAbsolutePath());
                result = true;
            }
        } catch (Exception e) {
            mLogger.e("Failed to upload chunks", e);
        }

        return result;
    }

    public void reset() {
        // Turning the flag off first stops createHeapDump from writing new dumps while the files
        // are being removed.
        setShouldCreateHeapDump(false);
        cancelUploadHeapDumpTask();
        deleteHeapDumpsData();
    }

    Date getDateFromFileName(String fileName) {
        // Takes the text between the first dash and the next dot: heapdump-42.hprof.0003 yields 42
        // ms since the epoch. A name without a dash, or with non-digits in that position, throws.
        String timestamp = fileName.split("-")[1].split("\\.")[0];
        return new Date(Long.parseLong(timestamp));
    }

    private String getHeapDumpDirectory(){
        // All dumps, chunk folders and chunks live in this one directory under the app's data
        // directory.
        return mContext.getApplicationInfo().dataDir + File.separator + "heapdump";
    }
}
