/*
 * Builds an SWT options panel for an SSU package and turns the state of its widgets into an
 * SsuPackageOptions object. Two checkboxes drive visibility. Their selection listener shows or
 * hides a common row (upgrade type, transfer mode, symbol rates) and then either a cable row or a
 * terrestrial row, chosen by the transfer-mode combo, which can also swap those two rows by
 * itself. Numeric text fields are checked with warning dialogs when they lose focus. getInput
 * reads and parses every widget again on each call, so validation and the values it returns are
 * separate steps.
 */
package com.selnelor.hiloader.ui.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * SSU package option Info content.
 */
public class SsuPackageOptionsInfoGroup {

	/**
	 * Checkbox tagged with "number" 0; ticking it shows the common row and the row for the current
	 * transfer mode.
	 */
	private Button insertLinkedDescriptorBtn;
	/**
	 * Checkbox tagged with "number" 1; ticking it shows the symbol-rate fields.
	 */
	private Button insertEmptyPacketBtn;

	// Common
	private Label transferModeLabel;
	/**
	 * Item 0 means cable and item 1 means terrestrial; the visibility code and getInput compare
	 * against these indices, so the item order must not change.
	 */
	private Combo transferModeCombo;

	private Label upgradetypeLabel;
	private Combo upgradetypeCombo;

	/**
	 * Symbol rate and valid symbol rate, in KS/s.
	 */
	private Label symbolRateLabel;
	private Text symbolRateText;
	private Label validSymbolRateLabel;
	private Text validSymbolRateText;

	private Label symbolRateUnitLabel;
	private Label validSymbolRateUnitLabel;

	private Label centreFrequencyLabel;
	private Text centreFrequencyText;
	private Label centerFrequencyValid;
	private Label bandwidthLabel;
	private Combo bandwidthCombo;
	private Label constellationLabel;
	private Combo constellationCombo;
	private Label cableModulationLabel;
	private Combo cableModulationCombo;
	private Label cableFrequencyLabel;
	private Text cableFrequencyText;
	private Label cableFrequencyUnitLabel;

	/**
	 * Created on the first getInput call and reused after that, so every call refreshes and
	 * returns the same object.
	 */
	private SsuPackageOptions input;

	/**
	 * Creates a new instance of SsuPackageOptionsInfoGroup.
	 * 
	 * @param parent
	 *            parent composite
	 */
	public SsuPackageOptionsInfoGroup(Composite parent) {
		// Every widget is built before the constructor returns, and all detail rows start hidden,
		// so only the two checkboxes show at first.
		createControls(parent);
	}

	private void setSelectButton(final Button btn, final Composite group) {
		btn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// A button without a "number" tag is ignored. Tag 0 routes to the
				// linked-descriptor path and tag 1 to the empty-packet path, each passing the new
				// checked state as visibility.
				if (null == btn.getData("number")) { //$NON-NLS-1$
					return;
				}
				int number = (Integer) btn.getData("number"); //$NON-NLS-1$
				if (btn.getSelection()) {
					if (number == 0) {
						setEnabledInsertLinked(true);
					} else if (1 == number) {
						setEnabledInsertEmpty(true);
					}
				} else {
					if (number == 0) {
						setEnabledInsertLinked(false);
					} else if (1 == number) {
						setEnabledInsertEmpty(false);
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	private void setSelectText(final Text text, final int number) {
		text.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	private void createControls(Composite group) {

		// Single column, so the checkbox row, the common row and the cable and terrestrial rows
		// stack vertically in the order they are created.
		group.setLayout(new GridLayout(1, false));

		Composite checkBoxComposite = new Composite(group, SWT.NULL);
		checkBoxComposite.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		checkBoxComposite.setLayoutData(gridData);
		// This sets layout data on the parent group itself, not on the checkbox composite.
		fillGridFill(group);

		GridLayout gridLayout = null;
		insertLinkedDescriptorBtn = new Button(checkBoxComposite, SWT.CHECK);
		insertLinkedDescriptorBtn
				.setText(Messages.InsertLinkedDescriptor);
		// Reading this tag is the only way the shared listener in setSelectButton tells the two
		// checkboxes apart.
		insertLinkedDescriptorBtn.setData("number", 0);//$NON-NLS-1$
		setSelectButton(insertLinkedDescriptorBtn, group);

		insertEmptyPacketBtn = new Button(checkBoxComposite, SWT.CHECK);
		insertEmptyPacketBtn.setText(Messages.InsertEmptyPacket);
		insertEmptyPacketBtn.setData("number", 1);//$NON-NLS-1$
		setSelectButton(insertEmptyPacketBtn, group);

		Composite comLayout = new Composite(group, SWT.NULL);
		// Ten columns hold the whole common row on one line: upgrade label and combo, transfer
		// label and combo, then label, text and unit for each of the two symbol rates.
		gridLayout = new GridLayout(10, false);
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comLayout.setLayout(gridLayout);
		
		upgradetypeLabel = new Label(comLayout, SWT.NULL);
		upgradetypeLabel.setText(Messages.UpgradeType + ":");//$NON-NLS-1$
		fillHorizontal(upgradetypeLabel);

		upgradetypeCombo = new Combo(comLayout, SWT.READ_ONLY);
		upgradetypeCombo.setItems(new String[] {
				Messages.Undefined,
				Messages.Forcibleupgrade,
				Messages.Nonforcibleupgrade});
		// Defaults to index 1, the second of the three upgrade-type items.
		upgradetypeCombo.select(1);
		fillHorizontal(upgradetypeCombo);
		
		transferModeLabel = new Label(comLayout, SWT.NULL);
		transferModeLabel.setText(Messages.TransferMode + ":");//$NON-NLS-1$
		fillHorizontal(transferModeLabel);

		transferModeCombo = new Combo(comLayout, SWT.READ_ONLY);
		transferModeCombo.setItems(new String[] {
				Messages.Cable,
				Messages.Terrestrial });
		// Index 0 selects the cable row, matching the first branch of setTransferModeSelect.
		transferModeCombo.select(0);
		fillHorizontal(transferModeCombo);
		transferModeCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Both branches pass the current index with true, which shows that mode's row and
				// hides the other one. Any other index, such as -1 for no selection, changes
				// nothing.
				if (transferModeCombo.getSelectionIndex() == 0) {
					setTransferModeSelect(
							transferModeCombo.getSelectionIndex(), true);
				} else if (transferModeCombo.getSelectionIndex() == 1) {
					setTransferModeSelect(
							transferModeCombo.getSelectionIndex(), true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		// Both symbol-rate verifiers receive these; fractionalBits caps the digits allowed after a
		// decimal point at four.
		int integerBits = 3;
		int fractionalBits = 4;

		symbolRateLabel = new Label(comLayout, SWT.LEFT);
		symbolRateLabel.setText(Messages.SymbolRate + ":");//$NON-NLS-1$
		fillHorizontal(symbolRateLabel, 210);

		symbolRateText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		symbolRateText.setText("6875");
		// Five characters match the verifier's maximum of 99999, so the field can always hold the
		// largest value it accepts.
		symbolRateText.setTextLimit(5);
		// Accepts values from 1000 to 99999 when the field loses focus.
		setVerifyIntText(symbolRateText, Messages.SymbolRate,
				1000, 99999, integerBits, fractionalBits); // 单位：KS/s
		fillHorizontal(symbolRateText, 50);
		setSelectText(symbolRateText, 0);
		symbolRateUnitLabel = new Label(comLayout, SWT.CENTER);
		symbolRateUnitLabel.setText("KS/s");
		fillHorizontal(symbolRateUnitLabel, 50);

		validSymbolRateLabel = new Label(comLayout, SWT.LEFT);
		validSymbolRateLabel.setText(Messages.ValidSymbolRate
				+ ":");//$NON-NLS-1$
		fillHorizontal(validSymbolRateLabel, 180);

		validSymbolRateText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		// Default 1000 sits exactly at the verifier's minimum, so the default text passes
		// validation.
		validSymbolRateText.setText("1000");
		validSymbolRateText.setTextLimit(5);
		fillHorizontal(validSymbolRateText, 50);
		setVerifyIntText(validSymbolRateText, Messages.ValidSymbolRate,
				1000, 99999, integerBits, fractionalBits);
		setSelectText(validSymbolRateText, 1);
		validSymbolRateUnitLabel = new Label(comLayout, SWT.CENTER);
		validSymbolRateUnitLabel.setText("KS/s");
		fillHorizontal(validSymbolRateUnitLabel, 50);

		createCableControls(group);
		createTerrestrialControls(group);

		// Hides every detail widget. The checkboxes stay visible, and their listener brings the
		// rows back when one is ticked.
		setEnabledAll(false);
	}

	private void createCableControls(Composite group) {
		Composite comLayout = new Composite(group, SWT.NULL);
		// Sets the parent's layout data again; the new row composite itself gets no layout data
		// here.
		fillGridFill(group);
		GridLayout gridLayout = new GridLayout(10, false);
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comLayout.setLayout(gridLayout);

		cableModulationLabel = new Label(comLayout, SWT.NULL);
		cableModulationLabel.setText(Messages.CableModulation
				+ ":");//$NON-NLS-1$
		fillHorizontal(cableModulationLabel);

		cableModulationCombo = new Combo(comLayout, SWT.READ_ONLY);
		cableModulationCombo.setItems(new String[] {
				Messages.CableModulation00,
				Messages.CableModulation01,
				Messages.CableModulation02,
				Messages.CableModulation03,
				Messages.CableModulation04,
				Messages.CableModulation05, });
		// Defaults to index 3, the fourth of the six modulation items; getInput passes this index
		// on as it is.
		cableModulationCombo.select(3);
		fillHorizontal(cableModulationCombo);

		cableFrequencyLabel = new Label(comLayout, SWT.NULL);
		cableFrequencyLabel.setText(Messages.CableFrequency
				+ ":");//$NON-NLS-1$
		fillHorizontal(cableFrequencyLabel);
		cableFrequencyText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		cableFrequencyText.setText("618");

		// The frequency may range from 1 to 9999 and have up to four decimal places; integerBits
		// is accepted by the verifier but not read by it.
		int min = 1;
		long max = 9999;
		int integerBits = 4; 
		int fractionalBits = 4;
		setVerifyIntText(cableFrequencyText, "Frequency", min, max,
				integerBits, fractionalBits);
		// Nine characters leave room for a four-digit integer part, the decimal point and four
		// fractional digits, for example "9999.1234".
		cableFrequencyText.setTextLimit(9);
		fillHorizontal(cableFrequencyText);

		cableFrequencyUnitLabel = new Label(comLayout, SWT.NULL);
		cableFrequencyUnitLabel.setText("MHz");
		fillHorizontal(cableFrequencyUnitLabel);

	}

	/**
	 * Stretches the control across its grid cell and asks for widthHint pixels of width; the
	 * GridData is returned so the caller can adjust it further.
	 */
	public static GridData fillHorizontal(Control control, int widthHint) {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.widthHint = widthHint;
		control.setLayoutData(layoutData);
		return layoutData;
	}

	/**
	 * Same as the two-argument overload with a fixed width hint of 110 pixels.
	 */
	public static GridData fillHorizontal(Control control) {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.widthHint = 110;
		control.setLayoutData(layoutData);
		return layoutData;
	}

	private void createTerrestrialControls(Composite group) {
		// Built after the cable row, so it sits below it; only one of the two rows is made visible
		// at a time.
		Composite comLayout = new Composite(group, SWT.NULL);
		fillGridFill(group);
		GridLayout gridLayout = new GridLayout(10, false);
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comLayout.setLayout(gridLayout);

		bandwidthLabel = new Label(comLayout, SWT.NULL);
		bandwidthLabel.setText(Messages.TerrestrialBandwidth + ":");//$NON-NLS-1$
		fillHorizontal(bandwidthLabel);

		bandwidthCombo = new Combo(comLayout, SWT.READ_ONLY);
		bandwidthCombo.setItems(new String[] {
				Messages.TerrestrialBandwidthValue000,
				Messages.TerrestrialBandwidthValue001,
				Messages.TerrestrialBandwidthValue010, });
		// Defaults to index 1 of the three bandwidth items.
		bandwidthCombo.select(1);
		fillHorizontal(bandwidthCombo);

		centreFrequencyLabel = new Label(comLayout, SWT.NULL);
		centreFrequencyLabel.setText(Messages.TerrestrialCentreFrequency
				+ ":");//$NON-NLS-1$
		fillHorizontal(centreFrequencyLabel);

		centreFrequencyText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		// The default is a multiple of ten, as the verifier requires; getInput stores it divided
		// by ten, giving 17750000.
		centreFrequencyText.setText("177500000");
		// Eleven characters fit the 11-digit upper bound 42949672950.
		centreFrequencyText.setTextLimit(11);
		fillHorizontal(centreFrequencyText);
		// A long verifier is used, so any decimal point makes Long.parseLong fail and brings up
		// the generic value warning.
		setVerifyLongText(centreFrequencyText,
				Messages.TerrestrialCentreFrequency, 10, 42949672950L);

		centerFrequencyValid = new Label(comLayout, SWT.NULL);
		centerFrequencyValid.setText("(10 ~ 42,949,672,950Hz)");
		fillHorizontal(centerFrequencyValid, 200);

		constellationLabel = new Label(comLayout, SWT.NULL);
		constellationLabel.setText(Messages.TerrestrialConstellation + ":");//$NON-NLS-1$
		fillHorizontal(constellationLabel);

		constellationCombo = new Combo(comLayout, SWT.READ_ONLY);
		constellationCombo.setItems(new String[] {
				Messages.TerrestrialConstellation000,
				Messages.TerrestrialConstellation001,
				Messages.TerrestrialConstellation010, });
		// Defaults to index 2, the last of the three constellation items.
		constellationCombo.select(2);
		fillHorizontal(constellationCombo);
		
	}

	private void setEnabledInsertLinked(boolean visible) {
		// When the empty-packet box is also ticked, the symbol-rate widgets belong to that path
		// and are left alone. Otherwise they are shown or hidden together with the common row.
		if (insertEmptyPacketBtn.getSelection()) {
			transferModeLabel.setVisible(visible);
			transferModeCombo.setVisible(visible);
			upgradetypeLabel.setVisible(visible);
			upgradetypeCombo.setVisible(visible);
		} else {
			transferModeLabel.setVisible(visible);
			transferModeCombo.setVisible(visible);
			upgradetypeLabel.setVisible(visible);
			upgradetypeCombo.setVisible(visible);
			symbolRateLabel.setVisible(visible);
			symbolRateText.setVisible(visible);
			symbolRateUnitLabel.setVisible(visible);
		}

		// Only the row for the current transfer mode is toggled; the other row keeps its hidden
		// state from setTransferModeSelect or setEnabledAll.
		if (transferModeCombo.getSelectionIndex() == 0) {
			cableModulationLabel.setVisible(visible);
			cableModulationCombo.setVisible(visible);
			cableFrequencyLabel.setVisible(visible);
			cableFrequencyText.setVisible(visible);
			cableFrequencyUnitLabel.setVisible(visible);
		} else if (transferModeCombo.getSelectionIndex() == 1) {
			centreFrequencyLabel.setVisible(visible);
			centreFrequencyText.setVisible(visible);
			centerFrequencyValid.setVisible(visible);
			bandwidthLabel.setVisible(visible);
			bandwidthCombo.setVisible(visible);
			constellationLabel.setVisible(visible);
			constellationCombo.setVisible(visible);
		}
	}

	/**
	 * Shows or hides the chosen mode's row according to visible and always hides the other row, so
	 * the two rows are never shown together by this method.
	 */
	private void setTransferModeSelect(int transferMode, boolean visible) {
		if (transferMode == 0) {
			cableModulationLabel.setVisible(visible);
			cableModulationCombo.setVisible(visible);
			cableFrequencyLabel.setVisible(visible);
			cableFrequencyText.setVisible(visible);
			cableFrequencyUnitLabel.setVisible(visible);

			centreFrequencyLabel.setVisible(false);
			centreFrequencyText.setVisible(false);
			centerFrequencyValid.setVisible(false);
			bandwidthLabel.setVisible(false);
			bandwidthCombo.setVisible(false);
			constellationLabel.setVisible(false);
			constellationCombo.setVisible(false);

		} else if (transferMode == 1) {
			centreFrequencyLabel.setVisible(visible);
			centreFrequencyText.setVisible(visible);
			centerFrequencyValid.setVisible(visible);
			bandwidthLabel.setVisible(visible);
			bandwidthCombo.setVisible(visible);
			constellationLabel.setVisible(visible);
			constellationCombo.setVisible(visible);

			cableModulationLabel.setVisible(false);
			cableModulationCombo.setVisible(false);
			cableFrequencyLabel.setVisible(false);
			cableFrequencyText.setVisible(false);
			cableFrequencyUnitLabel.setVisible(false);
		}

	}

	private void setEnabledInsertEmpty(boolean visible) {
		// With the linked-descriptor box ticked, the main symbol-rate widgets are controlled by
		// setEnabledInsertLinked, so only the valid-symbol-rate widgets are toggled here.
		if (insertLinkedDescriptorBtn.getSelection()) {
			validSymbolRateLabel.setVisible(visible);
			validSymbolRateText.setVisible(visible);
			validSymbolRateUnitLabel.setVisible(visible);
		} else {
			symbolRateLabel.setVisible(visible);
			symbolRateText.setVisible(visible);
			symbolRateUnitLabel.setVisible(visible);
			validSymbolRateLabel.setVisible(visible);
			validSymbolRateText.setVisible(visible);
			validSymbolRateUnitLabel.setVisible(visible);
		}
	}

	/**
	 * Changes every detail widget but not the two checkboxes; it is called once with false at the
	 * end of createControls.
	 */
	private void setEnabledAll(boolean visible) {
		transferModeLabel.setVisible(visible);
		transferModeCombo.setVisible(visible);
		upgradetypeLabel.setVisible(visible);
		upgradetypeCombo.setVisible(visible);
		symbolRateLabel.setVisible(visible);
		symbolRateText.setVisible(visible);
		validSymbolRateLabel.setVisible(visible);
		validSymbolRateText.setVisible(visible);
		symbolRateUnitLabel.setVisible(visible);
		validSymbolRateUnitLabel.setVisible(visible);
		cableModulationLabel.setVisible(visible);
		cableModulationCombo.setVisible(visible);
		cableFrequencyLabel.setVisible(visible);
		cableFrequencyText.setVisible(visible);
		cableFrequencyUnitLabel.setVisible(visible);
		centreFrequencyLabel.setVisible(visible);
		centreFrequencyText.setVisible(visible);
		centerFrequencyValid.setVisible(visible);
		bandwidthLabel.setVisible(visible);
		bandwidthCombo.setVisible(visible);
		constellationLabel.setVisible(visible);
		constellationCombo.setVisible(visible);
	}

	public SsuPackageOptions getInput() {
		// Lazy creation keeps one options object per panel; callers holding an earlier result see
		// it change on later calls.
		if (null == input) {
			input = new SsuPackageOptions();
		}
		// The checkbox states, transfer mode, both symbol rates and upgrade type are written on
		// every call, whatever is visible.
		input.setInsertLinkedDescriptorBtn(getInsertLinkedDescriptorBtn());
		input.setInsertEmptyPacket(getInsertEmptyPacket());

		input.setTransferModeCombo(getTransferModeCombo());

		input.setSymbolRate(getSymbolRateText());
		input.setValidSymbolRate(getValidSymbolRateText());

		input.setUpgradeTypeCombo(getUpgradetypeCombo());

		// Only the current mode's fields are written; fields of the other mode keep whatever
		// values an earlier call left on the object.
		if (getTransferModeCombo() == 0) {
			input.setCableModulation(getCableModulationCombo());
			input.setCableFrequency(getCableFrequencyText());

		} else if ((getTransferModeCombo() == 1)) {
			Long mCentreFreq = getCentreFrequencyText();
			if (null == mCentreFreq) {
				// Returns null when the centre frequency text cannot be parsed. Values written
				// above this point stay on the cached object.
				return null;
			}
			input.setCentreFrequency(mCentreFreq);
			input.setConstellation(getConstellationCombo());
			input.setBandWidth(getBandwidthCombo());
		}
		return input;
	}

	public boolean getInsertLinkedDescriptorBtn() {
		return insertLinkedDescriptorBtn.getSelection();
	}

	public boolean getInsertEmptyPacket() {
		return insertEmptyPacketBtn.getSelection();
	}

	public int getUpgradetypeCombo() {
		return upgradetypeCombo.getSelectionIndex();
	}

	public int getTransferModeCombo() {
		return transferModeCombo.getSelectionIndex();
	}

	private Long getCentreFrequencyText() {
		Long result = null;
		try {
			// Divides the entered hertz value by ten with long arithmetic, so the bound
			// 42949672950 becomes 4294967295. Unparseable text leaves the result null.
			result = Long.valueOf(centreFrequencyText.getText()) / 10;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getBandwidthCombo() {
		return bandwidthCombo.getSelectionIndex();
	}

	public int getConstellationCombo() {
		return constellationCombo.getSelectionIndex();
	}

	public int getSymbolRateText() {
		int results = 0;
		try {
			// Any text Integer.parseInt rejects, including empty or fractional text, gives 0 after
			// the stack trace is printed.
			results = Integer.parseInt(symbolRateText.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	public int getValidSymbolRateText() {
		int results = 0;
		try {
			// Parsed the same way as the symbol rate: 0 on any parse failure.
			results = Integer.parseInt(validSymbolRateText.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	private void setVerifyIntText(final Text fileSize, final String title,
			final int min, final long max, final int integerBits,
			final int fractionalBits) {

		// A null title installs no listener, so the field then gets no validation at all.
		if (null == title) {
			return;
		}
		fileSize.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				// Checks run in order and stop at the first failure. Each failure shows a warning
				// and puts focus back on the field, so the user is sent back to it until the text
				// passes.
				String verifyText = fileSize.getText();

				double size = 0;
				try {
					if (verifyText.length() == 0) {
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								NLS.bind(Messages.FileSize_Null, title));
						fileSize.setFocus();
						return;
					} else if (verifyText.length() <= 0) {
						return;
					} else if (verifyText.startsWith(".")) {//$NON-NLS-1$
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								Messages.FileSize_Value);
						fileSize.setFocus();
						return;
					}
					// Parsing as double lets fractions and exponent forms through to the range
					// check; text that does not parse goes to the catch block and its generic
					// warning.
					size = Double.parseDouble(verifyText);
					if (size < min) {
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								NLS.bind(Messages.FileSize_Minimum, min));
						fileSize.setFocus();
						return;
					} else if (size > max) {
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								NLS.bind(Messages.FileSize_Maximum, max));
						fileSize.setFocus();
						return;
					}

					// For "618.12345" the part after the point has five digits, more than the four
					// allowed, so a warning appears; "618.1234" passes.
					if (verifyText.indexOf(".") > 0) {//$NON-NLS-1$
						String[] result = verifyText.split("\\.");//$NON-NLS-1$
						if (result[1].length() > fractionalBits) {
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(), Messages.Warning,
									Messages.CableModuValue);
							fileSize.setFocus();
							return;
						}
					}
					// This extra rule only applies when the title equals the terrestrial centre
					// frequency message.
					if (title.equals(Messages.TerrestrialCentreFrequency)) {

						if (size % 10 != 0) {
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(), Messages.Warning,
									Messages.FileSizeMultiples);
							fileSize.setFocus();
							return;
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					MessageDialog.openWarning(Display.getDefault()
							.getActiveShell(), Messages.Warning,
							Messages.FileSize_Value);
					fileSize.setFocus();
					return;
				}
			}
		});
	}

	/**
	 * Like setVerifyIntText but parses a long, has no fractional-digit check, and applies the
	 * multiple-of-ten rule when the title matches.
	 */
	private void setVerifyLongText(final Text fileSize, final String title,
			final int min, final long max) {

		if (null == title) {
			return;
		}
		fileSize.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				String verifyText = fileSize.getText();

				long size = 0;
				try {
					if (verifyText.length() == 0) {
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								NLS.bind(Messages.FileSize_Null, title));
						fileSize.setFocus();
						return;
					} else if (verifyText.length() <= 0) {
						return;
					}
					// A value beyond the range of long, or any non-digit text, throws and ends in
					// the generic value warning.
					size = Long.parseLong(verifyText);
					if (size < min) {
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								NLS.bind(Messages.FileSize_Minimum, min));
						fileSize.setFocus();
						return;
					} else if (size > max) {
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning,
								NLS.bind(Messages.FileSize_Maximum, max));
						fileSize.setFocus();
						return;
					}
					if (title.equals(Messages.TerrestrialCentreFrequency)) {

						// For example 177500005 lies within range but is not a multiple of ten, so
						// it is rejected.
						if (size % 10 != 0) {
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(), Messages.Warning,
									Messages.FileSizeMultiples);
							fileSize.setFocus();
							return;
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					MessageDialog.openWarning(Display.getDefault()
							.getActiveShell(), Messages.Warning,
							Messages.FileSize_Value);
					fileSize.setFocus();
					return;
				}
			}
		});
	}

	public int getCableModulationCombo() {
		return cableModulationCombo.getSelectionIndex();
	}

	public double getCableFrequencyText() {
		double results = 0;
		try {
			// Unlike the symbol rates, this getter keeps fractional values; unparseable text gives
			// 0.0.
			results = Double.parseDouble(cableFrequencyText.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	public static GridData fillGridFill(Control control) {
		// Fills horizontally and grabs extra width, is top-aligned, and does not grab extra
		// height.
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		control.setLayoutData(layoutData);
		return layoutData;
	}

}
