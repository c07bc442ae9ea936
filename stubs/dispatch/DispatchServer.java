/*
 * Stand-in for the taxi companies' dispatch servers, which command the cars and cannot be had here.
 * Its answers come from what the app sends and what a dispatcher sets, with the app's MCrypt key
 * and IV (AES/CBC, no padding: the JSON is padded with spaces to 16 bytes, then written as hex).
 *
 *   GET  /clients/mobileorder/order/{hex}  a ping: "order" with lat/lon opens an order, "cancel"
 *                                          closes it, "rate<N>" records N stars
 *   POST /dispatch/{key}                   a JSON object the dispatcher merges into that client's answers
 *   GET  /companies                        companies.json of the folder, pointed at this host:port
 *   GET  /audio/{prefix}/{file}            a chat clip from the folder's audio/
 *   GET  /img/{file}                       a thumbnail from the folder's img/
 *   POST /crash                            a crash report (filename, stacktrace)
 *
 * java dispatch.DispatchServer PORT FOLDER (org.json on the class path); the folder is stubs/dispatch.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchServer
{
	private static final byte[] KEY = "REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8);
	private static final byte[] IV = "REPLACE_WITH_IV_".getBytes(StandardCharsets.UTF_8);

	/** Each client's order state and dispatcher fields, by the key it sends */
	public final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
	/** Crash reports received: stack trace by file name */
	public final Map<String, String> crashes = new ConcurrentHashMap<>();

	private final HttpServer server;
	private final File folder;
	private int orders = 0;

	public DispatchServer(int port, File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			try
			{
				handle(exchange);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				send(exchange, 500, new byte[0]);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		new DispatchServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Dispatch stand-in on localhost:" + args[0]);
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The state of one client; the dispatcher's fields under "fields" */
	public JSONObject client(String key) throws Exception
	{
		if (!clients.containsKey(key))
		{
			clients.put(key, new JSONObject().put("order", "").put("fields", new JSONObject()));
		}
		return clients.get(key);
	}

	private void handle(HttpExchange exchange) throws Exception
	{
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		byte[] body = exchange.getRequestBody().readAllBytes();

		if (path.startsWith("/clients/mobileorder/order/"))
		{
			JSONObject answer = ping(new JSONObject(decrypt(path.substring(27))));
			send(exchange, 200, encrypt(answer.toString()).getBytes());
		}
		else if (path.startsWith("/dispatch/"))
		{
			JSONObject set = new JSONObject(new String(body, StandardCharsets.UTF_8));
			JSONObject fields = client(path.substring(10)).getJSONObject("fields");
			for (Iterator<String> names = set.keys(); names.hasNext(); )
			{
				String name = names.next();
				fields.put(name, set.get(name));
			}
			send(exchange, 200, "ok".getBytes());
		}
		else if (path.equals("/companies"))
		{
			JSONArray companies = new JSONArray(Files.readString(new File(folder, "companies.json").toPath()));
			for (int i = 0; i < companies.length(); i++)
			{
				JSONObject company = companies.getJSONObject(i);
				company.put("domain", host);
				company.put("image", "http://" + host + "/img/" + company.getString("image"));
			}
			send(exchange, 200, companies.toString().getBytes(StandardCharsets.UTF_8));
		}
		else if (path.startsWith("/audio/") || path.startsWith("/img/"))
		{
			File file = new File(folder, (path.startsWith("/img/") ? "img/" : "audio/") + new File(path).getName());
			send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
		}
		else if (path.equals("/crash"))
		{
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
			}
			crashes.put(form.get("filename"), form.get("stacktrace"));
			System.out.println("Crash report " + form.get("filename"));
			send(exchange, 200, "ok".getBytes());
		}
		else
		{
			send(exchange, 404, new byte[0]);
		}
	}

	/** Applies a ping's status to the client's order and builds its answer */
	private JSONObject ping(JSONObject request) throws Exception
	{
		String key = request.getString("key");
		String status = request.optString("status");
		JSONObject client = client(key);

		if (status.equals("order") && request.has("lat") && request.has("lon") && client.getString("order").isEmpty())
		{
			client.put("order", String.valueOf(++orders));
			client.put("slat", request.getString("lat"));
			client.put("slon", request.getString("lon"));
		}
		else if (status.equals("cancel"))
		{
			client.put("order", "");
		}
		else if (status.startsWith("rate"))
		{
			client.put("rate", status.substring(4));
			client.getJSONObject("fields").remove("sendrates");
		}

		boolean open = !client.getString("order").isEmpty();
		JSONObject answer = new JSONObject();
		answer.put("key", key);
		answer.put("order", client.getString("order"));
		answer.put("status", open ? "1" : "0");
		answer.put("b3s", open ? "ОТМЕНИ" : "");
		answer.put("bss", open || request.has("lat") ? "1" : "0");
		answer.put("taxilat", "");
		answer.put("slat", client.optString("slat"));
		answer.put("slon", client.optString("slon"));

		JSONObject fields = client.getJSONObject("fields");
		for (Iterator<String> names = fields.keys(); names.hasNext(); )
		{
			String name = names.next();
			answer.put(name, fields.get(name));
		}
		return answer;
	}

	/** Hex of the AES/CBC cipher text, with the app's key and IV, of the text padded with spaces to 16 bytes */
	public static String encrypt(String text) throws Exception
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
		Arrays.fill(padded, data.length, padded.length, (byte) ' ');
		return HexFormat.of().formatHex(cipher(Cipher.ENCRYPT_MODE).doFinal(padded));
	}

	public static String decrypt(String hex) throws Exception
	{
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8).trim();
	}

	private static Cipher cipher(int mode) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
