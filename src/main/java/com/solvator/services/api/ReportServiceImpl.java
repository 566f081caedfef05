package com.solvator.services.api;

import com.solvator.services.api.http.Ajax;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportServiceImpl implements IReportService {

	private static final String SERVICE_URL = "http://www.app-vendor.example/report/event";

	@Override
	public void reportActionEvent(int resultsCount, String category, String action, String label, String value1, String value2, String value3) {
		// Built from a map so that the unset values are sent as JSON nulls rather than left out.
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("resultsCount", resultsCount);
		event.put("category", category);
		event.put("action", action);
		event.put("label", label);
		event.put("value1", value1);
		event.put("value2", value2);
		event.put("value3", value3);
		Ajax.post(SERVICE_URL, new JSONObject(event));
	}
}
