package com.calvodex.eum.framework.DeclarativeDC.parser.model.APICollector;

import com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant;

import java.util.ArrayList;
import java.util.List;

/**
 * <APICollectorVariant>, a subtype of the shared {@link com.calvodex.eum.framework.DeclarativeDC.parser.model.CollectorVariant}.
 * It adds the api-only data: a {@code rowsPath} and the ordered {@code <Request>} sequence.
 */
public class ApiCollectorVariant extends CollectorVariant {

	private String rowsPath;
	/**
	 * Final, never null, and kept in add order. getRequests hands out this live list.
	 */
	private final List<ApiRequest> requests = new ArrayList<>();

	public String getRowsPath() {
		return rowsPath;
	}

	public void setRowsPath(String rowsPath) {
		this.rowsPath = rowsPath;
	}

	public List<ApiRequest> getRequests() {
		return requests;
	}

	/**
	 * Appends a request.
	 */
	public void addRequest(ApiRequest request) {
		// No null check is made here. Requests are appended in call order.
		this.requests.add(request);
	}
}
