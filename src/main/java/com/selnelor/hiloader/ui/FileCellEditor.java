/*
 * Edits a file path in a table cell with a text field and a "..." button that opens a file dialog.
 * Typing marks the editor dirty. Choosing a file applies the value and closes the editor, while
 * cancelling returns focus to the text. Focus loss on either control is checked later on the
 * display thread, and the editor commits only when focus has left both controls and no dialog is
 * open.
 */
package com.selnelor.hiloader.ui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Cell editor of the file column: a text with a button that opens a file
 * dialog. Its value is the path of the file as a String.
 */
public class FileCellEditor extends CellEditor {

	private Composite composite;

	private Text text;

	private Button button;

	/**
	 * True only while the file dialog is open, so the deferred focus check ignores the focus that
	 * the dialog takes.
	 */
	private boolean dialogOpen;

	public FileCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);

		text = new Text(composite, SWT.SINGLE);
		text.setFont(parent.getFont());
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				markDirty();
			}
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Passes each key press to CellEditor.keyReleaseOccured, which applies the value
				// on Enter and cancels on Escape.
				keyReleaseOccured(e);
			}
		});

		button = new Button(composite, SWT.PUSH);
		button.setText("...");
		button.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(composite.getShell(), SWT.OPEN);
				dialog.setFileName(text.getText());
				// Set before open() and cleared after it, because open() blocks while focus has
				// moved to the dialog.
				dialogOpen = true;
				String path = dialog.open();
				dialogOpen = false;
				if (path != null) {
					text.setText(path);
					// The value is applied before deactivate, so listeners get the chosen path
					// before the editor closes.
					fireApplyEditorValue();
					deactivate();
				} else {
					text.setFocus();
				}
			}
		});

		// Apply the value when the focus leaves both the text and the button
		FocusListener focusListener = new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Deferred with asyncExec so the check runs after the focus change has finished;
				// moving from the text to the button then finds the button focused and editing
				// goes on.
				composite.getDisplay().asyncExec(new Runnable() {
					public void run() {
						// The editor may have been disposed between the event and this runnable.
						if (composite.isDisposed() || dialogOpen) {
							return;
						}
						Control focus = composite.getDisplay().getFocusControl();
						if (focus != text && focus != button) {
							FileCellEditor.this.focusLost();
						}
					}
				});
			}
		};
		text.addFocusListener(focusListener);
		button.addFocusListener(focusListener);

		return composite;
	}

	@Override
	protected Object doGetValue() {
		return text.getText();
	}

	@Override
	protected void doSetFocus() {
		text.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// Expects a String; any other type throws ClassCastException, and null makes Text.setText
		// throw IllegalArgumentException.
		text.setText((String) value);
	}
}
