package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Uploads one chunk of a heap dump as raw bytes. The query names the dump (its date), the chunk
 * (its file name) and the chunk's MD5 checksum. The reply holds "success".
 */
public class HTTPHeapDumpChunk extends HTTPMessage {

    @NonNull
    private final Date heapDumpDate;
    @NonNull
    private final String checksum;
    @NonNull
    private final File chunk;

    public HTTPHeapDumpChunk(@Nullable NorleNor.ApiMode apiMode, @Nullable URL url, @NonNull Date heapDumpDate,
                             @NonNull String checksum, @NonNull File chunk) {
        super(apiMode, url, HTTPMethod.POST);
        this.heapDumpDate = heapDumpDate;
        this.checksum = checksum;
        this.chunk = chunk;
    }

    @NonNull
    @Override
    Body createBody() {
        return new Body(null, chunk);
    }

    @NonNull
    @Override
    Map<String, String> getQuery() {
        Map<String, String> query = super.getQuery();
        query.put("date", String.valueOf(heapDumpDate.getTime()));
        query.put("chunk", chunk.getName());
        query.put("checksum", checksum);
        return query;
    }
}
