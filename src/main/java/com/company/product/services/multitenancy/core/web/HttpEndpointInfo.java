/*
 * Holds the URL paths for one tenant. create(tid) fills in the fixed view paths and works out the
 * API, entry and BMR paths from two checks: whether tid is the master tenant and whether the
 * product runs in multitenant mode. Only the API, entry point, login and BMR paths are exposed
 * through getters.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

public class HttpEndpointInfo {
	private String rootMain;
	private String rootTenant;
	private String entryPoint;
	private String router;
	private String mainView;
	private String loginView;
	private String jobEditorView;
	private String configurationView;
	private String mtView;
	private String tenantEditorView;
	private String activitiesView;
	private String calendarView;
	private String globalSearchView;
	private String autoUpdatingView;
	private String monitoringView;
	private String overviewView;
	private String bmrView;
	private String bmrPoint;
	private String bmrCreateBootableMediaView;
	private String setupRtrServiceView;
	private String api;
	private Boolean mtMode;

	private HttpEndpointInfo() {

	}

	public static HttpEndpointInfo create(String tid) {
		HttpEndpointInfo he = new HttpEndpointInfo();
		he.mtMode = VersionService.isMultitenantMode();
		he.rootMain = "/c";
		he.rootTenant = "/t";
		he.router = "/router";
		he.loginView = "/login";
		he.mainView = "/main";
		he.jobEditorView = "/jobEditor";
		he.tenantEditorView = "/tenantEditor";
		he.configurationView = "/configuration";
		he.mtView = "/mt";
		he.activitiesView = "/activities";
		he.calendarView = "/calendar";
		he.globalSearchView = "/globalsearch";
		he.autoUpdatingView = "/autoUpdating";
		he.monitoringView = "/monitoring";
		he.overviewView = "/overview";
		he.bmrView = "/bmr";
		he.bmrCreateBootableMediaView = "/bmrCreateBootableMedia";
		he.setupRtrServiceView = "/setupRtrService";

		// The API path depends only on the master-tenant check, not on mtMode. A master tenant
		// gets "/c/api", and tenant "42" gets "/t/42/c/api".
		he.api = MultitenancyInfoService.isMasterTenant(tid) ? "/c/api" : "/t/" + tid + "/c/api";
		// With mtMode off, the entry point is always "/c/main". With it on, a master tenant gets
		// "/c/mt" and tenant "42" gets "/t/42/c/main".
		he.entryPoint = he.mtMode ? (MultitenancyInfoService.isMasterTenant(tid) ? "/c/mt" : "/t/" + tid + "/c/main") : "/c/main";
		// Follows the same rules as the entry point. For example, tenant "42" in multitenant mode
		// gets "/t/42/c/bmr".
		he.bmrPoint = he.mtMode ? (MultitenancyInfoService.isMasterTenant(tid) ? "/c/bmr" : "/t/" + tid + "/c/bmr") : "/c/bmr";

		return he;
	}

	public String getApi() {
		return api;
	}

	public String getEntryPoint() {
		return entryPoint;
	}

	/**
	 * Always returns "/c/login" with no tenant prefix, whatever tid was passed to create.
	 */
	public String getLoginPoint() {
		return rootMain + loginView;
	}

	public String getBmrPoint() {
		return bmrPoint;
	}
}
