/*
 * Sends one charge per call to the processor as a JSON POST and returns its reply. The merchant
 * id, language, currency and environment are fixed at construction, while the token, amount,
 * months and metadata come with each charge. The reply's HTTP status and JSON body are wrapped in
 * a Transaction, whatever the status.
 */
package com.selvilin;

import com.selvilin.enums.SelvilinEnvironment;
import com.selvilin.to.Amount;
import com.selvilin.to.Transaction;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client of the Selvilin processor: posts charges as JSON to the environment's URL.
 */
public class Selvilin {

	private final String merchantId;
	private final String language;
	private final String currency;
	private final SelvilinEnvironment environment;

	public Selvilin(String merchantId, String language, String currency, SelvilinEnvironment environment) {
		this.merchantId = merchantId;
		this.language = language;
		this.currency = currency;
		this.environment = environment;
	}

	public Transaction charge(String token, Amount amount, Integer months, JSONObject metadata) throws SelvilinException {
		String url = environment.getUrl();
		// The URL is read from the environment's system property on every charge, so setting the
		// property after construction still takes effect. An unset or empty property fails before
		// anything is sent.
		if (url == null || url.isEmpty())
			throw new SelvilinException("Selvilin -- no URL is set for " + environment + ", set " + environment.getProperty());

		// org.json's put drops a key whose value is null, so a null months or metadata is left out
		// of the request rather than sent as null.
		JSONObject request = new JSONObject().put("merchantId", merchantId).put("language", language)
				.put("currency", currency).put("token", token).put("amount", amount.toJson())
				.put("months", months).put("metadata", metadata);
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
		// Each charge gets its own client, and the finally block shuts its connections down
		// whether the call returns or throws.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			// A reply body that is not a JSON object makes org.json throw its unchecked
			// JSONException, which is not turned into a SelvilinException.
			JSONObject body = new JSONObject(EntityUtils.toString(response.getEntity()));
			return new Transaction(response.getStatusLine().getStatusCode(), body, token);
		} catch (IOException e) {
			// Only I/O failures are wrapped here. A 4xx or 5xx reply still returns a Transaction.
			throw new SelvilinException("Selvilin -- could not reach " + url + ": " + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
