package com.company.product.services.backup.repository;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The clock of a cloud repository's storage server, which decides when immutable (object-locked)
 * data may be changed: read from the Date header of the server's reply to a HEAD request on the
 * repository's endpoint. When the server cannot be asked, the local time is used.
 */
@Service
public class BackupRepositoryTimeService {

    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public DateTime getRepositoryServerTime(BackupRepository br) {
        String endpoint = endpointOf(br);
        if (endpoint == null) {
            return DatetimeUtils.getCurrentDatetime();
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .timeout(TIMEOUT)
                    .build();
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            Optional<String> date = response.headers().firstValue("Date");
            if (date.isPresent()) {
                ZonedDateTime serverTime = ZonedDateTime.parse(date.get(), DateTimeFormatter.RFC_1123_DATE_TIME);
                return new DateTime(serverTime.toInstant().toEpochMilli());
            }
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            alerter.l7warn(Options.prefixedBy(br), "services.br.server.time.failed", endpoint, t.getMessage());
        }
        return DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Scheme and host of the repository's path when it is an http(s) endpoint, else null.
     */
    private static String endpointOf(BackupRepository br) {
        String path = br.getPath();
        if (path == null || !(path.startsWith("https://") || path.startsWith("http://"))) {
            return null;
        }
        URI uri;
        try {
            uri = URI.create(path.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getAuthority() + "/";
    }
}
