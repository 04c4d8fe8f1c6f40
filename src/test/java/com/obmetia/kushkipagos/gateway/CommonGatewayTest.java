/*
 * Unit tests of CommonGateway with no server behind them. They check that doPayment builds a form
 * that posts back to the given URL and rejects bad input, and that processPaymentResponse turns
 * decoded bank parameters into a receipt or an error.
 */
package com.obmetia.kushkipagos.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icg.gateway.common.entities.BankResponse;
import icg.gateway.common.entities.PaymentResponse;
import icg.gateway.common.entities.WebForm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CommonGatewayTest {

	private final CommonGateway gateway = new CommonGateway();

	@Test
	public void doPaymentListsTheFormFields() throws Exception {
		// The arguments are amount 1099, currency, urlResponse, order number, no additional info,
		// and testing mode.
		WebForm form = gateway.doPayment(new BigDecimal("1099"), "COP", "http://localhost/pay", "17", null, true);
		assertEquals("http://localhost/pay", form.getUrl());
		assertTrue(form.getParameters().keySet().containsAll(Arrays.asList("selvilin-token", "totalAmount", "urlResponse")));
		// Parameter values are not the charge's values: totalAmount holds "INT", not "1099".
		assertEquals("INT", form.getParameters().get("totalAmount"));
	}

	@Test
	public void doPaymentRejectsEmptyUrlAndShortAmount() {
		// Each row is an amount and a urlResponse: first an empty URL with a valid amount, then
		// amount 99 with a valid URL. Both must throw.
		for (Object[] call : new Object[][] { { "1099", "" }, { "99", "http://localhost/pay" } }) {
			try {
				gateway.doPayment(new BigDecimal((String) call[0]), "COP", (String) call[1], "17", null, true);
				fail("accepted " + Arrays.toString(call));
			} catch (Exception e) {
				// fail throws an AssertionError, which is an Error and not an Exception, so this
				// catch cannot swallow an accepted call.
				assertTrue(e.getMessage().startsWith("SelvilinIntegration.jar --"));
			}
		}
	}

	/**
	 * The parameters a decoded approval would carry. The code becomes the authorization code,
	 * paymentNumOrder becomes the voucher's order number, and the bank numOrder T42 becomes the
	 * title and confirmation number.
	 */
	private static BankResponse approved() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("code", "123456");
		parameters.put("isSuccessful", "true");
		parameters.put("paymentNumOrder", "777");
		BankResponse bankResponse = new BankResponse();
		bankResponse.setNumOrder("T42");
		bankResponse.setParameters(parameters);
		return bankResponse;
	}

	@Test
	public void receiptInSpanishAndEnglish() {
		// The additional info is given in the order amount, date, customer name, language. The
		// amount is in hundredths, so "1099" shows as $10.99, and "Ana <b>" checks that the name
		// is HTML-escaped.
		PaymentResponse es = gateway.processPaymentResponse(approved(), Arrays.asList("1099", "2026-12-17", "Ana <b>", "es"));
		assertTrue(es.isOk());
		assertEquals("123456", es.getAuthorizationCode());
		assertEquals("T42", es.getNumOrder());
		assertEquals("Comprobante de Pago: #T42", es.getVoucherTitle());
		assertTrue(es.getVoucher().contains("Ana &lt;b&gt;"));
		assertTrue(es.getVoucher().matches(".*Numero de Orden:.*#777.*Confirmacion:.*#T42.*\\$10\\.99.*Exitoso.*"));

		// An unsupported language, fr here, yields the English receipt.
		PaymentResponse en = gateway.processPaymentResponse(approved(), Arrays.asList("1099", "2026-12-17", "Ana", "fr"));
		assertEquals("Payment Receipt: #T42", en.getVoucherTitle());
		assertTrue(en.getVoucher().matches(".*Order Number:.*#777.*confirmation Number:.*#T42.*\\$10\\.99.*Successful.*"));
	}

	@Test
	public void receiptOfAnErrorHasNoVoucher() {
		BankResponse bankResponse = new BankResponse();
		bankResponse.setParameters(new HashMap<String, String>(Map.of("error", "declined", "code", "E03")));
		PaymentResponse response = gateway.processPaymentResponse(bankResponse, Arrays.asList("1099", "2026-12-17", "Ana", "es"));
		// When an error parameter is present it becomes the error message, and no voucher is built
		// even though a code is also present.
		assertEquals("declined", response.getErrorMessage());
		assertFalse(response.isOk());
		assertNull(response.getVoucher());
	}
}
