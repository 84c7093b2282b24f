/*
 * Shows an Eclipse view where the user picks an upgrade protocol, with a loader panel for each
 * protocol. In init the view looks up the device-manager OSGi service, registers itself as a
 * listener, and records the current chip's name in a static field and its family flags in
 * GlobleControler. createPartControl builds a scrolled container that holds a form, a group of
 * protocol radio buttons and a stack composite. The chip name decides which buttons and panels are
 * built. A device change refreshes the name and flags, then disposes and rebuilds the whole
 * control tree. GlobleControler.intance holds the chosen protocol, and both the radio callbacks
 * and the final top-control choice read or write it.
 */
package com.selnelor.hiloader.views;

import com.selnelor.hiloader.Activator;
import com.selnelor.hiloader.Messages;
import com.selnelor.hiloader.controler.GlobleControler;
import com.selnelor.hiloader.struct.ssu.SsuConstants;
import com.selnelor.hiloader.ui.ControlFactory;
import com.selnelor.hiloader.ui.HiLoaderComposite;
import com.selnelor.hiloader.ui.ssu.SsuHiLoaderComposite;
import com.selnelor.hiloader.ui.ssu.SsuaHiLoaderComposite;
import com.soyatec.selnelor.platform.api.IDeviceChangedListener;
import com.soyatec.selnelor.platform.api.IDeviceManager;
import com.soyatec.selnelor.platform.api.chips.Chip;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implements device, perspective and control listener interfaces. Only the device callbacks do any
 * work; the perspective callbacks and this class's own control callbacks are empty.
 */
public class HiLoaderView extends ViewPart implements
        IDeviceChangedListener, IPerspectiveListener4, ControlListener {

    public static final String ID = HiLoaderView.class.getName();

    /**
     * Static, so it is shared by every instance and by the static checks. A null value means no
     * chip is known: the static checks then return false and createControl takes its default
     * HISI/SSU branch.
     */
    private static String chipName;

    /**
     * Holds two model names joined by a space and is compared as one whole string, so the chip
     * name must equal all of it, ignoring case; "Hi3751V350" on its own does not match.
     */
    private static final String HI3751V350SERIESCHIPNAME = "Hi3751V350 Hi3751V351";
    private static final String HI3751V560SERIESCHIPNAME = "Hi3751V560";

    /**
     * Overwrites the shared value; the static checks and the next createControl all read the new
     * name.
     */
    public static void setChipName(String chipName) {
        HiLoaderView.chipName = chipName;
    }

    /**
     * isHi3751V811Series. including Hi3751V810 and Hi3751V811.
     *
     * @return boolean.
     */
    public static boolean isHi3751V811Series() {
        // unspecified, default is false
        if (chipName == null) {
            return false;
        }
        // Uses case-sensitive equals, unlike the other chip checks here, so "hi3751v810" gives
        // false.
        return chipName.equals("Hi3751V810") || chipName.equals("Hi3751V811");
    }

    /**
     * Check that if it is Hi3751V350 or Hi3751V560 series chip.
     * CNcomment:是否是Hi3751V350或Hi3751V560系列芯片.
     *
     * @return true: it is Hi3751V350 or Hi3751V560 series chip; false: neither of them
     */
    public static boolean isETSITS102006V141() {
        // unspecified, default is false
        if (chipName == null) {
            return false;
        }
        return (chipName.equalsIgnoreCase(HI3751V350SERIESCHIPNAME)
                || chipName.equalsIgnoreCase(HI3751V560SERIESCHIPNAME));
    }

    /**
     * Which of these panels gets assigned depends on the branch createControl takes; a panel not
     * built in the current branch keeps whatever the previous build left in it.
     */
    private HiLoaderComposite hisiComposite;
    private SsuHiLoaderComposite ssuComposite;
    private SsuaHiLoaderComposite ssuaComposite;
    private StackLayout stackLayout;
    private Composite stackComposite;
    private FormToolkit toolkit;
    private ScrolledForm form;
    private Button oad;
    private ScrolledComposite scrolledComposite;

    private Composite parent;

    private IDeviceManager deviceManager;
    private ServiceReference<?> sreference;

    /**
     * Compared against the screen height. On taller screens, tablieHeight is added to the base
     * minimum height of 615.
     */
    private int minHeight = 768;
    private int tablieHeight = 200;

    public void createPartControl(Composite parent) {
        // On each resize the parent is updated and laid out again, so the scrolled content follows
        // the new size.
        parent.addControlListener(new ControlListener() {

            public void controlResized(final ControlEvent e) {
                parent.update();
                parent.layout();
            }

            public void controlMoved(ControlEvent e) {

            }
        });
        // Stored before createControl because createControl builds into this field.
        this.parent = parent;
        createControl();
    }

    /**
     * Rebuilds the UI for a new chip. It returns early if the view was never created or is already
     * disposed. Disposing the scrolled composite also disposes the form inside it. The toolkit is
     * disposed because createViewContainer makes a new one on each build, and the final layout
     * sizes the fresh controls.
     */
    public void deviceChanged() {
        if (parent == null || parent.isDisposed()) {
            return;
        }
        if (scrolledComposite != null && !scrolledComposite.isDisposed()) {
            scrolledComposite.dispose();
        }
        toolkit.dispose();
        createControl();
        parent.layout();
    }

    private void createControl() {
        scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        scrolledComposite.setBackground(SsuConstants.white);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // With a fixed minimum width, a view narrower than that gets a horizontal scrollbar
        // instead of squeezing the content.
        scrolledComposite.setMinWidth(1339);

        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int screenHeight = screenSize.height;
        // Example: a 1080-pixel screen is taller than 768, so the minimum height is 615 + 200 =
        // 815; a 768-pixel screen gets 615.
        if (screenHeight <= minHeight) {
            scrolledComposite.setMinHeight(615);
        } else {
            scrolledComposite.setMinHeight(615 + tablieHeight);
        }

        // prublic
        Composite prublicComposite = new Composite(scrolledComposite, SWT.NONE);
        prublicComposite.setBackground(SsuConstants.white);
        FillLayout layout = new FillLayout();
        // FillLayout makes the single form child fill the scrolled content area.
        prublicComposite.setLayout(layout);

        scrolledComposite.setContent(prublicComposite);
        Composite comp = createViewContainer(prublicComposite);

        // Create Select Infomation part.
        Group selectProcolArea = ControlFactory.createGroup(comp, Messages.SelectProtocolDialog_SelectInformation,
                2);

        this.stackComposite = ControlFactory.createStackComposite(comp, GridData.FILL_BOTH);
        // The cast relies on ControlFactory giving the stack composite a StackLayout; any other
        // layout throws ClassCastException here.
        this.stackLayout = (StackLayout) this.stackComposite.getLayout();
        // hisi call back;
        SelectionAdapter hisiAdpater = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                GlobleControler.intance.setProtocol(GlobleControler.Protocol.HISI);
                stackLayout.topControl =  hisiComposite;
                HiLoaderView.this.stackComposite.layout();
            }
        };

        // ssu call back
        SelectionAdapter ssuAdpater = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSU);
                stackLayout.topControl =  ssuComposite;
                HiLoaderView.this.stackComposite.layout();
            }
        };

        boolean isV620 = false;

        boolean isV551 = false;

        // With a null name both flags stay false, so the default branch runs.
        if (chipName != null) {
            isV620 = chipName.equalsIgnoreCase("Hi3751V600") || chipName.equalsIgnoreCase("Hi3751V620");

            // Covers the V810/V811 and V350/V560 names that the static checks also test, but here
            // case is ignored.
            isV551 = chipName.equalsIgnoreCase("Hi3751V551") || chipName.equalsIgnoreCase("Hi3751V553")
                    || chipName.equalsIgnoreCase("Hi3751V810")
                    || chipName.equalsIgnoreCase("Hi3751V811")
                    || chipName.equalsIgnoreCase("Hi3751V350 Hi3751V351")
                    || chipName.equalsIgnoreCase("Hi3751V560");
        }
        // This branch offers only OAD. It is preselected with SSUA as the protocol, only the SSUA
        // panel is built, and SUPPORTTS is marked "NO".
        if (isV620) {
            // isSupportOad = true and isSupportHisi = false;
            SelectionAdapter ssuaAdpater = new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSUA);
                    stackLayout.topControl = ssuaComposite;
                    HiLoaderView.this.stackComposite.layout();

                }
            };
            oad = ControlFactory.createRadioButton(selectProcolArea, "OAD", "OAD", ssuaAdpater);
            oad.setSelection(true);
            GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSUA);
            ssuaComposite = new SsuaHiLoaderComposite(this.stackComposite, SWT.NONE);
            // Stored as widget data under the key SUPPORTTS; only the default branch sets "YES".
            this.stackComposite.setData("SUPPORTTS", "NO");
        } else if (isV551) {
            // isSupportHisi = true;
            Button hisi = ControlFactory.createRadioButton(selectProcolArea, "HISI", "HISI", hisiAdpater);
            hisi.setSelection(true);
            GlobleControler.intance.setProtocol(GlobleControler.Protocol.HISI);
            hisiComposite = new HiLoaderComposite(this.stackComposite, SWT.NONE);
            this.stackComposite.setData("SUPPORTTS", "NO");

            // ssua call back;
            SelectionAdapter ssuaAdpater = new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSUA);
                    stackLayout.topControl = ssuaComposite;
                    HiLoaderView.this.stackComposite.layout();

                }
            };
            oad = ControlFactory.createRadioButton(selectProcolArea, "OAD", "OAD", ssuaAdpater);
            ssuaComposite = new SsuaHiLoaderComposite(this.stackComposite, SWT.NONE);

        } else {

            // The initial choice follows GlobleControler.isHisi(): true selects HISI, and false
            // selects SSU, because !result is then true.
            Button hisi = ControlFactory.createRadioButton(selectProcolArea, "HISI", "HISI", hisiAdpater);
            Button ssu = ControlFactory.createRadioButton(selectProcolArea, "SSU", "SSU", ssuAdpater);
            boolean result = GlobleControler.intance.isHisi();
            if (result) {
                hisi.setSelection(result);
                GlobleControler.intance.setProtocol(GlobleControler.Protocol.HISI);
            } else {
                ssu.setSelection(!result);
                GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSU);
            }
            this.stackComposite.setData("SUPPORTTS", "YES");
            hisiComposite = new HiLoaderComposite(this.stackComposite, SWT.NONE);
            ssuComposite = new SsuHiLoaderComposite(this.stackComposite, SWT.NONE);
        }

        // Every branch above has just set the protocol, so this picks the panel matching the
        // preselected radio button.
        if (GlobleControler.Protocol.HISI.equals(GlobleControler.intance.getProtocol())) {
            stackLayout.topControl = hisiComposite;
        } else if (GlobleControler.Protocol.SSU.equals(GlobleControler.intance.getProtocol())) {
            stackLayout.topControl = ssuComposite;
        } else if (GlobleControler.Protocol.SSUA.equals(GlobleControler.intance.getProtocol())) {
            stackLayout.topControl = ssuaComposite;
        }
        ControlFactory.adaptComposit(comp);
        // Uses the toolkit and form that createViewContainer made for this build.
        toolkit.paintBordersFor(form.getBody());
    }

    /**
     * Creates a new FormToolkit and hands it to ControlFactory before any group or button is made.
     * Controls built later through ControlFactory therefore use this build's toolkit, which is why
     * createControl calls this first. The form's minimum size rules match those of the scrolled
     * composite, and the returned body uses a GridLayout.
     */
    protected Composite createViewContainer(Composite parent) {
        this.toolkit = new FormToolkit(parent.getDisplay());

        this.form = new ScrolledForm(parent, Window.getDefaultOrientation());
        form.setExpandHorizontal(true);
        form.setExpandVertical(true);
        form.setMinWidth(1339);
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int screenHeight = screenSize.height;
        form.setMinHeight(615);
        if (screenHeight <= minHeight) {
            form.setMinHeight(615);
        } else {
            form.setMinHeight(615 + tablieHeight);
        }
        form.setFont(JFaceResources.getHeaderFont());
        form.getBody().setLayout(new GridLayout());
        ControlFactory.setFormToolkit(this.toolkit);
        return form.getBody();
    }

    @Override
    public void dispose() {
        // deviceManager stays null when init found no service, so there is nothing to unregister.
        // Otherwise the listener is removed and the service obtained in init is released.
        if (deviceManager != null) {
            deviceManager.removeDeviceChangedListener(this);
            Activator.getDefault().getBundle().getBundleContext().ungetService(sreference);
        }
        // Disposes the toolkit from the latest build; earlier ones were disposed in deviceChanged.
        this.toolkit.dispose();
        super.dispose();
    }

    @Override
    public void setFocus() {
        // Lays out the parent again rather than moving focus to a child control.
        parent.layout();
    }

    @Override
    public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    @Override
    public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    @Override
    public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    @Override
    public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective,
            IPerspectiveDescriptor newPerspective) {
    }

    @Override
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
    }

    /**
     * The view's own resize callback does nothing; resizing is handled by the anonymous listener
     * added to the parent.
     */
    @Override
    public void controlResized(ControlEvent e) {
    }

    @Override
    public void controlMoved(ControlEvent e) {
    }

    @Override
    public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
    }

    @Override
    public void deviceChanged(Chip chip) {
        // A null chip is ignored, so the old name and flags stay and the UI is not rebuilt. The
        // name and flags are set before deviceChanged so that the rebuild sees the new chip.
        if (chip != null) {
            setChipName(chip.getName());
            setHi3716MV310Series(chip.getName());
            setBasicParameters(chip.getName());
            deviceChanged();
        }
    }

    /**
     * Sets the Hi3798CV200 flag true when the name matches any entry in the list, ignoring case. A
     * name outside the list, or null, sets it false; for example "HI3798MV300" gives true.
     */
    private void setBasicParameters(String chipName) {
        boolean isHi3798cv200Series = false;
        if (chipName == null) {
            GlobleControler.intance.setHi3798CV200(false);
        } else {
            isHi3798cv200Series = chipName.equalsIgnoreCase("Hi3798cv200") || chipName.equalsIgnoreCase("Hi3798MV200")
                    ||
                    chipName.equalsIgnoreCase("Hi3798MV200H") || chipName.equalsIgnoreCase("Hi3796MV200") ||
                    chipName.equalsIgnoreCase("Hi3716MV430") || chipName.equalsIgnoreCase("Hi3716MV430N") ||
                    chipName.equalsIgnoreCase("Hi3796CV300") || chipName.equalsIgnoreCase("Hi3796AV200") ||
                    chipName.equalsIgnoreCase("Hi3716MV450") ||
                    chipName.equalsIgnoreCase("Hi3798MV300") || chipName.equalsIgnoreCase("Hi3798MV300H") || chipName
                    .equalsIgnoreCase("Hi3798MV310") || chipName.equalsIgnoreCase("Hi3798MV300E") || chipName
                    .equalsIgnoreCase("Hi3798MV320") ||
                    chipName.equalsIgnoreCase("Hi3561MV100") ||
                    chipName.equalsIgnoreCase("Hi3716DV110") || chipName.equalsIgnoreCase("Hi3716DV110H");
        }
        if (isHi3798cv200Series) {
            GlobleControler.intance.setHi3798CV200(true);
        } else {
            GlobleControler.intance.setHi3798CV200(false);
        }

    }

    /**
     * Sets the 32-bit flag true only for the listed names, ignoring case; any other name or null
     * sets it false.
     */
    private void setHi3716MV310Series(String chipName) {
        boolean isHi3716MV310Series = false;
        if (chipName == null) {
            GlobleControler.intance.setIs32Bit(false);
        } else {
            isHi3716MV310Series = chipName.equalsIgnoreCase("Hi3716mv310") || chipName.equalsIgnoreCase("Hi3716mv320")
                    ||
                    chipName.equalsIgnoreCase("Hi3716mv330") || chipName.equalsIgnoreCase("Hi3716MV330_CA") ||
                    chipName.equalsIgnoreCase("Hi3110ev500") || chipName.equalsIgnoreCase("Hi3716MV310_CA") ||
                    chipName.equalsIgnoreCase("Hi3110EV500_CA");
        }
        if (isHi3716MV310Series) {
            GlobleControler.intance.setIs32Bit(true);
        } else {
            GlobleControler.intance.setIs32Bit(false);
        }

    }

    /**
     * Runs before createPartControl, so the name and flags set here decide the first build. With
     * no service it returns and deviceManager stays null. With no current device it returns after
     * registering, so a later device change still triggers a rebuild.
     */
    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
        BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
        sreference = bundleContext.getServiceReference(IDeviceManager.class);
        if (sreference == null) {
            return;
        }
        deviceManager = (IDeviceManager) bundleContext.getService(sreference);
        deviceManager.addDeviceChangedListener(this);
        String currentDevice = deviceManager.getCurrentDevice();
        if (currentDevice == null || currentDevice.trim().length() == 0) {
            return;
        }
        Chip chip = deviceManager.findChipByName(currentDevice);
        setChipName(chip.getName());
        // Passes the static field just set, which holds the same value as chip.getName().
        setHi3716MV310Series(chipName);
        setBasicParameters(chipName);
    }

    /**
     * This perspectiveChanged overload, which also takes the part reference, is empty like the
     * others.
     */
    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
            IWorkbenchPartReference partRef, String changeId) {
    }

}
