/*
 * Calls a FileResourceHandler directly, with no server, over a temporary root mounted under
 * /static, and checks the HTML it writes for a directory listing and for a missing file.
 */
package com.privodex.swas.handlers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A FileResourceHandler mounted under a base URI that names missing files.
 */
public class FileResourceHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call recreates sub/b.txt, hands a bare request and a fresh 200 response to
     * handleInternal, then returns as text the entity the handler set.
     */
    private String get(String uri) throws Exception {
        new File(folder.getRoot(), "sub").mkdir();
        Files.write(new File(folder.getRoot(), "sub/b.txt").toPath(), "b".getBytes());
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        new FileResourceHandler(folder.getRoot().getPath(), null, true, "/static", true)
                .handleInternal(new BasicHttpRequest("GET", uri), response, new BasicHttpContext());
        return EntityUtils.toString(response.getEntity());
    }

    @Test
    public void listingLinksKeepTheBaseUri() throws Exception {
        assertTrue(get("/static/sub").contains("<a href=\"/static/sub/b.txt\">b.txt</a>"));
    }

    @Test
    public void missingFileNameIsEscaped() throws Exception {
        // %3Cscript%3E decodes to <script>; the not-found page must show it escaped, never as a
        // tag.
        String page = get("/static/%3Cscript%3E");
        assertTrue(page.contains("&lt;script&gt; not found"));
        assertFalse(page.contains("<script>"));
    }
}
