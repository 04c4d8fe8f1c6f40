package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmetia.kushkipagos.gateway.CommonGateway;

import icg.gateway.common.entities.BankResponse;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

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

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PaymentFlowTest {

	/**
	 * One client is shared by every request a test makes.
	 */
	private final HttpClient client = HttpClient.newHttpClient();
	private Server processor, host;
	private String hostUrl;

	@Before
	public void start() throws Exception {
		// Port 0 lets Jetty pick a free port, which port() reads back once the server has started.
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
		// The default form is for 1099 in Spanish.
		return form("amount=1099&language=es");
	}

	private Map<String, String> form(String query) throws Exception {
		// The host lists every field of the gateway's form as an input. Fields it knows get a
		// value and the rest get an empty one.
		String html = client.send(HttpRequest.newBuilder(URI.create(hostUrl + "?" + query)).build(), BodyHandlers.ofString()).body();
		Map<String, String> fields = new HashMap<String, String>();
		// Matches the host's exact markup. Values are kept HTML-escaped as served.
		Matcher input = Pattern.compile("<input name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (input.find())
			fields.put(input.group(1), input.group(2));
		// replace changes only keys that are already present, so these fill the fields the host
		// left empty without adding fields the form lacks.
		fields.replace("name", "Ana");
		fields.replace("selvilin-token", "tok_1");
		fields.replace("privateMerchantId", "m_1");
		return fields;
	}

	private String post(Map<String, String> fields) throws Exception {
		// Values are URL-encoded but keys are not, and the form's field names are plain ASCII.
		String body = fields.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8))
				.collect(Collectors.joining("&"));
		// A POST to the host's root takes its non-GET branch: charging and then showing the
		// receipt or error.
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
		// Each row is the form's query, the field to overwrite, its value, and a fragment of the
		// expected error. The last two rows expect a PRODUCTION charge whether "false" comes from
		// the form's query or from the posted field. The production URL is unset at this point.
		String[][] cases = { { "amount=1099", "selvilin-token", "", "selvilin-token must not be null or empty" },
				{ "amount=1099", "privateMerchantId", "", "publicMerchantId can not be null" },
				{ "amount=1099", "months", "six", "months parameter if different than null must be an Integer" },
				{ "amount=1099", "totalAmount", "10.5x", "totalAmount must be an Integer" },
				{ "amount=1099", "totalAmount", "1", "totalAmount must be the amount of the payment form" },
				{ "amount=1099", "isTest", "false", "no URL is set for PRODUCTION" },
				{ "amount=1099&isTest=false", "isTest", "true", "no URL is set for PRODUCTION" } };
		for (String[] bad : cases) {
			Map<String, String> fields = form(bad[0]);
			// put overwrites a field the form has, or adds one it lacks.
			fields.put(bad[1], bad[2]);
			String page = post(fields);
			// The host prefixes both error messages and exceptions with "<p>Error:".
			assertTrue(page, page.startsWith("<p>Error:") && page.contains(bad[3]));
		}
	}

	@Test
	public void declinedChargeIsAnError() throws Exception {
		String page = post(form("amount=-100"));
		assertTrue(page, page.contains("E03") && page.contains("Amount must be above zero"));
	}

	private static HttpServletRequest request(Map<String, String> fields) {
		// Every call on this request returns fields.get(args[0]), so only calls that take a key,
		// such as getParameter, are answered. A call with no arguments would fail on a null args.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> fields.get(args[0]));
	}

	@Test
	public void refusedForwardKeepsTheCharge() throws Exception {
		Map<String, String> fields = form();
		CommonGateway gateway = new CommonGateway();
		gateway.doPayment(new BigDecimal("1099"), "COP", hostUrl + "missing", fields.get("paymentNumOrder"), null, true);
		Map<String, String> parameters = gateway.decodePaymentResponse(request(fields)).getParameters();
		assertEquals(parameters.toString(), "true", parameters.get("isSuccessful"));
		// The charge stays successful, and the failed forward is reported under forwardError with
		// Jetty's 404 for the unhandled path.
		assertTrue(parameters.toString(), parameters.get("forwardError").contains("[" + hostUrl + "missing], 404 - Not Found"));
	}

	@Test
	public void postedUrlResponseIsNotForwardedTo() throws Exception {
		Map<String, String> fields = form();
		fields.put("urlResponse", hostUrl + "elsewhere");
		// A new gateway has no form of its own: it charges in PRODUCTION and forwards only to a urlResponse a form was made for.
		System.setProperty("selvilin.production.url", System.getProperty("selvilin.testing.url"));
		try {
			BankResponse bankResponse = new CommonGateway().decodePaymentResponse(request(fields));
			assertEquals(bankResponse.getParameters().toString(), "true", bankResponse.getParameters().get("isSuccessful"));
			assertFalse(bankResponse.getParameters().toString(), bankResponse.getParameters().containsKey("forwardError"));
		} finally {
			// Cleared in finally because other tests expect the production URL to be unset.
			System.clearProperty("selvilin.production.url");
		}
	}
}
