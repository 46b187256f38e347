/*
 * Callbacks for a host check, each given the host that was tested.
 */
package com.evvinor.bigdatasdk.hosttest;

public interface IHostConnectListener {

     void onConnectServerSuccess(String host);
     void onConnectServerFailed(String host, String errormsg);

}
