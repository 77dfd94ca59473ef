/*
 * Backs an expandable list of installers. The constructor keeps the map from island name to
 * installer array and fixes the order of the groups. Each group row shows an island and its
 * installer count, and each child row shows one installer's Nombre and Telf1. Groups and children
 * are read from the map on every call, so the counts follow the arrays as they are when the list
 * asks. setInflater has to be called before the list requests any view, since both view methods
 * inflate with it.
 */
package com.draderen.disa.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draderen.disa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installers grouped by island: one group per key of the map, in the order of R.array.empresas,
 * and one child per installer of that island's array.
 */
public class AdapterListInstaladores extends BaseExpandableListAdapter {
	private Map<String, JSONArray> installersByIsland;
	private List<String> islands = new ArrayList<String>();
	private LayoutInflater inflater;
	private Activity activity;

	public AdapterListInstaladores(Context context, Map<String, JSONArray> installersByIsland) {
		this.installersByIsland = installersByIsland;
		// Only names from R.array.empresas that are also map keys become groups, in that
		// resource's order. With empresas A, B, C and keys C and A, the groups are A then C; a key
		// missing from empresas is never shown.
		for (String island : context.getResources().getStringArray(R.array.empresas)) {
			if (installersByIsland.containsKey(island)) {
				islands.add(island);
			}
		}
	}

	public void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.activity = activity;
	}

	@Override
	public int getGroupCount() {
		return islands.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).length();
	}

	@Override
	public JSONArray getGroup(int groupPosition) {
		return installersByIsland.get(islands.get(groupPosition));
	}

	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).optJSONObject(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Group and child rows share the cell_gas layout, and a recycled view is only
			// relabelled.
			convertView = inflater.inflate(R.layout.cell_gas, parent, false);
		}
		((TextView) convertView.findViewById(R.id.cellTitle)).setText(islands.get(groupPosition));
		((TextView) convertView.findViewById(R.id.cellText)).setText("Empresas: " + getChildrenCount(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_gas, parent, false);
		}
		// optString yields an empty string for a missing field, so an installer without Nombre or
		// Telf1 shows a blank line instead of failing.
		JSONObject installer = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.cellTitle)).setText(installer.optString("Nombre"));
		((TextView) convertView.findViewById(R.id.cellText)).setText(installer.optString("Telf1"));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
