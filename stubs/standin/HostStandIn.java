// Stand-in for the point-of-sale host: serves the payment form of CommonGateway, shows its voucher or error,
// and accepts the transaction the gateway forwards.
package standin;

import com.obmetia.kushkipagos.gateway.CommonGateway;

import icg.gateway.common.CommonGatewayInterface;
import icg.gateway.common.entities.PaymentResponse;
import icg.gateway.common.entities.WebForm;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HostStandIn extends AbstractHandler {

	private final CommonGatewayInterface gateway = new CommonGateway();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0])).join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		server.setHandler(new HostStandIn());
		server.start();
		return server;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!"/".equals(target))
			return;
		baseRequest.setHandled(true);
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		try {
			if ("GET".equals(request.getMethod())) {
				String numOrder = gateway.getNewPaymentNumOrder();
				Map<String, String> known = new HashMap<String, String>();
				known.put("totalAmount", request.getParameter("amount"));
				known.put("currency", request.getParameter("currency") == null ? "COP" : request.getParameter("currency"));
				known.put("idiom", request.getParameter("language"));
				known.put("isTest", String.valueOf(!"false".equals(request.getParameter("isTest"))));
				known.put("urlResponse", request.getRequestURL().toString());
				known.put("paymentNumOrder", numOrder);
				known.put("months", "0");
				WebForm form = gateway.doPayment(new BigDecimal(known.get("totalAmount")), known.get("currency"), known.get("urlResponse"),
						numOrder, null, Boolean.parseBoolean(known.get("isTest")));
				out.print("<form method=\"post\" action=\"" + form.getUrl() + "\">");
				for (String name : form.getParameters().keySet())
					out.print("<p>" + name + " <input name=\"" + name + "\" value=\"" + escape(known.getOrDefault(name, "")) + "\">");
				out.print("<p><button>Pay</button></form>");
			} else if (request.getParameter("ticketNumber") != null) {
				out.print("Transaction " + escape(request.getParameter("ticketNumber")) + " received");
			} else {
				PaymentResponse payment = gateway.processPaymentResponse(gateway.decodePaymentResponse(request), Arrays.asList(
						request.getParameter("totalAmount"), LocalDate.now().toString(), request.getParameter("name"), request.getParameter("idiom")));
				out.print(payment.getErrorMessage() != null ? "<p>Error: " + escape(payment.getErrorMessage())
						: "<h1>" + payment.getVoucherTitle() + "</h1>" + payment.getVoucher());
			}
		} catch (Exception e) {
			out.print("<p>Error: " + escape(e.getMessage()));
		}
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
