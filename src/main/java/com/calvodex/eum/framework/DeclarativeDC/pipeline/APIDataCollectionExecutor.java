package com.calvodex.eum.framework.DeclarativeDC.pipeline;

import com.calvodex.eum.framework.DeclarativeDC.http.ApiHttpClient;
import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiRequest;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.DataCollectionExecutor;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.ApiDCContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.util.Util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Api's execution lifecycle. {@link #closeDCConnection} releases the HTTP settings stored by {@link #establishDCConnection}.
 */
public class APIDataCollectionExecutor extends DataCollectionExecutor {

    /**
     * Processed-params key of the optional connection-check URL.
     */
    public static final String PARAM_CHECK_URL = "apiCheckUrl";

    /**
     * @param context the per-round context
     * @throws ParserConfigurationException if the spec files cannot be parsed
     * @throws IOException                  if the spec files cannot be read
     * @throws SAXException                 if the spec schema cannot be loaded
     */
    public APIDataCollectionExecutor(DataCollectionContext context) throws ParserConfigurationException, IOException, SAXException {
        super(context);
    }

    /**
     * Stores the HttpSettings built from the processed params INTO THE CONTEXT. Then, when a connection-check URL is
     * configured, sends a request to it and raises on failure. A monitor with no configured url returns after saving the
     * settings.
     *
     * @param dataCollectionContext - the per-round context; settings saved here and read by the requests
     */
    @Override
    public void establishDCConnection(DataCollectionContext dataCollectionContext) {
        // The context must be an ApiDCContext, or this cast throws ClassCastException.
        ApiDCContext apiContext = (ApiDCContext) dataCollectionContext;
        // Settings are stored before the check so they exist even when no check URL is configured.
        // The check request is also sent through this same context.
        apiContext.setHttpSettings(ApiHttpClient.settings(apiContext.getProcessedDCParams()));

        // Read as Object and used through toString, so any non-null value type is accepted.
        Object checkUrl = apiContext.getProcessedDCParams().get(PARAM_CHECK_URL);
        // A blank value such as "  " is skipped just like an absent one.
        if (checkUrl == null || checkUrl.toString().isBlank()) {
            return;     // no check url configured
        }

        ApiRequest checkRequest = new ApiRequest();
        checkRequest.setUrl(checkUrl.toString());
        ApiHttpClient.Response checkResponse = ApiHttpClient.send(apiContext, checkRequest);
        if (!checkResponse.isSuccess()) {
            // An empty error text adds nothing; otherwise " : " and the error are appended to both
            // the log line and the exception.
            String detail = checkResponse.getError().isBlank() ? "" : " : " + checkResponse.getError();
            // The URL passes through Util.filterURLForLog before logging. The exception message
            // below carries no URL.
            DCLog.log(this.getClass().getSimpleName(), apiContext, "connection check GET " + Util.filterURLForLog(checkRequest.getUrl()) + " failed with HTTP status [" + checkResponse.getCode() + "]" + detail);
            // Unchecked, and the stored settings stay in the context; closeDCConnection is what
            // clears them.
            throw new IllegalStateException("Connection check failed, HTTP status [" + checkResponse.getCode() + "]" + detail);
        }
    }

    /**
     * Runs the full skeleton, then sets the accumulated total request time from the context as the script status
     * response time.
     *
     * @param dataCollectionContext - the per-round context
     */
    @Override
    public void initiateDC(DataCollectionContext dataCollectionContext) {
        super.initiateDC(dataCollectionContext);
        // Set only after the skeleton returns normally, so if super.initiateDC throws, the
        // response time is left unset.
        dataCollectionContext.getScriptStatus().setResponseTime(((ApiDCContext) dataCollectionContext).getTotalRequestTime());
    }

    /**
     * Releases the HTTP settings by nulling them.
     *
     * @param dataCollectionContext - the per-round context to release
     */
    @Override
    public void closeDCConnection(DataCollectionContext dataCollectionContext) {
        ((ApiDCContext) dataCollectionContext).setHttpSettings(null);
    }
}
