/*
 * Holds a charge's HTTP status, its reply body and the token that was sent. Success depends on the
 * status alone, while the code, message, ticket and subscription id are read from the body with
 * fallbacks.
 */
package com.selvilin.to;

import org.json.JSONObject;

/**
 * The processor's answer to a charge: its HTTP status and its JSON body.
 */
public class Transaction {

	private final int status;
	private final JSONObject body;
	private final String token;

	public Transaction(int status, JSONObject body, String token) {
		this.status = status;
		this.body = body;
		this.token = token;
	}

	public boolean isSuccessful() {
		return status >= 200 && status < 300;
	}

	public String getResponseCode() {
		// When there is no code field the status is used instead, so a reply of {} with status 402
		// gives "402".
		return body.optString("code", String.valueOf(status));
	}

	public String getResponseText() {
		return body.optString("message", "");
	}

	public JSONObject getResponseBody() {
		return body;
	}

	public String getTicketNumber() {
		// Gives null when the body has no ticketNumber, for example on a decline.
		return body.optString("ticketNumber", null);
	}

	public String getSubscriptionId() {
		return body.optString("subscriptionId", null);
	}

	public String getToken() {
		return token;
	}
}
