/*
 * Posts push results to the server as JSON with the token through RestClientUtils. Record batches
 * go out with a custom serializer for data values, while query status updates use the default
 * serialization; DataPusher calls both from the callbacks it hands the collector.
 */
package com.sytevio.client.datapushers;

import com.sytevio.installedapps.CustomDataValueSerializer;
import com.sytevio.installedapps.DataRecordCollection;
import com.sytevio.installedapps.QueryStatus;
import com.sytevio.utils.HttpUtil;
import com.sytevio.utils.RestClientUtils;

public class DataSender {
    
    private CustomDataValueSerializer customDataValueSerializer = new CustomDataValueSerializer();
    
    public void sendData(DataRecordCollection collection, String url, String token) {
       
        RestClientUtils.sendObjectAsJsonToURL(collection, url, HttpUtil.HttpRequestMethod.POST, token, customDataValueSerializer);
    }

    public void sendQueryStatusUpdate(QueryStatus queryStatus, String url, String token) {
        RestClientUtils.sendObjectAsJsonToURL(queryStatus, url, HttpUtil.HttpRequestMethod.POST, token);
    }

}
