/*
 * Contract for fetching two galleries, with results delivered asynchronously through AjaxCallback.
 */
package com.solvator.services.api;

import com.solvator.services.api.http.AjaxCallback;

public interface IGalleryService {

	public void getPetMatchGallery(AjaxCallback callback);

	public void getDecorGallery(AjaxCallback callback);

}
