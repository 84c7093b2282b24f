package com.selnelor.hiloader.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnelor.hiloader.ImageFactory;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.controler.GlobleControler.Protocol;
import com.selnelor.hiloader.controler.IRunnerStateChangedListener;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.ui.HiLoaderComposite;
import com.selnelor.hiloader.ui.ssu.SsuHiLoaderComposite;
import com.selnelor.hiloader.ui.ssu.SsuaHiLoaderComposite;
import com.soyatec.selnelor.platform.api.chips.Chip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HiLoaderViewTest {

    /** Protocol button text: the page it brings up and the protocol it sets. */
    private static final Map<String, Class<?>> PAGES = Map.of("HISI", HiLoaderComposite.class,
            "SSU", SsuHiLoaderComposite.class, "OAD", SsuaHiLoaderComposite.class);
    private static final Map<String, Protocol> PROTOCOLS = Map.of("HISI", Protocol.HISI,
            "SSU", Protocol.SSU, "OAD", Protocol.SSUA);

    private Shell shell;
    private HiLoaderView view;
    private List<IRunnerStateChangedListener> listenersBefore;

    @BeforeEach
    void openView() {
        listenersBefore = new ArrayList<>(GlobleControler.intance.listeners);
        shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        view = new HiLoaderView();
        view.createPartControl(shell);
    }

    @AfterEach
    void closeView() {
        view.dispose();
        shell.dispose();
        HiLoaderView.setChipName(null);
        GlobleControler.intance.setProtocol(Protocol.HISI);
        GlobleControler.intance.setHi3798CV200(false);
        GlobleControler.intance.setIs32Bit(false);
        GlobleControler.intance.listeners.retainAll(listenersBefore);
    }

    @ParameterizedTest
    @CsvSource({ "Hi3798MV100, HISI SSU, HISI, SSU", "Hi3751V551, HISI OAD, HISI, OAD", "Hi3751V620, OAD, OAD," })
    void chipShowsItsProtocolsAndAClickBringsUpThatPage(String chip, String buttons, String first, String other) {
        view.deviceChanged(new Chip(chip));

        List<Button> radios = controls(shell, Button.class);
        radios.removeIf(b -> (b.getStyle() & SWT.RADIO) == 0);
        assertArrayEquals(buttons.split(" "), radios.stream().map(Button::getText).toArray());
        StackLayout stack = (StackLayout) controls(shell, Composite.class).stream()
                .filter(c -> c.getLayout() instanceof StackLayout).findFirst().get().getLayout();
        assertPage(first, stack);
        assertTrue(radios.get(0).getSelection());

        if (other != null) {
            Button button = radios.get(1);
            radios.get(0).setSelection(false);
            button.setSelection(true);
            button.notifyListeners(SWT.Selection, null);
            assertPage(other, stack);
        }
    }

    private static void assertPage(String button, StackLayout stack) {
        assertEquals(PAGES.get(button), stack.topControl.getClass());
        assertEquals(PROTOCOLS.get(button), GlobleControler.intance.getProtocol());
    }

    @Test
    void rowAddedBelowASelectedRowStartsWhereThatRowEnds() {
        view.deviceChanged(new Chip("Hi3798MV100"));
        HiLoaderComposite hisi = controls(shell, HiLoaderComposite.class).get(0);
        Table table = controls(hisi, Table.class).get(0);
        TableColumn add = null;
        for (TableColumn column : table.getColumns()) {
            if (column.getImage() == ImageFactory.getImage("icons/add.jpg")) {
                add = column;
            }
        }

        add.notifyListeners(SWT.Selection, null);
        add.notifyListeners(SWT.Selection, null);
        UpgradeFileInfo first = (UpgradeFileInfo) table.getItem(0).getData();
        first.setStartAddress(0x100000);
        first.setLength(0x200000);
        table.setSelection(0);
        add.notifyListeners(SWT.Selection, null);

        assertEquals(3, table.getItemCount());
        UpgradeFileInfo added = (UpgradeFileInfo) table.getItem(1).getData();
        assertSame(added, table.getSelection()[0].getData());
        assertEquals(0x300000, added.getStartAddress());
    }

    private static <T> List<T> controls(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(controls(child, type));
            }
        }
        return found;
    }
}
