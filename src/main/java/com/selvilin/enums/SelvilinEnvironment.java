package com.selvilin.enums;

/**
 * The processor's environments. Each one's base URL is read from its system property.
 */
public enum SelvilinEnvironment {

	TESTING("selvilin.testing.url"),
	PRODUCTION("selvilin.production.url");

	private final String property;

	SelvilinEnvironment(String property) {
		this.property = property;
	}

	public String getProperty() {
		return property;
	}

	public String getUrl() {
		return System.getProperty(property);
	}
}
