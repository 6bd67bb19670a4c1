/*
 * Synchronous HTTP helpers for GET, form POST, JSON POST and PUT, built on the Apache HttpClient,
 * with every request run through FirebasePerfHttpClient.execute. Each method uses the same loop:
 * build a fresh client with its own timeouts, send, and return the body as soon as it is
 * non-empty. An empty body or a thrown exception uses up one of at most eleven attempts, and only
 * exceptions add a one-second pause. An error status from the server ends the loop at once with
 * "KO", and running out of attempts yields null.
 */
package app.network;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public abstract class HttpUtils {
    private static final Hashtable cache= new Hashtable();
        
    /**
     * Allows cached responses and leaves the URL unencoded.
     */
    public static String getText(String url) {
        return getTextCached(url, true);
    }
        
    public static String getTextCached(String url, boolean cache) {
        return httpGet(url, cache, false);
    }
		     
    /**
     * The cache flag only decides whether a "Cache-Control: no-cache" header is sent. The encode
     * flag asks for the query values to be URL-encoded before sending.
     */
    public static String httpGet(String url, boolean cache, boolean encode){
        String text= null;
        int count= 0;
        // count starts at 0 and the loop runs while it is at most 10, so a request is tried up to
        // eleven times.
        while (count<= 10){
            try {
                HttpParams params= new BasicHttpParams();
                // 200000 ms is 200 seconds, both for connecting and for each socket read; the POST
                // methods use 20 seconds instead.
                int timeoutConnection= 200000;
                HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
                int timeoutSocket= 200000;
                HttpConnectionParams.setSoTimeout(params, timeoutSocket);
                DefaultHttpClient httpClient= new DefaultHttpClient(params);
                int query= url.indexOf('?');
                if (encode && query>= 0){
                    // Only the query values are encoded, and only on the first attempt: the scheme,
                    // host, path and the '?', '&' and '=' between the parameters stay as they are.
                    String[] pairs= url.substring(query+ 1).split("&");
                    url= url.substring(0, query+ 1);
                    for (int i= 0; i< pairs.length; i++){
                        int equals= pairs[i].indexOf('=');
                        url+= (i> 0 ? "&" : "")+ pairs[i].substring(0, equals+ 1)+ URLEncoder.encode(pairs[i].substring(equals+ 1), "UTF-8");
                    }
                    encode= false;
                }
                HttpGet httpGet= new HttpGet(url);
                if (!cache){
                    httpGet.addHeader("Cache-Control", "no-cache" );
                }
                ResponseHandler<String> responseHandler= new BasicResponseHandler();
                // BasicResponseHandler returns the entity body as a string and throws
                // HttpResponseException when the status is 300 or above.
                text= FirebasePerfHttpClient.execute(httpClient, httpGet, responseHandler);
                // An empty body counts as a failed attempt and is retried without a pause.
                if (text!= null && !text.equalsIgnoreCase("")) return text;
                text= null;
                count+= 1;
            }
            catch(HttpResponseException ex){
                // An HTTP error status is not retried; callers must compare against "KO" to tell
                // it apart from a real body.
                return "KO";
            }
            catch(Exception ex){
                // Timeouts, connection failures and other exceptions wait one second and then
                // count as an attempt.
                try { Thread.sleep(1000); count+= 1; }
                catch(InterruptedException ex2){}
            }
        }
        // Reached only after the attempts run out, with text already reset to null.
        return text;		
    }
    
    /**
     * Sends params, a list of NameValuePair, as a form-encoded body with 20-second timeouts and
     * the same retry and "KO" rules as httpGet.
     */
    public static String httpPostForm(String url, List params){
        String text= null;
        int count= 0;
        while (count<= 10){
            try {
                HttpParams httpParams= new BasicHttpParams();
                int timeoutConnection= 20000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                int timeoutSocket= 20000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                DefaultHttpClient httpClient= new DefaultHttpClient(httpParams);
                HttpPost httpPost= new HttpPost(url);
                try {
                    UrlEncodedFormEntity entity= new UrlEncodedFormEntity(params);
                    httpPost.setEntity(entity);
                }
                catch (UnsupportedEncodingException ex){
                    // If the entity cannot be built, the stack trace is printed and the POST goes
                    // out with no body.
                    ex.printStackTrace();
                }
                ResponseHandler<String> responseHandler= new BasicResponseHandler();
                text= FirebasePerfHttpClient.execute(httpClient, httpPost, responseHandler);
                if (text!= null && !text.equalsIgnoreCase("")) return text;
                text= null;
                count+= 1;
            }
            catch(HttpResponseException ex){
                return "KO";
            }
            catch(Exception ex){

                try { Thread.sleep(1000); count+= 1; }
                catch(InterruptedException ex2){}
            }
        }
        return text;		
    }	

    /**
     * Each name/value pair becomes a string member of one JSON object, so a repeated name keeps
     * only its last value. The object is rebuilt on every attempt.
     */
    public static String httpPostJson(String url, List params){
       String text= null;
        int count= 0;
        while (count<= 10){
            try {
                JSONObject jsonObjSend= new JSONObject();
                for (Object o : params){
                  NameValuePair param= (NameValuePair)o;
                  jsonObjSend.put(param.getName(), param.getValue());
                }
                String message= jsonObjSend.toString();
                HttpParams httpParams= new BasicHttpParams();
                int timeoutConnection= 20000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                int timeoutSocket= 20000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                DefaultHttpClient httpClient= new DefaultHttpClient(httpParams);
                HttpPost httpPost= new HttpPost(url);
                try {
                    UrlEncodedFormEntity entity= new UrlEncodedFormEntity(params);
                    entity.setContentType("application/json");
                    // The body sent is the UTF-8 bytes of the JSON text, and both Content-Type and
                    // Accept are set to application/json.
                    httpPost.setEntity(new ByteArrayEntity(message.getBytes(StandardCharsets.UTF_8)));
                    httpPost.setHeader("Content-Type", "application/json");
                    httpPost.setHeader("Accept", "application/json");
                }
                catch (UnsupportedEncodingException ex){
                    ex.printStackTrace();
                }
                ResponseHandler<String> responseHandler= new BasicResponseHandler();
                text= FirebasePerfHttpClient.execute(httpClient, httpPost, responseHandler);
                if (text!= null && !text.equalsIgnoreCase("")) return text;
                text= null;
                count+= 1;
            }
            catch(HttpResponseException ex){
                return "KO";
            }
            catch(Exception ex){
                try { Thread.sleep(1000); count+= 1; }
                catch(InterruptedException ex2){}
            }
        }
        return text;
    }

    /**
     * Sends a PUT with no body, using httpGet's 200-second timeouts and the same retry and "KO"
     * rules.
     */
    public static String httpPut(String url){
        String text= null;
        int count= 0;
        while (count<= 10){
           try {
              HttpParams httpParams= new BasicHttpParams();
              int timeoutConnection= 200000;
              HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
              int timeoutSocket= 200000;
              HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
              DefaultHttpClient httpClient= new DefaultHttpClient(httpParams);
              HttpPut httpPut= new HttpPut(url);
              ResponseHandler<String> responseHandler= new BasicResponseHandler();
              text= FirebasePerfHttpClient.execute(httpClient, httpPut, responseHandler);
              if (text!= null && !text.equalsIgnoreCase("")) return text;
              text= null;
              count+= 1;
           }
           catch(HttpResponseException ex){
                return "KO";
           }
           catch(Exception ex){
             try { Thread.sleep(1000); count+= 1; }
             catch(InterruptedException ex2){}
           }
        }
        return text;
    }	

}
