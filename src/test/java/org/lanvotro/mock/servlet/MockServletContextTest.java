/*
 * Exercises MockServletContext: in-memory and file-based resources, real paths, MIME types with a
 * wildcard fallback, and init parameters. It also covers servlet configs created from the context.
 * A temporary folder serves as the web application base.
 */
package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MockServletContextTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Reads one line as UTF-8 and always closes the stream.
   */
  private static String firstLine(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    try {
      return reader.readLine();
    } finally {
      reader.close();
    }
  }

  @Test
  public void servesResourcesFilesMimeTypesAndInitParameters() throws Exception {
    MockServletContext context = new MockServletContext();
    // In-memory content is served without any base path being set.
    context.setResourceContent("/WEB-INF/app.properties", "mode=test");
    assertEquals("mode=test", firstLine(context.getResourceAsStream("/WEB-INF/app.properties")));

    File base = folder.newFolder("webapp");
    FileWriter writer = new FileWriter(new File(base, "index.html"));
    writer.write("<html/>");
    writer.close();
    // After a base path is set, resources come from files under it, real paths are canonical, and
    // a missing file gives null.
    context.setContextBasePath(base.getPath());
    assertEquals("<html/>", firstLine(context.getResourceAsStream("/index.html")));
    assertEquals(new File(base, "index.html").getCanonicalPath(), context.getRealPath("/index.html"));
    assertNull(context.getResourceAsStream("/missing.html"));

    // The extension matches whatever its case, and an unknown extension gives null until a "*"
    // mapping supplies a default.
    assertEquals("application/pdf", context.getMimeType("Report.PDF"));
    assertNull(context.getMimeType("data.unknown"));
    context.setMimeMapping("*", "application/octet-stream");
    assertEquals("application/octet-stream", context.getMimeType("data.unknown"));

    context.setInitParameter("mode", "test");
    assertEquals("test", context.getInitParameter("mode"));
    // Only the parameter just set is listed, and no servlet names exist by default.
    Enumeration names = context.getInitParameterNames();
    assertEquals("mode", names.nextElement());
    assertFalse(names.hasMoreElements());
    assertFalse(context.getServletNames().hasMoreElements());

    // The config points back to its context but holds its own init parameters.
    MockServletConfig config = context.createServletConfig();
    assertSame(context, config.getServletContext());
    config.setInitParameter("size", "10");
    assertEquals("10", config.getInitParameter("size"));
    assertEquals("size", config.getInitParameterNames().nextElement());
  }
}
