/*
 * Talks to a plugin management service over HTTP to upload plugin jar files, list the installed
 * plugins and delete plugins by jar name. Each public operation creates its own DefaultHttpClient
 * and prepares it through configureHttpClient, which returns the context that must go with every
 * execute call. Each one shuts the client's connection manager down in a finally block. Deletion
 * takes two requests: it fetches the JSON list, maps the wanted jar names to numeric ids, then
 * sends one DELETE carrying all the ids. Every result is returned as readable text built from
 * status lines, reply bodies and notes about missing files or names.
 */
package com.ralnoro.plugin.management;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginsUploader 
{
	/**
	 * The connection target and credentials are fixed at construction; the request URLs, the auth
	 * scope and the preemptive auth host are all built from hostName and port.
	 */
	private String hostName;
	private int    port;
	private String userName;
	private String password;
	
	public PluginsUploader(String hostName, int port,String userName, String password)
	{
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}
	/**
	 * Upload the file(s) 
	 * 
	 * @param filePathes paths of the plugin files to upload
	 * @return the response status, followed by any missing files or the server's reply
	 * @throws IOException 
	 */
	public String upload(String[] filePathes) throws IOException 
	{
		// Collects one line for each missing path before the request, then the status line and
		// reply are appended. For example, if only b.jar of a.jar and b.jar exists, the result
		// starts with the a.jar line and then something like "200:OK".
		String message = "";
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httpPost = new HttpPost("http://"+hostName+":"+port+
                                         "/app/admin/managers/plugin/upload");
        MultipartEntity entity = new MultipartEntity();  
        boolean existPluginFiles = false;
        for(String path:filePathes)
        {
           File file = new File(path);
           if(file.exists())
           {
        	  existPluginFiles = true;
        	  FileBody fileBody = new FileBody(file);
        	  // Every existing file is added under the same part name "plugins", so the server
        	  // receives them as repeated parts of one form field.
        	  entity.addPart("plugins",fileBody);
           }
           else
           {
              message += "The file "+path+" is not exist"+
                         System.getProperty("line.separator");
           }
        }
        if(!existPluginFiles)
        {
        	// Plain assignment drops the per-file lines gathered above, so when no file exists
        	// only this single line is returned and no request is sent.
        	message= "All specified plugin files can not be found."+
        	         System.getProperty("line.separator");
        	return message;
        }
        
        httpPost.setEntity(entity);
        HttpEntity resEntity;
        try { 
        	// The context carries the auth cache, so it has to be passed to execute for the basic
        	// credentials to go with the first request.
        	BasicHttpContext localContext = configureHttpClient(httpclient);
        	httpPost.getParams().setParameter(
        			ClientPNames.HANDLE_AUTHENTICATION, true);
        	
            HttpResponse response = httpclient.execute(httpPost,localContext);
            
            message+= response.getStatusLine().getStatusCode()+":"+
                         response.getStatusLine().getReasonPhrase()+
                       System.getProperty("line.separator");
            
            resEntity = response.getEntity();
            if (resEntity != null) 
            {
            	String responseText = EntityUtils.toString(resEntity);
            	// keep only the JSON object part of the reply
            	if(responseText!=null && responseText.indexOf("{")>-1
            			              && responseText.lastIndexOf("}")>responseText.indexOf("{"))
            	{
            	    // Keeps everything from the first "{" through the last "}". For example,
            	    // "<pre>{\"ok\":1}</pre>" becomes {"ok":1}; without a brace pair in that order
            	    // the text is kept whole.
            	    responseText = responseText.substring(responseText.indexOf("{"), 
            	    		                              responseText.lastIndexOf("}")+1);
            	}
            	message+= responseText;
            }
        } 
        finally 
        {   
        	// Runs even when execute or reading the body throws; the exception still reaches the
        	// caller after the connections are released.
        	httpclient.getConnectionManager().shutdown();
        }
		return message;
	}
	
	/**
	 * Returns the raw reply body only for status 200; any other status gives an empty string
	 * rather than an error.
	 */
	public String listPlugins() throws IOException, URISyntaxException, JSONException
	{
		String message = "";
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
			BasicHttpContext localContext = configureHttpClient(httpclient);
			HttpGet httpGet = new HttpGet("http://"+hostName+":"+port+
					                       "/app/admin/managers/plugin/list");
			httpGet.getParams().setParameter(
					                        ClientPNames.HANDLE_AUTHENTICATION, true);
			httpGet.setHeader("Accept", "application/json"); 
			HttpResponse response = httpclient.execute(httpGet,localContext);

			if(response.getStatusLine().getStatusCode()==200)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					message+=  EntityUtils.toString(entity); 
				}
			}
		}
		finally 
        {   
        	httpclient.getConnectionManager().shutdown();
        }
		return message;
	}
	
	/**
	 * Copies the names into an ArrayList because the list overload removes matched names from the
	 * list it gets; the array itself is left untouched.
	 */
	public String deletePlugins(String[] pluginNames)  throws IOException, URISyntaxException,JSONException
	{
		List<String> list = new ArrayList<String>();
		for(String pluginName:pluginNames)
		{
			list.add(pluginName);
		}
		return deletePlugins(list);
	}
	
	/**
	 * The list passed in must be modifiable, because getDeleteIds removes each matched name.
	 * Whatever names remain afterwards are the ones reported as not found.
	 */
	public String deletePlugins(List<String> pluginNames) throws IOException, URISyntaxException, JSONException
	{
		String message = "";
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
			BasicHttpContext localContext = configureHttpClient(httpclient);
			Set<Integer> deleteIds = new HashSet<Integer>();
			HttpGet httpGet = new HttpGet("http://"+hostName+":"+port+
	                                       "/app/admin/managers/plugin/list");
			httpGet.getParams().setParameter(
					                       ClientPNames.HANDLE_AUTHENTICATION, true);
			httpGet.setHeader("Accept", "application/json"); 
			HttpResponse response = httpclient.execute(httpGet,localContext);
			
			if(response.getStatusLine().getStatusCode()==200)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					getDeleteIds(pluginNames, deleteIds, entity);
				}
			}
			// The set stays empty when the listing is not 200, has no body or matches no name, so
			// the fixed message is returned and no DELETE is sent.
			if(deleteIds.size()==0)
			{
				message = "Can not find any specified plugins";
				return message;
			}
			else
			{
				// All matched ids go in one request, so the reply describes the whole batch rather
				// than each plugin.
				URI uri = createDeleteURI(deleteIds);
				HttpDelete httpDelete = new HttpDelete(uri);
				httpDelete.getParams().setParameter(
	                       ClientPNames.HANDLE_AUTHENTICATION, true);
				response = httpclient.execute(httpDelete,localContext);
				message+= response.getStatusLine().getStatusCode()+":"+
                         response.getStatusLine().getReasonPhrase()+
                        System.getProperty("line.separator");
				
				HttpEntity resEntity = response.getEntity();
                if (resEntity != null) 
                {
                      message+= EntityUtils.toString(resEntity);        
                }
                // names still left in the list were not found on the server
                if(pluginNames.size()==1)
                {
                	message+= System.getProperty("line.separator");
                	message+= "The following plugin does not exist: "+pluginNames.get(0)+".";
                }
                else if(pluginNames.size()>1)
                {
                	message+= System.getProperty("line.separator");
                	message+= "The following plugins do not exist: ";
                	for(String pluginName:pluginNames)
                	{
                		message+=pluginName+",";
                	}
                	// Swaps the trailing comma for a full stop. For example, leftovers test.jar
                	// and test2.jar give "...do not exist: test.jar,test2.jar."
                	message = message.substring(0,message.length()-1)+".";
                }
			}
		}
		finally 
        {   
        	httpclient.getConnectionManager().shutdown();
        }
		return message;
	}
	
	/**
	 * Ids 3 and 7 give the query deleteId=3&deleteId=7 on the delete path. The order follows the
	 * HashSet's iteration, and a duplicate id appears only once.
	 */
	private URI createDeleteURI(Set<Integer> deleteIds) throws URISyntaxException 
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for(Integer id:deleteIds)
		{
			params.add(new BasicNameValuePair("deleteId", id.toString()));
		}
		String param = URLEncodedUtils.format(params,"UTF-8");
		return URIUtils.createURI("http", hostName, port, "/app/admin/managers/plugin/delete",
				                param, null);
	}
	
	/**
	 * Expects the listing to be a JSON array of objects with "jarName" and "id". Each match adds
	 * the id and removes one occurrence of the name, so a name listed once matches only the first
	 * entry with that jar name.
	 */
	private void getDeleteIds(List<String> pluginNames, Set<Integer> deleteIds,
			HttpEntity entity) throws IOException, JSONException 
	{
		String result = EntityUtils.toString(entity);  
		JSONArray jsonArray = new JSONArray(result);
		for(int i=0;i<jsonArray.length();i++)
		{
			// JSONObject.get throws JSONException when the key is absent, so an entry without
			// "jarName" aborts the whole deletion.
			Object object = jsonArray.getJSONObject(i).get("jarName");
			if(object!=null && pluginNames.contains(object.toString()))
			{
				int id = (Integer)jsonArray.getJSONObject(i).get("id");
				deleteIds.add(id);
				pluginNames.remove(object.toString());
			}
		}
	}
	
	/**
	 * Sets the best-match cookie policy and registers the credentials for exactly this host and
	 * port. It also puts a BasicScheme into an auth cache for the host, so the Authorization
	 * header is sent preemptively instead of after a 401 challenge.
	 */
	private BasicHttpContext configureHttpClient(DefaultHttpClient httpclient) 
	{
		httpclient.getParams().setParameter(
		                ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
		
		UsernamePasswordCredentials defaultcreds = new UsernamePasswordCredentials(
				                                       userName, password);
		httpclient.getCredentialsProvider().setCredentials(
				                new AuthScope(hostName, port), defaultcreds);
		
		// preemptive basic authentication for the target host
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		HttpHost host = new HttpHost(hostName, port, "http");
		authCache.put(host, basicAuth);
		 
		BasicHttpContext localContext = new BasicHttpContext();
	    localContext.setAttribute(ClientContext.AUTH_CACHE, authCache);
	    
	    // A retry count of 0 means a failed request is never re-sent, even though retrying of
	    // already-sent requests is enabled.
	    httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, true));
	    return localContext;
	}
	
	/**
	 * Builds an uploader for a fixed host and port and runs only the listing check.
	 */
	public static void main(String ...args)
	{
		PluginsUploader pluginsUploader = new PluginsUploader("plugins-host.example",
				                                              7080, "admin-user", "PASSWORD_PLACEHOLDER");
		pluginsUploader.testListPlugins();
	}
	
	/**
	 * Prints the listing; exceptions are printed instead of thrown, so a failure leaves nothing
	 * but a stack trace.
	 */
	public void testListPlugins()
	{
		try
		{
			String plugins = listPlugins();
			System.out.println(plugins);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void testRemovePlugins()
	{
		try
		{
			// An ArrayList is needed here because deletePlugins removes matched names from it.
			List<String> pluginNames = new ArrayList<String>();
			pluginNames.add("sas-hadoop-plugin.jar");
			pluginNames.add("vfws-plugin.jar");
			pluginNames.add("test.jar");
			pluginNames.add("test2.jar");
			String message = deletePlugins(pluginNames);
			System.out.println(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void testRemovePlugins2()
	{
		try
		{
			// Same names as testRemovePlugins, sent through the array overload, which makes its
			// own modifiable copy.
			String message = deletePlugins(new String[]{"sas-hadoop-plugin.jar","vfws-plugin.jar",
					                "test.jar","test2.jar"});
			System.out.println(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void testUploadPlugins()
	{
		try
		{
			// Any path that does not exist is reported in the returned text, and the upload goes
			// ahead as long as at least one file exists.
			String message = upload(new String[]{"c:\\sas-hadoop-plugin.jar",
					                "c:\\vfws-plugin.jar"});
			System.out.println(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
