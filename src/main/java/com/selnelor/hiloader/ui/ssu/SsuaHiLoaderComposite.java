/*
 * Lays out the SSU packaging panel: a video file, an upgrade file, the SsuUpgradeInfoGroup, an
 * insertion count, and an output TS path with a generate button. createLoaderContents builds these
 * in order, and createUpgradeOptions must come first because it creates the updateFiles list that
 * validateInput walks. Clicking generate validates the inputs and rebuilds updateFiles as the
 * video file followed by the upgrade file. It then checks that the video is long enough for the
 * requested copies of the upgrade file and hands everything to a runner job with an
 * SsusaTsPackageBuilder. As a runner-state listener, the panel disables the button between start
 * and stop.
 */
package com.selnelor.hiloader.ui.ssu;

import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.struct.ssu.SsuUpgradeInfo;
import com.selnelor.hiloader.ui.AbstractComposite;
import com.selnelor.hiloader.ui.ControlFactory;
import com.selnelor.hiloader.ui.FileField;
import com.selnelor.hiloader.util.FileUtil;
import com.selnelor.hiloader.util.InvalidDataFormatException;
import com.selnelor.hiloader.util.ssu.SsuPackageOptions;
import com.selnelor.hiloader.util.ssu.SsusaTsPackageBuilder;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SsuaHiLoaderComposite extends AbstractComposite {

	public SsuaHiLoaderComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * A single-entry chip list, returned by getChipList.
	 */
	private static final String[] CHIPS = new String[] { "chip 0" };
	private SsuUpgradeInfoGroup upgradeInfo;
	private FileField videoField;
	private FileField upgradeField;
	private Text insertNumberValue;
	private FileField tsFileField;
	private Button ssuTsButton;
	/**
	 * Bounds and digit limits passed to setVerifyIntText for the insertion count. The text limit
	 * of 4 characters set later matches the max of 9999.
	 */
	private static final int min = 1;
	private static final int max = 9999;
	private static final int integerBits = 4;
	private static final int fractionalBits = 4;

	private void createTsGroup(final Composite parent) {

		final String title = Messages.HiLoaderComposite_49;
		final Composite group = createGroup(parent, title, 4);
		//文件选择栏
		tsFileField = new FileField(group, Messages.HiLoaderComposite_50, 150, Messages.HiLoaderComposite_51, 80, SWT.SHEET | SWT.SAVE, "tsFileField"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		// GlobleControler.intance.SSUA_TS supplies the proposed output name, and the filter offers
		// *_ssu.ts before *.*.
		tsFileField.setDefaultFileName(GlobleControler.intance.SSUA_TS);
		tsFileField.setFileExtensions(new String[] { "*_ssu.ts", "*.*" });
		//生成按钮
		ssuTsButton = ControlFactory.createPushButton(group, Messages.HiLoaderComposite_53);
		ssuTsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Validation runs before any file is collected, so an invalid field blocks the run
				// with its own error.
				if (!validateInput()) {
					return;
				}

				String file = tsFileField.getFilePath();
				if (!FileUtil.isContinue(file)) {
					return;
				}
				// updateFiles is refilled on each click, so whenever the job starts it holds
				// exactly two entries: the video first, then the upgrade file.
				if (updateFiles.size() > 0) {
					updateFiles.clear();
				}

				String videoFile = videoField.getFilePath();
				if (videoFile == null || videoFile.isEmpty()) {
					MessageDialog.openConfirm(Display.getDefault()
							.getActiveShell(), Messages.Information, Messages.InvalidFileName);
					return;
				}
				// An empty path and a missing file both show the same InvalidFileName dialog and
				// stop before any job starts.
				File video = new File(videoFile);
				if (!video.exists()) {
					MessageDialog.openConfirm(Display.getDefault()
							.getActiveShell(), Messages.Information, Messages.InvalidFileName);
					return;
				}
				UpgradeFileInfo fileInfo = new UpgradeFileInfo();
				fileInfo.setFileName(videoFile);
				updateFiles.add(fileInfo);

				//upgrade file
				String upgradeFile = upgradeField.getFilePath();
				if (upgradeFile == null || upgradeFile.isEmpty()) {
					MessageDialog.openConfirm(Display.getDefault()
							.getActiveShell(), Messages.Information, Messages.InvalidFileName);
					return;
				}
				File upgrade = new File(upgradeFile);
				if (!upgrade.exists()) {
					MessageDialog.openConfirm(Display.getDefault()
							.getActiveShell(), Messages.Information, Messages.InvalidFileName);
					return;
				}
				fileInfo = new UpgradeFileInfo();
				fileInfo.setFileName(upgradeFile);
				updateFiles.add(fileInfo);

				SsuUpgradeInfo info = upgradeInfo.getInput();
				SsuPackageOptions packageOtions = new SsuPackageOptions();
				// parseInt accepts only whole numbers, so text like 1.5, which passes the focus
				// check, is still rejected here with FileSize_Value.
				try{
					packageOtions.setNumberUpgradeFile(Integer.parseInt(insertNumberValue.getText()));
				}catch(NumberFormatException numberFormatException){
					showError(Messages.FileSize_Value);
					return;
				}
				int numberUpgradeFile = packageOtions.getNumberUpgradeFile();
				long videoFileLength = new File(videoFile).length();
				long updateFileLength = new File(upgradeFile).length();
				// Worked example: a video of 10,000,000 bytes, an upgrade file of 4,000,000 bytes
				// and a count of 3 give 12,000,000, which exceeds the video. A warning is then
				// queued and no job starts; with a count of 2 (8,000,000) the job proceeds. The
				// product is computed as a long, so large sizes do not overflow an int.
				if(videoFileLength < (updateFileLength*numberUpgradeFile)){
					// asyncExec posts the warning to the UI thread, where it runs after this
					// handler has returned.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(), Messages.Warning, Messages.SsuaUpgradeInfoGroup_FileLengthError);
						}
					});
					return;
				}
				// Passes the updateFiles list, the SsuUpgradeInfo built by getInput, the package
				// options and the output path to the runner under a fixed job name.
				GlobleControler.runner.createRunnerJob("Packaged Ts (SSU FROM ANDROID)", updateFiles, info, packageOtions, file, new SsusaTsPackageBuilder());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Registering here lets start and stop toggle ssuTsButton, which exists only after this
		// method has run.
		GlobleControler.intance.addRunnerStateChangedListener(this);
	}
	protected Composite createGroup (Composite group, String text, int numColumns) {
		return ControlFactory.createGroup(group, text, numColumns);
	}

	protected void createPackageOptions (Composite group) {
		String title = Messages.PackageOptions;
		// createGroup is asked for 10 columns, but the next line replaces that layout with six
		// equal-width columns.
		group = createGroup(group, title, 10);
		group.setLayout(new GridLayout(6, true));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		group.setLayoutData(gridData);

		//insert numbers to append upgrade packet
		final Label insertNumber = new Label(group, SWT.NONE);
		insertNumber.setText(Messages.HiLoaderComposite_91);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(insertNumber);
		//input the previrous of the insert number
		insertNumberValue = new Text(group, SWT.CENTER | SWT.BORDER | SWT.SINGLE);
		setVerifyIntText(insertNumberValue, Messages.HiLoaderComposite_91, min, max, integerBits, fractionalBits);
		insertNumberValue.setTextLimit(4);
		// The default of 3 lies inside the 1~9999 range enforced on focus loss.
		insertNumberValue.setText("3");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(insertNumberValue);

	}

	protected void createUpgradeInfoGroup (Composite group) {
		String title = Messages.UpgradeInfoGroup_0;
		group = createGroup(group, title, 8);
		upgradeInfo = new SsuUpgradeInfoGroup(group);
	}

	/**
	 * Fails fast in this order: address conflicts among the current updateFiles, empty info
	 * fields, info ranges, then an empty output path.
	 */
	private boolean validateInput() {
		for (UpgradeFileInfo file : updateFiles) {
			try {
				FileUtil.checkAddressConflict(file, updateFiles);
			} catch (InvalidDataFormatException e) {
				showError(e.getMessage());
				return false;
			}
		}
		if (!upgradeInfo.hasInputText()) {
			return false;
		}

		if (!upgradeInfo.validateInput()) {
			return false;
		}

		if (!tsFileField.hasInputText(Messages.HiLoaderComposite_5)) {
			return false;
		}

		return true;
	}

	@Override
	public void createLoaderContents(Composite comp) {
		createUpgradeOptions(comp);
		createUpgradeInfoGroup(comp);
		createPackageOptions(comp);
		createTsGroup(comp);
	}

	protected void createUpgradeOptions (Composite group) {
		// A new list is created each time this runs. The button handler and validateInput both use
		// the most recently created list.
		updateFiles = new ArrayList<UpgradeFileInfo>();

		final String title = Messages.HiLoaderComposite_43;
		group = createGroup(group, title, 3);

		//video file loader
		videoField = new FileField(group, Messages.HiLoaderComposite_89, 150, Messages.HiLoaderComposite_51, 80, SWT.SHEET | SWT.OPEN, "videoField"); //$NON-NLS-1$
		
		//Upgrade file loader
		upgradeField = new FileField(group, Messages.HiLoaderComposite_90, 150, Messages.HiLoaderComposite_51, 80, SWT.SHEET | SWT.OPEN, "upgradeField"); //$NON-NLS-1$

	}
	/**
	 * Installs a focus-lost check that warns and returns focus to the field when the text is
	 * empty, starts with a dot, parses outside min~max, or has more than fractionalBits decimals.
	 * For the terrestrial centre frequency title only, it also rejects values that are not a
	 * multiple of 10. It never changes the text, so a bad value can remain and must be checked
	 * again where it is used, as the button handler does with parseInt.
	 */
	private void setVerifyIntText(final Text fileSize, final String title,final int min,final long max,final int inertBits,final int fractionalBits){
		fileSize.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				final String verifyText = fileSize.getText();
				double size = 0;
				try{
					if(verifyText.length()==0){
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning, NLS.bind(Messages.FileSize_Null,title));
						fileSize.setFocus();
						return;
					}
					if(verifyText.startsWith(".")){
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning, Messages.FileSize_Value);
						fileSize.setFocus();
						return;
					}
					// Non-numeric text such as abc makes parseDouble throw, and the catch below
					// shows the FileSize_Value warning. A value of 0 fails the min check, showing
					// FileSize_Minimum bound to 1.
					size=Double.parseDouble(verifyText);
					if(size < min){
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning, NLS.bind(Messages.FileSize_Minimum,min));
						fileSize.setFocus();
						return;
					}
					if(size > max){
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(), Messages.Warning, NLS.bind(Messages.FileSize_Maximum,max));
						fileSize.setFocus();
						return;
					}
					// A trailing dot, as in 5., splits into a single element, so result[1] throws
					// and the catch below reports FileSize_Value.
					if(verifyText.indexOf(".")>0){
						String[] result = verifyText.split("\\.");
						if(result[1].length() > fractionalBits){
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(), Messages.Warning, Messages.CableModuValue);
							fileSize.setFocus();
							return;
						}
					}

					if(title.equals(Messages.TerrestrialCentreFrequency)){
						if(size%10!=0){
							MessageDialog.openWarning(Display.getDefault()
									.getActiveShell(), Messages.Warning, Messages.FileSizeMultiples);
							fileSize.setFocus();
							return;
						}
					}
				}catch(Exception exception){
					exception.printStackTrace();
					MessageDialog.openWarning(Display.getDefault()
							.getActiveShell(), Messages.Warning, Messages.FileSize_Value);
					fileSize.setFocus();
					return;
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
	}
	@Override
	public void start() {
		// Guards against a runner state change arriving after the button is disposed, since the
		// listener is registered on a global controller.
		if (ssuTsButton.isDisposed()) {
			return;
		}
		ssuTsButton.setEnabled(false);
	}

	@Override
	public void stop() {
		if (ssuTsButton.isDisposed()) {
			return;
		}
		ssuTsButton.setEnabled(true);
	}

	@Override
	protected String[] getChipList() {
		return CHIPS;
	}

	@Override
	protected void saveIni(String path) {
		// currently do nothing
	}

	@Override
	protected String loadIni() {
		// currently do nothing
		return null;
	}

}
