/*
 * Collects one API collector. It picks the variant whose condition matches the processed
 * parameters and checks its requests. It then sends each request in order after substituting
 * parameters into the url, body and header values, and feeds each body to a JSON result set
 * builder shaped by the variant's metric mappings and rows path. A non-success status or an
 * unreadable body logs details and throws IllegalStateException, so the remaining requests are not
 * sent; DataCollectionExecutor.initiateDC catches that and counts the collector as failed. The
 * built result set is named after the collector.
 */
package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors;

import com.calvodex.eum.framework.DeclarativeDC.http.ApiHttpClient;
import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollector;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiCollectorVariant;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector.ApiRequest;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.DataCollector;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.collectors.result.JsonResultSetBuilder;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess.ParamSubstitutor;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.ApiDCContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.output.BaseResultSet;
import com.calvodex.eum.util.Util;

import java.util.List;
import java.util.Map;

public class APIDataCollectionHandler extends DataCollectionHandler {

    @Override
    public BaseResultSet collect(DataCollectionContext dataCollectionContext, DataCollector dataCollector) {

        // forCollector routes only ApiCollector instances here. The context must be an
        // ApiDCContext, or the cast throws and initiateDC records the collector as failed.
        ApiCollector apiCollector = (ApiCollector) dataCollector;
        ApiDCContext context = (ApiDCContext) dataCollectionContext;
        Map<String, Object> params = context.getProcessedDCParams();

        ApiCollectorVariant variant = selectVariant(apiCollector, ApiCollectorVariant.class, params);
        // All requests are validated before the first one is sent, so a bad header on the third
        // request stops the run before anything goes out.
        List<ApiRequest> requests = requests(apiCollector, variant);

        JsonResultSetBuilder resultSetBuilder = JsonResultSetBuilder.forOutputType(
                apiCollector.getOutputType(),
                variant.getMetricMappingList(),
                variant.getRowsPath());

        // One-based counter used in messages, giving text such as request 2 of 3.
        int requestIndex = 0;
        for (ApiRequest request : requests) {
            requestIndex++;
            // Works on a substituted copy, so the template request keeps its placeholders for
            // later runs.
            ApiRequest resolved = resolve(request, params);
            ApiHttpClient.Response response = ApiHttpClient.send(context, resolved);
            String where = "collector [" + apiCollector.getName() + "]"
                    + ", request " + requestIndex + " of " + requests.size()
                    + describeRequest(request);
            if (!response.isSuccess()) {
                // A blank error adds nothing; otherwise it is appended after a colon to both the
                // log line and the exception message.
                String error = response.getError().isBlank() ? "" : " : " + response.getError();
                DCLog.log(getClass().getSimpleName(), context,
                        where + " failed with HTTP status [" + response.getCode() + "]" + error + " ; "
                                + resolved.getMethod() + " " + Util.filterURLForLog(resolved.getUrl()));
                throw new IllegalStateException(
                        "Data collection failed for " + where + ", HTTP status ["
                                + response.getCode() + "]" + error);
            }
            try {
                // Any RuntimeException from the builder is treated as an unreadable body. The log
                // carries the body passed through DCLog.sqlForLog, and the original exception is
                // kept as the cause.
                resultSetBuilder.add(response.getBody());
            } catch (RuntimeException e) {
                DCLog.log(getClass().getSimpleName(), context,
                        where + " returned a response that could not be read as JSON ; "
                                + resolved.getMethod() + " " + Util.filterURLForLog(resolved.getUrl())
                                + " ; body [" + DCLog.sqlForLog(response.getBody()) + "]", e);
                throw new IllegalStateException(
                        "Data collection failed for " + where + " : " + e.getMessage(), e);
            }
        }

        return resultSetBuilder.build(apiCollector.getName());
    }

    /**
     * Copies id, method and timeout unchanged, and substitutes parameters into the url, body and
     * each header value. Header names are copied without substitution.
     */
    private static ApiRequest resolve(ApiRequest request, Map<String, Object> params) {
        ApiRequest resolved = new ApiRequest();
        resolved.setId(request.getId());
        resolved.setMethod(request.getMethod());
        resolved.setTimeout(request.getTimeout());
        resolved.setUrl(ParamSubstitutor.substitute(request.getUrl(), params));
        resolved.setBody(ParamSubstitutor.substitute(request.getBody(), params));
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            resolved.addHeader(header.getKey(), ParamSubstitutor.substitute(header.getValue(), params));
        }
        return resolved;
    }

    /**
     * Gives an empty string for a null or blank id, otherwise a suffix such as (id login) preceded
     * by a space, so messages read request (id login).
     */
    private static String describeRequest(ApiRequest request) {
        return request.getId() == null || request.getId().isBlank()
                ? ""
                : " (id " + request.getId() + ")";
    }

    /**
     * Rejects a variant with a null or empty request list, any request with a null or blank url,
     * and any header with a null or blank name or a null value. A header with an empty-string
     * value passes.
     */
    private static List<ApiRequest> requests(ApiCollector apiCollector, ApiCollectorVariant variant) {
        List<ApiRequest> requests = variant.getRequests();
        if (requests == null || requests.isEmpty()) {
            throw new IllegalStateException("Collector [" + apiCollector.getName()
                    + "]: the selected collectorVariant declares no request.");
        }
        for (ApiRequest request : requests) {
            if (request.getUrl() == null || request.getUrl().isBlank()) {
                throw new IllegalStateException("Collector [" + apiCollector.getName()
                        + "]: request" + describeRequest(request) + " declares no url.");
            }
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (header.getKey() == null || header.getKey().isBlank() || header.getValue() == null) {
                    throw new IllegalStateException("Collector [" + apiCollector.getName()
                            + "]: request" + describeRequest(request)
                            + " declares a header [" + header.getKey()
                            + "] without both a name and a value.");
                }
            }
        }
        return requests;
    }

}
