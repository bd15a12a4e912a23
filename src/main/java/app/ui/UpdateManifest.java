/*
 * Release details that the updater builds only after the manifest signature and fields are
 * checked.
 */
package app.ui;

import java.net.URI;
import java.time.Instant;

record UpdateManifest(
        int schemaVersion,
        String version,
        String sha256,
        long size,
        URI downloadUrl,
        Instant publishedAt,
        boolean mandatory) {
}
