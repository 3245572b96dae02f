/*
 * Stand-in for the platform's search index: each index keeps its documents as JSON lines in a
 * file of the folder that the setting hr.es.dir names (default: es).
 */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;

public class EsCommonUtils {
    public static String getIndexNamePrefix(String appId) {
        return "es_" + appId;
    }

    public static void saveDocuments(String indexName, List<Map<String, Object>> documents) {
        try {
            Path folder = Files.createDirectories(Path.of(System.getProperty("hr.es.dir", "es")));
            Files.write(folder.resolve(indexName + ".json"),
                    documents.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
