// Stand-in for the point-of-sale host's gateway API: what the gateway read from the bank's answer.
package icg.gateway.common.entities;

import java.util.Map;

public class BankResponse {

	private String numOrder;
	private Map<String, String> parameters;

	public String getNumOrder() {
		return numOrder;
	}

	public void setNumOrder(String numOrder) {
		this.numOrder = numOrder;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
