/*
 * Holds a datagram fragment count and an array of fragments whose length newLoaderDatagram sets.
 */
package com.selnelor.hiloader.struct;

public class LoaderDatagramData extends AbstractStruct {
	public final Unsigned32 u32DatagramFragNum = new Unsigned32();
	public LoaderDatagram[] struLoaderDatagramFrag;

	public void newLoaderDatagram(int len) {
		struLoaderDatagramFrag = array(new LoaderDatagram[len]);
	}
}
