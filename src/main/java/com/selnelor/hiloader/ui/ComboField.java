package com.selnelor.hiloader.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A labelled read-only combo box.
 */
public class ComboField {

	/**
	 * Field editor's label
	 */
	private String labelText;

	private Label label;

	private int labelWidth;

	private String[] options;

	private CCombo	combo;

	/**
	 * Creates a new option editor with the given label,
	 * label width and options
	 */
	public ComboField(Composite parent,String name, int labelWidth, String[] options)
	{
		labelText = name;
		this.labelWidth = labelWidth;
		// Copied so later changes to the caller's array do not alter this field's options.
		this.options = options.clone();
		createControl(parent);

	}

	/**
	 * Creates the controls pertinent to this field editor.
	 *
	 * @param parent the parent composite
	 */
	protected void createControl(Composite parent) 
	{
		label = ControlFactory.createLabel(parent, labelText);
		GridData gd = new GridData();
		gd.widthHint = labelWidth;
		label.setLayoutData(gd);
		// Read-only drop-down, so only the given options can be chosen. Label and combo take two
		// grid cells.
		combo = ControlFactory.createSelectCCombo(parent, options, null, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		
	}

	public CCombo getCombo()
	{
		return combo;
	}
}
