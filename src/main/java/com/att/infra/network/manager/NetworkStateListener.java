package com.att.infra.network.manager;

/**
 * Told by {@link NetworkManager} when the active network or the mobile data setting changes.
 */
public interface NetworkStateListener {

	/** @param networkType the type (ConnectivityManager.TYPE_*) of the network now active */
	void onActiveNetworkChanged(int networkType);

	void onDataFeatureChanged(boolean dataEnabled);
}
