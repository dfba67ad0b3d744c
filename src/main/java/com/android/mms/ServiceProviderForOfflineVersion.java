/*
 * Maps a service provider index to three MMS connection strings: a proxy address, a service center
 * and a proxy port. The constructor reads them from the given context's string resources, and the
 * getters then return the stored values unchanged. Indexes 0 to 5 each choose their own resource
 * set.
 */
package com.android.mms;

import android.content.Context;

import com.att.android.mobile.attmessages.R;

public class ServiceProviderForOfflineVersion {
	private String proxyAddress;
	private String serviceCenter;
	private String proxyPort;
	/**
	 * Index whose resources were loaded. It equals the constructor argument except when that
	 * argument fell through to the default branch.
	 */
	private int selection;
	
	public ServiceProviderForOfflineVersion(int serviceProvider, Context context){
		switch(serviceProvider)
		{
		
		case  0:
			proxyAddress = context.getString(R.string.orange_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.orange_isr_apn_service_center);
			proxyPort = context.getString(R.string.orange_isr_apn_proxy_port);
			selection = serviceProvider;
			break;
		case  1:
			proxyAddress = context.getString(R.string.cellcom_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.cellcom_isr_apn_service_center);
			proxyPort = context.getString(R.string.cellcom_isr_apn_proxy_port);
			selection = serviceProvider;
			break;
		case  2:
			proxyAddress = context.getString(R.string.pelephone_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.pelephone_isr_apn_service_center);
			proxyPort = context.getString(R.string.pelephone_isr_apn_proxy_port);
			selection = serviceProvider;
			break;
		case  3:
			proxyAddress = context.getString(R.string.hot_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.hot_isr_apn_service_center);
			proxyPort = context.getString(R.string.hot_isr_apn_proxy_port);
			selection = serviceProvider;
			break;
		case  4:
			proxyAddress = context.getString(R.string.golan_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.golan_isr_apn_service_center);
			proxyPort = context.getString(R.string.golan_isr_apn_proxy_port);
			selection = serviceProvider;
			break;
		case  5:
			proxyAddress = context.getString(R.string.bezeq_ben_leumi_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.bezeq_ben_leumi_isr_apn_service_center);
			proxyPort = context.getString(R.string.bezeq_ben_leumi_isr_apn_proxy_port);
			selection = serviceProvider;
			break;
		// Any index outside 0 to 5, such as -1 or 9, reuses the resources of index 0 and records
		// selection as 0. This way getSelection reports the set actually loaded rather than the
		// requested index.
		default:
			proxyAddress = context.getString(R.string.orange_isr_apn_proxy_address);
			serviceCenter = context.getString(R.string.orange_isr_apn_service_center);
			proxyPort = context.getString(R.string.orange_isr_apn_proxy_port);
			selection = 0;
			break;
		}

		
	}

    public String getProxyAddress()
    {
    	return proxyAddress;
    }
    
    public String getServiceCenter()
    {
    	return serviceCenter;
    }
    
    public String getProxyPort()
    {
    	return proxyPort;
    }
    
    /**
     * Callers can compare this with the index they passed to detect the fallback.
     */
    public int getSelection()
    {
    	return selection;
    }
}
