/*
 * Fetches the query definition with an HTTP GET to the given URL and maps the JSON reply onto
 * Query with Jackson's codehaus ObjectMapper; a body that does not match surfaces to the caller as
 * a parse or mapping exception.
 */
package com.sytevio.client.datapushers;

import com.sytevio.installedapps.Query;
import com.sytevio.utils.HttpUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class QueryRetriever {

    public Query getQuery(String url, String token) throws JsonParseException, JsonMappingException, IOException {

        String jsonResponse = HttpUtil.sendHttpGet(url);

        ObjectMapper jsonMapper = new ObjectMapper();
        return jsonMapper.readValue(jsonResponse, Query.class);

    }
}
