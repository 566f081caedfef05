package com.solvator.services.api;

import android.content.Context;

/**
 * Single entry point of the services. It is built once for the application context.
 */
public class SFApi {

	private static SFApi instance;

	private Context context;
	private ISearchService searchService;
	private IReportService reportService;
	private ILocationService locationService;
	private IGalleryService galleryService;

	private SFApi(Context context) {
		this.context = context;
		searchService = new SearchServiceImpl();
		reportService = new ReportServiceImpl();
		locationService = new LocationServiceImpl(context);
		galleryService = new GalleryServiceImpl();
	}

	public static void init(Context context) {
		if (instance == null || instance.context != context) {
			instance = new SFApi(context);
		}
	}

	public static SFApi getInstance() {
		return instance;
	}

	public ISearchService getSearchService() {
		return searchService;
	}

	public IReportService getReportService() {
		return reportService;
	}

	public ILocationService getLocationService() {
		return locationService;
	}

	public IGalleryService getGalleryService() {
		return galleryService;
	}
}
