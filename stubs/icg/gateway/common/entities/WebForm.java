// Stand-in for the point-of-sale host's gateway API: the form a payment posts, its URL and its fields.
package icg.gateway.common.entities;

import java.util.Map;

public class WebForm {

	private final String url;
	private final Map<String, String> parameters;

	public WebForm(String url, Map<String, String> parameters) {
		this.url = url;
		this.parameters = parameters;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
