/*
 * Implements the gateway contract as a payment round trip. doPayment checks an amount given in
 * cents, records where the response goes, and returns a form description of the fields the card
 * form must post. decodePaymentResponse reads those posted fields, checks the total against the
 * amount stored by doPayment, charges through ProccessPayment, forwards the transaction to the
 * response URL and packs the outcome into a BankResponse parameter map. processPaymentResponse
 * turns that map into a PaymentResponse with an HTML receipt in Spanish or English. The amount and
 * test-mode checks depend on doPayment having run earlier on the same instance, while the static
 * URL set is shared by every instance.
 */
package com.obmetia.kushkipagos.gateway;

import com.selvilin.to.Transaction;
import com.obmetia.kushkipagos.payments.ProccessPayment;

import icg.gateway.common.CommonGatewayInterface;
import icg.gateway.common.entities.BankResponse;
import icg.gateway.common.entities.PaymentResponse;
import icg.gateway.common.entities.WebForm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This class handles the Selvilin Payment support for the common gateway interface
 *
 */
public class CommonGateway implements CommonGatewayInterface {

	/**
	 * Shared by all instances. A decode on an instance with no urlResponse of its own accepts the
	 * posted urlResponse only if some earlier doPayment added it here. The set is synchronized so
	 * concurrent add and contains calls stay consistent.
	 */
	private static final Set<String> urlsResponse = Collections.synchronizedSet(new HashSet<String>());
	private String urlResponse;
	/**
	 * Holds major units after the two-place shift in doPayment, e.g. 300 becomes 3.00. It stays
	 * null until doPayment runs, and while it is null decodePaymentResponse skips the total check.
	 */
	private BigDecimal amount;
	/**
	 * Set by doPayment. decodePaymentResponse uses test mode only when this flag and the posted
	 * isTest are both true.
	 */
	private boolean isTest;
	private ProccessPayment proccessPayment = null;
			
	public CommonGateway() {
		super();
	}
	
	@Override
	public String getNewPaymentNumOrder() {
		// Returns the current epoch milliseconds as a decimal string, so two calls in the same
		// millisecond give the same order number.
		return String.valueOf(new Date().getTime());
	}
	
	@Override
	public WebForm doPayment(BigDecimal amount, String currencyIsoCode, String urlResponse, String numOrder, List<String> additionalInfo, boolean isTest) throws Exception {	
		// Checked before any field or the shared set is touched, so a missing URL leaves no state
		// behind.
		if (urlResponse == null || urlResponse.isEmpty())
			throw new Exception("SelvilinIntegration.jar -- urlResponse parameter must not be null or empty");
		
		this.urlResponse = urlResponse;
		// Registered before the amount is validated, so a call that then fails on amount still
		// leaves this URL in the shared set and in this.urlResponse.
		urlsResponse.add(urlResponse);
		this.isTest = isTest;
		
		// Checks only the length of the text form: 300 ("300") passes and 99 ("99") fails.
		if(amount == null || amount.toString().length() < 3){
			throw new Exception("SelvilinIntegration.jar -- Amount parameter must not be null or empty and needs to be at lest 3 characters long and with no decimal point."
					+ " Example if the charge is 3.00 must be sent like 300");
				}
	
		try {
			// Converts cents to major units: 300 becomes 3.00 and 1099 becomes 10.99.
			amount = amount.movePointLeft(2);
		} catch (Exception e) {
			throw new Exception("SelvilinIntegration.jar -- Amount parameter must be at lest 3 characters long and with no decimal point."
					+ " Example if the charge is 3.00 must be sent like 300");
		}
		this.amount = amount;
		
		// Maps each field the posted form must carry to a type tag. Only totalAmount is tagged
		// INT, because decodePaymentResponse expects it as integer cents.
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "VARCHAR");
		params.put("number", "VARCHAR");
		params.put("expiryMonth", "VARCHAR");
		params.put("expiryYear", "VARCHAR");
		params.put("cvv", "VARCHAR");
		params.put("totalAmount", "INT");
		params.put("months", "VARCHAR");
		params.put("idiom", "VARCHAR");
		params.put("currency", "VARCHAR");
		params.put("selvilin-token", "VARCHAR");
		params.put("public-merchant-id", "VARCHAR");
		params.put("privateMerchantId", "VARCHAR");
		params.put("paymentNumOrder", "VARCHAR");
		params.put("urlFormAction", "VARCHAR");
		params.put("urlResponse", "VARCHAR");
		params.put("isTest", "VARCHAR");

		// The form posts back to the response URL, which is where decodePaymentResponse then reads
		// these same field names.
		return new WebForm(urlResponse, params);
	}

	@Override
	public BankResponse decodePaymentResponse(HttpServletRequest request) throws Exception {

		Map<String, String> respuesta = new HashMap<String, String>();
		JSONObject metadata = new JSONObject();
		BankResponse bankResponse = new BankResponse();
		Transaction transaction = null;
		// Spanish and COP are the defaults used when the request omits idiom or currency.
		String privateMerchantId = null, token = null, idiom = "es", currency = "COP";
		boolean isTest = false;
		Integer months = 0;
		BigDecimal totalAmount = null;
		ProccessPayment pp = null;
		String forwardError = null;
		
		// The token is the only mandatory field besides totalAmount, and it is checked first.
		if (request.getParameter("selvilin-token") == null || request.getParameter("selvilin-token").isEmpty())
			throw new Exception("SelvilinIntegration.jar -- selvilin-token must not be null or empty.");
		
		token = request.getParameter("selvilin-token");
	
		// When the field is missing or empty, privateMerchantId stays null and is passed to
		// ProccessPayment as null.
		if (request.getParameter("privateMerchantId") != null && !request.getParameter("privateMerchantId").isEmpty())
			try {
				privateMerchantId = request.getParameter("privateMerchantId");
			} catch (Exception e) {
				throw new Exception("SelvilinIntegration.jar -- privateMerchantId parameter must not be null or empty");
			}
		
		if (request.getParameter("currency") != null)
			currency = request.getParameter("currency");

		if (request.getParameter("idiom") != null)
			idiom = request.getParameter("idiom");
		
		if (request.getParameter("isTest") != null)
			try {
				// Boolean.parseBoolean treats any text other than a case-insensitive "true" as
				// false. Because of this AND, a form posted to an instance whose doPayment ran
				// with isTest false never runs in test mode.
				isTest = this.isTest && Boolean.parseBoolean(request.getParameter("isTest"));
			} catch (Exception e) {
				throw new Exception("SelvilinIntegration.jar -- isTest parameter, if different than null can only be false or true.");
			}

		
		if (request.getParameter("months") != null)
			try {
				// Parses decimal text, so "3" gives 3 and "abc" throws NumberFormatException,
				// which is rethrown with a clearer message.
				months = new Integer(request.getParameter("months"));
			} catch (Exception e) {
				throw new Exception("SelvilinIntegration.jar -- months parameter if different than null must be an Integer value.");
			}
		
		if (request.getParameter("totalAmount") == null)
			throw new Exception("SelvilinIntegration.jar -- totalAmount must not be null or empty and must be an Integer(no decimal point)");
	
		try {
			totalAmount = new BigDecimal(request.getParameter("totalAmount"));
			// Converts cents to major units: "1099" becomes 10.99, which must match the amount
			// doPayment stored.
			totalAmount = totalAmount.movePointLeft(2);
		} catch (Exception e) {
			throw new Exception("SelvilinIntegration.jar -- totalAmount must be an Integer(no decimal point) and must follow the following format: always cents value for example. if $10.99 the expected value is %1099 ");
		}
		// compareTo ignores scale, so 3.00 and 3.0 count as equal.
		if (this.amount != null && this.amount.compareTo(totalAmount) != 0)
			throw new Exception("SelvilinIntegration.jar -- totalAmount must be the amount of the payment form.");
		
		// From here on, failures are caught and reported as an "error" entry in the map instead of
		// being thrown to the caller.
		try {
			metadata.put("paymentNumOrder", request.getParameter("paymentNumOrder"));
			// Creates a fresh processor for each call, built with the test flag resolved above.
			pp = new ProccessPayment(isTest);
			transaction = pp.decodePaymentResponse(privateMerchantId, token, totalAmount, months, idiom, currency, metadata);
			if (transaction == null)
				throw new Exception("SelvilinIntegration.jar -- Transaction is empty, something must be wrong with selvilin.");
			
			// Falls back to the posted URL only when this instance has none and some doPayment
			// registered that exact URL.
			if ((this.urlResponse == null || this.urlResponse.isEmpty()) && urlsResponse.contains(request.getParameter("urlResponse")))
				this.urlResponse = request.getParameter("urlResponse");
			
			// A forwarding failure does not abort the payment. Its message is added to the map
			// later as forwardError.
			if(this.urlResponse != null)
				try {
					pp.sendTransactionToUrl(transaction,this.urlResponse);
				} catch (Exception e) {
					forwardError = e.getMessage();
				}

			
			// A failed charge fills "error", and that entry makes processPaymentResponse return
			// without a voucher.
			if (!transaction.isSuccessful()){
				respuesta.put("error",transaction.getResponseBody().toString());
				respuesta.put("code",transaction.getResponseCode());
				respuesta.put("message",transaction.getResponseText());
			}else {
				// The processor's ticket number becomes the confirmation number, and it is set
				// only on success.
				bankResponse.setNumOrder(transaction.getTicketNumber());
				if(transaction.getResponseBody()!=null)
					respuesta.put("body", transaction.getResponseBody().toString());
				respuesta.put("code", transaction.getResponseCode());			
				respuesta.put("text", transaction.getResponseText());
				respuesta.put("subscriptionId", transaction.getSubscriptionId());
				// Always "true" in this branch. processPaymentResponse reads this key to decide
				// whether to build the receipt.
				respuesta.put("isSuccessful", transaction.isSuccessful() ? "true" : "false");
				respuesta.put("paymentNumOrder", request.getParameter("paymentNumOrder"));
			}				
			if (forwardError != null)
				respuesta.put("forwardError", forwardError);
		} catch (Exception e) {
			// Drops any entries written before the failure, so the map then holds only the error
			// message.
			respuesta.clear();
			respuesta.put("error",e.getMessage());
		} finally{
			// Runs on every path, including an Error that escapes the catch, so the BankResponse
			// always carries the map built so far.
			bankResponse.setParameters(respuesta);
		}

		return bankResponse;

	}

	@Override
	public PaymentResponse processPaymentResponse(BankResponse bankResponse, List<String> additionalInfo) {

		PaymentResponse paymentResponse = new PaymentResponse();
		
		// "code" is written on both the success and failure paths of decodePaymentResponse, so it
		// is copied even for failed charges.
		if(bankResponse.getParameters().containsKey("code"))
			paymentResponse.setAuthorizationCode(bankResponse.getParameters().get("code"));
		
		if(bankResponse.getParameters().containsKey("text"))
			paymentResponse.setAdditionalInfo(bankResponse.getParameters().get("text"));
		
		// An error short-circuits here, so no ok flag, order number or voucher is set.
		if(bankResponse.getParameters().containsKey("error")){
			paymentResponse.setErrorMessage(bankResponse.getParameters().get("error"));
			return paymentResponse;
		}
		
		// decodePaymentResponse writes isSuccessful only on success. Without it, the response
		// carries just the code and text.
		if(bankResponse.getParameters().containsKey("isSuccessful")){
			paymentResponse.setOk(Boolean.parseBoolean(bankResponse.getParameters().get("isSuccessful")));
			
			if(paymentResponse.isOk()){
				paymentResponse.setNumOrder(bankResponse.getNumOrder());
			
				StringBuilder builder = new StringBuilder();

				// Total
				BigDecimal total = new BigDecimal(additionalInfo.get(0));
				// additionalInfo must hold at least four entries: index 0 is the total in cents, 1
				// the date, 2 the client and 3 the language. For example, "1099" becomes 10.99
				// here.
				total = total.movePointLeft(2);

				// "es" in any letter case selects Spanish, and every other value selects English.
				if (additionalInfo.get(3).equalsIgnoreCase("es")) { // Spanish
					// The title uses the processor's ticket number, not the merchant's
					// paymentNumOrder.
					paymentResponse.setVoucherTitle(new StringBuilder(
							"Comprobante de Pago: #").append(
							bankResponse.getNumOrder()).toString());

					builder.append("<div class=\"paymentDiv\" style=\"padding:5%\"><table class=\"paymentTable\" style=\"border:5px solid black; width: 400px; border-radius: 5%; border-spacing:10px;\">");

					builder.append("<tr><td class=\"paymentTitle\" style=\"text-align: center;\" colspan=\"2\"><h1>Comprobante De Pago</h1></td></tr>");
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Client:</td>");
					// The client name comes from the caller and is placed in HTML, so it is
					// escaped.
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\"> ")
							.append(escapeHtml(additionalInfo.get(2))).append("</td></tr>")
							.toString());
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Fecha:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue paymentDate\" style=\"text-align: left; width: 50%;\"> ")
							.append(escapeHtml(additionalInfo.get(1))).append("</td></tr>")
							.toString());
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Numero de Orden:</td>");
					// Shows the paymentNumOrder that decodePaymentResponse echoed back from the
					// posted form.
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\">#")
							.append(escapeHtml(bankResponse.getParameters().get("paymentNumOrder")))
							.append("</td></tr>").toString());
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Numero de Confirmacion:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\">#")
							.append(escapeHtml(bankResponse.getNumOrder())).append(
									"</td></tr>").toString());

					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Total:</td>");
					// The total is not escaped because BigDecimal.toString yields only digits, a
					// sign, a point or an exponent.
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue paymentTotal\" style=\"text-align: left; width: 50%;\"> $")
							.append(total.toString()).append("</td></tr>").toString());
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Estado:</td>");
					builder.append("\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\"> Exitoso</td></tr>");

				} else { // English
					// Builds the same rows as the Spanish branch, with English labels.
					paymentResponse.setVoucherTitle(new StringBuilder(
							"Payment Receipt: #").append(
							bankResponse.getNumOrder()).toString());
					
					builder.append("<div class=\"paymentDiv\" style=\"padding:5%\"><table  class=\"paymentTable\" style=\"border:5px solid black; width: 400px; border-radius: 5%; border-spacing:10px;\">");

					builder.append("<tr><td class=\"paymentTitle\" style=\"text-align: center;\" colspan=\"2\"><h1>Payment Receipt</h1></td></tr>");
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Client:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\"> ")
							.append(escapeHtml(additionalInfo.get(2))).append("</td></tr>")
							.toString());

					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Date:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue paymentDate\" style=\"text-align: left; width: 50%;\"> ")
							.append(escapeHtml(additionalInfo.get(1))).append("</td></tr>")
							.toString());

					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Order Number:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\"> #")
							.append(escapeHtml(bankResponse.getParameters().get("paymentNumOrder")))
							.append("</td></tr>").toString());

					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">confirmation Number:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\">#")
							.append(escapeHtml(bankResponse.getNumOrder())).append(
									"</td></tr>").toString());

					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Total:</td>");
					builder.append(new StringBuilder(
							"\t\t<td class=\"paymentValue paymentTotal\" style=\"text-align: left; width: 50%;\"> $")
							.append(total.toString()).append("</td></tr>").toString());
					
					builder.append("<tr>\t<td class=\"paymentLabel\" style=\"text-align:right; width: 50%; font-weight: bold;\">Status:</td>");
					builder.append("\t\t<td class=\"paymentValue\" style=\"text-align: left; width: 50%;\"> Successful</td></tr>");

				}

				// Closes the table and div opened by whichever language branch ran.
				builder.append("</table></div>");

				paymentResponse.setVoucher(builder.toString());
			}else
				paymentResponse.setVoucher(new StringBuilder(
						"<p>Oppps! Un error ha ocurrido").append(
						escapeHtml(paymentResponse.getErrorMessage())).toString());
		}

		return paymentResponse;
	}

	/**
	 * Replaces the five HTML-special characters with entities and returns null for null input. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
