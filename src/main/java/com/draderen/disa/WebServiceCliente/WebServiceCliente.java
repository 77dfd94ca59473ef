/*
 * Runs one network request per AsyncTask instance and hands the parsed result to a
 * WebServiceListener on the UI thread. Every static fetch helper points the shared static context
 * at the calling activity, casts the activity to the listener, and starts a new task with a url,
 * an integer request type and an optional progress-dialog message. doInBackground uses the request
 * type to pick a method. Most HTTP methods GET the url and read a JSON array carried as the text
 * of an XML string element; the SOAP methods build a ksoap2 envelope with an authentication
 * header. onPostExecute closes the dialog and calls onError for a null result and onResponse
 * otherwise. The static fields (context, cachedAddress, prizeId, promotionCode) are shared by all
 * tasks, so a helper must set them before execute.
 */
package com.draderen.disa.WebServiceCliente;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draderen.disa.ApplicationData.ApplicationData;
import com.draderen.disa.Entidades.Estacion;
import com.draderen.disa.R;
import com.draderen.disa.Utils.Utils;
import com.draderen.library.lottusse.Lottusse;
import com.draderen.library.utils.AlertUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Basic AsyncTask that handles retrieval of data from the web, and creates the structures to save/show the info
 */
public class WebServiceCliente extends AsyncTask<Object, Object, Object> {
	
	/**
	 * Promotion code sent as codPromocion by fetchPrizeSoap. fetchPrize stores it here before
	 * execute; being static, it stays set for later prize requests until the next fetchPrize call.
	 */
	static String promotionCode;
	/**
	 * Prize id sent as idPremio by fetchPrizeSoap. It is stored by fetchPrize and shared, like
	 * promotionCode, by every task.
	 */
	static String prizeId;
	/**
	 * Selects the background method in doInBackground; for example 1 loads stations, 12 unwraps
	 * XML to JSON, and 20 and 21 are SOAP calls. A code with no branch there yields a null result,
	 * and therefore onError.
	 */
	private int requestType;

	/**
	 * Target of the GET requests. fetchByPostalCode and fetchByCachedAddress replace it during the
	 * run before delegating, and the SOAP methods never read it.
	 */
	private String	url;
	/**
	 * Static postal-code source for fetchByPostalCode and fetchByCachedAddress: when non-null it
	 * is used as the postal code, and when null they geocode the device position instead.
	 * fetchWithMessage and fetchList store their url here; most other helpers reset it to null.
	 */
	private static String cachedAddress;
	/**
	 * Shared by every task. The helpers set it to the activity so the constructor can build a
	 * dialog, and the constructor then swaps it for the application context. The background
	 * methods use it for files, assets and preferences. A new helper call overwrites it for all
	 * running tasks.
	 */
	static Context	context;
	private WebServiceListener	listener;
	/**
	 * Exists only when a progress message was given; dismissProgress drops the reference after
	 * closing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Requires the static context to hold an Activity when progressMessage is non-null, because
	 * the dialog is built from it before the field is replaced; a null message builds no dialog.
	 * The user cannot cancel the dialog, so it stays up until onPostExecute or onCancelled.
	 */
	public WebServiceCliente(String url, int requestType, WebServiceListener listener, String progressMessage) {
		super();
		
		this.progressMessage = progressMessage;
		this.requestType = requestType;
		this.url = url;
		this.listener = listener;
		if(this.progressMessage != null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			
		}
		// Only the dialog keeps the activity; the static field keeps the application
		context = context.getApplicationContext();
	}
	
	/**
	 * Null means the task runs without a dialog; onPreExecute and dismissProgress both test this
	 * field rather than the dialog itself.
	 */
	private String progressMessage;
	
	/**
	 * Property name that fetchCardPointsSoap looks up in the SOAP response body; a response
	 * without it gives a null result and so onError.
	 */
	public final String pointsResultKey = "ObtenerPuntosPorNumTarjetaYPasswordResult";
	

	/**
	 * Property that fetchCategoriesSoap looks up in the response body; when it is missing, the
	 * method returns null.
	 */
	public final String categoriesResultKey = "ObtenerCategoriasYProductosArrayConReferenciasCanjeableWebResult";
	
	/**
	 * Built from the configured web-service method name with Result appended, so a method named
	 * Foo gives the key FooResult. It is computed each time a task is constructed, so the global
	 * configuration must be loaded before any helper runs.
	 */
	public final String giftChequesResultKey = Lottusse.getInstance().getGlobalStructuredContent("webservices").getString("urlClubDisa", "urlPuntosTarjeta", "method1V1")+ "Result";
	/**
	 * Built the same way as the gift-cheque key, from the second configured method name, and read
	 * by fetchPrizeSoap.
	 */
	public final String prizeResultKey = Lottusse.getInstance().getGlobalStructuredContent("webservices").getString("urlClubDisa", "urlPuntosTarjeta", "method2V1")+ "Result";
	
	/**
	 * Credentials placed in the authentication header of every SOAP request built by this class.
	 */
	public final String wsUser = "YOUR_WS_USER";
	public final String wsPassword = "YOUR_WS_PASSWORD";
	
	/**
	 * Builds the SOAP header element AuthenticationHeader in the service namespace, holding
	 * UserName and Password children with the given texts. Each SOAP method stores it as the only
	 * entry of envelope.headerOut.
	 */
	private static Element buildAuthHeader(String claseWS,String usuario, String password) {
	       Element header = new Element().createElement(claseWS, "AuthenticationHeader");
	       Element el = new Element().createElement(claseWS, "UserName");
	       el.addChild(Element.TEXT, usuario);
	       header.addChild(Element.ELEMENT, el);
	       el = new Element().createElement(claseWS, "Password");
	       el.addChild(Element.TEXT, password);
	       header.addChild(Element.ELEMENT, el);
	       return header;
	    }
	
	
	/**
	 * Starts request type 14, handled by fetchXmlArrayAlt, against the default url from Utils,
	 * with a download dialog. The activity must implement WebServiceListener for the cast to
	 * succeed.
	 */
	public static void fetchDefault(Activity activity) {
		try {
		

			WebServiceCliente.context = activity;
			String url = Utils.getDefaultUrl();
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,14,listener,"Descargando...").execute();
		
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Closes without letting a failure escape, so the finally blocks of the station loaders still
	 * go on to disconnect when a close throws; a null argument is skipped.
	 */
	protected static void closeQuietly(Closeable closeable) {
	    try {
	        if (closeable != null) {
	            closeable.close();
	        }
	    } catch (Exception ignored) {
	    }
	}
	/**
	 * Copy the contents of an InputStream into an OutputStream.
	 * Doesn't close either stream.
	 */
	protected static void copyStream(InputStream from, OutputStream to) throws IOException {
	    // A null source, as when both getInputStream and getErrorStream give nothing, copies
	    // nothing. The caller then decodes an empty string, and the JSON parse fails.
	    if (from == null) return;
	    byte[] buf = new byte[4096];
	    // Copies in chunks of at most 4096 bytes until read returns -1; a 10000-byte body takes at
	    // least three passes, for example 4096, 4096 and 1808 bytes.
	    for (;;) {
	        int r = from.read(buf);
	        if (r == -1) {
	            break;
	        }
	        to.write(buf, 0, r);
	    }
	}






	/**
	 * Request type 11, fetchJsonArray: the url must return a bare JSON array, not XML-wrapped
	 * text.
	 */
	public static void fetchCheques(String url,Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,11,listener,"Descargando Cheques...").execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request type 6, fetchRawArray, with a caller-chosen dialog text; passing null runs without a
	 * dialog. The url is also kept in cachedAddress, where the postal-code lookups would read it
	 * as a postal code.
	 */
	public static void fetchWithMessage(String url, Activity activity, String message) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = url;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,6,listener,message).execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Request type 13, fetchJsonObject, on a url built by Utils from the postal code and category;
	 * the listener receives a JSONObject, not an array.
	 */
	public static void fetchSavings(String postalCode, String category,Activity activity) {
		try {
			WebServiceCliente.context = activity;
			String url = Utils.getSavingsUrl(postalCode,category);
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,13,listener,"Calculando Ahorro...").execute();
	
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Disconnects and ignores any exception, the connection counterpart of closeQuietly used in
	  * the station loaders' finally blocks.
	  */
	 protected static void disconnectQuietly(HttpURLConnection connection) {
	        try {
	            if (connection != null) {
	                connection.disconnect();
	            }
	        } catch (Exception ignored) {
	        }
	    }
	/**
	 * Request type 20, fetchGiftChequesSoap. The SOAP action from Utils is passed as the url, but
	 * that method takes its endpoint and action from Utils itself.
	 */
	public static void fetchGiftCheques(Activity activity) {
		try {
			

			WebServiceCliente.context = activity;
			String url = Utils.getGiftChequesSoapAction();
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,20,listener,"Descargando Cheques Regalo...").execute();
		
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request type 9, fetchCardPointsSoap, which reads the card number and password from
	 * preferences; the url argument is stored, but the SOAP call does not use it.
	 */
	public static void fetchCardLogin(String url, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,9,listener,"Descargando...").execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores the prize id and promotion code in the static fields before execute, because
	 * fetchPrizeSoap reads them on the background thread; request type 21.
	 */
	public static void fetchPrize(String idPremio, String codPromocion, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			prizeId = idPremio;
			promotionCode = codPromocion;
			String url = Utils.getPrizeSoapAction();
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,21,listener,"Descargando...").execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request type 8, fetchCategoriesSoap; the SOAP call takes its endpoint from Utils, not from
	 * the url passed here.
	 */
	public static void fetchCategories(String url, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,8,listener,"Descargando...").execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Request type 7, fetchDocumentArray, with no dialog; the address is also kept in
	 * cachedAddress.
	 */
	public static void fetchList(String address, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = address;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(address,7,listener,null).execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs request type 12 (fetchXmlJsonArray) and enforces a 30-second limit from a helper
	 * thread. The method itself returns as soon as the task and the thread are started, and the
	 * result still arrives through the listener.
	 */
	public static void fetchSync(String url, final Activity activity) {
		WebServiceCliente.context = activity;
		WebServiceListener listener = (WebServiceListener) activity;
		final WebServiceCliente client = new WebServiceCliente(url,12, listener, "Descargando...");
		
		
		try {
			final AsyncTask<Object, Object, Object> task = client.execute();
			// The wait runs off the UI thread, so the progress dialog draws meanwhile
			new Thread(new Runnable() {
				public void run() {
					try {
						// Blocks only the helper thread. On normal completion nothing more happens
						// here, because onPostExecute has already delivered the result.
						task.get(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (TimeoutException e) {
						// The toast and the cancel must run on the UI thread, since the timeout is
						// detected on the helper thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Resources res = activity.getResources();
								
								AlertUtils.showToast(activity, res.getString(R.string.timeOutMessage));
								// cancel(false) does not interrupt the running request. Once the
								// task is cancelled, AsyncTask calls onCancelled instead of
								// onPostExecute, so the listener gets neither onResponse nor
								// onError.
								client.cancel(false);
							}
						});
						e.printStackTrace();
					}
				}
			}).start();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Request type 4, fetchXmlList, with an accessories download dialog.
	 */
	public static void fetchAccessories(String url, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,4,listener,"Descargando Accesorios...").execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
			
		}
	}

	/**
	 * Request type 2, fetchNewsFromXml, which needs the XML wrapper to carry attributes so that
	 * its text lands under the content key.
	 */
	public static void fetchNews(String url, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			
			new WebServiceCliente(url,2,listener,"Descargando Noticias...").execute();
		
		}catch(IllegalStateException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Request type 1, loadStations, without a dialog; that path can fall back to the saved or
	 * bundled station file.
	 */
	public static void fetchStations(String url, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,1,listener,null).execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Request type 16, loadStationList: the station load that only uses the network, with no file
	 * fallback.
	 */
	public static void fetchStationsLocal(String url, Activity activity) {
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,16,listener,"Descargando...").execute();
		}catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request type 3, fetchPromotionsXml, which picks the body format from the url prefix.
	 */
	static public void fetchPromotions(String url, Activity activity) {
		
		try {
			WebServiceCliente.context = activity;
			cachedAddress = null;
			WebServiceListener listener = (WebServiceListener) activity;
			new WebServiceCliente(url,3,listener,"Descargando Promociones...").execute();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
		

	
	/**
	 * Gets the url, converts the whole XML body to JSON with org.json's XML converter, and parses
	 * the text of the root string element as a JSON array. A non-200 status returns null, and any
	 * caught exception also leaves the array null, so the caller sees onError rather than an empty
	 * list.
	 */
	public Object fetchXmlJsonArray() {
		HttpResponse response;
		HttpEntity entity;
		HttpGet httpGet;
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  return null;
			} else { 
				  entity = response.getEntity();
					if(entity != null) {
						String result = EntityUtils.toString(entity, HTTP.UTF_8);
						
						JSONObject jo = null;
						try {
							
							// Example: <string xmlns="x">[1,2]</string> becomes
							// {"string":{"xmlns":"x","content":"[1,2]"}}, because the converter
							// keeps element text beside the attributes under the key content.
							jo = XML.toJSONObject(result);
						} catch (JSONException e) {
							Log.e("JSON exception", e.getMessage());
							e.printStackTrace();
							return null;
						}
						JSONObject inside = jo.getJSONObject("string");
						String content;
						// Text found under content is the payload; otherwise the object's own JSON
						// text is handed to the array parser.
						if(inside.has("content")) {
							content= inside.getString("content");
							array = new JSONArray(content);
						}else {
							content = inside.toString();
							array = new JSONArray(content);
						}
						
					}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	/**
	 * Reads the charset parameter from a Content-Type value. The value is split on semicolons,
	 * each part is trimmed and matched case-insensitively against charset=, and the last match
	 * wins. For "application/json; charset=ISO-8859-1" it returns ISO-8859-1; for a null header,
	 * or one without the parameter, it returns UTF-8. The value is returned as written.
	 */
	protected String extractCharset(final String cts) {
        String charset = "";
        if (cts != null) {
            final String[] values = cts.split(";");
            for (final String value : values) {
                final String value2 = value.trim();
                if (value2.toLowerCase(Locale.US).startsWith("charset=")) {
                    charset = value2.substring("charset=".length());
                }
            }
        }

        if ("".equals(charset)) {
            charset = "UTF-8";
        }
        return charset;
    }


	/**
	 * Loads the station list from the url and keeps a copy in the app's files directory. A 200
	 * response holding a valid JSON array is parsed and overwrites the saved copy. A non-200
	 * status or any IOException falls back to the saved copy, seeding it from the bundled asset
	 * the first time. The result is the list from ApplicationData.parseStations, or null when
	 * every source fails.
	 */
	public Object loadStations() {
		
		ByteArrayOutputStream  baos = null;
		InputStream  is=null;
		OutputStream  os=null;
		
	     String json = null;
		int responseCode;
		HttpURLConnection connection =null;
		OutputStreamWriter outputStreamWriter;
		OutputStreamWriter oswriter;
		List<Estacion> list=null;
		Log.e("URL",url);
		 try {
	           	// Only an Accept header for JSON is sent; the loop below copies each entry onto
	           	// the connection.
	           	final Map<String, String> headers = new HashMap<String, String>();
	            // add default headers
	            headers.put("Accept", "application/json");

	           connection = (HttpURLConnection) new URL(url).openConnection();
	            connection.setInstanceFollowRedirects(true);                    //sets this HttpURLConnection instance to follow redirects.
	           connection.setConnectTimeout(Utils.getConnectTimeout());
	            connection.setDoInput(true);
	           connection.setRequestMethod("GET");
	            for (String key : headers.keySet()) {
	                connection.addRequestProperty(key, headers.get(key));
	            }
	             // This call sends the request. A network failure throws IOException here, which
	             // goes to the file fallback in the catch.
	             responseCode = connection.getResponseCode();
	             connection.getResponseMessage();
	            if (responseCode != HttpURLConnection.HTTP_OK) {
	                Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  String.valueOf(responseCode));
		     		
		     		JSONArray arrayStations =  null;
		     		// Same file name that the success branch writes, so the fallback returns the
		     		// last good download.
		     		File savedFile  = new File(context.getFilesDir(),"estacionesServicioDisa.json");
		     		if(!savedFile.exists()) {
		     			
		     			// no saved copy yet: copy the bundled stations into the saved file
		     			InputStream assetStream = context.getAssets().open("estaciones/estaciones_disa.json");
		     			// append=false, so the bundled copy replaces any partial file.
		     			FileOutputStream fileStream = new FileOutputStream(savedFile,false);
		     			InputStreamReader isReader = new InputStreamReader(assetStream);
		                BufferedReader reader = new BufferedReader(isReader);
		                StringBuilder sBuilder = new StringBuilder();

		                String line = null;
		                // readLine drops line breaks, so the saved copy is the asset joined into
		                // one line. JSON still parses, because newlines between tokens are only
		                // whitespace.
		                while ((line = reader.readLine()) != null) {
		                    sBuilder.append(line);

		                }
		                assetStream.close();
		                oswriter = new OutputStreamWriter(fileStream);
		     			oswriter.write(sBuilder.toString());
		     			oswriter.close();
		     			arrayStations = new JSONArray(sBuilder.toString());
		     			list = ApplicationData.parseStations(arrayStations);
		     			
		     		} else {
		     			
		     		 StringBuilder sBuilder= new StringBuilder();
					InputStreamReader isr = new InputStreamReader(new FileInputStream(savedFile));
					BufferedReader lectura = new BufferedReader(isr);
					String line = null;
					while ((line = lectura.readLine()) != null) {
			            sBuilder.append(line);

			        }
					isr.close();
					arrayStations = new JSONArray(sBuilder.toString());
					list = ApplicationData.parseStations(arrayStations);
		     		 
		     		}
		     		

		     		
	            } else {
	            	// On a 200 status, an IOException from getInputStream falls back to the error
	            	// stream so the body can still be read.
	            	try {
	                is = connection.getInputStream();
	            	}catch (IOException e) {
	            	  is =  connection.getErrorStream();
	            	}
	            	baos = new ByteArrayOutputStream();
					copyStream(is, baos);
					
					final String contentType = connection.getContentType();
					String charset = extractCharset(contentType);
				    // Decodes with the charset from the Content-Type header, or UTF-8 when none is
				    // given.
				    json = new String(baos.toByteArray(), charset);
					
					File savedFile  = new File(context.getFilesDir(),"estacionesServicioDisa.json");
					
					JSONArray array;
					try {
						// Parsing happens before the file is opened, so a body that is not a JSON
						// array never replaces the saved copy. What gets written is the array
						// re-serialised by toString.
						array = new JSONArray(json);
						FileOutputStream fileStream = new FileOutputStream(savedFile,false);
						outputStreamWriter = new OutputStreamWriter(fileStream);
						outputStreamWriter.write(array.toString());
			     		outputStreamWriter.close();
						list = ApplicationData.parseStations(array);
					}catch (JSONException e) {
						e.printStackTrace();
						// Invalid JSON from the server returns null at once, reaching onError
						// without trying the saved copy; the finally block still closes the
						// streams.
						return null;
					}	
					
	            }

		 } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
				  // attempt to read from file
				try {
				   	// Network and file errors from either branch above arrive here and get one
				   	// more attempt, through the saved file or, failing that, the bundled asset.
				   	File savedFile  = new File(context.getFilesDir(),"estacionesServicioDisa.json");
	            		    	
	            	
	     		JSONArray arrayStations =  null;
	     		if(savedFile.exists()) {
	     			
		     		 StringBuilder sBuilder= new StringBuilder();
					InputStreamReader isr = new InputStreamReader(new FileInputStream(savedFile));
					BufferedReader lectura = new BufferedReader(isr);
					String line = null;
					while ((line = lectura.readLine()) != null) {
			            sBuilder.append(line);

			        }
					isr.close();
					arrayStations = new JSONArray(sBuilder.toString());
					list = ApplicationData.parseStations(arrayStations);
	     			
	     	}  else {
	     		
	     			InputStream assetStream = context.getAssets().open("estaciones/estaciones_disa.json");
	     			FileOutputStream fileStream = new FileOutputStream(savedFile,false);
	     			
	     			InputStreamReader isReader = new InputStreamReader(assetStream);
	                BufferedReader reader = new BufferedReader(isReader);
	                StringBuilder sBuilder = new StringBuilder();

	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    sBuilder.append(line);

	                }
	                assetStream.close();
	                oswriter = new OutputStreamWriter(fileStream);
	     			oswriter.write(sBuilder.toString());
	     			oswriter.close();
	     			arrayStations = new JSONArray(sBuilder.toString());
	     			list = ApplicationData.parseStations(arrayStations);
	     			
	     		}
		        } catch (IOException e1) {
					// A second failure leaves null, which onPostExecute turns into onError.
					list = null;
					e1.printStackTrace();
				} catch (JSONException e1) {
					list = null;
					e1.printStackTrace();
				}
		    } catch (IllegalStateException e) {
		        e.printStackTrace();
		    } catch (JSONException e) {
		        // A saved or bundled file that is not a valid JSON array ends here with the list
		        // still null.
		        e.printStackTrace();
		    } finally {
		    	 // Runs on every exit, including the early return, releasing the stream and the
		    	 // connection.
		    	 closeQuietly(is);
		    	 closeQuietly(baos);
		    	 closeQuietly(os);
		    	 disconnectQuietly(connection);

		    }
        

			
	        return list;
	
	}
	
	/**
	 * Gets the url and returns the JSON array held as text in the first string element of the XML
	 * body. The array starts empty, so a parse failure or a missing element returns an empty array
	 * and the listener gets onResponse. A non-200 status returns null and gives onError.
	 */
	public Object fetchXmlArrayFor(String postalCode) {
		// the postal code is not sent; the request goes to the current url
		HttpResponse response;
		HttpGet httpGet;
		JSONArray array = new JSONArray();
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  return null;
			} else { 
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  // If the body has no string element, item(0) is null and the next dereference
				  // throws NullPointerException; that exception is caught, and the empty array is
				  // returned.
				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				array = new JSONArray(text);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Counterpart of loadStations that only uses the network: it sends the same GET with an Accept
	 * header and decodes with the same charset handling, but reads and writes no saved file. It
	 * returns the parsed list on a 200 response with a valid JSON array, and null in every other
	 * case.
	 */
	public  Object loadStationList() {
		ByteArrayOutputStream  baos = null;
		InputStream  is=null;
		OutputStream  os=null;
	     String json = null;
		int responseCode;
		HttpURLConnection connection =null;
	
		List<Estacion> list=null;
		Log.e("URL",url);
	
		 try {
	           	final Map<String, String> headers = new HashMap<String, String>();
	            // add default headers
	            headers.put("Accept", "application/json");

	           connection = (HttpURLConnection) new URL(url).openConnection();
	            connection.setInstanceFollowRedirects(true);                    //sets this HttpURLConnection instance to follow redirects.
	           connection.setConnectTimeout(Utils.getConnectTimeout());
	            connection.setDoInput(true);
	           connection.setRequestMethod("GET");
	            for (String key : headers.keySet()) {
	                connection.addRequestProperty(key, headers.get(key));
	            }
	             responseCode = connection.getResponseCode();
	             connection.getResponseMessage();
	            // A non-200 status only logs and leaves the list null.
	            if (responseCode != HttpURLConnection.HTTP_OK) {
	                Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  String.valueOf(responseCode));
		     	
	            } else {
		       
		     		try {
		                is = connection.getInputStream();
		            	}catch (IOException e) {
		            	  is =  connection.getErrorStream();
		            	}
					baos = new ByteArrayOutputStream();
					copyStream(is, baos);
					
					final String contentType = connection.getContentType();
					String charset = extractCharset(contentType);
				    json = new String(baos.toByteArray(), charset);
					
					JSONArray array;
					try {
						array = new JSONArray(json);
						list = ApplicationData.parseStations(array);
					}catch (JSONException e) {
						e.printStackTrace();
						// list is still null here, because parsing failed before the assignment,
						// so this returns null.
						return list;
						
					}	
					
	            }

		 } catch (ClientProtocolException e) {
		        e.printStackTrace();
		 } catch (IOException e) {
			 // the list stays null
		 } catch (IllegalStateException e) {
		        e.printStackTrace();
		    } finally {
		    	 closeQuietly(is);
		    	 closeQuietly(baos);
		    	 closeQuietly(os);
		    	 disconnectQuietly(connection);

		    }
        


	
	        return list;
		

	}
	/**
	 * Looks up the zone code for a postal code. It gets the given url (not the field), unwraps the
	 * XML string element, parses the JSON array and returns Codzona from the first object. An
	 * empty array makes getJSONObject(0) throw, so it returns null, as do a non-200 status and
	 * every other caught failure.
	 */
	public  String getZoneCode(String url) {
		String zoneCode = null;
	 	HttpResponse response;
		HttpGet httpGet;
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
			} else { 
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				array = new JSONArray(text);
				zoneCode = array.getJSONObject(0).getString("Codzona");
				
				Log.i("info","info");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return zoneCode;
	
	}
	
	/**
	 * Turns the device position in ApplicationData into a postal code, using a geocoding url from
	 * Utils, and records the result in the default shared preferences under currentCP. It scans
	 * results in order and, within each result, address_components in order. It returns the
	 * long_name of the first component whose first type is postal_code.
	 */
	public String geocodePostalCode() {

		String postalCode = null;
		String url = Utils.getGeocodeUrl(String.valueOf( ApplicationData.latitude), String.valueOf(ApplicationData.longitude));
		HttpResponse response;
		HttpGet httpGet;
		JSONArray array;
		JSONObject json;
		SharedPreferences preferences;
		Editor editor;
		URI website = null;
		HttpClient client;
		
		
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  // On a non-200 status it returns null without touching the stored value.
				  return postalCode;
					
			} else { 
			
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
				editor = preferences.edit();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				json = new JSONObject(responseString);
				array = json.getJSONArray("results");
				for(int i = 0; i<array.length(); i++) {
					
					JSONArray addressArray = array.getJSONObject(i).getJSONArray("address_components");
					for(int j =0; j<addressArray.length(); j++) {
						
						JSONObject rowData = addressArray.getJSONObject(j);
						JSONArray dataArray = rowData.getJSONArray("types");
						// Only the first entry of types is compared, ignoring case, so a component
						// that lists postal_code second is skipped. Example:
						// {"long_name":"35001","types":["postal_code"]} returns 35001 and saves
						// it.
						if(dataArray.getString(0).equalsIgnoreCase("postal_code")) {
							postalCode=rowData.getString("long_name");
							editor.putString("currentCP" , postalCode);
							editor.commit();
							return postalCode;
						}
						
					}
					
				}
				
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when no component matched or a request or parse step failed. Null is written
		// under currentCP, which removes any earlier postal code, and null is returned.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		editor.putString("currentCP" , postalCode);
		editor.commit();
		return postalCode;
	} 
	/**
	 * Runs on the worker thread and dispatches on requestType; a task cancelled before it starts,
	 * or a code with no branch, returns null. The chosen method's result goes unchanged to
	 * onPostExecute, which treats null as an error and anything else, including an empty array, as
	 * a response.
	 */
	@Override
	protected  Object doInBackground(Object... params) {
		
		Object result = null;
		if(!isCancelled()) {
			

			if(requestType == 2) {
				 result = fetchNewsFromXml();
	 		
			} else if(requestType == 1) {
				result = loadStations();
			} else if(requestType == 16) {
				result = loadStationList();
			} else if(requestType == 3 ) {
				result = fetchPromotionsXml();
			} else if(requestType == 4)  {
				result = fetchXmlList();
			} else if(requestType == 5) {
				result = fetchByPostalCode();
				
			} else if(requestType == 12) {
				result = fetchXmlJsonArray();
			} else if(requestType == 15) {
				result = fetchByCachedAddress();
	 		   
			} else if(requestType == 7) {
				result = fetchDocumentArray(); 

	 		  
		 		} else if(requestType == 6) {
		 			result = fetchRawArray();
		 		} else if(requestType == 8) {
		 			result = fetchCategoriesSoap();
		 		} else if(requestType ==9) {
		 			result = fetchCardPointsSoap();
		 		} else if (requestType == 10) {
		 			result = fetchChequeNumber();
		 		} else if(requestType == 11) {
		 			result = fetchJsonArray();
		 			
		 		} else if(requestType == 10) {
		 			result = fetchJsonPlain();
		 			
		 		} else if(requestType == 13) {
		 			result = fetchJsonObject();
		 		
		 		} else if(requestType == 14) {
		 			result =fetchXmlArrayAlt();
		 			} else if(requestType == 20) {
		 			result = fetchGiftChequesSoap();
		 			
		 		} else if(requestType == 21) {
		 			result = fetchPrizeSoap();
		 		}
		 		
		 		
	 		

			
		}
		
		return result;
	 
	}
			/**
			 * Fetches an XML-wrapped JSON array; fetchByPostalCode calls it after setting url to
			 * the zone address. The array starts empty, so parse failures return an empty array;
			 * only a non-200 status returns null.
			 */
			public Object fetchXmlArray() {
		 			
		 		HttpResponse response;				
		 		HttpGet httpGet;
		 		JSONArray array = new JSONArray();
		 		URI website = null;
		 		HttpClient client;
		 		try {
		 			
		 			website = new URI(url);
		 			client = new DefaultHttpClient();
		 			httpGet = new HttpGet(website); 
		 			response = client.execute(httpGet);
		 			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		 				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
		 				
		 					
						return null;
		 			} else { 
		 				
		 				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		 				DocumentBuilder builder = factory.newDocumentBuilder();  
		 				Document document = builder.parse(response.getEntity().getContent());

		 				  NodeList nodes = document.getElementsByTagName("string");
		 			     Node line = nodes.item(0);
		 			     Node textNode = line.getFirstChild();
		 			     String text = textNode.getNodeValue().toString();
		 				array = new JSONArray(text);
		 				
						 				
		 				
		 			}
		 		} catch (ClientProtocolException e) {
		 			e.printStackTrace();
		 		} catch (IOException e) {
		 			e.printStackTrace();
		 		} catch (IllegalStateException e) {
		 			e.printStackTrace();
		 		} catch (URISyntaxException e) {
		 			e.printStackTrace();
		 		} catch (JSONException e) {
		 			e.printStackTrace();
		 		} catch (ParserConfigurationException e) {
		 			e.printStackTrace();
		 		} catch (SAXException e) {
		 			e.printStackTrace();
		 		} catch (NullPointerException e) {
		 			e.printStackTrace();
		 		}
		 		return array;
		 	
		 	
		 	}
		 
		  




	
	
	/**
	 * Gets the url and expects a JSON object whose cheque array lists entries with numcheque; it
	 * returns the numcheque of the first entry. An empty array returns the empty string, which is
	 * non-null and so reaches onResponse. A non-200 status or any caught failure returns null.
	 */
	public  String fetchChequeNumber() {
		HttpResponse response;
		HttpGet httpGet;
		String numcheque = null;
		URI website;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  return null;
			} else { 
				
				//numero de cheque especifico
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// toString decodes the buffered bytes with the platform default charset.
				String responseString = out.toString();
				JSONObject 	json = new JSONObject(responseString);
				JSONArray array = json.getJSONArray("disacheque");
				if(array.length() ==0) {
					numcheque = "";
				} else{
					JSONObject 	cheque = array.getJSONObject(0);
					numcheque = cheque.getString("numcheque");
				}
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return numcheque;
	}
	/**
	 * Gets the url and parses the raw body as a JSON array; a non-200 status or any caught failure
	 * leaves the result null.
	 */
	public JSONArray fetchJsonArray() {
		ByteArrayOutputStream  out;
		HttpResponse response;
		HttpGet httpGet;
		String responseString;
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
					
					
			} else { 
				  out = new ByteArrayOutputStream();
				
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				array = new JSONArray(responseString);
			
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	/**
	 * A two-step lookup. The postal code comes from cachedAddress or, when that is null, from
	 * geocoding, and getZoneCode maps it to a zone code. With a zone code, the url field is
	 * replaced by the zone address and fetchXmlArray runs. Otherwise an empty array is returned,
	 * which reaches onResponse, not onError.
	 */
	public Object fetchByPostalCode() {

		String zoneCode = null;
		
		String postalCode;
		if(cachedAddress == null) {
			postalCode = geocodePostalCode();
		} else {
			postalCode = cachedAddress;
		}
		if(postalCode != null){
			zoneCode = getZoneCode(Utils.getZoneCodeUrl(postalCode, ""));
		}
			if(zoneCode != null) {
				
				// Overwrites the instance url, which fetchXmlArray then reads.
				url = Utils.getZoneUrl(zoneCode);
				return fetchXmlArray();
				
			
			} else {
					
					return new JSONArray();
					
				
			} 
				
				
	
		
		
	}
	
	
	
	/**
	 * Gets the postal code the same way as fetchByPostalCode; when it geocodes, the code is also
	 * stored under currentCP. It then points url at the postal-code data address and delegates to
	 * fetchXmlArrayFor.
	 */
	public Object fetchByCachedAddress() {
	String postalCode;
		if(cachedAddress == null) {
			postalCode = geocodePostalCode();
		} else {
			postalCode = cachedAddress;
		}
	url = Utils.getPostalCodeDataUrl();
		return fetchXmlArrayFor( postalCode);
		
	
	}
	/**
	 * Behaves the same as fetchJsonArray: it reads a raw JSON array body and returns null on a
	 * non-200 status or any caught failure.
	 */
	public  Object fetchJsonPlain() {
		ByteArrayOutputStream out;
		HttpResponse response;
		HttpGet httpGet;
		String responseString;
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
					
					
			} else { 
				  out = new ByteArrayOutputStream();
				
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				array = new JSONArray(responseString);
				
			
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	/**
	 * Fetches an XML-wrapped JSON array. Unlike fetchXmlArray, the array starts null, so every
	 * failure, including a missing string element, gives null and thus onError.
	 */
	public Object fetchXmlList() {
		HttpResponse response;
		HttpGet httpGet;
	
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				
			} else { 
				  
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				array = new JSONArray(text);
				
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return array;
	}
	/**
	 * Like fetchXmlJsonArray, it converts the XML body with org.json's XML converter, but it
	 * always reads the string element's content key. A wrapper without that key makes getString
	 * throw JSONException, and the result is null.
	 */
	public Object fetchNewsFromXml() {
		HttpResponse response;
		HttpEntity entity;
		HttpGet httpGet;
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
			} else { 
				  entity = response.getEntity();
					if(entity != null) {
						String result = EntityUtils.toString(entity, HTTP.UTF_8);
						
						JSONObject jo = null;
						try {
							
							jo = XML.toJSONObject(result);
						} catch (JSONException e) {
							Log.e("JSON exception", e.getMessage());
							e.printStackTrace();
							return null;
						}
						JSONObject inside = jo.getJSONObject("string");
						String content = inside.getString("content");
			    	  
						array = new JSONArray(content);
					}
			} 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Gets the url and chooses the parser by url prefix; a non-200 status or any caught failure
	 * returns null.
	 */
	public Object fetchPromotionsXml() {
		HttpResponse response;
		HttpGet httpGet;
	
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				
			} else { 
				// A url starting with the promotions push prefix from Utils is read as a bare JSON
				// array; any other url is read as XML-wrapped JSON. The response is already
				// fetched, so only the parsing differs.
				String pushUrl = Utils.getPromotionsPushUrl();
				
			    if(!url.startsWith(pushUrl)) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				array = new JSONArray(text);
			    } else {
			  	ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				array = new JSONArray(responseString);
				
			  
			    }
			    
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Used by fetchList, with the same XML-wrapped array parsing as fetchXmlList; every failure
	 * returns null.
	 */
	public Object fetchDocumentArray() {
	
		HttpResponse response;
		HttpGet httpGet;
	
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				
			} else { 
				  
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				array = new JSONArray(text);
				 
				
					
			
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Used by fetchWithMessage, with the same parsing and null-on-failure rule as
	 * fetchDocumentArray.
	 */
	public Object fetchRawArray() {

		HttpResponse response;
		HttpGet httpGet;
		JSONArray array = null;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  
			} else { 
				  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				  DocumentBuilder builder = factory.newDocumentBuilder();  
				  Document document = builder.parse(response.getEntity().getContent());
				  NodeList nodes = document.getElementsByTagName("string");
			      Node line = nodes.item(0);
			      Node textNode = line.getFirstChild();
			      String text = textNode.getNodeValue().toString();
				  array = new JSONArray(text);
				
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return array;
	}
 
 
	/**
	 * Called on the UI thread in place of onPostExecute after cancel, so no listener callback
	 * follows.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		progressDialog.dismiss();
	}
	/**
	 * The dialog is closed before the listener runs, so the listener may start another request. A
	 * null result calls onError; every non-null value, even an empty array or an empty string,
	 * calls onResponse.
	 */
	@Override
	protected void onPostExecute(Object result) {
		
		super.onPostExecute(result);
		dismissProgress();
		if(listener != null) {
			if(result == null) {
				listener.onError();
				
			} else {
				listener.onResponse(result);
			}
		}
	}

	/**
	 * Shows the dialog on the UI thread before doInBackground starts; with a null message, nothing
	 * is shown.
	 */
	@Override
	protected void onPreExecute()  {
		super.onPreExecute();
		if(progressMessage != null) {
			progressDialog.setMessage(progressMessage);
			progressDialog.show();
			
		}
		

	}
	/**
	 * Calls the categories SOAP operation with no parameters, only the authentication header. The
	 * envelope is SOAP 1.2 with ksoap2's .NET flag set, and the transport timeout is 1000*60 =
	 * 60000 ms. It returns the SoapObject under categoriesResultKey, or null when the property is
	 * missing or any exception occurs, including a body that fails the SoapObject cast.
	 */
	public Object fetchCategoriesSoap()  {
	    String METHOD_NAME= Utils.getCategoriesMethodName();
	    String NAMESPACE= Utils.getCategoriesNamespace();
	    SoapObject request =new SoapObject(NAMESPACE,METHOD_NAME);
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	    envelope.dotNet = true;
	    envelope.headerOut = new Element[1];
	    envelope.headerOut[0] = buildAuthHeader(NAMESPACE,wsUser, wsPassword);

	 
	    envelope.bodyOut = request;
	    String SERVICE_URL = Utils.getCategoriesServiceUrl();
	    HttpTransportSE androidHttpTranport = new HttpTransportSE(SERVICE_URL,1000*60);
	    try
	    {
	    androidHttpTranport.call(Utils.getCategoriesSoapAction(), envelope);
		   
	
	    SoapObject resp = (SoapObject) envelope.bodyIn;

	    if(resp.hasProperty(categoriesResultKey)) {
	    
	    
	     return (SoapObject)resp.getProperty(categoriesResultKey);
	    }

	    } catch(Exception e) {
	    	e.printStackTrace();
	    Log.e("Error en peticion a servidor", "\n\n\n"+e + "\n\n\n" );
	    	return null;
	    }
		return null;
	}
	
	/**
	 * Calls the card-points SOAP operation with NumTarjeta and Password, read under tarjeta and
	 * Contraseña from the private preferences file MisPreferencias. Each parameter is added only
	 * when stored, so a missing value is left out of the request. Result handling matches
	 * fetchCategoriesSoap, using pointsResultKey.
	 */
	public Object fetchCardPointsSoap() {
	    String METHOD_NAME= Utils.getCardPointsMethodName();
	    String NAMESPACE= Utils.getCardPointsNamespace();

	    SoapObject request =new SoapObject(NAMESPACE, METHOD_NAME);
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	    envelope.dotNet = true;
	    // Turns off ksoap2's type adornments on the outgoing properties.
	    envelope.setAddAdornments(false);
	    envelope.headerOut = new Element[1];
	    envelope.headerOut[0] = buildAuthHeader(NAMESPACE, wsUser, wsPassword);

	    final SharedPreferences pref = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
	    String pass = pref.getString("Contraseña", null);
	    String number = pref.getString("tarjeta", null);
	    
	    if(number != null) {
	      
	    	 PropertyInfo property=new PropertyInfo();
	    	  property.type = PropertyInfo.STRING_CLASS;
	         property.setName("NumTarjeta");
	         property.setValue(number);
	         property.setNamespace(NAMESPACE);
	         request.addProperty(property);
	      
	    }
	    
	    if(pass != null) {
	    	
	    	 PropertyInfo property=new PropertyInfo();
	    	  property.type = PropertyInfo.STRING_CLASS;
	         property.setName("Password");
	         property.setValue(pass);
	         property.setNamespace(NAMESPACE);
	         request.addProperty(property);
	    }
	    
	    envelope.bodyOut = request;
	    String SERVICE_URL = Utils.getCardPointsServiceUrl();
	    HttpTransportSE androidHttpTranport = new HttpTransportSE(SERVICE_URL,1000*60);
	   
	    try
	    {
	    	// debug makes the transport keep dumps of the request and the response.
	    	androidHttpTranport.debug = true;
		    androidHttpTranport.call(Utils.getCardPointsSoapAction(), envelope);
		    	 SoapObject resp = (SoapObject) envelope.bodyIn;
		    	 // Logs the whole response at error level before the result property is checked.
		    	 Log.e("RespondLoginCard",resp.toString());
		    	 
		    	  if(resp.hasProperty(pointsResultKey)) {
		    	     return (SoapObject)resp.getProperty(pointsResultKey);
		    	    }

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.e("Error en peticion a servidor", "\n\n\n"+e + "\n\n\n" );;
	    return null;
	    }
		return null;
	}
	
	
	/**
	 * Fetches an XML-wrapped JSON object for request type 13; a non-200 status or any caught
	 * failure returns null.
	 */
	public Object fetchJsonObject() {
		JSONObject json = null;
	 	HttpResponse response;
		HttpGet httpGet;
		URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  return null;
			} else { 
				  
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				
			     
				json = new JSONObject(text);
				 
				
					
			
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} 
		return json;
	}
	
	/**
	 * Used by fetchDefault, with the same XML-wrapped array parsing as fetchXmlList and null on
	 * every failure.
	 */
	public Object fetchXmlArrayAlt() {
		JSONArray array = null;
		HttpResponse response;
		HttpGet httpGet;
	 	URI website = null;
		HttpClient client;
		try {
			
			website = new URI(url);
			client = new DefaultHttpClient();
			httpGet = new HttpGet(website); 
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				  Log.e("ERROR al conectar al servidor", "HTTP error, invalid server status code: " +  response.getStatusLine());
				  
			} else { 
				  
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				Document document = builder.parse(response.getEntity().getContent());

				  NodeList nodes = document.getElementsByTagName("string");
			     Node line = nodes.item(0);
			     Node textNode = line.getFirstChild();
			     String text = textNode.getNodeValue().toString();
				array = new JSONArray(text);
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	
	/**
	 * Calls the gift-cheque SOAP operation with numeroTarjeta from Utils.getCardNumber, left out
	 * when that returns null. It returns the property under giftChequesResultKey, or null when the
	 * property is missing or any exception occurs.
	 */
	public Object fetchGiftChequesSoap() {
		    String METHOD_NAME= Utils.getGiftChequesMethodName();
		    String NAMESPACE= Utils.getGiftChequesNamespace();
		    SoapObject request =new SoapObject(NAMESPACE,METHOD_NAME);
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		    envelope.dotNet = true;
		    envelope.headerOut = new Element[1];
		    envelope.headerOut[0] = buildAuthHeader(NAMESPACE,wsUser, wsPassword);

		 
		    
		    String number = Utils.getCardNumber(context);
		    if(number != null) {
		      
		    	 PropertyInfo property=new PropertyInfo();
		    	  property.type = PropertyInfo.STRING_CLASS;
		         property.setName("numeroTarjeta");
		         property.setValue(number);
		         property.setNamespace(NAMESPACE);
		         request.addProperty(property);
		      
		    }
		    
		    envelope.bodyOut = request;
		    String SERVICE_URL = Utils.getGiftChequesServiceUrl();
		    HttpTransportSE androidHttpTranport = new HttpTransportSE(SERVICE_URL,1000*60);
		    try
		    {
		    androidHttpTranport.call(Utils.getGiftChequesSoapAction(), envelope);
			   
		
		    SoapObject resp = (SoapObject) envelope.bodyIn;

		    if(resp.hasProperty(giftChequesResultKey)) {
		    
		    
		     return (SoapObject)resp.getProperty(giftChequesResultKey);
		    }

		    } catch(Exception e) {
		    	e.printStackTrace();
		    Log.e("Error en peticion a servidor", "\n\n\n"+e + "\n\n\n" );
		    	return null;
		    }
			return null;
	}
	
	/**
	 * Calls the prize SOAP operation with up to three parameters: numeroTarjeta from
	 * Utils.getCardNumber, and idPremio and codPromocion from the static fields set by fetchPrize.
	 * Each null value is left out of the request, and the result is read under prizeResultKey.
	 */
	public Object fetchPrizeSoap() {
	    String METHOD_NAME= Utils.getPrizeMethodName();
		String NAMESPACE= Utils.getPrizeNamespace();
	    SoapObject request =new SoapObject(NAMESPACE,METHOD_NAME);
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	    envelope.dotNet = true;
	    envelope.headerOut = new Element[1];
	    envelope.headerOut[0] = buildAuthHeader(NAMESPACE,wsUser, wsPassword);

	 
	    
	    String number = Utils.getCardNumber(context);
	    if(number != null) {
	      
	    	 PropertyInfo property=new PropertyInfo();
	    	  property.type = PropertyInfo.STRING_CLASS;
	         property.setName("numeroTarjeta");
	         property.setValue(number);
	         property.setNamespace(NAMESPACE);
	         request.addProperty(property);
	      
	    }
	    if(prizeId != null) {
	    	 PropertyInfo property=new PropertyInfo();
	    	  property.type = PropertyInfo.STRING_CLASS;
	         property.setName("idPremio");
	         property.setValue(prizeId);
	         property.setNamespace(NAMESPACE);
	         request.addProperty(property);
	    }
	    
	    if(promotionCode != null) {
	    	 PropertyInfo property=new PropertyInfo();
	    	  property.type = PropertyInfo.STRING_CLASS;
	         property.setName("codPromocion");
	         property.setValue(promotionCode);
	         property.setNamespace(NAMESPACE);
	         request.addProperty(property);
	    }
	    
	    envelope.bodyOut = request;
	    String SERVICE_URL = Utils.getPrizeServiceUrl();
	    HttpTransportSE androidHttpTranport = new HttpTransportSE(SERVICE_URL,1000*60);
	    try
	    {
	    androidHttpTranport.call(Utils.getPrizeSoapAction(), envelope);
		   
	
	    SoapObject resp = (SoapObject) envelope.bodyIn;

	    if(resp.hasProperty(prizeResultKey)) {
	    
	    
	     return (SoapObject)resp.getProperty(prizeResultKey);
	    }

	    } catch(Exception e) {
	    	e.printStackTrace();
	    Log.e("Error en peticion a servidor", "\n\n\n"+e + "\n\n\n" );
	    	return null;
	    }
		return null;
	}
	
	
	/**
	 * Closes the dialog only when one was created for a message, then drops it; onPostExecute
	 * calls this before notifying the listener.
	 */
	public void dismissProgress(){
		if(progressMessage != null) {
			progressDialog.dismiss();
			progressDialog = null;
			
		}
	}
	

}
