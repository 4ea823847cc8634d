/*
 * Receives the services found by an mDNS search, as one array.
 */
package com.ralletor.cinemate;

import javax.jmdns.ServiceInfo;

public interface IServiceInfoDetectedCallBack {
	 void detected(ServiceInfo[] info);
}
