/*
 * Charges a card token through Selvilin and reports the result to a caller-supplied URL. The
 * constructor fixes whether charges go to the testing or the production environment.
 * decodePaymentResponse validates its inputs, builds a Selvilin client for that environment and
 * returns the Transaction from the charge. A caller can then pass that Transaction to
 * sendTransactionToUrl, which posts its fields as a form and throws unless the reply status is one
 * of three accepted codes.
 */
package com.obmetia.kushkipagos.payments;

import com.selvilin.Selvilin;
import com.selvilin.SelvilinException;
import com.selvilin.enums.SelvilinEnvironment;
import com.selvilin.to.Amount;
import com.selvilin.to.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Charges a card token through Selvilin and forwards the resulting transaction to a URL.
 */
public class ProccessPayment {

    /**
     * Selects the Selvilin environment for every later charge; the constructor always overwrites
     * the default.
     */
    private boolean isTest = true;

    //region Constructor
    public ProccessPayment(boolean isTest){
        this.isTest = isTest;
    }
    //endregion

    //region Public Methods
    public Transaction decodePaymentResponse(String privateMerchantId, String token,
                                             BigDecimal totalAmount, Integer months,
                                             String idiom, String currency, JSONObject metadata)
            throws NullPointerException, SelvilinException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException, IOException {

        // Only token and metadata are checked here, before any Selvilin object is created.
        if (token==null || metadata==null){
            throw new NullPointerException("SelvilinIntegration.jar -- Token, valueToCharge and metadata[ordernumber] are mandatory and can not be null.");
        }

        // An empty merchant id is rejected as well as a null one, both with NullPointerException.
        if(privateMerchantId==null || privateMerchantId.isEmpty()){
            throw new NullPointerException("SelvilinIntegration.jar -- publicMerchantId can not be null");
        }

        // Selvilin initialization
        Selvilin selvilin;
        // true selects TESTING and false selects PRODUCTION; idiom and currency are passed through
        // unchanged.
        if (isTest){
            selvilin = new Selvilin(privateMerchantId, idiom, currency, SelvilinEnvironment.TESTING);
        }
        else{
            selvilin = new Selvilin(privateMerchantId, idiom, currency, SelvilinEnvironment.PRODUCTION);
        }

        // Initialize the amount object
        Amount amount = new Amount(totalAmount.doubleValue(), 0, 0, 0);

        // Process the payment
        return selvilin.charge(token, amount, months, metadata);
    }

    /**
     * Blocks until the endpoint answers; the Transaction is usually the one returned by
     * decodePaymentResponse.
     */
    public void sendTransactionToUrl(Transaction transaction, String urlToSend) throws Exception {
        // Send the information to the URL
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urlToSend);

        // Add the post parameters
        List<NameValuePair> urlParameters = new ArrayList<>();
        // The receiving endpoint reads these five form field names, so renaming one changes the
        // contract with it.
        urlParameters.add(new BasicNameValuePair("code", transaction.getResponseCode()));
        urlParameters.add(new BasicNameValuePair("text", transaction.getResponseText()));
        urlParameters.add(new BasicNameValuePair("ticketNumber", transaction.getTicketNumber()));
        urlParameters.add(new BasicNameValuePair("token", transaction.getToken()));
        // The response body is sent as the string form of whatever object getResponseBody returns.
        urlParameters.add(new BasicNameValuePair("body", transaction.getResponseBody().toString()));

        // Encodes the pairs as an application/x-www-form-urlencoded body.
        post.setEntity(new UrlEncodedFormEntity(urlParameters));

        // Execute the request
        HttpResponse response = client.execute(post);

        // The status is read before the connection manager is shut down below.
        int responseCode = response.getStatusLine().getStatusCode();
        client.getConnectionManager().shutdown();

        // Only 200, 201 and 204 count as success; for example 202 or a 302 redirect still throws
        // with the code and reason phrase.
        if (responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_CREATED && responseCode != HttpStatus.SC_NO_CONTENT){
            throw new Exception(new StringBuilder()
                    .append("SelvilinIntegration.jar -- There was something wrong sending the Transaction to: [")
                    .append(urlToSend)
                    .append("], ")
                    .append(response.getStatusLine().getStatusCode())
                    .append(" - ")
                    .append(response.getStatusLine().getReasonPhrase())
                    .toString());
        }
    }
    //endregion
}
