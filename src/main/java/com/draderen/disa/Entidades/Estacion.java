package com.draderen.disa.Entidades;

/**
 * A service station, as listed by the stations web service and the bundled stations file.
 */
public class Estacion {
	public String nombre;
	public String direccion;
	public double latitud;
	public double longitud;
}
