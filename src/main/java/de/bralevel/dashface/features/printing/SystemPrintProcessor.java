/*
 * Prints the rendered PDF through Android's print framework: the base class hands over the PDF
 * stream, and print() wraps it with the file name and page count in a print document adapter and
 * starts a job.
 */
package de.bralevel.dashface.features.printing;

import android.content.Context;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

import java.io.ByteArrayInputStream;

public class SystemPrintProcessor extends PrintProcessor {

    private ByteArrayInputStream mDocumentInputStream;
    
    public SystemPrintProcessor(Context context) {
        super(context);
    }

    @Override
    protected void createPrintDocumentFromPdf(ByteArrayInputStream input) {
        mDocumentInputStream = input;
    }

    @Override
    public boolean print() {
        // Stays false until createDocument has passed a PDF stream in, for example when the first
        // rendering hit a JSON error.
        if (mDocumentInputStream == null) {
            return false;
        }

        PrintManager printManager = (PrintManager) DashfaceApplication.getInstance().getRootActivity().getSystemService(Context.PRINT_SERVICE);

        String jobName = DashfaceApplication.getInstance().getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = new dashfacePrintDocumentAdapter(mDocumentInputStream, mFileName, mPageCount);

        try {
            printManager.print(jobName, printAdapter, null);
        } catch (Exception e) {
             // Any exception from starting the job is reported as false instead of being thrown to
             // the caller.
             e.printStackTrace();
             return false;
        }
        return true;
    }

}
