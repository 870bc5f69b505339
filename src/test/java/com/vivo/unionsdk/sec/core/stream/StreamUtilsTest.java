/*
 * Checks StreamUtils' text reading. Byte arrays are gunzipped only when the encoding names gzip
 * and the bytes are gzip, and broken gzip throws. Streams are read as UTF-8 with each line ended
 * by CRLF. A String is returned unchanged, and null input gives an empty string.
 */
package com.vivo.unionsdk.sec.core.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamUtilsTest {

    @Test
    public void gzipBodiesAreInflatedOnlyWhenTheEncodingSaysSo() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = zipped.toByteArray();

        // An encoding list such as "gzip, deflate" is enough to trigger inflating.
        assertEquals("{\"ok\":true}", StreamUtils.readAsString(body, "gzip, deflate"));
        // With "identity" the gzip bytes are not inflated; the expected text is those raw bytes in
        // the default charset.
        assertEquals(new String(body), StreamUtils.readAsString(body, "identity"));
        // Bytes labelled gzip that are not gzip data still come back as their text.
        assertEquals("plain", StreamUtils.readAsString("plain".getBytes(), "gzip"));

        byte[] broken = {(byte) 0x1f, (byte) 0x8b, 1, 2, 3};
        // These bytes start like a gzip header but break off, so an IOException is expected rather
        // than a fallback to the raw text.
        assertThrows(IOException.class, () -> StreamUtils.readAsString(broken, "gzip"));
    }

    @Test
    public void streamsAndStringsAreReadAsUtf8Text() throws Exception {
        byte[] text = "名前\nline2\r\nend".getBytes(StandardCharsets.UTF_8);
        // "\n" and "\r\n" both come out as "\r\n", and one more is added after the last line, so
        // "end" gains a line end.
        assertEquals("名前\r\nline2\r\nend\r\n", StreamUtils.readAsString(new ByteArrayInputStream(text), null));
        assertArrayEquals(text, StreamUtils.readAllBytes(new ByteArrayInputStream(text)));
        // A String is returned as it is; the "gzip" encoding is ignored for it.
        assertEquals("as is", StreamUtils.readAsString("as is", "gzip"));
        assertEquals("", StreamUtils.readAsString(null, null));
    }
}
