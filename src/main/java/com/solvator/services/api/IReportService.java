/*
 * Contract for reporting one action event with a result count and labels.
 */
package com.solvator.services.api;

public interface IReportService {

	void reportActionEvent(int resultsCount, String category, String action, String label, String value1, String value2, String value3);

}
