package com.selnelor.hiloader.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Adds a label, a text field and a bracketed scope label to the parent in that order. Together
 * they take four cells without a tooltip and three with one.
 */
public class LabelTextField {

    private String labelText;

    private Label label;

    Text textField;

    private String tooltip;

    private int labelWidth;

    private String defaultValue;
    
    private String scopeText;

    /**
     * text field with label
     * 
     * @param parent
     * @param labelText
     *            label text
     * @param labelWidth
     *            width of label and text
     * @param tooltip
     *            tool tip
     * @param defaultValue
     *            default value of textField
     * @param scopeText
     *            text shown in parentheses after the field
     */
    public LabelTextField(Composite parent, String labelText, int labelWidth, String tooltip,
            String defaultValue, String scopeText) {
        this.labelText = labelText;
        this.labelWidth = labelWidth;
        this.tooltip = tooltip;
        this.defaultValue = defaultValue;
        this.scopeText = scopeText;
        createControl(parent);
    }

    /**
     * validate textField is empty
     * 
     * @return if textField is empty return true else false
     */
    public boolean isEmpty() {
        String text = textField.getText();
        // Text made only of whitespace counts as input.
        if (text == null || text.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * When the field is empty, shows an error dialog with the given message and returns false.
     */
    public boolean hasInputText(String errorMessage) {
        if (isEmpty()) {
            MessageDialog.openError(textField.getShell(), "Error", errorMessage);
            return false;
        }
        return true;
    }

    /**
     * @return textField
     */
    public Text getTextControl() {
        return textField;
    }

    /**
     * get the text of textField
     * 
     * @return text
     */
    public String getText() {
        return textField.getText();
    }

    /**
     * create label form
     * 
     * @param parent
     */
    private void createControl(Composite parent) {
        label = ControlFactory.createLabel(parent, labelText);
        GridData gd = new GridData();
        gd.widthHint = labelWidth;
        label.setLayoutData(gd);
        gd = new GridData();
        // Without a tooltip the text field spans two columns.
        gd.horizontalSpan = (tooltip == null) ? 2 : 1;
        textField = ControlFactory.createTextField(parent, SWT.SINGLE | SWT.BORDER);
        gd.widthHint = labelWidth;
        textField.setLayoutData(gd);
        textField.setFont(parent.getFont());
        if (defaultValue != null) {
            textField.setText(defaultValue);
        }
        if (tooltip != null) {
            textField.setToolTipText(tooltip);
            // With a tooltip the label's layout data is replaced, which drops its width hint and
            // aligns it to the end.
            gd = new GridData();
            gd.horizontalAlignment = SWT.END;
            label.setLayoutData(gd);
        }
        // Reuses the label field, so from here on it refers to the scope label. A null scopeText
        // is shown as "(null)".
        label = ControlFactory.createLabel(parent,"("+this.scopeText+")");
        // Assumes createLabel gives the label GridData layout data, since the width hint is
        // written straight into it.
        gd = (GridData)label.getLayoutData();
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = labelWidth;
    }
}
