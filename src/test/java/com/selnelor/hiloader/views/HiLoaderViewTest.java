/*
 * Builds HiLoaderView in a real SWT shell and checks, through the widget tree, what each chip
 * shows and what its buttons do. Tests find controls with controls, fire selection events straight
 * at them, and let answerDialogs fill in the GTK file chooser and close message boxes while a
 * click's nested event loop runs. Titles of the closed boxes collect in titles for the asserts.
 * GlobleControler.intance and HiLoaderView's chip name are shared, so closeView puts them back
 * after every test. Because answerDialogs calls GTK internals, these tests run only on the GTK
 * port of SWT.
 */
package com.selnelor.hiloader.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnelor.hiloader.ImageFactory;
import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.controler.GlobleControler.Protocol;
import com.selnelor.hiloader.controler.IRunnerStateChangedListener;
import com.selnelor.hiloader.model.PartitionItem;
import com.selnelor.hiloader.struct.UpgradeFileInfo;
import com.selnelor.hiloader.ui.AbstractComposite;
import com.selnelor.hiloader.ui.HiLoaderComposite;
import com.selnelor.hiloader.ui.ssu.SsuHiLoaderComposite;
import com.selnelor.hiloader.ui.ssu.SsuaHiLoaderComposite;
import com.soyatec.selnelor.platform.api.chips.Chip;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class HiLoaderViewTest {

    /** Protocol button text: the page it brings up and the protocol it sets. */
    private static final Map<String, Class<?>> PAGES = Map.of("HISI", HiLoaderComposite.class,
            "SSU", SsuHiLoaderComposite.class, "OAD", SsuaHiLoaderComposite.class);
    /**
     * The OAD button sets Protocol.SSUA, so button text and enum name differ there.
     */
    private static final Map<String, Protocol> PROTOCOLS = Map.of("HISI", Protocol.HISI,
            "SSU", Protocol.SSU, "OAD", Protocol.SSUA);

    private Shell shell;
    private HiLoaderView view;
    /**
     * Listeners the shared controller had before the view was built; closeView drops any added
     * since.
     */
    private List<IRunnerStateChangedListener> listenersBefore;

    @BeforeEach
    void openView() {
        // Copied before createPartControl, since building the view may register listeners on the
        // shared controller.
        listenersBefore = new ArrayList<>(GlobleControler.intance.listeners);
        shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        view = new HiLoaderView();
        view.createPartControl(shell);
    }

    @AfterEach
    void closeView() {
        // Protocol, chip flags and listeners live on the singleton and would leak into the next
        // test if not reset here.
        view.dispose();
        shell.dispose();
        HiLoaderView.setChipName(null);
        GlobleControler.intance.setProtocol(Protocol.HISI);
        GlobleControler.intance.setHi3798CV200(false);
        GlobleControler.intance.setIs32Bit(false);
        GlobleControler.intance.listeners.retainAll(listenersBefore);
    }

    /**
     * Columns are the chip, its radio texts in order, the page shown first and the page the second
     * radio brings up; an empty last column is read as null, which skips the click step.
     */
    @ParameterizedTest
    @CsvSource({ "Hi3798MV100, HISI SSU, HISI, SSU", "Hi3751V551, HISI OAD, HISI, OAD", "Hi3751V620, OAD, OAD," })
    void chipShowsItsProtocolsAndAClickBringsUpThatPage(String chip, String buttons, String first, String other) {
        view.deviceChanged(new Chip(chip));

        List<Button> radios = controls(shell, Button.class);
        // Only radios are kept, so push buttons on the pages don't shift the indexes.
        radios.removeIf(b -> (b.getStyle() & SWT.RADIO) == 0);
        assertArrayEquals(buttons.split(" "), radios.stream().map(Button::getText).toArray());
        // The protocol pages share the composite laid out by a StackLayout, whose topControl is
        // the page on show.
        StackLayout stack = (StackLayout) controls(shell, Composite.class).stream()
                .filter(c -> c.getLayout() instanceof StackLayout).findFirst().get().getLayout();
        assertPage(first, stack);
        assertTrue(radios.get(0).getSelection());

        if (other != null) {
            Button button = radios.get(1);
            // Setting selection in code neither clears the sibling radio nor fires events, so both
            // are set by hand before the event, leaving them as a real click would.
            radios.get(0).setSelection(false);
            button.setSelection(true);
            button.notifyListeners(SWT.Selection, null);
            assertPage(other, stack);
        }
    }

    /**
     * Checks both the visible page class and the controller's protocol, so a click must switch
     * both.
     */
    private static void assertPage(String button, StackLayout stack) {
        assertEquals(PAGES.get(button), stack.topControl.getClass());
        assertEquals(PROTOCOLS.get(button), GlobleControler.intance.getProtocol());
    }

    @Test
    void rowAddedBelowTheSelectedOrElseTheLastRowStartsWhereThatRowEnds() {
        view.deviceChanged(new Chip("Hi3798MV100"));
        HiLoaderComposite hisi = controls(shell, HiLoaderComposite.class).get(0);
        Table table = controls(hisi, Table.class).get(0);
        TableColumn add = null;
        for (TableColumn column : table.getColumns()) {
            // The add column is found by its header image; == holds only if ImageFactory hands
            // back the same Image for the same path.
            if (column.getImage() == ImageFactory.getImage("icons/add.jpg")) {
                add = column;
            }
        }

        // With nothing selected, both clicks append, giving rows 0 and 1.
        add.notifyListeners(SWT.Selection, null);
        add.notifyListeners(SWT.Selection, null);
        UpgradeFileInfo first = (UpgradeFileInfo) table.getItem(0).getData();
        first.setStartAddress(0x100000);
        first.setLength(0x200000);
        table.setSelection(0);
        // Row 0 spans 0x100000 + 0x200000, so the row inserted under it at index 1 starts at
        // 0x300000 and becomes the selection.
        add.notifyListeners(SWT.Selection, null);

        assertEquals(3, table.getItemCount());
        UpgradeFileInfo added = (UpgradeFileInfo) table.getItem(1).getData();
        assertSame(added, table.getSelection()[0].getData());
        assertEquals(0x300000, added.getStartAddress());

        UpgradeFileInfo last = (UpgradeFileInfo) table.getItem(2).getData();
        // The old second row is now index 2; with length 0x100000 and nothing selected, the
        // appended row 3 must start 0x100000 past its start.
        last.setLength(0x100000);
        table.deselectAll();
        add.notifyListeners(SWT.Selection, null);
        added = (UpgradeFileInfo) table.getItem(3).getData();
        assertSame(added, table.getSelection()[0].getData());
        assertEquals(last.getStartAddress() + 0x100000, added.getStartAddress());
    }

    @Test
    void chipCellOfAYaffsRowShowsItsChipAndKeepsTheAddressWhenUnchanged() throws Exception {
        HiLoaderComposite hisi = controls(shell, HiLoaderComposite.class).get(0);
        Table table = controls(hisi, Table.class).get(0);
        // the yaffs row starts 4M after the end of the row above it
        clickPicking(button(hisi, Messages.SelectFileDialog_24), write(part("4M", "none") + part("16M", "yaffs")));
        // The yaffs row is the second of the table.
        UpgradeFileInfo yaffs = (UpgradeFileInfo) table.getItem(1).getData();
        assertEquals(0x10000, yaffs.getFlashIndex());

        // viewer is private to AbstractComposite, so reflection is the way to reach the cell
        // modifier behind the table editing.
        Field viewer = AbstractComposite.class.getDeclaredField("viewer");
        viewer.setAccessible(true);
        ICellModifier cells = ((TableViewer) viewer.get(hisi)).getCellModifier();
        assertEquals(0, cells.getValue(yaffs, "index"));
        // Writing back the same chip index 0 must leave the start alone: row above at 4M plus 8M
        // is 12M, plus 4M gives 16M, which is 0x1000000.
        cells.modify(table.getItem(1), "index", 0);
        assertEquals(0x1000000, yaffs.getStartAddress());
    }

    /**
     * JUnit makes a fresh folder for each test, so table.xml and rootfs.yaffs never carry over.
     */
    @TempDir
    Path dir;

    /** A partition of the xml table, 8M long. */
    private static String part(String start, String fileSystem) {
        // Start takes a size string such as "4M"; every part uses the same file name and an 8M
        // length.
        return "<Part Sel=\"1\" PartitionName=\"p\" FlashType=\"nand\" FileSystem=\"" + fileSystem + "\" Start=\""
                + start + "\" Length=\"8M\" SelectFile=\"rootfs.yaffs\"/>";
    }

    /** Writes the xml table and the partition file beside it. */
    private String write(String parts) throws Exception {
        // The file each part names is written beside the table, 100 zero bytes, so loading finds
        // it.
        Files.write(dir.resolve("rootfs.yaffs"), new byte[100]);
        return Files.writeString(dir.resolve("table.xml"), "<Partition_Info>" + parts + "</Partition_Info>").toString();
    }

    @Test
    void xmlTableSavedIntoAFolderNamedIniIsXml() throws Exception {
        HiLoaderComposite hisi = controls(shell, HiLoaderComposite.class).get(0);
        clickPicking(button(hisi, Messages.SelectFileDialog_24), write(part("0", "none")));
        // The save dialog is only pointed at the folder, so the folder must exist first.
        Files.createDirectory(dir.resolve("ini"));
        File saved = dir.resolve("ini/table.xml").toFile();
        clickPicking(button(hisi, Messages.SelectFileDialog_SaveConfig), saved.getPath());

        assertEquals(List.of(Messages.HiLoaderComposite_9), titles);
        // Exactly one partition must come back from the saved file.
        assertEquals(1, PartitionItem.load(saved, true).size());
    }

    @ParameterizedTest
    @ValueSource(classes = { HiLoaderComposite.class, SsuHiLoaderComposite.class })
    void xmlTableTheParserRejectsIsReportedAndNotTakenAsLoaded(Class<? extends Composite> page) throws Exception {
        Composite composite = controls(shell, page).get(0);
        // two partitions on the same flash overlapping by 4M
        clickPicking(button(composite, Messages.SelectFileDialog_24), write(part("0", "none") + part("4M", "none")));

        // Parts at 0 and 4M, each 8M long, cover 0 to 8M and 4M to 12M; one box titled
        // HiLoaderComposite_10 is expected, and the first Text stays empty.
        assertEquals(List.of(Messages.HiLoaderComposite_10), titles);
        assertEquals("", controls(composite, Text.class).get(0).getText());
    }

    private static Button button(Composite composite, String text) {
        // Takes the first button with that exact text; get throws when none matches.
        return controls(composite, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /** The file the file dialogs pick while a click runs; message boxes shown meanwhile are closed, their titles kept. */
    private String pick;
    /**
     * JUnit makes a new instance for each test, so titles starts empty every time.
     */
    private final List<String> titles = new ArrayList<>();

    private void clickPicking(Button button, String file) {
        pick = file;
        // Polling starts before the event, because the dialogs run their own event loop inside
        // notifyListeners and the timer fires there.
        answerDialogs();
        try {
            button.notifyListeners(SWT.Selection, null);
        } finally {
            // Cleared even when the click throws, so the next poll stops the chain.
            pick = null;
        }
    }

    /** Answers the GTK file chooser as a user would, then closes the message boxes, until the click is over. */
    private void answerDialogs() {
        // A null pick ends the 100 ms rescheduling.
        if (pick == null) {
            return;
        }
        for (long l = GTK.gtk_window_list_toplevels(); l != 0; l = OS.g_list_next(l)) {
            long w = OS.g_list_data(l);
            if (GTK.gtk_widget_get_visible(w)
                    && "GtkFileChooserDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) {
                File file = new File(pick);
                // An existing file is chosen by full path; for a new one the folder and the name
                // are set apart.
                byte[] path = Converter.javaStringToCString(file.exists() ? file.getPath() : file.getParent());
                // The path is copied into GLib memory for the call and freed right after.
                long ptr = OS.g_malloc(path.length);
                C.memmove(ptr, path, path.length);
                if (file.exists()) {
                    GTK3.gtk_file_chooser_set_filename(w, ptr);
                } else { // a new file of a save dialog
                    GTK3.gtk_file_chooser_set_current_folder(w, ptr);
                    GTK3.gtk_file_chooser_set_current_name(w, Converter.javaStringToCString(file.getName()));
                }
                OS.g_free(ptr);
                // Activating the default response acts as pressing the dialog's accept button and
                // ends its loop.
                GTK3.gtk_window_activate_default(w);
                break;
            }
        }
        for (Shell box : Display.getDefault().getShells()) {
            // JFace sets a window's shell data to the window itself, which is how message boxes
            // are told apart from other shells.
            if (box.getData() instanceof MessageDialog) {
                titles.add(box.getText());
                box.close();
            }
        }
        Display.getDefault().timerExec(100, this::answerDialogs);
    }

    /**
     * Walks the tree depth first, the control itself first, so get(0) is the outermost match.
     */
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
