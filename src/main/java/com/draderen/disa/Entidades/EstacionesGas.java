package com.draderen.disa.Entidades;

import org.json.JSONObject;

/**
 * A bottled gas point of sale or warehouse, as the sale points web service lists it.
 * phones may hold several numbers separated by "/".
 */
public class EstacionesGas {
	public String name;
	public String address;
	public String town;
	public String island;
	public String phones;

	public EstacionesGas(JSONObject json) {
		name = json.optString("Nombre");
		address = json.optString("Direccion");
		town = json.optString("Poblacion");
		island = json.optString("Isla");
		phones = json.optString("Telefonos");
	}
}
