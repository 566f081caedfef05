package com.solvator.services.api.http;

/**
 * Answers of one Ajax request. Callers override success and whatever else they need: a timed-out
 * attempt calls timeout, and the next attempt calls retry first.
 */
public abstract class AjaxCallback {

	public abstract void success(String response);

	public void error(String error, int code) {
	}

	public void timeout(int attempt) {
	}

	public void retry(int attempt) {
	}
}
