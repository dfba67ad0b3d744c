/*
 * Builds a ServiceState from a Bundle by delegating to the platform's ServiceState.newFromBundle.
 */
package com.att.mobile.android.sdkenhancements.telephony;

import android.os.Bundle;
import android.telephony.ServiceState;

public final class ServiceStateEnhancer {

	private ServiceStateEnhancer() {
		
	}
	
    public static ServiceState newFromBundle(Bundle bundle) {
        return ServiceState.newFromBundle(bundle);
    }
}
