/*
 * Builds a dialog whose widgets come from the createControls hook, placed either in an Eclipse
 * Forms body or in a plain grid composite, as chosen by formMode at construction. In form mode
 * createDialogArea defers to FormDialog, which leads to createFormContent. Otherwise the composite
 * is built here directly. Dialog bounds are stored separately for each subclass in the plugin's
 * dialog settings.
 */
package com.selnelor.hiloader.ui;

import com.selnelor.hiloader.Activator;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;

public class AbstractDialog extends FormDialog{

	protected boolean formMode;
	protected static final boolean DEFAULT_FORM_MODE = true;

	public AbstractDialog(Shell parentShell,boolean isForm) {
		super(parentShell);
		formMode = isForm;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if(formMode) {
			return super.createDialogArea(parent);
		}
		Composite composite= new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		// Margins and spacing are given in dialog units, so they scale with the dialog font: 7
		// units of margin and 4 between cells.
		layout.marginHeight= convertVerticalDLUsToPixels(7); 
		layout.marginWidth= convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing= convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing= convertHorizontalDLUsToPixels(4);			
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(composite);
		// numColumns is set after setLayout but before createControls, so the three columns apply
		// when the children are laid out.
		layout.numColumns=3;
		createControls(composite);
		return composite;				
	}

	/**
	 * The section name uses the runtime class name, so each subclass keeps its own saved bounds.
	 * The section is created on first use.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		String sectionName= getClass().getName() + ".dialogBounds"; //$NON-NLS-1$

		IDialogSettings settings= Activator.getDefault().getDialogSettings();
		IDialogSettings section= settings.getSection(sectionName);
		if (section == null)
			section= settings.addNewSection(sectionName);
		return section;
	}
	@Override
	protected void createFormContent(IManagedForm mform) {
		// The toolkit is handed to ControlFactory before createControls runs, so it is already set
		// when subclass controls are built.
		ControlFactory.setFormToolkit(mform.getToolkit());
		mform.getForm().getBody().setLayout(new GridLayout());
		createControls(mform.getForm().getBody());
		mform.getForm().setBackgroundImage(null);
		mform.getToolkit().decorateFormHeading(mform.getForm().getForm());
	}

	/**
	 * Subclasses override this to add their widgets. body has a GridLayout in both modes: three
	 * columns in plain mode, and the default single column in form mode.
	 */
	protected void createControls(Composite body){}
}
