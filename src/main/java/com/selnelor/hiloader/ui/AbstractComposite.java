/*
 * Edits the list of upgrade partitions (UpgradeFileInfo) in a checkbox table, with a config-file
 * row above it, and keeps each partition's start and end addresses consistent. Subclasses build
 * the layout in createLoaderContents, supply the chip names, and load or save the config file.
 * createPartFileContentControl builds the file row and calls createTableViewer, which chooses a
 * column layout from GlobleControler.intance.isHi3798CV200(), installs the cell editors and binds
 * updateFiles as the viewer input. Cell edits go through the ICellModifier into UpgradeFileInfo
 * fields. The address helpers then repack later rows that share the same flash type and the same
 * low 16 bits of flash index. The static column indices are written only when the table is
 * created, so every edit and label lookup depends on createTableViewer having run.
 */
package com.selnelor.hiloader.ui;

import com.selnelor.hiloader.Activator;
import com.selnelor.hiloader.ImageFactory;
import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.controler.IRunnerStateChangedListener;
import com.selnelor.hiloader.struct.BurnType;
import com.selnelor.hiloader.struct.Constants;
import com.selnelor.hiloader.struct.FileSystem;
import com.selnelor.hiloader.struct.FlashType;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.util.FileUtil;
import com.selnelor.hiloader.util.StringUtil;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Abstract: subclasses provide the contents layout, the chip list, and config-file load and save.
 */
public abstract class AbstractComposite extends Composite
		implements
			IRunnerStateChangedListener {
	public int getLabelWidth() {
		return labelWidth;
	}

	public void setLabelWidth(int labelWidth) {
		this.labelWidth = labelWidth;
	}

	/**
	 * Column positions start at 0 and are assigned in createTableViewer for the chosen layout.
	 * Because they are static, every instance shares them, and the most recently built table sets
	 * their values.
	 */
	private static int COL_SEL = 0;
	private static int PARTITIONNAMECOL = 0; // 分区名
	private static int PARTITIONVERSIONCOL = 0; // 分区版本
	private static int PARTITIONVERIFYTAGCOL = 0; // 分区verify

	private static int COL_ADD = 0;
	private static int FILE_NAME_COL = 0;
	private static int File_Length_COL = 0;
	private static int START_ADDRESS_COL = 0;
	private static int FLASH_INDEX_COL = 0;
	private static int FILE_SYSTEM_COL = 0;
	private static int FLASH_TYPE_COL = 0;

	/**
	 * Only stored and returned through the accessors above; nothing else in this class reads it.
	 */
	private int labelWidth = 0;

	private CheckboxTableViewer viewer;
	/**
	 * Model behind the table and the viewer's input. It stays null until createTableViewer runs,
	 * and row order here is the order the address helpers walk.
	 */
	protected List<UpgradeFileInfo> updateFiles;// 要升级的分区列表
	/**
	 * Property keys for each editable column, indexed by the column constants. The cell modifier
	 * finds the edited column by comparing its property against COLUMN_PROPERTIES[index].
	 */
	private static String[] COLUMN_PROPERTIES;
	private static String[] TABLE_HEADERS;
	
	/**
	 * Called from this class's constructor, so an override runs before the subclass's own field
	 * initializers and constructor body.
	 */
	protected abstract void createLoaderContents(Composite parent);

	/**
	 * Names for the chip-index combo. Labels index into it with flashIndex & 0xFFFF, so it needs
	 * an entry for every index in use.
	 */
	protected abstract String[] getChipList();

	/**
	 * Receives the current text of the config path field, including any hand edits.
	 */
	protected abstract void saveIni(String string);

	/**
	 * Screen heights at or below this get a fixed-width table instead of a filling one.
	 */
	private int minHeight = 768;

	/**
	 * Must return the path to display. The load button refreshes the viewer and re-syncs the
	 * checkboxes afterwards, so changes made to updateFiles here become visible.
	 */
	protected abstract String loadIni();

	/**
	 * Sets a grid layout with 15 px vertical spacing, then hands the whole body to the subclass.
	 */
	public AbstractComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 15;
		setLayout(layout);

		createLoaderContents(this);
	}

	protected TableViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Path of the loaded or to-be-saved config; created in createPartFileContentControl.
	 */
	private Text textField;

	/**
	 * Builds a four-column group: label, path field, load button and save button, with the table
	 * spanning all four columns below. It registers this composite as a runner listener, and
	 * dispose undoes that.
	 */
	protected void createPartFileContentControl(Composite parent, int heightHint) {
		
		Group partGroup = ControlFactory.createGroup(parent, Messages.HiLoaderComposite_43, 4);

		int width = 150;
		Label label = ControlFactory.createLabel(partGroup,Messages.HiLoaderComposite_ConfigFile);

		GridData gd = new GridData();
		gd.widthHint = width;
		label.setLayoutData(gd);

		int partGroupWidth = 830;
		textField = ControlFactory.createTsTextField(partGroup, SWT.SINGLE | SWT.BORDER, partGroupWidth);
		textField.setFont(partGroup.getFont());

		Button loadButton = new Button(partGroup, SWT.PUSH);
		gd = new GridData();
		loadButton.setLayoutData(gd);
		FileUtil.setWidthForOS(gd, width, 150);
		loadButton.setText(Messages.SelectFileDialog_24);

		loadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The subclass loads the file. Its returned path fills the field, and the table is
				// redrawn from updateFiles.
				String filePath = loadIni();
				textField.setText(filePath);
				viewer.refresh();
				// Refresh does not push the sel flag into checkbox state, so the checkboxes are
				// set from the model separately.
				updateSelection();
			}
		});

		Button saveButton = new Button(partGroup, SWT.PUSH);
		gd = new GridData();
		saveButton.setLayoutData(gd);
		FileUtil.setWidthForOS(gd, width, 150);
		saveButton.setText(Messages.SelectFileDialog_SaveConfig);

		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saves to whatever path is in the field now, not necessarily the one last loaded.
				saveIni(textField.getText());
			}
		});

		createTableViewer(partGroup, heightHint);
		
		// Balanced by removeRunnerStateChangedListener in dispose.
		GlobleControler.intance.addRunnerStateChangedListener(this);
	}

	/**
	 * Creates the checkbox table and its columns for the current layout, then attaches the editors
	 * and a new empty updateFiles list. The column constants and COLUMN_PROPERTIES are set here,
	 * before addCellEditors reads them.
	 */
	protected void createTableViewer(Composite parent, int heightHint) {
		// 创建控件并设置布局
		Composite control = new Composite(parent, SWT.BORDER);

		// 行宽度变化时，填充列总表格
		TableColumnLayout tcl = new TableColumnLayout();
		// TableColumnLayout spreads the weighted columns across the composite's width whenever it
		// is resized.
		control.setLayout(tcl);
		GridData gd = null;

		// Screen height comes from AWT, not SWT, and is read once at build time.
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		// For example, a 768 px-high screen gets a fixed width hint of 1300 px; a 1080 px screen
		// gets FILL_BOTH.
		if (screenHeight <= minHeight) {
			gd = new GridData();
			gd.widthHint = 1300;
		} else {
			gd = new GridData(GridData.FILL_BOTH);
		}
		// Spans all four columns of the group so the table sits on its own row.
		gd.horizontalSpan = 4;
		gd.heightHint = heightHint;

		control.setLayoutData(gd);

		// newCheckList puts a checkbox in the first column of every row, which is the COL_SEL
		// column at index 0.
		viewer = CheckboxTableViewer.newCheckList(control, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.NO_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());

		// 创建标题列
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// 调整行高
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = table.getGridLineWidth();
				// Row height is 1.5 times the font height, rounded down; a 14 px font gives
				// floor(21.0) = 21 px.
				event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});

		// first col
		int minWeidth = 20;

		// Selection
		TableColumn column = null;
		// COL_SEL is 0 in both layouts. Clicking this header toggles every row's checkbox.
		column = new TableColumn(table, SWT.CENTER, COL_SEL);
		column.setImage(Activator.getImage("icons/check.bmp"));
		column.setResizable(false);
		column.setMoveable(true);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnPixelData(35, false));

		column.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Nothing to toggle when there are no rows.
				if (updateFiles == null || updateFiles.size() <= 0) {
					return;
				}
				for (UpgradeFileInfo info : updateFiles) {
					// isAllchecked reads the viewer's checkbox state, which setSel leaves
					// untouched until updateSelection runs. Every row therefore gets the same
					// value: with 3 of 3 rows checked, all become unchecked; with 2 of 3 checked,
					// all become checked.
					info.setSel(!isAllchecked());
					}
				// Pushes the new sel flags into the checkboxes.
				updateSelection();
			}
			private boolean isAllchecked() {
				Object[] checkedElements = viewer.getCheckedElements();
				if (checkedElements.length == updateFiles.size())
					return true;
				return false;
			}
		});

		viewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(final CheckStateChangedEvent event) {
				UpgradeFileInfo info = (UpgradeFileInfo) event.getElement();
				// Keeps the model's sel flag in step with single-row checkbox clicks.
				info.setSel(event.getChecked());
			}
		});
		// end Selection

		if (GlobleControler.intance.isHi3798CV200()) {
			// Extended layout: three partition columns follow the checkbox, the file columns shift
			// right by three, and the add column moves to 10.
			PARTITIONNAMECOL = 1;
			PARTITIONVERSIONCOL = 2;
			PARTITIONVERIFYTAGCOL = 3;
			COL_ADD = 10;
			FILE_NAME_COL = 4;
			File_Length_COL = 9;
			START_ADDRESS_COL = 8;
			FLASH_INDEX_COL = 7;
			FILE_SYSTEM_COL = 6;
			FLASH_TYPE_COL = 5;

			// Entries follow the column index order. The add column (10 here, 7 below) has no
			// entry because it is never edited.
			COLUMN_PROPERTIES = new String[] { "sel", "name", "version", "verify", "file", "type", "system", "index", "start", "length"};
			TABLE_HEADERS = new String[] { Messages.SEL, Messages.PARTITIONNAMECOL, Messages.PARTITIONVERSIONCOL, Messages.PARTITIONVERIFYTAGCOL, Messages.HiLoaderComposite_4, Messages.HiLoaderComposite_0, Messages.HiLoaderComposite_FileSystem, Messages.HiLoaderComposite_1, Messages.HiLoaderComposite_2, Messages.HiLoaderComposite_3};

			// Columns are created at explicit indices in ascending order. SWT rejects an index
			// beyond the current column count, so the creation order must track the index
			// constants.
			column = new TableColumn(table, SWT.LEFT, PARTITIONNAMECOL);
			column.setResizable(false);
			column.setMoveable(false);
			column.setText(TABLE_HEADERS[PARTITIONNAMECOL]);
			column.setAlignment(SWT.RIGHT);
			tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));

			column = new TableColumn(table, SWT.LEFT, PARTITIONVERSIONCOL);
			column.setResizable(false);
			column.setMoveable(false);
			column.setText(TABLE_HEADERS[PARTITIONVERSIONCOL]);
			column.setAlignment(SWT.RIGHT);
			tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));
			
			column = new TableColumn(table, SWT.LEFT, PARTITIONVERIFYTAGCOL);
			column.setResizable(false);
			column.setMoveable(false);
			column.setText(TABLE_HEADERS[PARTITIONVERIFYTAGCOL]);
			column.setAlignment(SWT.RIGHT);
			tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));
		} else {
			// Default layout: the file column comes right after the checkbox, with the add column
			// last at 7.
			COL_ADD = 7;
			FILE_NAME_COL = 1;
			File_Length_COL = 6;
			START_ADDRESS_COL = 5;
			FLASH_INDEX_COL = 4;
			FILE_SYSTEM_COL = 3;
			FLASH_TYPE_COL = 2;
			COLUMN_PROPERTIES = new String[]{"sel","file", "type", "system", "index", "start", "length"};
			TABLE_HEADERS = new String[] { Messages.SEL, Messages.HiLoaderComposite_4, Messages.HiLoaderComposite_0, Messages.HiLoaderComposite_FileSystem, Messages.HiLoaderComposite_1, Messages.HiLoaderComposite_2, Messages.HiLoaderComposite_3};
		}

		// Both layouts create the remaining columns in ascending index order: file, type, system,
		// index, start, length, then add.
		column = new TableColumn(table, SWT.LEFT, FILE_NAME_COL);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FILE_NAME_COL]);
		column.setAlignment(SWT.RIGHT);
		// The file column gets weight 6 against 2 for the others. In the default layout it takes
		// 6/16 of the width left after the 35 px and 50 px fixed columns; in the extended layout
		// it takes 6/22.
		tcl.setColumnData(column, new ColumnWeightData(6, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, FLASH_TYPE_COL);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FLASH_TYPE_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, FILE_SYSTEM_COL);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FILE_SYSTEM_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, FLASH_INDEX_COL);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FLASH_INDEX_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, START_ADDRESS_COL);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[START_ADDRESS_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));

		column = new TableColumn(table, SWT.CENTER, File_Length_COL);
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[File_Length_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(2, minWeidth, false));

		// Add Partiton Button
		TableColumn addCol = new TableColumn(table, SWT.CENTER, COL_ADD);
		// Fixed 50 px column whose header image acts as the add-partition button.
		addCol.setAlignment(SWT.CENTER);
		addCol.setMoveable(false);
		addCol.setResizable(false);
		tcl.setColumnData(addCol, new ColumnPixelData(50, false));
		addCol.setImage(ImageFactory.getImage("/icons/add.jpg"));
		addCol.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				// Refuses to add once the list holds Constants.TS_PART_MAX_NUM rows; this handler
				// never goes past that count.
				if (updateFiles.size() == Constants.TS_PART_MAX_NUM) {
					DialogUtil.displayWarning(String.format(Messages.HiLoaderComposite_88, Constants.TS_PART_MAX_NUM));
					return;
				}

				handleAddNewPartition();
				// Relayout so the table and its scrolling adjust to the new row.
				parent.layout();
			}

		});

		// Add delete button
		final TableEditor dataEditor = new TableEditor(table);
		// A single TableEditor hosts the delete button in the COL_ADD cell of the selected row.
		dataEditor.horizontalAlignment = SWT.CENTER;
		dataEditor.grabHorizontal = true;
		dataEditor.minimumWidth = minWeidth;

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Disposes the previous row's button so only the selected row ever shows one.
				Control oldEditor = dataEditor.getEditor();
				if (oldEditor != null) {
					oldEditor.dispose();
				}

				TableItem[] selection = viewer.getTable().getSelection();
				if (selection.length == 0) {
					return;
				}

				TableItem item = selection[0];

				if (item == null) {
					return;
				}

				Button newEditor = new Button(table, SWT.NONE);
				newEditor.setImage(ImageFactory.getImage("/icons/delrow.ico"));

				newEditor.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						removeFile();
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});

				// The button sits in the add column of the selected row and deletes whichever row
				// is selected.
				dataEditor.setEditor(newEditor, item, COL_ADD);

				// Fill the file system choices for the selected flash type
				UpgradeFileInfo info = (UpgradeFileInfo) item.getData();
				if (info == null) {
					return;
				}

				// The file-system combo is shared by all rows, so its choices are refilled for
				// this row's flash type before it can be opened.
				fileSystemEditor.setItems(FileSystem.getItems(info.getFlashType()));

				String[] items = fileSystemEditor.getItems();
				FileSystem fileSystem = info.getFileSystem();
				if (fileSystem == null)
					return;
				int index = 0;
				for (int i = 0; i < items.length; i++) {
					if (items[i].equals(fileSystem.name())) {
						index = i;
						break;
					}
				}
				// Preselects the row's current file system, or the first choice when the name is
				// not in the list.
				fileSystemEditor.setValue(index);
			}
		});

		// Must run after the column constants and COLUMN_PROPERTIES are set above.
		addCellEditors();

		// A fresh list replaces any earlier one; the content provider reads this field on each
		// refresh.
		updateFiles = new ArrayList<UpgradeFileInfo>();
		viewer.setInput(updateFiles);
	}

	/**
	 * Inserts a blank partition after the selected row, or after the last row when nothing is
	 * selected, copying that row's flash type and index. An empty list yields a nand row with
	 * index 0 at position 0.
	 */
	protected void handleAddNewPartition() {
		StructuredSelection selection = (StructuredSelection) viewer.getSelection();
		int index = -1;
		FlashType flashType = null;
		int flashIndex = 0;
		if (!selection.isEmpty()) {
			UpgradeFileInfo info = (UpgradeFileInfo) selection.getFirstElement();
			flashType = info.getFlashType();
			flashIndex = info.getFlashIndex();
			index = updateFiles.indexOf(info);
		} else {
			if (updateFiles.size() > 0) {
				UpgradeFileInfo info = updateFiles.get(updateFiles.size() - 1);
				flashType = info.getFlashType();
				flashIndex = info.getFlashIndex();
				index = updateFiles.size() - 1;
			}
		}

		if (flashType == null)
			flashType = FlashType.nand;
		UpgradeFileInfo newItem = new UpgradeFileInfo();
		newItem.setFlashType(flashType);
		// Defaults to the first entry of FileSystem.getItems().
		newItem.setFileSystem(FileSystem.valueOf(FileSystem.getItems()[0]));
		// Keeps only the low 16 bits, so a yaffs flag bit on the source row is not copied.
		newItem.setFlashIndex(flashIndex & 0xFFFF);

		// The new row starts where the anchor ends. For example, start 0x100000 plus length
		// 0x200000 gives 0x300000. A negative sum, such as start 0 with length -1, is clamped to
		// 0.
		if (index != -1 && index <= updateFiles.size() - 1) {
			UpgradeFileInfo lastFileInfo = updateFiles.get(index);
			long calcAddress = lastFileInfo.getStartAddress() + lastFileInfo.getLength() < 0 ? 0 : lastFileInfo.getStartAddress() + lastFileInfo.getLength();
			newItem.setStartAddress(calcAddress);
			newItem.setEndAddress(calcAddress);
		}

		// Pre-increment places the row right after the anchor; with no anchor, -1 becomes 0.
		updateFiles.add(++index, newItem);
		updateAddressesForAddNew(newItem, index);
		viewer.refresh();
		// Selecting the new row also fires the selection listener, which gives it a delete button.
		viewer.setSelection(new StructuredSelection(newItem), true);
	}

	/**
	 * Ignores the input object passed in and always returns a snapshot array of the current
	 * updateFiles.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			return updateFiles.toArray();
		}
	}

	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/**
		 * Switches on literal column numbers rather than the column constants, so these cases must
		 * match the two layouts set in createTableViewer.
		 */
		public String getColumnText(Object obj, int index) {
			UpgradeFileInfo info = (UpgradeFileInfo) obj;

			if (GlobleControler.intance.isHi3798CV200()) {
				switch (index) {
					case 1:
						String name = info.getPartitionName();
						return name == null ? "" : name;
					case 2:
						int version = info.getPartitionVersion();
						// Version is shown through StringUtil.toHexString; the verify tag is shown
						// in decimal.
						return StringUtil.toHexString(version, 0);
					case 3:
						int verify = info.getPartitionVerifyTag();
						return String.valueOf(verify);
					case 4:
						return info.getFileName() == null ? "" : info.getFileName();
					case 5: {
						FlashType flashType = info.getFlashType();
						return flashType == null ? "" : flashType.name();
					}
					case 6: {
						FileSystem fileSystem = info.getFileSystem();
						return fileSystem == null ? "" : fileSystem.name();
					}
					case 7:
						// Looks up the chip name by the flash index with the upper flag bits
						// masked off.
						return getChipList()[info.getFlashIndex() & 0xFFFF];
					case 8:
						return StringUtil.convertUnit(info.getStartAddress());
					case 9:
						// A length of -1 is displayed as "-".
						if (info.getLength() == -1) {
						return "-";
					}
					return StringUtil.convertUnit(info.getLength());
					default:
						break;
				}
			} else {
				switch (index) {
					case 1:
						return info.getFileName() == null ? "" : info.getFileName();
					case 2: {
						FlashType flashType = info.getFlashType();
						return flashType == null ? "" : flashType.name();
					}
					case 3: {
						FileSystem fileSystem = info.getFileSystem();
						return fileSystem == null ? "" : fileSystem.name();
					}
					case 4:
						return getChipList()[info.getFlashIndex() & 0xFFFF];
					case 5:
						return StringUtil.convertUnit(info.getStartAddress());
					case 6:
						if (info.getLength() == -1) {
						return "-";
					}
					return StringUtil.convertUnit(info.getLength());
					default:
						break;
				}
			}
			return "";
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}

		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench()
					.getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	/**
	 * Copies each row's sel flag onto its checkbox, one row at a time in table order.
	 */
	private void updateSelection() {
		final TableItem[] items = viewer.getTable().getItems();
		for (TableItem tableItem : items) {
			UpgradeFileInfo info = (UpgradeFileInfo) tableItem.getData();
			tableItem.setChecked(info.isSel());
		}
	}

	/**
	 * Combo editors kept as fields because other handlers change their items or read their current
	 * choices.
	 */
	private ComboBoxCellEditor flashTypeEditor;
	private ComboBoxCellEditor fileSystemEditor;

	/**
	 * Creates one editor per column and a cell modifier that converts between editor values and
	 * UpgradeFileInfo fields. Combo editors work with item indices; text editors work with
	 * strings.
	 */
	private void addCellEditors() {

		this.flashTypeEditor = new ComboBoxCellEditor(this.viewer.getTable(),
				FlashType.getItems(), SWT.READ_ONLY);
		flashTypeEditor.addListener(new ICellEditorListener() {

			public void editorValueChanged(boolean oldValidState,
					boolean newValidState) {
			}

			public void cancelEditor() {
			}

			// When a flash type is applied, the file-system choices are refilled for that type.
			public void applyEditorValue() {
				if (flashTypeEditor.getValue() == null) {
					return;
				}
				int index = (Integer) flashTypeEditor.getValue();
				String type = flashTypeEditor.getItems()[index];
				fileSystemEditor.setItems(FileSystem.getItems(type));
			}
		});

		// Initial file-system choices match the first flash type in the list.
		this.fileSystemEditor = new ComboBoxCellEditor(this.viewer.getTable(),
				FileSystem.getItems(flashTypeEditor.getItems()[0]),
				SWT.READ_ONLY);
		ComboBoxCellEditor chipTypeEditor = new ComboBoxCellEditor(
				this.viewer.getTable(), getChipList(), SWT.READ_ONLY);

		TextCellEditor startAddressEditor = new TextCellEditor(this.viewer
				.getTable());
		TextCellEditor fileLengthEditor = new TextCellEditor(this.viewer
				.getTable());

		FileCellEditor fileEditor = new FileCellEditor(this.viewer.getTable());

		TextCellEditor partitionNameEditor = new TextCellEditor(this.viewer.getTable());
		TextCellEditor partitionVersionEditor = new TextCellEditor(this.viewer.getTable());
		TextCellEditor partitionverity = new TextCellEditor(this.viewer.getTable());
		if (GlobleControler.intance.isHi3798CV200()) {
			// Array positions match the column indices of the layout. Null at the checkbox and add
			// columns leaves those cells without an editor.
			this.viewer.setCellEditors(new CellEditor[] {null, partitionNameEditor,
					partitionVersionEditor, partitionverity, fileEditor, flashTypeEditor,
					fileSystemEditor, chipTypeEditor, startAddressEditor,
					fileLengthEditor, null });
		} else {
			
			this.viewer.setCellEditors(new CellEditor[] {null, fileEditor, flashTypeEditor,
					fileSystemEditor, chipTypeEditor, startAddressEditor,
					fileLengthEditor, null });
		}

		this.viewer.setColumnProperties(COLUMN_PROPERTIES);

		this.viewer.setCellModifier(new ICellModifier() {

			// Every property counts as editable; only the null-editor columns are skipped.
			public boolean canModify(Object element, String property) {
				return true;
			}

			// Combo columns return an Integer index into the combo's current items, text columns
			// return display strings, and unmatched properties return null.
			public Object getValue(Object element, String property) {
				if (element instanceof UpgradeFileInfo) {
					UpgradeFileInfo info = (UpgradeFileInfo) element;
					if (property.equals(COLUMN_PROPERTIES[FLASH_TYPE_COL])) {
						FlashType flashType = info.getFlashType();
						// Index of the current flash type in the combo
						String[] items = flashTypeEditor.getItems();
						// Finds where the row's flash type sits in the combo, falling back to 0.
						for (int i = 0; i < items.length; i++) {
							if (items[i].equals(flashType.name())) {
								return i;
							}
						}

						return 0;
					} else if (property.equals(COLUMN_PROPERTIES[FILE_SYSTEM_COL])) {
						String[] items = fileSystemEditor.getItems();
						for (int i = 0; i < items.length; i++) {
							if (items[i].equals(info.getFileSystem().name())) {
								return i;
							}
						}
						return 0;
					}
					else if (property.equals(COLUMN_PROPERTIES[FLASH_INDEX_COL])) {
						// The chip combo index is the flash index without its flag bits.
						return info.getFlashIndex() & 0xFFFF;
					}
					
					if (GlobleControler.intance.isHi3798CV200()) {
						if (property.equals(COLUMN_PROPERTIES[PARTITIONNAMECOL])) {
							return info.getPartitionName() == null ? "" : info.getPartitionName();
						} else if (property.equals(COLUMN_PROPERTIES[PARTITIONVERSIONCOL])) {
							// Version is edited as lowercase hex with a 0x prefix, for example 255
							// becomes "0xff".
							return "0x" + Integer.toHexString(info.getPartitionVersion());
						} else if (property.equals(COLUMN_PROPERTIES[PARTITIONVERIFYTAGCOL])) {
							return String.valueOf(info.getPartitionVerifyTag());
						}
					}

					if (property.equals(COLUMN_PROPERTIES[START_ADDRESS_COL])) {
						return StringUtil.convertUnit(info.getStartAddress());
					} else if (property.equals(COLUMN_PROPERTIES[File_Length_COL])) {
						long length = info.getLength();

						if (length == -1) {
							return "-";
						}

						return StringUtil.convertUnit(length);

					} else if (property.equals(COLUMN_PROPERTIES[FILE_NAME_COL])) {
						return info.getFileName() == null ? "" : info.getFileName();
					}
				}
				// Reached for the checkbox and add columns, which have no editor.
				return null;
			}

			// The element is the table item, so the model is read from its data. The property
			// branches are tested in turn and only the matching one acts. A NumberFormatException
			// from any parse shows an error, and the finally block refreshes the table in every
			// case.
			public void modify(Object element, String property, Object value) {
				try {
					TableItem item = (TableItem) element;
					UpgradeFileInfo info = (UpgradeFileInfo) item.getData();
					if (property.equals(COLUMN_PROPERTIES[FLASH_TYPE_COL])) {
						Integer index = (Integer) value;
						// -1 means no combo item was chosen; the first item is used instead.
						if (index == -1) {
							index = 0;
						}
						String string = flashTypeEditor.getItems()[index];
						FlashType oldValue = info.getFlashType();
						// Switching to or from emmc resets the file system to none.
						if (oldValue != FlashType.valueOf(string)) {
							if (oldValue.equals(FlashType.emmc)
									|| FlashType.valueOf(string).equals(
											FlashType.emmc)) {
								info.setFileSystem(FileSystem.none);
							}

							info.setFlashType(FlashType.valueOf(string));
							// Moves the row to the end of its new group, then repacks the group it
							// left, identified by the old type.
							updateAddressAtControlChanged(info, oldValue, info.getFlashIndex());
						}
					}
					if (property.equals(COLUMN_PROPERTIES[FILE_SYSTEM_COL])) {
						Integer index = (Integer) value;
						if (index == -1) {
							index = 0;
						}

						String string = fileSystemEditor.getItems()[index];
						FileSystem oldValue = info.getFileSystem();
						FileSystem valueOf = FileSystem.valueOf(string);
						if (oldValue != valueOf) {
							info.setFileSystem(valueOf);

							// yaffs sets bit 0x10000 on the flash index and other file systems
							// clear it. For example, index 2 becomes 0x10002 with yaffs and 2
							// otherwise.
							if (info.getFileSystem().equals(FileSystem.yaffs)) {
								info.setFlashIndex(info.getFlashIndex() | 0x10000);
							} else {
								info.setFlashIndex(info.getFlashIndex() & 0xFFFF);
							}
						}
					}
					if (property.equals(COLUMN_PROPERTIES[FLASH_INDEX_COL])) {
						int index = (Integer) value;
						if (index == -1) {
							index = 0;
						}

						int oldIndex = info.getFlashIndex();
						// Only the low 16 bits are compared, so the yaffs flag alone never counts
						// as a change.
						if ((oldIndex & 0xFFFF) != index) {

							if (info.getFileSystem().equals(FileSystem.yaffs)) {
								info.setFlashIndex(index | 0x10000);
							} else {
								info.setFlashIndex(index & 0xFFFF);
							}

							// The old index is passed so the group the row left can be repacked.
							updateAddressAtControlChanged(info, info.getFlashType(), oldIndex);
						}
					}
					if (property.equals(COLUMN_PROPERTIES[START_ADDRESS_COL])) {
						String valueStr = (String) value;

						long convertToNumber;
						// An empty entry means start address 0.
						if (valueStr.equals("")) {
							convertToNumber = 0;
						} else {
							convertToNumber = StringUtil.convertToNumber(valueStr);
							// Addresses must be whole multiples of 1024: a converted value of 1536
							// is rejected, while 2048 passes.
							if ((convertToNumber % 1024) != 0) {
								MessageDialog.openWarning(getShell(), Messages.HiLoaderComposite_9, Messages.HiLoaderComposite_InvalidUnit);

								// Reflows using the unchanged start so the table shows consistent
								// values again.
								updateAddress(info);
								return;
							}
						}

						// The new start is applied and later rows are repacked first. On conflict,
						// the old start is restored and the repack is run again.
						long oldAddress = info.getStartAddress();
						if (convertToNumber != info.getStartAddress()) {
							info.setStartAddress(convertToNumber);
							updateAddress(info);
							if (checkAddressIsConflict(info, updateFiles)) {
								info.setStartAddress(oldAddress);
								updateAddress(info);

								return;
							}
						}
					}
					
					if (GlobleControler.intance.isHi3798CV200()) {
						if (property.equals(COLUMN_PROPERTIES[PARTITIONNAMECOL])) {
							String valueStr = (String) value;
							if (valueStr == null || valueStr.isEmpty()) {
								info.setPartitionName("");
								return;
							}
							
							// Names of 30 or more characters, counted before trimming, are
							// rejected; accepted names are stored trimmed.
							if (valueStr.length() >= 30) {
								showError(Messages.SsuUpgradeInfoGroup_NameInputError);
								return;
							}
	
							info.setPartitionName(valueStr.trim());
						}
						
						if (property.equals(COLUMN_PROPERTIES[PARTITIONVERSIONCOL])) {
							String valueStr = (String) value;
							// After the range check, BigInteger.intValue keeps the low 32 bits, so
							// 0xFFFFFFFF is stored as -1.
							if (!StringUtil.hexInRange(valueStr, "0x0", "0xFFFFFFFF" ) ) {
								showError(Messages.SsuUpgradeInfoGroup_PartitionVersionInputError);
								return;
							}  
							
							info.setPartitionVersion(StringUtil.toBigInteger(valueStr).intValue());
						}
						
						if (property.equals(COLUMN_PROPERTIES[PARTITIONVERIFYTAGCOL])) {
							String valueStr = (String) value;
							
							// A non-numeric tag throws NumberFormatException, which ends in the
							// error dialog below.
							info.setPartitionVerifyTag(Integer.parseInt(valueStr));
						}
					}
					
					if (property.equals(COLUMN_PROPERTIES[File_Length_COL])) {
						String valueStr = (String) value;

						long convertToNumber;

						// An empty length entry is ignored.
						if (valueStr.equals("")) {
							convertToNumber = 0;

							return;
						} else if (valueStr.equals("-")
								&& updateFiles.size() > 0
								&& updateFiles.get(updateFiles.size() - 1) == info) {
							// "-" is accepted only for the last row in the list and stores length
							// -1.
							if (info.getLength() != -1) {
								info.setLength(-1);
								viewer.refresh();
								updateAddress(info);
							}

							return;
						} else {
							convertToNumber = StringUtil.convertToNumber(valueStr);
							// Same 1024-multiple rule as the start address.
							if (0 != (convertToNumber % 1024)) {
								MessageDialog.openWarning(getShell(),
										Messages.HiLoaderComposite_9,
										Messages.Length_should_be_with_unit_KorM_or_1024_times);

								return;
							}
						}

						if (info.getLength() != convertToNumber) {
							// A file must be chosen first, and the length cannot be smaller than
							// it. With a 3000-byte file, 2048 is rejected and 3072 is accepted.
							if (info.getFileLength() == 0) {
								MessageDialog.openWarning(getShell(),
										Messages.HiLoaderComposite_9,
										Messages.HiLoaderComposite_SelectFileFirst);

								return;
							}
							if (convertToNumber < info.getFileLength()) {
								MessageDialog.openWarning(getShell(),
										Messages.HiLoaderComposite_9,
										Messages.InvalidFileLength);
								return;
							}

							info.setLength(convertToNumber);
							updateAddress(info);
						}
					}
					// Accepts a new path only if it points to a non-empty file; an empty string is
					// stored as is.
					if (property.equals(COLUMN_PROPERTIES[FILE_NAME_COL])) {
						if (value == null)
							return;
						if (((String) value).equals(info.getFileName())) {
							return;
						}

						try {
							String str = (String) value;
							if (str.length() > 0) {
								File file = new File(str);
								// File.length returns 0 for a missing file as well as an empty
								// one, so both are refused.
								if (file.length() == 0) {
									MessageDialog.openWarning(getShell(),
											Messages.HiLoaderComposite_9,
											Messages.InvalidLengthFileName);
									return;
								}
							}
						} catch (Exception e) {
							return;
						}

						info.setFileName((String) value);
						if (info.getFileName() != null) {
							// The file size is stored narrowed to int.
							info.setFileLength(((int) (new File(info
									.getFileName()).length())));
						}
					}
				} catch (NumberFormatException e) {
					showError(Messages.HiLoaderComposite_InvalidInput);
				} finally {
					viewer.refresh();
				}
			}
		});
	}

	/**
	 * Information dialog parented to the table's shell; showError below uses the active shell
	 * instead.
	 */
	protected void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(), Messages.HiLoaderComposite_9, message);
	}

	protected void showError(String message) {
		MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.HiLoaderComposite_10, message);
	}

	/**
	 * Removes the first selected row and redraws the table, without recomputing other rows'
	 * addresses.
	 */
	protected void removeFile() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		UpgradeFileInfo info = (UpgradeFileInfo) selection.getFirstElement();
		if (info == null) {
			return;
		}
		updateFiles.remove(info);
		viewer.refresh();
	}

	/**
	 * Moves part to just after the previous row of its current group, then repacks the old group.
	 * The first old-group member keeps its start and each later member starts where the one before
	 * it ends. For example, starts 0 and 0x400 with lengths 0x100 and 0x200 become 0 and 0x100.
	 */
	protected void updateAddressAtControlChanged(UpgradeFileInfo part,
			FlashType oldType, int flashIndex) {
		part.setStartAddress(getLastAddress(part));
		updateAddress(part);

		long address = 0;
		for (UpgradeFileInfo item : updateFiles) {
			if (item.getFlashType() == oldType
					&& (item.getFlashIndex() & 0xFFFF) == (flashIndex & 0xFFFF)) {
				if (address == 0) {
					address = item.getStartAddress();
				} else {
					item.setStartAddress(address);
					item.setEndAddress(address + item.getLength());
				}
				address += item.getLength();
			}
		}
		viewer.refresh();
	}

	/**
	 * Walks back from part to the nearest earlier row in the same type and index group, and
	 * returns that row's start plus its length when positive. For example, start 0x40000 with
	 * length 0x80000 gives 0xC0000; length -1 gives 0x40000. Returns 0 when part is not in the
	 * list or no earlier row is in its group.
	 */
	protected long getLastAddress(UpgradeFileInfo part) {
		if (!updateFiles.contains(part)) {
			return 0;
		}

		long address = 0;
		int curPartIndex = updateFiles.indexOf(part);
		int lastPartIndex = -1;

		UpgradeFileInfo lastPart = null;
		while ((lastPartIndex = (curPartIndex - 1)) != -1) {
			lastPart = updateFiles.get(lastPartIndex);
			if (part.getFlashType() == lastPart.getFlashType()
					&& ((part.getFlashIndex() & 0xFFFF) == (lastPart
							.getFlashIndex() & 0xFFFF))) {
				address += lastPart.getStartAddress();

				if (lastPart.getLength() > 0) {
					address += lastPart.getLength();
				}
				break;
			}
			curPartIndex--;
		}
		return address;
	}

	/**
	 * Rows before part are untouched, because address stays 0 until part is reached. At part,
	 * address becomes start plus any positive length, and each later same-group row is packed from
	 * there. For example, part at 0x100000 with length 0x40000 moves the next group row to
	 * 0x140000. If that sum is 0, no later rows move.
	 */
	protected void updateAddress(UpgradeFileInfo part) {
		long address = 0;
		for (UpgradeFileInfo item : updateFiles) {
			if (address > 0 && item.getFlashType() == part.getFlashType()
					&& (item.getFlashIndex() & 0xFFFF) == (part.getFlashIndex() & 0xFFFF)) {

				item.setStartAddress(address);
				if (item.getLength() > 0) {
					address += item.getLength();
				}
				item.setEndAddress(address);

			}

			if (item == part) {
				address = part.getStartAddress()
						+ (part.getLength() < 0 ? 0 : part.getLength());
				item.setEndAddress(part.getStartAddress() + part.getLength());
			}
		}
		viewer.refresh();
	}

	/**
	 * Check if the new partition or changed partition address conflict with the
	 * old partition
	 * 
	 * @param newFile
	 * @param files
	 * @return true if a conflict was found and reported
	 */
	protected boolean checkAddressIsConflict(UpgradeFileInfo newFile,
			List<UpgradeFileInfo> files) {

		// With no other rows there is nothing to overlap.
		if (files == null || files.size() == 0) {
			return false;
		}

		UpgradeFileInfo file = null;
		for (int i = 0; i < files.size(); i++) {
			file = files.get(i);
			// Skips the edited row itself by equals.
			if (file.equals(newFile)) {
				continue;
			}

			if (file.getFlashType().equals(newFile.getFlashType())
					&& ((file.getFlashIndex() & 0xFFFF) == (newFile
							.getFlashIndex() & 0xFFFF))) {

				// emmc 类型且烧写类型为 part 的分区不做地址冲突检查
				if (FlashType.emmc == newFile.getFlashType()
						&& BurnType.HI_BURN_TYPE_PART == newFile.getBurnType()) {
					continue;
				}

				// Overlap test on half-open ranges [start, end). A row at 0 to 0x100000 conflicts
				// with a new start of 0x80000 but not with one of 0x100000.
				if ((file.getStartAddress() <= newFile.getStartAddress() && newFile
						.getStartAddress() < file.getEndAddress())
						|| (newFile.getStartAddress() <= file.getStartAddress() && file
								.getStartAddress() < newFile.getEndAddress())) {
					showError(Messages.SelectFileDialog_39);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Starts from the inserted row: its start, plus its length only when the start is above 0,
	 * then packs every later row of the same type and index group consecutively. A new row at
	 * 0x300000 with length 0 puts the next group row at 0x300000.
	 */
	protected void updateAddressesForAddNew(UpgradeFileInfo part, int index) {
		long address = 0;

		UpgradeFileInfo item = updateFiles.get(index);

		address = item.getStartAddress();
		if (item.getStartAddress() > 0) {
			address += item.getLength();
		}

		for (int i = index + 1; i < updateFiles.size(); i++) {
			item = updateFiles.get(i);
			if (item.getFlashType() == part.getFlashType()
					&& (item.getFlashIndex() & 0xFFFF) == (part.getFlashIndex() & 0xFFFF)) {

				item.setStartAddress(address);
				if (item.getLength() > 0) {
					address += item.getLength();
				}
				item.setEndAddress(address);

			}
		}

		viewer.refresh();
	}

	@Override
	public void dispose() {
		// Unregisters from the controller before the widget is torn down, balancing the
		// registration in createPartFileContentControl.
		GlobleControler.intance.removeRunnerStateChangedListener(this);
		super.dispose();
	}
}
