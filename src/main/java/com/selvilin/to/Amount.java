package com.selvilin.to;

import org.json.JSONObject;

/**
 * The amount of a charge: the taxed subtotal, the untaxed subtotal, the tax and any other tax.
 */
public class Amount {

	private final double subtotal;
	private final double subtotalNoTax;
	private final double tax;
	private final double otherTax;

	public Amount(double subtotal, double subtotalNoTax, double tax, double otherTax) {
		this.subtotal = subtotal;
		this.subtotalNoTax = subtotalNoTax;
		this.tax = tax;
		this.otherTax = otherTax;
	}

	public JSONObject toJson() {
		return new JSONObject().put("subtotal", subtotal).put("subtotalNoTax", subtotalNoTax)
				.put("tax", tax).put("otherTax", otherTax);
	}
}
