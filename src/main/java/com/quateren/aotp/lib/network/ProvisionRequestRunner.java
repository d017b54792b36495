/*
 * Runs a prepared first-stage provisioning PostRequestTask on its own thread by calling send.
 */
package com.quateren.aotp.lib.network;

final class ProvisionRequestRunner
  implements Runnable
{
	   private PostRequestTask request;

	   ProvisionRequestRunner(CommunicationProvider provider, PostRequestTask request)
	   {
	     this.request = request;
	   }

	   public final void run() {
	     this.request.send();
	   }
}
