/*
 * Opens JFace error and warning dialogs on the display thread through syncExec. A caller on a
 * worker thread blocks until the user closes the dialog.
 */
package com.selnelor.hiloader.ui;

import com.selnelor.hiloader.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Shows messages on the display thread, from any thread.
 */
public class DialogUtil {

	public static void displayError(final String message) {
		// syncExec makes the caller wait; when it is called from the UI thread, the runnable runs
		// at once.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.HiLoaderComposite_10, message);
			}
		});
	}

	public static void displayWarning(final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, message);
			}
		});
	}
}
