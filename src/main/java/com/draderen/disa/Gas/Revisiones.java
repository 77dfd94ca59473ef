/*
 * Loads installer companies for the region names listed in the R.array.empresas resource. The
 * regions are fetched one web request at a time, and a progress dialog stays up until every
 * request has finished. onCreate starts the chain with the first entry. Each onResponse or onError
 * stores that entry's result and requests the next one. Once all entries have answered, the
 * results are shown in an expandable list, which becomes visible when the companies title is
 * tapped.
 */
package com.draderen.disa.Gas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draderen.disa.Adapters.AdapterListInstaladores;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.disa.WebServiceCliente.WebServiceCliente;
import com.draderen.disa.WebServiceCliente.WebServiceListener;
import com.draderen.library.activity.DraderenActivity;
import com.draderen.library.data.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Revisiones extends DraderenActivity implements WebServiceListener {

	private TextView titleView;
	private TextView companiesTitleView;
	private TextView infoText;
	private TextView firstTextView;
	private TextView thirdTextView;
	ExpandableListView companiesList;
	private List<String> companies;
	private ProgressDialog progressDialog;
	private String region;
	/**
	 * This is the position in companies of the request that is waiting for an answer. It tells
	 * onResponse which entry the incoming result belongs to, so requests must stay strictly
	 * sequential.
	 */
	private int currentIndex = 0;
	/**
	 * The results are keyed by the resource name, such as "TENERIFE", not by the short code sent
	 * to the server.
	 */
	private Map<String, JSONArray> responsesByCompany = new HashMap<String, JSONArray>();
	
	public void ObligacionesClick(View v) 
	{
		Intent intent = new Intent(this,Obligaciones.class);
		startActivity(intent);
	}
	
	/**
	 * Passing an empty array keeps the chain going, so the progress dialog is still dismissed and
	 * the list is still built even when some requests fail.
	 */
	@Override
	public void onError()
	{
		Log.i("errorResponse","errorResponse" );
			Toast.makeText(this, "Error de conexion", Toast.LENGTH_LONG).show();
			// The company is listed without installers and the next one is asked
			onResponse(new JSONArray());
	}
	
	@Override
	public void onResponse(Object result) {
		
		// The cast requires that the web service delivers a JSONArray for this request.
		responsesByCompany.put(companies.get(currentIndex), (JSONArray) result);
		
		currentIndex = currentIndex + 1;
		
		// Example with three entries: the first answer moves currentIndex to 1 and requests entry
		// 1, the second moves it to 2, and the third makes it 3. At 3 this branch is skipped and
		// the next one builds the list.
		if( currentIndex < companies.size())
		{
			loadInstallers(companies.get(currentIndex));
		}
		if( currentIndex == companies.size())
		{
			progressDialog.dismiss();
			AdapterListInstaladores instaladores = new AdapterListInstaladores(this,responsesByCompany);
		    instaladores.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),this);
		    companiesList.setAdapter(instaladores);
		}
	  }
	
	  /**
	   * Converts a region name to the two-letter code sent to the server, ignoring case, so "Gran
	   * Canaria" becomes "GC". A name that matches none of the six checks is sent unchanged.
	   */
	  public void loadInstallers(String region)
	  {
		  this.region=region;

		  if( this.region.equalsIgnoreCase("TENERIFE"))
		  {
			  this.region="TF";
		  }
		  if( this.region.equalsIgnoreCase("GRAN CANARIA"))
		  {
			  this.region="GC";
		  }
		  if( this.region.equalsIgnoreCase("FUERTEVENTURA"))
		  {
			  this.region="FU";
		  }
		  if( this.region.equalsIgnoreCase("LANZAROTE"))
		  {
			  this.region="LA";
		  }
		  if( this.region.equalsIgnoreCase("LA PALMA"))
		  {
			  this.region="PA";
		  }
		  if( this.region.equalsIgnoreCase("LA GOMERA"))
		  {
			  this.region="GO";
		  }
		  
		  // The answer arrives later through onResponse or onError on this listener, and that
		  // callback advances currentIndex.
		  WebServiceCliente.fetchWithMessage(Utils.buildInstallersRequest(this.region), this, null);
	  }
	  
	  
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Device info is initialised before anything else in onCreate, ahead of the first request
		// in the same method.
		DeviceInfo.initDeviceInfo(this);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revisiones_layout);
		
		titleView =(TextView) findViewById(R.id.TitleRevisiones);
		titleView.setTypeface(Utils.getTitleTypeface(this));
		
		infoText = (TextView) findViewById(R.id.textView2);
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		infoText.setText(Html.fromHtml("Puede dirigirse a EXEMPLA para solicitar los servicios del Servicio " +
				"Oficial EXEMPLA ENERGÍA, bien enviado la solicitud, " +
				"bien por teléfono llamando al número de " +
				"Atención al Cliente de EXEMPLA ENERGÍA: <a href=\"tel:900 000 000\">900 000 000</a>"));
		infoText.setTypeface(Utils.getTextTypeface(this));
		
		firstTextView = (TextView) findViewById(R.id.textView1);
		firstTextView.setTypeface(Utils.getTextTypeface(this));
		
		thirdTextView = (TextView) findViewById(R.id.textView3);
		thirdTextView.setTypeface(Utils.getTextTypeface(this));
		
		companiesTitleView = (TextView) findViewById(R.id.empresasInstaladorasTV);
		companiesTitleView.setTypeface(Utils.getTextTypeface(this));
		
	    companiesList = (ExpandableListView) findViewById(R.id.listEmpresas);
	    
	    // This resource decides both which regions are requested and in what order. It needs at
	    // least one entry, because companies.get(0) is read below.
	    String[] companiesNames  = getResources().getStringArray(R.array.empresas);
	    companies =  new ArrayList<String>(Arrays.asList(companiesNames));
	
	    progressDialog = new ProgressDialog(this);
	
	    // Touches outside the dialog do not close it, so it stays up until onResponse dismisses it
	    // after the last region.
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.show();
	    loadInstallers(companies.get(0));
	    
	    //Recojo el evento del click que me hara aparecer los installes
	    companiesTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				companiesList.startAnimation(AnimationUtils.loadAnimation(Revisiones.this, android.R.anim.fade_in));
				companiesList.setVisibility(View.VISIBLE);
				
			}
		});
	}
}
