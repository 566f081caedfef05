/*
 * Search contract: start a paged search either from an image URL with filters or from raw image
 * bytes, passing the current location and receiving results through AjaxCallback. It also exposes
 * getters and setters for the server domain and the search scope.
 */
package com.solvator.services.api;

import android.location.Location;

import com.solvator.services.api.http.AjaxCallback;
import com.solvator.services.api.types.SearchSource;

public interface ISearchService {
	public void startSearch(String imageUrl, SearchSource source, String colorObject, String location, String request, String scope, int page, Location currentLocation, AjaxCallback ajaxCallback);

	public void startSearch(byte data[], SearchSource source, int page, Location currentLocation, AjaxCallback ajaxCallback);

	public String getServerDomain();

	public void setServerDomain(String serverDomain);

	public String getScope();

	public void setScope(String scope);
}
