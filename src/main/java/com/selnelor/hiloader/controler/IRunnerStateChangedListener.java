/*
 * Callback pair that GlobleControler runs on the UI thread when packaging starts and stops.
 */
package com.selnelor.hiloader.controler;

public interface IRunnerStateChangedListener {

	public void start();

	public void stop();

}
