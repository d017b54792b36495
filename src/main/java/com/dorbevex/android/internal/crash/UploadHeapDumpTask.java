/*
 * Background task that decides whether heap dump upload is allowed, then splits any pending dump
 * and uploads its chunks. It expects its execute arguments in the order HeapDumpManager,
 * RequestManager, Context, which is how HeapDumpManager.uploadHeapDumpIfNeeded passes them. Each
 * return from doInBackground, and onCancelled when it has a manager, marks the task terminated so
 * that a new one can be started.
 */
package com.dorbevex.android.internal.crash;

import android.content.Context;
import android.os.AsyncTask;

import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.util.Date;

public class UploadHeapDumpTask extends AsyncTask<Object, Void, HeapDumpManager> {

    /**
     * Package-private, so tasks are created only from within this package, as HeapDumpManager
     * does.
     */
    UploadHeapDumpTask() {}

    @Override
    protected HeapDumpManager doInBackground(Object... objects)
    {
        HeapDumpManager heapDumpManager = (HeapDumpManager)objects[0];
        RequestManager requestManager = (RequestManager)objects[1];
        Context context = (Context)objects[2];
        Ln logger = new Ln(UploadHeapDumpTask.class);

        // The server is asked only when the stored flag is off; once the flag is on, no
        // authorization request is made.
        boolean shouldCreateHeapDump = heapDumpManager.getShouldCreateHeapDump();

        if(!shouldCreateHeapDump)
        {
            try
            {
                shouldCreateHeapDump = requestManager.getHeapDumpUploadingAuthorization();
            }
            catch(Exception e)
            {
                logger.e("Failed to get heap dump uploading authorization, stopping task", e);
                heapDumpManager.setUploadHeapDumpTaskTerminated();
                return heapDumpManager;
            }
        }

        // Persists the answer so that createHeapDump, on a later OutOfMemoryError, knows whether
        // to write a dump.
        heapDumpManager.setShouldCreateHeapDump(shouldCreateHeapDump);

        if(shouldCreateHeapDump)
        {
            heapDumpManager.splitHeapDumpIfNeeded();

            File[] chunks = heapDumpManager.getChunks();
            if (chunks != null && chunks.length > 0) {

                String[] uploadedChunksNames;
                try {
                    // Progress is queried by the dump's timestamp, which is read from the first
                    // chunk's name.
                    Date date = heapDumpManager.getDateFromFileName(chunks[0].getName());
                    uploadedChunksNames = requestManager.getHeapDumpChunksUploadingProgress(date);
                } catch (Exception e) {
                    logger.e("Failed to get heap dump chunks uploading progress, stopping task", e);
                    heapDumpManager.setUploadHeapDumpTaskTerminated();
                    return heapDumpManager;
                }

                boolean successfullyUploadedAllChunks = true;
                if (uploadedChunksNames != null) {

                    for (File chunk : chunks) {
                        // Checked for each chunk: when the network is not Wifi, the chunk is
                        // skipped and kept for a later run.
                        if (NetworkUtils.getNetworkType(context).equals("Wifi")) {

                            boolean shouldUploadChunk = true;

                            // Chunks the server already lists as uploaded are deleted locally
                            // instead of being sent again.
                            for (String uploadedChunkName : uploadedChunksNames) {
                                if (chunk.getName().equals(uploadedChunkName)) {
                                    shouldUploadChunk = false;
                                    break;
                                }
                            }

                            if (shouldUploadChunk) {
                                // After the first failure, the short-circuit prevents further
                                // uploads in this run, while chunks already on the server are
                                // still deleted.
                                if (!successfullyUploadedAllChunks || !heapDumpManager.uploadChunk(chunk)) {
                                    successfullyUploadedAllChunks = false;
                                }
                            } else {
                                if (!chunk.delete()) {
                                    logger.e("Failed to delete chunk " + chunk.getAbsolutePath());
                                }
                            }
                        } else {
                            successfullyUploadedAllChunks = false;
                        }
                    }
                } else {
                    // A null progress list turns the flag off and discards all local dump data.
                    heapDumpManager.setShouldCreateHeapDump(false);
                    successfullyUploadedAllChunks = false;
                    heapDumpManager.deleteHeapDumpsData();
                }

                // The remaining folders and the directory are removed only when no chunk failed or
                // was skipped.
                if (successfullyUploadedAllChunks) {
                    heapDumpManager.deleteHeapDumpsData();
                }
            }
        }
        else
        {
            // Without authorization, any dump files present are deleted.
            heapDumpManager.deleteHeapDumpsData();
        }

        heapDumpManager.setUploadHeapDumpTaskTerminated();
        return heapDumpManager;
    }

    @Override
    protected void onCancelled(HeapDumpManager heapDumpManager){
        // The result passed here may be null when the task never produced one.
        if(heapDumpManager != null){
            heapDumpManager.setUploadHeapDumpTaskTerminated();
        }

        super.onCancelled(heapDumpManager);
    }
}
