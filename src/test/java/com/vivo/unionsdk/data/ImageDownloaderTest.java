/*
 * Checks ImageDownloader.downloadBitmap against a local MockWebServer. A PNG served over HTTP must
 * come back as a decoded Bitmap of the right size. An empty URL, a 404 reply and a URL with no
 * scheme must each give null rather than throw. A fresh server is started before each test and
 * shut down after it.
 */
package com.vivo.unionsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageDownloaderTest {
    private final MockWebServer server = new MockWebServer();
    private final ImageDownloader downloader = new ImageDownloader();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; server.url(...) then
        // builds URLs that carry that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadsAndDecodesAPng() {
        // Width 3 and height 2 differ, so a decode that swapped the sides would fail the asserts
        // below.
        Bitmap icon = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The body is the encoded PNG bytes, as an image host would send them.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        Bitmap got = downloader.downloadBitmap(server.url("/icon.png").toString());
        assertEquals(3, got.getWidth());
        assertEquals(2, got.getHeight());
    }

    @Test
    public void givesNullForNoUrlAMissingImageOrABadUrl() {
        assertNull(downloader.downloadBitmap(""));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertNull(downloader.downloadBitmap(server.url("/missing.png").toString()));
        // "icon.png" has neither scheme nor host; no reply is queued for it, since the single 404
        // was used by the call above.
        assertNull(downloader.downloadBitmap("icon.png"));
    }
}
