package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;

import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Without a date, asks whether the backend wants a heap dump; with the date of a dump, also asks
 * which of its chunks it already holds. The reply holds "success", "send_file" and, for a dump,
 * "uploaded_chunks" (see RequestManager).
 */
public class HTTPHeapDump extends HTTPMessage {

    @Nullable
    private final Date heapDumpDate;

    public HTTPHeapDump(@Nullable NorleNor.ApiMode apiMode, @Nullable URL url, @Nullable Date heapDumpDate) {
        super(apiMode, url, HTTPMethod.GET);
        this.heapDumpDate = heapDumpDate;
    }

    @NonNull
    @Override
    Map<String, String> getQuery() {
        Map<String, String> query = super.getQuery();
        query.put("date", heapDumpDate == null ? null : String.valueOf(heapDumpDate.getTime()));
        return query;
    }
}
