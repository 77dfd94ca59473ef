package com.draderen.disa.WebServiceCliente;

/**
 * Receives the outcome of a WebServiceCliente request on the UI thread.
 */
public interface WebServiceListener {

	/** The parsed answer: a JSONArray, JSONObject, List of stations or SoapObject, by request. */
	public void onResponse(Object result);

	/** The request failed or its answer could not be read. */
	public void onError();
}
