package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PaymentFlowTest {

	private final HttpClient client = HttpClient.newHttpClient();
	private Server processor, host;
	private String hostUrl;

	@Before
	public void start() throws Exception {
		processor = ProcessorStandIn.start(0);
		System.setProperty("selvilin.testing.url", "http://localhost:" + port(processor));
		host = HostStandIn.start(0);
		hostUrl = "http://localhost:" + port(host) + "/";
	}

	@After
	public void stop() throws Exception {
		host.stop();
		processor.stop();
	}

	private static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private Map<String, String> form() throws Exception {
		String html = client.send(HttpRequest.newBuilder(URI.create(hostUrl + "?amount=1099&language=es")).build(), BodyHandlers.ofString()).body();
		Map<String, String> fields = new HashMap<String, String>();
		Matcher input = Pattern.compile("<input name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (input.find())
			fields.put(input.group(1), input.group(2));
		fields.replace("name", "Ana");
		fields.replace("selvilin-token", "tok_1");
		fields.replace("privateMerchantId", "m_1");
		return fields;
	}

	private String post(Map<String, String> fields) throws Exception {
		String body = fields.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8))
				.collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(hostUrl)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), BodyHandlers.ofString()).body();
	}

	@Test
	public void payShowsTheReceipt() throws Exception {
		Map<String, String> fields = form();
		String receipt = post(fields);
		assertTrue(receipt, fields.get("paymentNumOrder").matches("\\d+") && receipt.matches("(?s)<h1>Comprobante de Pago: #\\d{16}</h1>.*Numero de Orden:.*#" + fields.get("paymentNumOrder")
				+ "<.*Confirmacion:.*#\\d{16}<.*\\$10\\.99.*Exitoso.*"));
	}

	@Test
	public void badInputIsAnError() throws Exception {
		Map<String, String[]> cases = Map.of("selvilin-token", new String[] { "", "selvilin-token must not be null or empty" },
				"privateMerchantId", new String[] { "", "publicMerchantId can not be null" },
				"months", new String[] { "six", "months parameter if different than null must be an Integer" },
				"totalAmount", new String[] { "10.5x", "totalAmount must be an Integer" },
				"isTest", new String[] { "false", "no URL is set for PRODUCTION" });
		for (Map.Entry<String, String[]> bad : cases.entrySet()) {
			Map<String, String> fields = form();
			fields.put(bad.getKey(), bad.getValue()[0]);
			String page = post(fields);
			assertTrue(page, page.startsWith("<p>Error:") && page.contains(bad.getValue()[1]));
		}
	}

	@Test
	public void declinedChargeIsAnError() throws Exception {
		Map<String, String> fields = form();
		fields.put("totalAmount", "0");
		String page = post(fields);
		assertTrue(page, page.contains("E03") && page.contains("Amount must be above zero"));
	}

	@Test
	public void refusedForwardIsAnError() throws Exception {
		Map<String, String> fields = form();
		// A new host: its gateway has no urlResponse from doPayment, so it forwards to the posted one.
		int port = port(host);
		host.stop();
		host = HostStandIn.start(port);
		fields.put("urlResponse", hostUrl + "missing");
		String page = post(fields);
		assertTrue(page, page.contains("[" + hostUrl + "missing], 404 - Not Found"));
	}
}
