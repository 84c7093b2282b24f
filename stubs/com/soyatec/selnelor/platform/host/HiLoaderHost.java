// Stand-in for the workbench that loads the HiLoader view and for the device platform that chooses the chip;
// both are the maker's and not available here.
package com.soyatec.selnelor.platform.host;

import com.selnelor.hiloader.views.HiLoaderView;
import com.soyatec.selnelor.platform.api.chips.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the HiLoader view in a shell, with a combo above it that chooses the current chip.
 * Start with -Dchip=NAME to start on that chip (default: the first of the list).
 */
public class HiLoaderHost {

    /** One chip of each group HiLoaderView tells apart. */
    private static final String[] CHIPS = {
        "Hi3798MV200", // Hi3798CV200 table layout (partition name, version, verify tag)
        "Hi3716MV310", // 32-bit
        "Hi3751V551",  // HISI and OAD
        "Hi3751V620",  // OAD only
        "Hi3798MV100", // none of these: HISI and SSU
    };

    public static void main(String[] args) {
        List<String> names = new ArrayList<String>(Arrays.asList(CHIPS));
        String start = System.getProperty("chip", names.get(0));
        if (!names.contains(start)) {
            names.add(start);
        }
        List<Chip> chips = new ArrayList<Chip>();
        for (String name : names) {
            chips.add(new Chip(name));
        }
        final DeviceManager deviceManager = new DeviceManager(chips.toArray(new Chip[0]));

        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("HiLoader");
        shell.setLayout(new GridLayout());

        final Combo combo = new Combo(shell, SWT.READ_ONLY);
        combo.setItems(names.toArray(new String[0]));
        combo.select(names.indexOf(start));
        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deviceManager.setCurrentDevice(combo.getText());
            }
        });

        Composite viewParent = new Composite(shell, SWT.NONE);
        viewParent.setLayout(new FillLayout());
        viewParent.setLayoutData(new GridData(GridData.FILL_BOTH));

        HiLoaderView view = new HiLoaderView();
        deviceManager.addDeviceChangedListener(view);
        // as the view's init does in the workbench: the chip is known before the controls are made
        deviceManager.setCurrentDevice(start);
        view.createPartControl(viewParent);

        shell.setSize(1400, 1000);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        view.dispose();
        display.dispose();
    }
}
