package com.solvator.services.api;

import android.location.Location;
import android.net.Uri;

import com.solvator.services.api.http.Ajax;
import com.solvator.services.api.http.AjaxCallback;
import com.solvator.services.api.types.SearchSource;

public class SearchServiceImpl implements ISearchService {

	private String serverDomain = "http://www.app-vendor.example/petmatch";
	private String scope;

	@Override
	public void startSearch(String imageUrl, SearchSource source, String colorObject, String location, String request, String scope, int page, Location currentLocation, AjaxCallback ajaxCallback) {
		Uri.Builder query = query("/search/url", source, scope != null ? scope : this.scope, page, currentLocation)
				.appendQueryParameter("url", imageUrl);
		appendIfSet(query, "color", colorObject);
		appendIfSet(query, "location", location);
		appendIfSet(query, "request", request);
		Ajax.get(query.build().toString(), ajaxCallback);
	}

	@Override
	public void startSearch(byte[] data, SearchSource source, int page, Location currentLocation, AjaxCallback ajaxCallback) {
		Ajax.postImage(query("/search/upload", source, scope, page, currentLocation).build().toString(), "image.jpg", data, ajaxCallback);
	}

	private Uri.Builder query(String path, SearchSource source, String scope, int page, Location location) {
		Uri.Builder builder = Uri.parse(serverDomain + path).buildUpon()
				.appendQueryParameter("source", String.valueOf(source))
				.appendQueryParameter("page", String.valueOf(page));
		appendIfSet(builder, "scope", scope);
		if (location != null) {
			builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()))
					.appendQueryParameter("lng", String.valueOf(location.getLongitude()));
		}
		return builder;
	}

	private static void appendIfSet(Uri.Builder builder, String name, String value) {
		if (value != null) {
			builder.appendQueryParameter(name, value);
		}
	}

	@Override
	public String getServerDomain() {
		return serverDomain;
	}

	@Override
	public void setServerDomain(String serverDomain) {
		this.serverDomain = serverDomain;
	}

	@Override
	public String getScope() {
		return scope;
	}

	@Override
	public void setScope(String scope) {
		this.scope = scope;
	}
}
