/*
 * Builds and caches Apache HttpClient instances keyed by host, so that pooled keep-alive
 * connections are reused across requests. getHttpClient picks the https path on Wi-Fi and the
 * plain http path otherwise, or when a settings flag forces http; both paths look up or create a
 * client in one shared static map. HTTPS clients use a socket factory built once from a bundled
 * BKS trust store, which limits sockets to a filtered protocol and cipher list and accepts a
 * server if the platform trust store or the bundled store trusts its chain. stopHttpClient shuts
 * down every cached connection manager and empties the map, so the next lookup builds fresh
 * clients.
 */
package com.att.http;

import a_vcard.android.text.TextUtils;

import com.att.android.mobile.attmessages.EncoreApplication;
import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;
import com.att.ui.utils.MutableString;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Persistent HTTP library - creates HTTP clients and caches them per host,
 * so that connections are kept alive across requests instead of opening a
 * TCP connection for every new request.
 */

public class PersistentHTTP {

  private static Map <String, DefaultHttpClient > mHttpClients = new HashMap <String, DefaultHttpClient >();

  private static final String TAG = "PersistentHTTP";
    
  /**
   * Used both as the total pool size and as the per-route limit, so with 5 a single host may take
   * every pooled connection.
   */
  private static final int NUM_OF_CONNECTIONS_IN_POOL = 5;


  /**
   * Creates a new httpsClient whose connection manager registers plain
   * sockets for http and the app's SSL socket factory for https.
   * 
   * @param httpClientConnMgr
   *          , httpParams
   * 
   * @return defaultHttpClient
   **/
  private static DefaultHttpClient getEncoreHttpsClient(
	          ClientConnectionManager httpClientConnMgr, HttpParams httpParams) {

	      // This first client serves only to reach its params object; the limits and policies set
	      // on it are then passed to the client that is actually returned below.
	      DefaultHttpClient httpsClient = new EncoreDefaultHttpClient(
	              httpClientConnMgr, httpParams, true);
	      HttpParams params = httpsClient.getParams();
	      params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, NUM_OF_CONNECTIONS_IN_POOL);
	      params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(NUM_OF_CONNECTIONS_IN_POOL));
	      // With expect-continue off, a request body is sent at once instead of waiting for a 100
	      // Continue reply from the server.
	      params.setParameter("http.protocol.expect-continue", false);
	      HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

	      // Create and initialize scheme registry
	      SchemeRegistry schemeRegistry = new SchemeRegistry();
	      // The returned client gets a fresh ThreadSafeClientConnManager over this new registry,
	      // with http on port 80 and https on 443 through the shared factory; the manager passed
	      // in is used only by the discarded client above.
	      schemeRegistry.register(
	              new Scheme("http", new PlainSocketFactory(), 80));
	      schemeRegistry.register(
	              new Scheme("https", EncoreSSLSocketFactory.getInstance().getSslSocketFactory(), 443));

	      return new EncoreDefaultHttpClient(
	              new ThreadSafeClientConnManager(params,
	                      schemeRegistry), params, true);
	  }
  
  /**
   * Builds a new https client on every call and never caches it; the url is only logged, so each
   * call gets its own connection pool.
   */
  public static DefaultHttpClient getDimaClient(MutableString url)
	{
		Log.d(TAG, "Start getHttpsClient, url=" + (url!=null?url.value:""));

		HttpParams httpParams = PersistentHTTP.createHttpParameters();
		DefaultHttpClient httpsClient = new EncoreDefaultHttpClient(httpParams, true);
		ThreadSafeClientConnManager httpClientConnMgr = PersistentHTTP.setHttpPersistant(httpsClient, httpParams);
		return getEncoreHttpsClient(httpClientConnMgr, httpParams);
	}
  
  /**
   * Lazily created holder so the bundled trust store is loaded and the socket factory built once,
   * with later calls getting the same instance.
   */
  private static  class EncoreSSLSocketFactory
  {
	  private static EncoreSSLSocketFactory instance = null;
	  private org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory;
	  
	  private EncoreSSLSocketFactory()
	  {
		  sslSocketFactory = newSslSocketFactory();
	  }
	  
	  public static EncoreSSLSocketFactory getInstance()
	  {
		  if (instance == null)
		  {
			  instance = new EncoreSSLSocketFactory();
		  }
		  
		  return instance;
	  }
	  
	  	public org.apache.http.conn.ssl.SSLSocketFactory getSslSocketFactory()
	  	{
	  		Log.i(TAG, "Using SSLSocketFactory.");
	  		return sslSocketFactory;
	  	}
		
  }	
  
  /**
   * Loads the bundled BKS store from a raw resource with a fixed password and wraps it in the
   * custom factory. The stream is closed in finally even when load fails. Any failure is rethrown
   * as AssertionError, an Error, so a caller catching Exception will not catch it.
   */
  private static org.apache.http.conn.ssl.SSLSocketFactory newSslSocketFactory() {
        Log.i(TAG, "Loading BKS File.");
            try {
                KeyStore trusted = KeyStore.getInstance("BKS");
                InputStream in = EncoreApplication.getContext().getResources().openRawResource(R.raw.attmessages);
                try {
                    trusted.load(in, "encore".toCharArray());
                } finally {
                    in.close();
                }
                return new EncoreKeyStoresSSLSocketFactory(trusted);
            } catch (Exception e) {
                throw new AssertionError(e);
            }            
    }
  
 
	public static DefaultHttpClient getHttpClient(MutableString url)
  	{
	  	Log.d(TAG, "Start getHttpClient, url=" + (url!=null?url.value:""));
	  	
	  	DefaultHttpClient client = null;
	  	
		boolean forceHttpDisableHttpsFromEngineeringScreen = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("forceHttpDisableHttps",false);
		
		if (!forceHttpDisableHttpsFromEngineeringScreen && HTTPRequestHandler.isWifiConnection())
		{
			Log.v(TAG, "WIFI is on!!!! create https client.");
			client = getHttpsClient(url);
		}
		else
		{
			Log.v(TAG, "Macro is on!!!! create http client.");
			client = getMacroHttpClient(url);
		}
		return client;
  	}
  
  /**
   * Returns a persistent httpClient. if one for the same host already
   * exists, using that, else creates a new one.
   * 
   * @param url
   * The mutable string to hold the URL.
   * 
   * @return defaultHttpClient
   **/
  public static synchronized DefaultHttpClient getMacroHttpClient(MutableString url) {
      Log.d(TAG, "Start getMacroHttpClient, url=" + (url!=null?url.value:""));
      
      // A scheme is added only when none is present, and the caller's MutableString is changed in
      // place so it sees the prefixed URL. A null url passes this check but fails at url.value
      // below with a NullPointerException.
      if (url != null && !url.value.startsWith("https://") && !url.value.startsWith("http://"))
      {
		  url.value = "http://" + url.value;
      }
      // the host is used to uniquely identify a cached httpClient.
      DefaultHttpClient httpsClient = null;

      try {
		  URL acadURL = new URL(url.value);
		  String baseUrl = acadURL.getHost();
          if (TextUtils.isEmpty(baseUrl))
          {
      	      return null;
          }
          else if (mHttpClients.containsKey(baseUrl)) {
	          httpsClient = mHttpClients.get(baseUrl);
	          Log.d(TAG, "Using existing httpsClient for base url = "
	                  + baseUrl);
	      } else {

	          HttpParams httpParams = PersistentHTTP.createHttpParameters();
	          // The temporary client is used only for its connection manager's scheme registry,
	          // which the pooled manager then takes over.
	          DefaultHttpClient tempHttpsClient = new EncoreDefaultHttpClient(httpParams, false);
	          ThreadSafeClientConnManager httpClientConnMgr = PersistentHTTP.setHttpPersistant(tempHttpsClient, httpParams);
	          httpsClient = new EncoreDefaultHttpClient(httpClientConnMgr,
	                  httpParams, false);
	          // Stored before returning, so later calls for the same host reuse this client and
	          // its pool.
	          mHttpClients.put(baseUrl, httpsClient);
	          Log.d(TAG, "Creating new httpsClient for base url = "
	                  + baseUrl);
	      	 }
  		} catch (MalformedURLException e) {
  			e.printStackTrace();
  		}
 
      return httpsClient;      

  }  
  
  /**
   * Returns a persistent httpsClient. if one for the same host already
   * exists, using that, else creates a new one.
   * 
   * @param url
   * The mutable string to hold the URL.
   * 
   * @return defaultHttpClient
   **/
  public static synchronized DefaultHttpClient getHttpsClient(MutableString url) {
      Log.d(TAG, "Start getHttpsClient, url=" + (url!=null?url.value:""));
      
      if (url != null && !url.value.startsWith("https://") && !url.value.startsWith("http://"))
      {
		  url.value = "https://" + url.value;
      }
      // the host is used to uniquely identify a cached httpClient.
      DefaultHttpClient httpsClient = null;

      try {
		  URL acadURL = new URL(url.value);
		  String baseUrl = acadURL.getHost();
        if (TextUtils.isEmpty(baseUrl))
        {
      	  return null;
        }
        else if (mHttpClients.containsKey("https://" + baseUrl)) {
          httpsClient = mHttpClients.get("https://" + baseUrl);
          Log.d(TAG, "Using existing httpsClient for base url = "
                  + baseUrl);
        } else {

          HttpParams httpParams = PersistentHTTP.createHttpParameters();
          DefaultHttpClient tempHttpsClient = new EncoreDefaultHttpClient(httpParams, true);
          ThreadSafeClientConnManager httpClientConnMgr = PersistentHTTP.setHttpPersistant(tempHttpsClient, httpParams);
          // The returned client uses the custom TLS factory for https, with pool limits,
          // expect-continue off and browser-compatible cookies.
          httpsClient =  getEncoreHttpsClient(httpClientConnMgr, httpParams);
          mHttpClients.put("https://" + baseUrl, httpsClient);
          Log.d(TAG, "Creating new httpsClient for base url = "
                  + baseUrl);
        }
  		} catch (MalformedURLException e) {
  			e.printStackTrace();
  		}
 
      return httpsClient;      

  }

  /**
   * Shutting down each manager closes its pooled connections. Removal goes through the iterator so
   * the map can be emptied while it is walked. Clients already handed out keep their shut-down
   * managers.
   */
  public static synchronized void stopHttpClient() {
    Iterator it = mHttpClients.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, DefaultHttpClient> pair = (Map.Entry) it.next();
      pair.getValue().getConnectionManager().shutdown();
      it.remove();
    }
  }

  /**
   * Builds a thread-safe pooling manager over the given client's scheme registry, so one client
   * can serve many threads. It also sets the cookie policy on the params, which affects every
   * client later built with them.
   */
  private static ThreadSafeClientConnManager setHttpPersistant(
      DefaultHttpClient httpClient, HttpParams httpParams) {

    ClientConnectionManager httpClientConnMgr = httpClient
        .getConnectionManager();
    SchemeRegistry schemeRegistry = httpClientConnMgr.getSchemeRegistry();
    ThreadSafeClientConnManager httpsClientConnMgr = new ThreadSafeClientConnManager(
        httpParams, schemeRegistry);

    HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);

    return httpsClientConnMgr;
  }

  /**
   * 6 * 60 * 1000 = 360000 ms, so both the connect timeout and the read timeout are six minutes;
   * the per-route pool limit is also set here.
   */
  private static HttpParams createHttpParameters() {
    HttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = 6 * 60 * 1000;
    HttpConnectionParams.setConnectionTimeout(httpParameters,
        timeoutConnection);
    int timeoutSocket = 6 * 60 * 1000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    ConnPerRoute connPerRoute = new ConnPerRouteBean(NUM_OF_CONNECTIONS_IN_POOL);
    ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
        connPerRoute);
    return httpParameters;
  }
  
  /**
   * All sockets come from this class's own TLS context rather than from the parent, so the
   * protocol and cipher limits and the combined trust manager apply to every https connection.
   */
  public static class EncoreKeyStoresSSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
      protected javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
      
      private String[] m_protocols;
      private String[] m_ciphers;

      public EncoreKeyStoresSSLSocketFactory(KeyStore keyStore)
              throws NoSuchAlgorithmException, KeyManagementException,
              KeyStoreException, UnrecoverableKeyException {
          // Nulls are passed to the parent because the parent's context is not used; hostname
          // checking uses the browser-compatible verifier, which allows wildcard certificates.
          super(null,null,null,null,null,null);
          setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
          sslContext.init(null,
                  new TrustManager[]{new AdditionalKeyStoresTrustManager(keyStore)}, null);
          // Both lists are computed once, after the context is initialized, because each one
          // queries that context; every socket then reuses the stored arrays.
          m_protocols=this.GetProtocolList();
          m_ciphers=this.GetCipherList();
      }
      
      /**
       * Keeps the preferred suites in the order given, dropping any the platform lacks, and always
       * ends with the renegotiation SCSV. Example: if only TLS_RSA_WITH_AES_256_CBC_SHA and
       * TLS_RSA_WITH_AES_128_CBC_SHA are supported, the result is those two followed by the SCSV.
       * If none match, only the SCSV is returned.
       */
      protected String[] GetCipherList() {
          // Preferred ciphers
          String[] preferred = {
                  /*
                   * ChaCha20 w/ ECDHE.
                   */
                  "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305",
                  "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305",
                  "TLS_ECDHE_ECDSA_WITH_CHACHA20_SHA",
                  "TLS_ECDHE_RSA_WITH_CHACHA20_SHA",
                  
                  /*
                   * ChaCha20 w/ DHE or RSA.
                   */
                   "TLS_DHE_RSA_WITH_CHACHA20_POLY1305",
                   "TLS_RSA_WITH_CHACHA20_POLY1305",
                   "TLS_DHE_RSA_WITH_CHACHA20_SHA",
                   "TLS_RSA_WITH_CHACHA20_SHA",                 
                 
                  /*
                   * CBC w/ ECDHE and SHA-384/256.
                   */
                  "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                  "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                  "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                  "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
      
                  /*
                   * GCMs w/ ECDHE or DHE and SHA-384/256.
                   */
                  "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                  "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                  "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                  "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
      
                  /*
                   * CBC w/ DHE.
                   */
                  "TLS_DHE_RSA_WITH_AES_256_CBC_SHA384",
                  "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                  "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                  "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
      
                  /*
                   * 3DES w/ DHE or DH and SHA-1.
                   */
                  "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                  "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                  "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
                  "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
      
                  /*
                   * CBC w/ RSA.
                   */
                  "TLS_RSA_WITH_AES_256_CBC_SHA256",
                  "TLS_RSA_WITH_AES_256_CBC_SHA",
                  "TLS_RSA_WITH_AES_128_CBC_SHA256",
                  "TLS_RSA_WITH_AES_128_CBC_SHA" };

    	  String[] supported = null;          
          try {
				supported = sslContext.getSocketFactory().getSupportedCipherSuites();
				// Sorting is required because the binary search below gives meaningful results
				// only on a sorted array.
				Arrays.sort(supported);
	    	} catch (Exception e) {
		        // Fallback list when the supported suites cannot be queried.
		        String[] gapfill = {
		              "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
		              "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
		              "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		              "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
		              "TLS_RSA_WITH_AES_256_CBC_SHA256",
		              "TLS_RSA_WITH_AES_256_CBC_SHA",
		              "TLS_RSA_WITH_AES_128_CBC_SHA256",
		              "TLS_RSA_WITH_AES_128_CBC_SHA",
		              "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"};
		        // This fallback list is returned as it stands, without checking it against
		        // platform support.
		        return gapfill;
          }
          
          List <String>tmp = new ArrayList <String>();
          int iter = preferred.length;
          for(int i = 0; i < iter; i++)
          {
              // A result of zero or more means the suite was found in the supported list; a
              // negative value means it is missing.
              int index = Arrays.binarySearch(supported, preferred[i]);
              if (index >= 0)
                  tmp.add(preferred[i]);
          }

          // Always add the renegotiation info SCSV
          tmp.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

          return tmp.toArray(new String[0]);
      }
      
      /**
       * Returns TLSv1.2 when the platform supports it and an empty array when it does not; if the
       * query itself throws, it returns TLSv1 instead.
       */
      protected String[] GetProtocolList() {
          // Preferred protocols
          String[] preferred = {"TLSv1.2"};

          SSLSocket socket = null;
          String[] supported = null;
          
          try {
                  // An unconnected probe socket is made only to read the supported protocols, and
                  // it is closed in finally whatever the outcome.
                  socket = (SSLSocket)sslContext.getSocketFactory().createSocket();
                  supported = socket.getSupportedProtocols();
                  java.util.Arrays.sort(supported);
              } catch (Exception e) {
                  // Fallback when the supported protocols cannot be queried
                  return new String[] {"TLSv1"};
              }
              finally
              {
                  if(socket != null)
                  {
                      try{socket.close();}
                      catch(IOException e){ e.printStackTrace(); }
                  }
              }

              List <String>tmp = new ArrayList <String> ();
              int iter = preferred.length;
              
              for(int i = 0; i < iter; i++)
              {
                  int index = Arrays.binarySearch(supported, preferred[i]);
                  if (index >= 0)
                      tmp.add(preferred[i]);
              }
              
          return tmp.toArray(new String[0]);
      }

      /**
       * Layers TLS over an existing socket, such as a proxy tunnel. Protocols and ciphers are
       * limited before the host check. The verifier throws an SSLException, an IOException, when
       * the certificate does not match host.
       */
      @Override
      public Socket createSocket(Socket socket, String host, int port,
              boolean autoClose) throws IOException {

          Socket sc = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
          this.enableProtocols(sc);
          getHostnameVerifier().verify(host, (SSLSocket) sc);

          return sc;
      }

      @Override
      public Socket createSocket() throws IOException{
          // Unconnected socket for the connection manager to connect later; only the protocol and
          // cipher limits are applied here.
          Socket sc = sslContext.getSocketFactory().createSocket();
          this.enableProtocols(sc);

          return sc;
      }

      private void enableProtocols(Socket socket)
      {
          // The cast holds because every socket passed in comes from this class's own TLS socket
          // factory.
          SSLSocket ssl = (SSLSocket)socket;
      
          ssl.setEnabledProtocols(m_protocols);
          ssl.setEnabledCipherSuites(m_ciphers);
      }

      /**
       * Trusts what the default trust store or any of the given key stores accepts.
       */
      private static class AdditionalKeyStoresTrustManager implements X509TrustManager {
          private static final String TAG = "AdditionalKeyStoresTrustManager";
          
          /**
           * Trust managers of the default and the additional key stores.
           */
          protected ArrayList <X509TrustManager> x509TrustManagers = new ArrayList <X509TrustManager> ();

          /**
           * The default trust store's factory is added first, so its managers occupy the front of
           * the list, and checkClientTrusted relies on that order. A failure to build any factory
           * is logged and rethrown as RuntimeException.
           */
          protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
              final ArrayList <TrustManagerFactory>factories = new ArrayList <TrustManagerFactory>();
              
              try
              {
                  // The default Trust Manager
                  TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                  // Initializing with a null store loads the platform's default trusted
                  // certificates.
                  original.init((KeyStore) null);
                  factories.add(original);

                  for(KeyStore keyStore : additionalkeyStores)
                  {
                      TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                      additionalCerts.init(keyStore);
                      factories.add(additionalCerts);
                  }
              }
              catch (Exception e){
                  Log.e(TAG, "ctor", e);
                  
                  throw new RuntimeException(e);	
              }

              /**
               * Iterate over the returned trustmanagers, and hold on to any that are X509TrustManagers
               * **
               */ 
              for (TrustManagerFactory tmf : factories)
              {
                  // Only X509 trust managers are kept, in the order of the factories, default
                  // store first and then each additional store.
                  for(TrustManager tm : tmf.getTrustManagers())
                  {
                      if (tm instanceof X509TrustManager)
                      {
                          x509TrustManagers.add( (X509TrustManager)tm );
                      }

                  if(x509TrustManagers.size() == 0)
                  {
                      throw new RuntimeException("Couldn't find any X509TrustManagers");
                  }

                  }
              }
              
          }

          @Override
          public void checkClientTrusted(X509Certificate[] chain, String authType)
                  throws CertificateException {

              // Client certificate checks use only the first manager, the one built from the
              // platform's default store.
              final X509TrustManager defaultX509TrustManager = x509TrustManagers.get(0);
              defaultX509TrustManager.checkClientTrusted(chain, authType);
          }

          /**
           * Tries each manager in order and accepts the chain at the first one that does not
           * throw, logging each rejection. Example: a chain signed by a CA found only in the
           * bundled store fails the default manager, is logged, then passes the second. A null
           * chain skips every manager and ends in a bare CertificateException.
           */
          @Override
          public void checkServerTrusted(X509Certificate[] chain, String authType)
                  throws CertificateException {

              /**
               * Loop over the trustmanagers until we find one that accepts our server
               * **
               */
              
              for (X509TrustManager tm : x509TrustManagers)
              {
                  if (chain != null)
                  {
                      try{
                          tm.checkServerTrusted(chain, authType);
                          return;
                      } catch (CertificateException ce) {
                          Log.e(TAG, "Catched CertificateException", ce );
                          // try the next trust manager
                      }
                  }
              }
              
              throw new CertificateException();
          }

          /**
           * Returns the union of every manager's accepted issuers, with no removal of duplicates
           * between stores.
           */
          @Override
          public X509Certificate[] getAcceptedIssuers() {
              
              ArrayList <X509Certificate> list = new ArrayList <X509Certificate>();
              for (X509TrustManager tm : x509TrustManagers)
              {
                  list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
              }
              
              return list.toArray(new X509Certificate[list.size()]); 
          }
      }
  }
}
