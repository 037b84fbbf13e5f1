package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the promo ad service (recommendation API, the images.zip bucket and conf.json):
 * a plain HTTP server on 127.0.0.1 only. {@link #client()} gives an OkHttpClient that sends every
 * request, whatever host it names, to this server; hand it to OkHttpUtils.initClient.
 * <ul>
 * <li>POST /v1/index.php: recommends the first package of the catalogue that the posted packages
 * (own, newly installed, installed) do not hold, related to the newest posted new package;
 * "{}" (nothing to show) when there is none.</li>
 * <li>.../images.zip: HEAD answers the ETag of the zip content, GET its bytes (404 when unset).</li>
 * <li>/images/NAME: the entry NAME of the zip (the recommendation's image_url).</li>
 * <li>.../conf.json: the two limits.</li>
 * </ul>
 */
public class PromoServer {

    /** The parameters GalleryService posts: own package, newly installed ones, installed ones. */
    private static final String OWN_PACKAGE = "package_name";
    private static final String NEW_PACKAGES = "new_packages";
    private static final String INSTALLED_PACKAGES = "installed_packages";

    private final HttpServer server;
    private volatile String[] catalogue = new String[0];
    private volatile byte[] imagesZip;
    private volatile int videoLimit = 3;
    private volatile int installLimit = 60;

    public PromoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The packages this service promotes, in order of preference. */
    public void setCatalogue(String... packages) {
        catalogue = packages;
    }

    /** The content of images.zip; null makes it missing (404). */
    public void setImagesZip(byte[] zip) {
        imagesZip = zip;
    }

    public void setLimits(int newVideoLimit, int newInstallLimit) {
        videoLimit = newVideoLimit;
        installLimit = newInstallLimit;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public OkHttpClient client() {
        return client(port());
    }

    /** A client that rewrites every request to http://127.0.0.1:port, keeping path and query. */
    public static OkHttpClient client(final int port) {
        return new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] zip = imagesZip;
        byte[] image = path.startsWith("/images/") && zip != null ? entry(zip, path.substring(8)) : null;
        if (path.equals("/v1/index.php") && method.equals("POST")) {
            send(exchange, 200, recommend(readForm(exchange.getRequestBody())).toString().getBytes("UTF-8"));
        } else if (path.endsWith("/conf.json")) {
            JSONObject conf = new JSONObject().put("new_video_limit", videoLimit).put("new_install_limit", installLimit);
            send(exchange, 200, conf.toString().getBytes("UTF-8"));
        } else if (path.endsWith("/images.zip") && zip != null) {
            exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(zip)) + "\"");
            send(exchange, 200, zip);
        } else if (image != null) {
            send(exchange, 200, image);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private JSONObject recommend(Map<String, String> form) throws JSONException {
        JSONObject entity = new JSONObject();
        String newPackages = form.get(NEW_PACKAGES);
        if (newPackages == null) {
            return entity;
        }
        String[] added = newPackages.split(";");
        String ref = added[added.length - 1];
        String posted = ";" + form.get(OWN_PACKAGE) + ";" + newPackages + ";" + form.get(INSTALLED_PACKAGES) + ";";
        for (String pkg : catalogue) {
            if (!posted.contains(";" + pkg + ";")) {
                String image = pkg + ".png";
                return entity.put("ref_package_name", ref)
                        .put("package_name", pkg)
                        .put("text", "Users of " + ref + " also like " + pkg)
                        .put("image_version_id", image)
                        .put("image_url", "http://127.0.0.1:" + port() + "/images/" + image);
            }
        }
        return entity;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(in), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] entry(byte[] zip, String name) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (e.getName().equals(name)) {
                return readAll(in);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int len; (len = in.read(buf)) != -1; ) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
    }
}
