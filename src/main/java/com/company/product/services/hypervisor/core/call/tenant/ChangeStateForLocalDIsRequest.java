/*
 * Mutable request that names a discovery item by its vid and carries two refresh flags plus an
 * alert; every setter returns this, so calls can be chained.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.services.core.state.Alert;

public class ChangeStateForLocalDIsRequest {
	private String discoverItemVid;
	private boolean isRefresh;
	private boolean isRefreshFailed;
	private Alert alert;

	public String getDiscoverItemVid() {
		return discoverItemVid;
	}

	public ChangeStateForLocalDIsRequest setDiscoverItemVid(final String discoverItemVid) {
		this.discoverItemVid = discoverItemVid;
		return this;
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	/**
	 * Writes the isRefresh field; the setter and getter drop the is prefix, so they pair as a bean
	 * property named refresh.
	 */
	public ChangeStateForLocalDIsRequest setRefresh(final boolean refresh) {
		isRefresh = refresh;
		return this;
	}

	public boolean isRefreshFailed() {
		return isRefreshFailed;
	}

	public ChangeStateForLocalDIsRequest setRefreshFailed(final boolean refreshFailed) {
		isRefreshFailed = refreshFailed;
		return this;
	}

	public Alert getAlert() {
		return alert;
	}

	public ChangeStateForLocalDIsRequest setAlert(final Alert alert) {
		this.alert = alert;
		return this;
	}
}
