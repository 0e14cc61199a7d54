// Stand-in for the game server (jellymobile.php, jellyportal.php and the push registration scripts):
// a small HTTP server on the JDK's com.sun.net.httpserver that keeps its accounts, transactions and
// push registrations in memory. Run with one command (port argument, default 8080) or in-process
// on port 0.
package gameserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer
{
	/** The key that the client encodes portal values with (JellyServerCall.Key). */
	private static final String REQUEST_KEY = "YOUR_ENCODING_KEY";
	/** The key that the client decodes portal responses with. */
	private static final String RESPONSE_KEY = "j3lly";
	private static final String BUILD = "1";

	/** Order ids of the recorded addAndroidTransaction calls, in order. */
	public final List<String> transactions = new CopyOnWriteArrayList<String>();
	/** Push registrations, udid to regId. */
	public final Map<String, String> googleRegistrations = new ConcurrentHashMap<String, String>();
	public final Map<String, String> amazonRegistrations = new ConcurrentHashMap<String, String>();

	private final Map<String, String> jvidByDevice = new HashMap<String, String>();
	private final Map<String, String> jvidByFbid = new HashMap<String, String>();
	private int lastJvid = 0;
	private final HttpServer server;

	public GameServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		GameServer gameServer = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("GameServer listening on http://localhost:" + gameServer.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		System.out.println("GameServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		switch (path)
		{
			case "/" -> reply(exchange, 200, "OK");
			case "/jellymobile.php" -> reply(exchange, 200, mobile(query.get("deviceid"), query.get("fbid"), query.get("merge")));
			case "/jellyportal.php" -> reply(exchange, 200, portal(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
			case "/registergoogle.php", "/unregistergoogle.php" -> reply(exchange, 200, register(googleRegistrations, path.startsWith("/register"), query));
			case "/registeramazon.php", "/unregisteramazon.php" -> reply(exchange, 200, register(amazonRegistrations, path.startsWith("/register"), query));
			default -> reply(exchange, 404, "Not found");
		}
	}

	/** The login: the jvid of the Facebook user when fbid is given, else of the device. */
	private synchronized String mobile(String deviceId, String fbid, String merge)
	{
		if (deviceId == null || deviceId.isEmpty())
		{
			return error("-26");
		}
		String jvid;
		if (fbid == null || fbid.isEmpty())
		{
			jvid = jvidByDevice.computeIfAbsent(deviceId, k -> newJvid());
		}
		else if (jvidByFbid.containsKey(fbid))
		{
			jvid = jvidByFbid.get(fbid);
		}
		else
		{
			String guestJvid = jvidByDevice.get(deviceId);
			if (guestJvid != null && merge == null)
			{
				return error("-42");
			}
			jvid = guestJvid != null && merge.equals("LOGIN_AND_MERGE") ? guestJvid : newJvid();
			jvidByFbid.put(fbid, jvid);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("jvid", jvid);
		answer.addProperty("build", BUILD);
		answer.addProperty("ga_rate", "100");
		return answer.toString();
	}

	private String newJvid()
	{
		return String.valueOf(++lastJvid);
	}

	/** The portal call: records addAndroidTransaction; every other call fails. */
	private String portal(Map<String, String> form)
	{
		int result = -1;
		try
		{
			JsonObject args = JsonParser.parseString(decode(form.get("args"), REQUEST_KEY)).getAsJsonObject();
			JsonElement itemId = args.get("item_id");
			JsonElement orderId = args.get("order_id");
			if ("addAndroidTransaction".equals(decode(form.get("call"), REQUEST_KEY)) && itemId != null && orderId != null)
			{
				System.out.println("GameServer: transaction " + orderId.getAsString() + " for " + itemId.getAsString());
				transactions.add(orderId.getAsString());
				result = 0;
			}
		}
		catch (RuntimeException e)
		{
			System.out.println("GameServer: bad portal call " + form + ": " + e);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("response", encode("{\"error\":" + result + "}", RESPONSE_KEY));
		return answer.toString();
	}

	private static String register(Map<String, String> registrations, boolean add, Map<String, String> query)
	{
		String udid = query.get("udid");
		String regId = query.get("regId");
		if (udid == null || udid.isEmpty() || regId == null || regId.isEmpty())
		{
			return error("-1");
		}
		if (add)
		{
			registrations.put(udid, regId);
		}
		else
		{
			registrations.remove(udid);
		}
		return error("0");
	}

	private static String error(String code)
	{
		JsonObject answer = new JsonObject();
		answer.addProperty("error", code);
		return answer.toString();
	}

	/** Parses "a=b&c=d" (empty pairs skipped, values URL-decoded). */
	private static Map<String, String> parseForm(String text)
	{
		Map<String, String> values = new HashMap<String, String>();
		if (text != null)
		{
			for (String pair : text.split("&"))
			{
				int equal = pair.indexOf('=');
				if (!pair.isEmpty())
				{
					String key = equal < 0 ? pair : pair.substring(0, equal);
					String value = equal < 0 ? "" : pair.substring(equal + 1);
					values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	/** The portal encoding, as com.altevel.util.Base64: UTF-8 bytes XOR the key's bytes, then Base64. */
	private static String encode(String data, String key)
	{
		return Base64.getEncoder().encodeToString(xor(data.getBytes(StandardCharsets.UTF_8), key));
	}

	private static String decode(String data, String key)
	{
		return new String(xor(Base64.getDecoder().decode(data), key), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] bytes, String key)
	{
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] ^= k[i % k.length];
		}
		return bytes;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
