/*
 * Composer for the licensing window: it shows the current license and lets an authorised user
 * enter a new key or change the hardware id. On compose it adds a LICENSING privilege check,
 * titles the window with the lowercased local host name and fills the labels through showLicense.
 * The Update button, or Enter in the key box, passes the trimmed key to validateLicenseKey, which
 * applies and persists it, then refreshes the labels and closes the window on success. The
 * hardware-id button opens a modal dialog and, if the configured id changed, revalidates the
 * configured install key. Both validation paths return null on success or a message built from the
 * "messages" bundle or the exception text.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.utils.ExpiredDateException;
import com.sl.surveyor.utils.InvalidKeyException;
import com.sl.surveyor.utils.License;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.surveyor.utils.UnlicensedHostException;
import com.sl.surveyor.utils.UnsupportedProductException;

import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class LicenseWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private Label typeL, editionL;
    private Hbox licensedToHB;
    private Label licensedToL;
    private Label serverL;
    private Textbox licenseTB;
    private Label expiresL;
    private Hbox countHB;
    private Label countL;
    private Hbox hardwareIdHB;
    private Label hardwareIdL;
    private Button hardwareIdB;

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);

        // The check is attached before the license is read or shown.
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.LICENSING);

        License l = Licensing.getLicense();

        // getLocalHost can throw UnknownHostException; it propagates out of doAfterCompose, which
        // declares Exception.
        window.setTitle("Licensing for " + InetAddress.getLocalHost().getHostName().toLowerCase());

        showLicense(l);

    }

    /**
     * Copies license fields into the labels; also used to refresh them after a key is applied or
     * revalidated.
     */
    private void showLicense(License l) {

        editionL.setValue(com.sl.surveyor.utils.Licensing.getEditionDisplayName());

        // With a null license only the edition label is set, and every other label keeps its
        // current value.
        if(l != null) {
            String expiresText = "N/A";
            Date expirationDate = l.getExpires();
            if(null != expirationDate) {
                // A null expiry date leaves the text as "N/A"; otherwise it is shown in the
                // default locale's date format.
                expiresText = DateFormat.getDateInstance().format(expirationDate);
            }

            expiresL.setValue(expiresText);

            typeL.setValue(l.getTypeDisplay());
            licensedToL.setValue(l.getInfo());
            // The licensed-to row is shown only when l.isElraTia() is false.
            licensedToHB.setVisible(!l.isElraTia());
            serverL.setValue(l.getHost());
            // A count of -1 hides the count row and leaves its label unset; a count of 25 shows
            // "25".
            if(l.getCount() != -1) {
                countL.setValue("" + l.getCount());
            }

            countHB.setVisible(l.getCount() != -1);

            String hardwareId = App.getConfig().getHardwareId();
            // A null hardware id leaves the label's previous value in place.
            if(null != hardwareId) {
                hardwareIdL.setValue(hardwareId);
            }
        }

    }

    public void onClick$cancelB(Event ev) throws InterruptedException {
        // Closing goes through an onClose event instead of detaching directly, so it behaves like
        // the window's own close action; onClick$updateB calls this with a null event.
        Events.postEvent("onClose", self, null);
    }

    /**
     * Returns null when the key was applied and persisted, otherwise the text to show in an error
     * box.
     */
    private String validateLicenseKey(String key) {

        ResourceBundle msgs = ResourceBundle.getBundle("messages");
        String error = null;

        try {
            Licensing.applyLicenseAndPersist(key, App.getConfig());

            // The success box appears before the labels are refreshed from the newly active
            // license.
            Messagebox.show("License Updated!\n" + "Your license key has been accepted.",
                    App.getConfig().getAppName(), Messagebox.OK, "z-messagebox-icon z-messagebox-information");

            showLicense(Licensing.getLicense());

            ZKUtils.logUserAction("update license");
        } catch(ExpiredDateException e) {
            // Expiry dates in the error text use the MEDIUM date style, not the default style used
            // by showLicense.
            error = msgs.getString("license.expired_on") + " : "
                    + DateFormat.getDateInstance(DateFormat.MEDIUM).format(e.getExpiryDate());
        } catch(UnlicensedHostException e) {
            String detailedMessage = e.getMessage();
            if(null != detailedMessage) {
                error = detailedMessage;
            } else {
                error = msgs.getString("license.invalid_host");
            }
        } catch(InvalidKeyException e) {
            error = e.getMessage();
            // A null or whitespace-only message falls back to the localized invalid-key text.
            if(error == null || error.trim().length() == 0) {
                error = msgs.getString("license.invalid_key");
            }
        } catch(UnsupportedProductException upe) {
            error = msgs.getString("license.unsupported_product");
        } catch(UnlicensedException ule) {
            error = ule.getMessage();
        } catch(IOException ioe) {
            // The key was accepted but could not be persisted
            error = "The license is valid, but it could not be saved. The active license was not changed.";
        }

        return error;
    }


    /**
     * Like validateLicenseKey, but it checks the already configured key without persisting it,
     * without a success box and without logging a user action; no IOException is handled here.
     */
    private String revalidateConfiguredLicenseKey(String key) {

        ResourceBundle msgs = ResourceBundle.getBundle("messages");
        String error = null;

        //
        // revalidate the configured key against the current hardware id
        //
        try {


            Licensing.revalidateConfiguredLicense(key);
            showLicense(Licensing.getLicense());


        } catch(ExpiredDateException e) {
            error = msgs.getString("license.expired_on") + " : "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(e.getExpiryDate());
        } catch(UnlicensedHostException e) {
            error = null != e.getMessage() ? e.getMessage() : msgs.getString("license.invalid_host");
        } catch(InvalidKeyException e) {
            error = e.getMessage();
            if(error == null || error.trim().length() == 0) {
                error = msgs.getString("license.invalid_key");
            }
        } catch(UnsupportedProductException upe) {
            error = msgs.getString("license.unsupported_product");
        } catch(UnlicensedException ule) {
            error = ule.getMessage();
        }
        return error;


    }


    /**
     * Compares the configured hardware id before and after the modal dialog, so it relies on the
     * dialog storing any new id in the config.
     */
    public void onClick$hardwareIdB(Event ev) throws InterruptedException {

        String currentHardwareId = App.getConfig().getHardwareId(); //may be null
        // Null is normalised to "", so a change from null to "" counts as no change and triggers
        // no revalidation.
        if (null == currentHardwareId) {
            currentHardwareId = "";
        }
        Window hardwareIdWindow = (Window) Executions.createComponents("hardware_id.zul", null, null);
        ZKUtils.doModal(hardwareIdWindow);

        String newHardwareId = App.getConfig().getHardwareId();
        if (null == newHardwareId) {
            newHardwareId = "";
        }

        // update only if there's a change

        if(! currentHardwareId.equals( newHardwareId ) ) {
            hardwareIdL.setValue( newHardwareId );
            //
            // presume that we've changed the hardware id
            //    so revalidate the main license
            //
            String configuredKey = App.getConfig().getInstallKey();
            // A missing or blank install key skips revalidation; only the label changes.
            if (null != configuredKey && configuredKey.trim().length() > 0) {
                String errorMsg = revalidateConfiguredLicenseKey(configuredKey);
                if (null != errorMsg) {
                    Messagebox.show(errorMsg, "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                }
            }
        }

    }

    public void onClick$updateB(Event ev) throws InterruptedException {

        // Surrounding whitespace is trimmed before the key is validated; on success the window
        // closes through onClick$cancelB.
        String error = validateLicenseKey(licenseTB.getValue().trim());
        if(error != null) {
            Messagebox.show(error, "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
        }
        else
            onClick$cancelB(null);
    }

    /**
     * Pressing Enter in the key box behaves exactly like clicking Update.
     */
    public void onOK$licenseTB(Event e) throws InterruptedException {
        onClick$updateB(e);
    }
}
