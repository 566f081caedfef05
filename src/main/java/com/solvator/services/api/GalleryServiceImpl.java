package com.solvator.services.api;

import com.solvator.services.api.http.Ajax;
import com.solvator.services.api.http.AjaxCallback;

public class GalleryServiceImpl implements IGalleryService {

	private static final String PETMATCH_GALLERY_URL = "http://www.app-vendor.example/gallery/petmatch";
	private static final String DECOR_GALLERY_URL = "http://www.app-vendor.example/gallery/decor";

	@Override
	public void getPetMatchGallery(AjaxCallback callback) {
		Ajax.get(PETMATCH_GALLERY_URL, callback);
	}

	@Override
	public void getDecorGallery(AjaxCallback callback) {
		Ajax.get(DECOR_GALLERY_URL, callback);
	}
}
