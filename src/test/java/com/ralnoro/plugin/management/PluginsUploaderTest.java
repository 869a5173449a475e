/*
 * Runs PluginsUploader against a real PluginManagementServer on a free port, with a fresh server,
 * temp folder and two small jar files for each test. The assertions pin the uploader's reply text:
 * the status line, notes on missing files or plugins, and the server's JSON.
 */
package com.ralnoro.plugin.management;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pluginserver.PluginManagementServer;

class PluginsUploaderTest {
  @TempDir
  Path dir;
  PluginManagementServer server;
  PluginsUploader uploader;
  String a, b;

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the system choose a free port, which getPort then hands to the uploader.
    server = new PluginManagementServer(0, "admin-user", "secret", dir.resolve("server"));
    uploader = new PluginsUploader("127.0.0.1", server.getPort(), "admin-user", "secret");
    // Files.writeString returns the path, so a and b hold the jar paths as strings.
    a = Files.writeString(dir.resolve("a.jar"), "plugin a").toString();
    b = Files.writeString(dir.resolve("b.jar"), "plugin b").toString();
  }

  @AfterEach
  void stop() {
    // A new server per test means each test starts with an empty plugin list and ids from 1.
    server.stop();
  }

  @Test
  void uploadStoresTheFilesAndReportsMissingOnes() throws Exception {
    String missing = dir.resolve("missing.jar").toString();
    // The missing path sits between two real files, so the message must report it and still upload
    // a and b, which get ids 1 and 2.
    String message = uploader.upload(new String[] {a, missing, b});

    assertTrue(message.startsWith("The file " + missing + " is not exist"), message);
    assertTrue(message.contains("200:OK"), message);
    // The server's JSON reply ends the message after a line separator.
    assertTrue(message.endsWith(System.lineSeparator() + "{\"success\":true,\"uploaded\":"
        + "[{\"jarName\":\"a.jar\",\"id\":1},{\"jarName\":\"b.jar\",\"id\":2}]}"), message);
    assertEquals("plugin b", Files.readString(dir.resolve("server/b.jar")));

    // When no given path exists, the whole reply is this single line.
    assertEquals("All specified plugin files can not be found." + System.lineSeparator(),
        uploader.upload(new String[] {missing}));
  }

  @Test
  void listPlugins() throws Exception {
    // A fresh server lists nothing, as the JSON text [].
    assertEquals("[]", uploader.listPlugins());
    uploader.upload(new String[] {a, b});

    JSONArray plugins = new JSONArray(uploader.listPlugins());
    assertEquals(2, plugins.length());
    // Uploading a then b fixes both the list position and the id of b.jar.
    assertEquals("b.jar", plugins.getJSONObject(1).getString("jarName"));
    assertEquals(2, plugins.getJSONObject(1).getInt("id"));
  }

  @Test
  void deletePluginsByJarNameAndReportsThoseNotFound() throws Exception {
    uploader.upload(new String[] {a, b});

    // Deletion is by jar name; x.jar and y.jar were never uploaded.
    String message = uploader.deletePlugins(new ArrayList<String>(Arrays.asList("a.jar", "x.jar", "y.jar")));
    assertTrue(message.startsWith("200:OK"), message);
    // Names not found follow the status, comma-joined, with plural wording for two.
    assertTrue(message.endsWith("The following plugins do not exist: x.jar,y.jar."), message);
    assertFalse(Files.exists(dir.resolve("server/a.jar")));
    assertEquals(1, new JSONArray(uploader.listPlugins()).length());

    // The array overload; a single missing name uses singular wording.
    assertTrue(uploader.deletePlugins(new String[] {"b.jar", "x.jar"})
        .endsWith("The following plugin does not exist: x.jar."));
    // With b.jar already gone, no name matches and only this message comes back.
    assertEquals("Can not find any specified plugins", uploader.deletePlugins(new String[] {"b.jar"}));
    assertEquals("[]", uploader.listPlugins());
  }

  @Test
  void wrongCredentialsAreRefused() throws Exception {
    PluginsUploader intruder = new PluginsUploader("127.0.0.1", server.getPort(), "admin-user", "wrong");

    // A refused upload starts with the 401 status; listPlugins gives an empty string instead of
    // JSON, and no file reaches the folder.
    assertTrue(intruder.upload(new String[] {a}).startsWith("401:"));
    assertEquals("", intruder.listPlugins());
    assertFalse(Files.exists(dir.resolve("server/a.jar")));
  }
}
