/*
 * Runs a prepared softsync PostRequestTask on its own thread by calling send.
 */
package com.quateren.aotp.lib.network;

final class SyncRequestRunner
  implements Runnable
{
	   private PostRequestTask request;

	   SyncRequestRunner(CommunicationProvider provider, PostRequestTask request)
	   {
	     this.request = request;
	   }

	   public final void run() {
	     this.request.send();
	   }
}
