package com.selnelor.hiloader.ui;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled path text field with a button that opens a file or directory chooser.
 */
public class FileField {

	/**
	 * Field editor's label
	 */
	private String labelText;

	private Label label;

	/**
	 * Width hint in pixels for the path text field.
	 */
	private int widthHint = 800;

	/**
	 * Field editor's text filed control
	 */
	private Text textField;

	/**
	 * Text of the selection button.
	 */
	private String buttonText;

	 /**
     * Dialog's extension filter
     */
    private String[] extensions = null;

    /**
     * Dialog's file path
     */
    private File filterPath = null;

	/**
	 * The selection button, or <code>null</code> if
	 * none.
	 */
	private Button button;

	/**
	 * The shell in which the dialogs are opened.
	 */
	private Shell shell;

	private int labelWidth;
	private int buttonWidth;


	/**
	 * Stored value of the path old
	 */
	private String oldValue;
	/**
	 * Field editor filter file name
	 */
	private String defaultFileName;

	/**
	 * file dialog style
	 * 
	 * @see "SWT.SAVE,SWT.OPEN in org.eclipse.swt.SWT"
	 */
	private int fileDialogStyle;
	
	
	/**
	 * true is file mode
	 */
	private boolean fileMode = true;

	private boolean readonly;
	private String fileFieldType;
	
	/**
	 * Creates a new file field with the given label,
	 * button text and widths
	 */
	public FileField(Composite parent,String name, int labelWidth, String buttonText,  int buttonWidth,String fileFieldType) {
		// Default chooser style opens an existing file as a sheet.
		this(parent,name, labelWidth, buttonText, buttonWidth, SWT.SHEET | SWT.OPEN ,fileFieldType);
	}

	public FileField(Composite parent,String name, int labelWidth, String buttonText,  int buttonWidth, int fileDialogStyle,String fileFieldType) {
		labelText = name;
		this.labelWidth = labelWidth;
		this.buttonText = buttonText;
		this.buttonWidth = buttonWidth;
		shell = parent.getShell();
		this.fileDialogStyle = fileDialogStyle;
		this.fileFieldType = fileFieldType;
		createControl(parent);

	}

	/*
	 * return text control of filed
	 */
	public Text getTextControl() {
		return textField;
	}
	/**
	 * 
	 * creates the controls for the file field.
	 * 
     * @param parent the parent
	 */
	private void createControl(Composite parent) {
		label = ControlFactory.createLabel(parent, labelText);
		GridData gd = new GridData();
		gd.widthHint= labelWidth;
		label.setLayoutData(gd);

		textField = ControlFactory.createTsTextField(parent,SWT.SINGLE | SWT.BORDER,widthHint);
		textField.setFont(parent.getFont());

		// Label, text and button take three grid cells, one row of AbstractDialog's three-column
		// layout.
		button = new Button(parent, SWT.PUSH);
		gd= new GridData();
		gd.widthHint=  buttonWidth;
		button.setLayoutData(gd);
		button.setText(buttonText);
		button.setFont(parent.getFont());

		 button.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent evt) {
				 String newValue = changePressed();
				 // Null means the chooser was cancelled or gave a blank path; the field keeps its
				 // text.
				 if (newValue != null) {
					 setStringValue(newValue);
				 }
			 }
		 });

		 button.addDisposeListener(new DisposeListener() {
			 public void widgetDisposed(DisposeEvent event) {
				 // Cleared on disposal so the field no longer refers to a disposed widget.
				 button =  null;
			 }
		 });

	}
	/*
	 * If the input field is empty, it reminds.
	 */
	public boolean hasInputText(String errorMessage) {
		// Shows an error dialog and returns false when the field is empty, so the caller can stop.
		if(isEmpty()) {
			MessageDialog.openError(textField.getShell(), "Error", errorMessage);
			return  false;
		}
		return true;
	}

	/*
	 * empty return true
	 */
	public boolean isEmpty()
	{
		String text = textField.getText();
		if((text==null) || (text.isEmpty()))
			return true;
		return false;
	}

	/**
	 * Sets the focus to this field editor.
	 */
	public void setFocus() {
		if (textField != null) {
			textField.setFocus();
		}
	}

	public String getFilePath() {
		return textField.getText();
	}

	public void setFilePath(String path) {
		textField.setText(path);
    }




	/**
	 * Sets this file field's value.
	 *
	 * @param value the path value, or <code>null</code> meaning the empty path
	 */
	public void setStringValue(String value) {
		if (textField != null) {
			if (value == null) {
				value = "";
			}
			oldValue = textField.getText();
			if(oldValue != null) {
				// Only a real change updates the text and rewrites the path file; setting the same
				// value writes nothing.
				if (!oldValue.equals(value)) {
					valueChanged();
					textField.setText(value);
					
					// fileFieldType must not be null. All three known types write the same three
					// keys, replacing the whole file, so the last changed field sets every stored
					// path. For "/tmp/a.ts" the file holds hisitspath=/tmp/a.ts,
					// hisiusbpath=/tmp/a.ts and ssuitspath=/tmp/a.ts. Any other type writes
					// nothing. The file is relative to the working directory.
					if(fileFieldType.equals("tsFileField")){
						StringBuffer pathStr = new StringBuffer();
						pathStr.append("hisitspath="+value+"\n");
						pathStr.append("hisiusbpath="+value+"\n");
						pathStr.append("ssuitspath="+value+"\n");
						saveFilterPath("tempPath.ini", pathStr.toString());
					}else if(fileFieldType.equals("usbFileField")) {
						StringBuffer pathStr = new StringBuffer();
						pathStr.append("hisitspath="+value+"\n");
						pathStr.append("hisiusbpath="+value+"\n");
						pathStr.append("ssuitspath="+value+"\n");
						saveFilterPath("tempPath.ini", pathStr.toString());
					}
					else if(fileFieldType.equals("ssuTsFileField")) {
						StringBuffer pathStr = new StringBuffer();
						pathStr.append("hisitspath="+value+"\n");
						pathStr.append("hisiusbpath="+value+"\n");
						pathStr.append("ssuitspath="+value+"\n");
						saveFilterPath("tempPath.ini", pathStr.toString());
					}
				}
			}

		}
	}
	/**
	 * Hook called before the field's value changes; does nothing.
	 */
	private void valueChanged() {
	}

	 /**
     * The button has been selected.
     * Open up a file chooser and have the user select a file.
     * 
     * @return the chosen path, or <code>null</code> if nothing was chosen
     */
    protected String changePressed() {
    	// Text that is not an existing path is dropped, so the chooser opens without a preselected
    	// file.
    	File f = new File(getTextControl().getText());
        if (!f.exists()) {
            f = null;
        }
        File d = getFile(f);
        if (d == null) {
            return null;
        }
        return d.getAbsolutePath();
    }

    /**
     * Opens a file chooser in file mode, otherwise a directory chooser.
     * @param startingDirectory the path to start in or <code>null</code>
     * if none
     * @return the chosen file or directory, or <code>null</code> if nothing was chosen
     */
    private File getFile(File startingDirectory) {
        if (fileMode) {
        	 return openFileDialog(startingDirectory);
        }else {
        	 return openDirectoryDialog(startingDirectory);
        }        
       
    }
    
    public void setFileMode(boolean fileMode) {
    	this.fileMode = fileMode;
    }


    /**
     * Helper to open a directory chooser.
     * @param startingDirectory the path to start in or <code>null</code>
     * if none
     * @return the chosen directory, or <code>null</code> if nothing was chosen
     */
    private File openDirectoryDialog(File startingDirectory) {    
        DirectoryDialog dialog = new DirectoryDialog(shell);
        if (startingDirectory != null) {
            // Starts in the parent of the current path. With a default file name the result is
            // that name inside the chosen directory, e.g. /out plus "a.bin" gives /out/a.bin.
            dialog.setFilterPath(startingDirectory.getParent());
        }
        String file = dialog.open();
        if (file != null) {
            file = file.trim();
            if (file.length() > 0) {
                return defaultFileName == null ? new File(file) : new File(file,defaultFileName);
            }
        }
        return null;
    }

    /**
     * Helper to open a file chooser.
     * @param startingDirectory the path to start in or <code>null</code>
     *   if none
     * @return the chosen file, or <code>null</code> if nothing was chosen
     * 
     */
    private File openFileDialog(File startingDirectory) {
    	 FileDialog dialog = new FileDialog(shell, fileDialogStyle);

         // Precedence: existing current path, then filterPath, then defaultFileName.
         if (startingDirectory != null) {
             dialog.setFileName(startingDirectory.getPath());
         }else if(filterPath != null) {
             dialog.setFilterPath(filterPath.getPath());
         }else if(defaultFileName != null) {
            dialog.setFileName(defaultFileName);
         }
         if (extensions != null) {
             dialog.setFilterExtensions(extensions);
         }
         // With SWT.SAVE the dialog asks before overwriting an existing file.
         dialog.setOverwrite(true);
         String file = dialog.open();
         if (file != null) {
             // A blank result is treated like a cancel.
             file = file.trim();
             if (file.length() > 0) {
                 return new File(file);
             }
         }
         return null;
    }

    /**
     * Sets the file extension filter used when prompting for file names.
     *
     * @param extensions the list of extensions
     * @see FileDialog#setFilterExtensions
     */
    public void setFileExtensions(String[] extensions) {
        // Copied so the caller's array cannot change the filter later; null throws a
        // NullPointerException.
        this.extensions = extensions.clone();
    }
    
    /**
     * Loads a GBK-encoded text file line by line.
     * 
     * @param path path of a file.
     * @return the lines of the file, empty if the file does not exist.
     */
	@SuppressWarnings("resource")
	public static ArrayList<String> loadFilterPath(String path) {
		ArrayList<String> pathList = new ArrayList<String>();
		File pathFile = new File(path);
		// A missing file gives an empty list and no error dialog.
		if(!pathFile.exists()) {
			return pathList;
		}
		BufferedReader br = null;
		try {
			// GBK must match the encoding saveFilterPath writes.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "GBK"));
			while (br.ready()) {
				pathList.add(br.readLine());
			}
		} catch (IOException e) {
			// On a read error the path is shown and the lines read so far are returned.
			// Display.getCurrent needs the UI thread.
			MessageDialog.openError(Display.getCurrent().getActiveShell().getShell(),"Error",path);
			
		}finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell().getShell(),"Error",path);
					
				}
			}
		}
		return pathList;
	}
	
	
   /**
     * Saves the last accessed paths to a GBK-encoded text file.
     *
     * @param path the file path
     * @param strpath the text of file path.
     */

	public static void saveFilterPath(String path, String strpath) {
		BufferedWriter bw = null;

		// Null leaves the existing file untouched.
		if(strpath== null) {
			return;
		}
		try {
			// FileOutputStream without append truncates the file first.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "GBK"));
			// Trimmed, so the trailing newline from setStringValue becomes a single platform line
			// separator.
			bw.write(strpath.trim());
			bw.write(System.getProperty("line.separator"));
			bw.flush();
		} catch (IOException e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell().getShell(),"Error",path);
		}finally {
			if(bw !=null) {
				try {
					bw.close();
				} catch (IOException e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell().getShell(),"Error",path);
				}
			}
		}
	}

	/**
	 * set the current file path with parameter of path.
	 * 
	 * @param path
	 */
	public void setFilterPath(File path) {
		this.filterPath = path;
	}
	/**
	 * 
     * Sets the default file name and shows its absolute path in the field.
	 * 
	 * @param text the file name.
	 */
	public void setDefaultFileName(String text) {
		this.defaultFileName = text;
		// A relative name is resolved against the working directory.
		textField.setText(new File(text).getAbsolutePath());
	}

	public void setReadonly(boolean b) {
		readonly = b;
		// Only typing is blocked; the chooser button can still set the path.
		textField.setEditable(!readonly);
	}
	
}
