package com.vmware.certificatemanagement.impl.telemetry;

import com.vmware.certificatemanagement.impl.utils.filesystem.TimeUtility;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one record per API call to the analytics collector (VAC). The collector's URL comes from
 * the telemetry.url setting.
 */
public class TelemetryData {
    private static final Logger _log = LoggerFactory.getLogger(TelemetryData.class);
    private static final String TELEMETRY_URL_PROPERTY = "telemetry.url";
    private static final String DEFAULT_TELEMETRY_URL = "http://localhost:18080/telemetry";
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    /**
     * Posts the record as JSON. A failed post is logged and never thrown, so telemetry cannot fail
     * the API call it reports on.
     */
    public static void pushTelemetryDatatoVAC(String api, String description, String startTime, String status) {
        String record = String.format(
                "{\"api\":\"%s\",\"description\":\"%s\",\"startTime\":\"%s\",\"endTime\":\"%s\",\"status\":\"%s\"}",
                api, description, startTime, TimeUtility.getCurrentDateTime(), status);
        String url = System.getProperty(TELEMETRY_URL_PROPERTY, DEFAULT_TELEMETRY_URL);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(record))
                    .build();
            HttpResponse<Void> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.discarding());
            _log.info("Telemetry record for " + api + " sent, collector answered " + response.statusCode());
        } catch (Exception e) {
            _log.warn("Failed to send telemetry record " + record + " to " + url + " : " + e);
        }
    }
}
