// Stand-in for the data-lake (app logs) ingestion service (no such service here): hands out one app key per
// data-lake monitor and appends each pushed batch, as DataLakePayload.getFinalPayloadStringFromList writes it,
// as one line to <directory>/<appKey>.jsonl.
// Register with DataLakeLogsUtilService.init(new DataLakeLogsUtilStandIn(directory)).
package com.calvodex.logs.stubs;

import com.calvodex.logs.server.dao.DataLakePayload;
import com.calvodex.logs.server.util.DataLakeLogsUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DataLakeLogsUtilStandIn implements DataLakeLogsUtil {

    private final Path directory;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();

    public DataLakeLogsUtilStandIn(Path directory) {
        this.directory = directory;
    }

    @Override
    public String getAppKeyForDataLake(String monitorName) {
        return appKeys.computeIfAbsent(monitorName, name -> UUID.randomUUID().toString());
    }

    @Override
    public synchronized void pushPayloadToDataLake(String appKey, List<DataLakePayload> payload) {
        if (!appKeys.containsValue(appKey)) {
            throw new IllegalArgumentException("Unknown app key: " + appKey);
        }
        try {
            Files.createDirectories(directory);
            Files.writeString(directory.resolve(appKey + ".jsonl"), DataLakePayload.getFinalPayloadStringFromList(payload) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
