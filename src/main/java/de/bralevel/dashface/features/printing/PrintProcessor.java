/*
 * Base for print back ends: getNew picks an implementation from the stored printer setting,
 * createDocument renders a template plus JSON into a PDF, and the subclass's print() sends it out.
 * createDocument must run before print(), since it fills the file name, page count and PDF stream
 * that the subclass reads. A non-cancelable progress dialog is shown on the root activity's UI
 * thread while rendering runs on the caller's thread.
 */
package de.bralevel.dashface.features.printing;

import android.app.ProgressDialog;
import android.content.Context;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONException;

public abstract class PrintProcessor {

    private InputStream mFileTypeInputStream;
    private ProgressDialog mDialog;

    final Context mContext;
    String mFileName;
    int mPageCount;

    abstract protected void createPrintDocumentFromPdf(ByteArrayInputStream input);
    public abstract boolean print();

    public static PrintProcessor getNew(Context context) {
        PrintSettings.Printer printerSetting = DashfaceApplication.getInstance().getPrintSettings().getPrinter();
        // Every Printer value yields a SystemPrintProcessor, STARMICRONICS included through the
        // default branch.
        switch (printerSetting) {
            case SYSTEM:
                return new SystemPrintProcessor(context);
            default:
                return new SystemPrintProcessor(context);
        }
    }

    PrintProcessor(Context context) {
        this.mContext = context;
    }

    public InputStream getFileTypeInputStream() {
        return mFileTypeInputStream;
    }

    /**
     * Renders the print template with the JSON content into a PDF, which print() and
     * getFileTypeInputStream() then hand on.
     */
    public void createDocument(String template, String json, String fileName) {
        showWaitDialog();
        try {
            TemplateRenderer document = new TemplateRenderer(template, json);
            mFileName = fileName;
            mPageCount = document.pageCount;
            // Two separate streams over the same byte array, so reading the one from
            // getFileTypeInputStream does not move the position of the one the subclass prints
            // from.
            mFileTypeInputStream = new ByteArrayInputStream(document.pdf);
            createPrintDocumentFromPdf(new ByteArrayInputStream(document.pdf));
        } catch (JSONException e) {
            // On a JSON error the fields keep their earlier values, no print document is passed
            // on, and the dialog is still closed below.
            System.out.println(e.getMessage());
        }
        closeWaitDialog();
    }

    private void showWaitDialog() {
        try {
            DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog = new ProgressDialog(DashfaceApplication.getInstance().getRootActivity());
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setCancelable(false);
                    mDialog.setMessage(mContext.getText(R.string.printing_document));
                    mDialog.setIndeterminate(true);
                    mDialog.show();
                }
            });
        } catch (Exception e1) {
            System.out.println(e1.getMessage());
        }
    }

    private void closeWaitDialog() {
        DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a close when no dialog was ever created, such as when
                // showWaitDialog failed.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }
}
