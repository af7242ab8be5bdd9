/*
 * Gives static access to the ElasticSearchClient singleton and adds two helpers. The submit
 * overloads pass their arguments unchanged to INSTANCE, and getRestClient hands out its shared
 * client. getInstanceId builds a colon-joined instance key. isElasticSearchUp checks whether a
 * cluster can be reached, using a throwaway client built from the given connection details.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.discovery.ESDetails;

import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ElasticSearchUtil {

    private static Logger logger = CFLogs.SERVER_LOG;
    public static RestClient getRestClient(){
        return ElasticSearchClient.INSTANCE.getRestClient();
    }

    public static void submit(String json){
        ElasticSearchClient.INSTANCE.submit(json);
    }

    public static void submit(Map data){
        ElasticSearchClient.INSTANCE.submit(data);
    }

    public static void submit(RequestData data){
        ElasticSearchClient.INSTANCE.submit(data);
    }

    public static void submit(String json, String type){
        ElasticSearchClient.INSTANCE.submit(json, type);
    }

    public static void submit(String json, String index, String type){
        ElasticSearchClient.INSTANCE.submit(json, index, type);
    }

    public static void submit(String json, String index, String type, String id){
        ElasticSearchClient.INSTANCE.submit(json, index, type, id);
    }

    /**
     * Joins the three parts with colons, so host "h1", server "cf1" and port "8500" give
     * "h1:cf1:8500"; a null part is written as "null" by StringBuilder.
     */
    public static String getInstanceId(String host, String server, String port){
        StringBuilder bldr = new StringBuilder();
        bldr.append(host);
        bldr.append(":");
        bldr.append(server);
        bldr.append(":");
        bldr.append(port);

        return bldr.toString();
    }

    public static boolean isElasticSearchUp(ESDetails esDetails) {

        boolean running = false;
        // A separate client is built from esDetails so the check does not touch the shared client.
        RestClient restClient =  ElasticSearchClient.INSTANCE.createRestClient(esDetails);
        
        try {
            Response response = restClient.performRequest("GET", "/", Collections.singletonMap("pretty", "true"), new Header[0]);
            // Only status 200 counts as running; any other status leaves running false.
            if(response.getStatusLine().getStatusCode() == 200)
                running = true;
            // Closed on the normal path as well, so no check leaves its connections open.
            restClient.close();
        } catch (Exception e) {
            running = false;
            logger.warn("ElasticSearch with host: " + esDetails.getElasticSearchHost() + " and port: " + esDetails.getElsaticSearchPort() + " is not running. Exception: " + e.getMessage());
            // release the client's connections when the check fails
            try {
                // Errors from closing are swallowed, so the method still returns false instead of
                // throwing.
                restClient.close();
            } catch (Exception closeError) {
            }
        }
         
        
        return running;
    }


}
