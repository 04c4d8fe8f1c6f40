// Stand-in for the Selvilin processor's server: approves or declines the charges that com.selvilin.Selvilin posts.
package standin;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProcessorStandIn extends AbstractHandler {

	private final AtomicLong tickets = new AtomicLong(System.currentTimeMillis() * 1000);

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0])).join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		server.setHandler(new ProcessorStandIn());
		server.start();
		return server;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		JSONObject charge = new JSONObject(new JSONTokener(request.getReader()));
		JSONObject amount = charge.optJSONObject("amount", new JSONObject());
		double total = 0;
		for (String key : amount.keySet())
			total += amount.optDouble(key, 0);

		JSONObject answer = new JSONObject();
		if (charge.optString("merchantId").isEmpty())
			answer.put("code", "E01").put("message", "Merchant id is missing");
		else if (charge.optString("token").isEmpty())
			answer.put("code", "E02").put("message", "Token is missing");
		else if (!(total > 0))
			answer.put("code", "E03").put("message", "Amount must be above zero");
		else {
			String ticket = String.valueOf(tickets.incrementAndGet());
			answer.put("ticketNumber", ticket).put("message", "Approved").put("amount", total).put("months", charge.optInt("months"))
					.put("code", String.format("%06d", Math.floorMod((ticket + charge.getString("token")).hashCode(), 1000000)));
		}
		response.setStatus(answer.has("ticketNumber") ? 200 : 402);
		response.setContentType("application/json");
		response.getWriter().print(answer);
	}
}
