// Stand-in for the point-of-sale host's gateway API: only the members this plug-in and the host stand-in call.
package icg.gateway.common;

import icg.gateway.common.entities.BankResponse;
import icg.gateway.common.entities.PaymentResponse;
import icg.gateway.common.entities.WebForm;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface CommonGatewayInterface {

	String getNewPaymentNumOrder();

	WebForm doPayment(BigDecimal amount, String currencyIsoCode, String urlResponse, String numOrder, List<String> additionalInfo, boolean isTest) throws Exception;

	BankResponse decodePaymentResponse(HttpServletRequest request) throws Exception;

	PaymentResponse processPaymentResponse(BankResponse bankResponse, List<String> additionalInfo);
}
