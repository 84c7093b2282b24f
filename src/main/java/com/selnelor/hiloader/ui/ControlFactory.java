package com.selnelor.hiloader.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates the controls of the view, the composites and the fields, with the
 * form toolkit that the view has set.
 */
public class ControlFactory {

	private static FormToolkit toolkit;

	private ControlFactory() {
	}

	public static void setFormToolkit(FormToolkit formToolkit) {
		toolkit = formToolkit;
	}

	/**
	 * Adapts the composite and all its children to the form toolkit.
	 */
	public static void adaptComposit(Composite composite) {
		toolkit.adapt(composite);
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				adaptComposit((Composite) child);
			} else {
				toolkit.adapt(child, true, true);
			}
		}
	}

	/**
	 * Creates a group with a grid layout of the given number of columns.
	 */
	public static Group createGroup(Composite parent, String title, int numColumns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(numColumns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolkit.adapt(group);
		return group;
	}

	public static Label createLabel(Composite parent, String text) {
		Label label = toolkit.createLabel(parent, text);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return label;
	}

	public static Button createPushButton(Composite parent, String text) {
		return createButton(parent, text, SWT.PUSH);
	}

	public static Button createRadioButton(Composite parent, String text, Object data, SelectionListener listener) {
		Button button = createButton(parent, text, SWT.RADIO);
		button.setData(data);
		button.addSelectionListener(listener);
		return button;
	}

	private static Button createButton(Composite parent, String text, int style) {
		Button button = toolkit.createButton(parent, text, style);
		button.setLayoutData(new GridData());
		return button;
	}

	/**
	 * Creates a combo with the given items and selects the given one, the
	 * first one if it is <code>null</code>.
	 */
	public static CCombo createSelectCCombo(Composite parent, String[] items, String selection, int style) {
		CCombo combo = new CCombo(parent, style);
		combo.setItems(items);
		if (selection == null) {
			combo.select(0);
		} else {
			combo.setText(selection);
		}
		combo.setLayoutData(new GridData());
		toolkit.adapt(combo, true, false);
		return combo;
	}

	/**
	 * Creates a composite with a stack layout.
	 */
	public static Composite createStackComposite(Composite parent, int gridDataStyle) {
		Composite composite = toolkit.createComposite(parent);
		composite.setLayout(new StackLayout());
		composite.setLayoutData(new GridData(gridDataStyle));
		return composite;
	}

	/**
	 * Creates a text; the caller sets its layout data.
	 */
	public static Text createTextField(Composite parent, int style) {
		return toolkit.createText(parent, "", style);
	}

	/**
	 * Creates a text that fills its row, with the given width hint.
	 */
	public static Text createTsTextField(Composite parent, int style, int widthHint) {
		Text text = createTextField(parent, style);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = widthHint;
		text.setLayoutData(gd);
		return text;
	}
}
