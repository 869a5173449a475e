package pluginserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the plugin management server that PluginsUploader talks to, which can't be
 * had here; written from PluginsUploader's calls alone. Under /app/admin/managers/plugin/,
 * behind HTTP Basic authentication (any other user or password gets 401):
 * POST upload (multipart, one part per plugin file) writes each file into the folder and
 * gives it the next numeric id, answering the uploaded ones as {id, jarName}; GET list
 * answers a JSON array of {id, jarName};
 * DELETE delete?deleteId=N&amp;deleteId=M removes those plugins' files and entries.
 * Usage: PluginManagementServer PORT USER PASSWORD FOLDER
 */
public class PluginManagementServer {
  private final HttpServer server;
  private final Path folder;
  private final Map<String, Integer> plugins = new LinkedHashMap<String, Integer>(); // jarName -> id
  private int nextId = 1;

  public PluginManagementServer(int port, final String userName, final String password, Path folder)
      throws IOException {
    this.folder = Files.createDirectories(folder);
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/app/admin/managers/plugin/", this::handle).setAuthenticator(
        new BasicAuthenticator("plugins") {
          public boolean checkCredentials(String user, String pass) {
            return user.equals(userName) && pass.equals(password);
          }
        });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String reply;
    try {
      switch (exchange.getRequestMethod() + " " + path.substring(path.lastIndexOf('/') + 1)) {
        case "POST upload": reply = upload(exchange); break;
        case "GET list": reply = list(); break;
        case "DELETE delete": reply = delete(exchange.getRequestURI().getQuery()); break;
        default: exchange.sendResponseHeaders(404, -1); exchange.close(); return;
      }
    } catch (MessagingException e) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private String upload(HttpExchange exchange) throws IOException, MessagingException {
    MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(
        exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Type")));
    JSONArray uploaded = new JSONArray();
    for (int i = 0; i < multipart.getCount(); i++) {
      BodyPart part = multipart.getBodyPart(i);
      Files.copy(part.getInputStream(), folder.resolve(part.getFileName()),
          StandardCopyOption.REPLACE_EXISTING);
      plugins.put(part.getFileName(), nextId);
      uploaded.put(new JSONObject().put("id", nextId++).put("jarName", part.getFileName()));
    }
    return new JSONObject().put("success", true).put("uploaded", uploaded).toString();
  }

  private String list() {
    JSONArray list = new JSONArray();
    for (Map.Entry<String, Integer> plugin : plugins.entrySet()) {
      list.put(new JSONObject().put("id", plugin.getValue()).put("jarName", plugin.getKey()));
    }
    return list.toString();
  }

  private String delete(String query) throws IOException {
    Set<String> deleteIds = new HashSet<String>();
    for (String param : query.split("&")) {
      if (param.startsWith("deleteId=")) deleteIds.add(param.substring("deleteId=".length()));
    }
    JSONArray deleted = new JSONArray();
    for (Iterator<Map.Entry<String, Integer>> it = plugins.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Integer> plugin = it.next();
      if (deleteIds.contains(plugin.getValue().toString())) {
        Files.deleteIfExists(folder.resolve(plugin.getKey()));
        deleted.put(plugin.getKey());
        it.remove();
      }
    }
    return new JSONObject().put("success", true).put("deleted", deleted).toString();
  }

  public static void main(String[] args) throws IOException {
    new PluginManagementServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
    System.out.println("Plugin management stand-in on port " + args[0] + ", plugins in " + args[3]);
  }
}
