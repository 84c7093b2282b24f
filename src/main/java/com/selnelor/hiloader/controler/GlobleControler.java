/*
 * Keeps one shared instance holding the chosen protocol, chip flags and default output file names,
 * plus a single Runner, all reached statically. Listeners registered here are told when a
 * packaging job starts and stops; both notifications are posted to the SWT UI thread, so they can
 * be triggered from a job thread.
 */
package com.selnelor.hiloader.controler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Global state of the packer: selected protocol, output file names and
 * runner state listeners.
 */
public class GlobleControler {

	public enum Protocol {
		HISI, SSU, SSUA;
	}

	/**
	 * The only instance, as the constructor is private; its state is shared by every caller and
	 * access is not synchronized.
	 */
	public static final GlobleControler intance = new GlobleControler();
	public static final Runner runner = new Runner();

	private Protocol protocol = Protocol.HISI;

	private boolean is32Bit;

	public List<IRunnerStateChangedListener> listeners = new ArrayList<IRunnerStateChangedListener>();

	/**
	 * HISI and SSU use the same default name, so packages of both protocols land in the same file
	 * name.
	 */
	public String HISI_TS = "packer.ts";
	public String HISI_USB = "usb_update.bin";
	public String SSU_TS = "packer.ts";
	public String SSUA_TS = "packer_ssu.ts";

	private boolean hi3798CV200;

	public boolean isHi3798CV200() {
		return hi3798CV200;
	}

	public void setHi3798CV200(boolean hi3798CV200) {
		this.hi3798CV200 = hi3798CV200;
	}

	public boolean isIs32Bit() {
		return is32Bit;
	}

	public void setIs32Bit(boolean is32Bit) {
		this.is32Bit = is32Bit;
	}

	private GlobleControler() {
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public boolean isHisi() {
		if (protocol == Protocol.HISI) {
			return true;
		}
		return false;
	}

	public void addRunnerStateChangedListener(IRunnerStateChangedListener l) {
		// Duplicates are ignored, so a listener receives each notification only once per dispatch.
		if (listeners.contains(l)) {
			return;
		}
		listeners.add(l);
	}

	public void removeRunnerStateChangedListener(IRunnerStateChangedListener l) {
		if (!listeners.contains(l)) {
			return;
		}
		listeners.remove(l);
	}

	public void dispatchRunnerStart() {
		// asyncExec returns at once; listeners run later on the UI thread in registration order.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				for (IRunnerStateChangedListener l : listeners) {
					l.start();
				}
			}
		});
	}

	public void dispatchRunnerStop() {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				for (IRunnerStateChangedListener l : listeners) {
					l.stop();
				}
			}
		});
	}
}
