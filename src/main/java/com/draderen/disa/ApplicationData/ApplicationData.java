package com.draderen.disa.ApplicationData;

import com.draderen.disa.Entidades.Estacion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data the screens share while the app runs.
 */
public class ApplicationData {

	/** Last known position of the device. */
	public static double latitude;
	public static double longitude;

	/** Accessories paged through by DetailNub. */
	public static JSONArray nubItems = new JSONArray();

	/** Installers listed by ListaInstaladores. */
	public static JSONArray installers = new JSONArray();

	public static List<Estacion> parseStations(JSONArray array) throws JSONException {
		List<Estacion> stations = new ArrayList<Estacion>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Estacion station = new Estacion();
			station.nombre = item.getString("Nombre");
			station.direccion = item.optString("Direccion");
			station.latitud = item.getDouble("Latitud");
			station.longitud = item.getDouble("Longitud");
			stations.add(station);
		}
		return stations;
	}
}
