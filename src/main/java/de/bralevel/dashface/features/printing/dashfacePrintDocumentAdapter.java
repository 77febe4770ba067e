/*
 * Feeds a PDF held in memory to the print framework: onLayout reports the name and page count
 * given at construction, and onWrite copies the whole byte stream into the destination file
 * descriptor. The same stream object is reused across writes, so each write rewinds it before and
 * after copying.
 */
package de.bralevel.dashface.features.printing;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class dashfacePrintDocumentAdapter extends PrintDocumentAdapter {

    private final ByteArrayInputStream mDocument;
    private final String mFileName;
    private final int mPageCount;

    public dashfacePrintDocumentAdapter(ByteArrayInputStream document, String fileName, int pageCount) {
        this.mDocument = document;
        this.mFileName = fileName;
        this.mPageCount = pageCount;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        // Stops early when the framework cancels, without building any document info.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The page count comes from rendering, not from the new attributes, so any layout change
        // still reports the same count.
        PrintDocumentInfo info = (new PrintDocumentInfo.Builder(mFileName)).setContentType(PrintDocumentInfo.CONTENT_TYPE_UNKNOWN).setPageCount(mPageCount).build();

        // Content layout reflow is complete
        callback.onLayoutFinished(info, true);
    }

	@Override
	public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream in;
        ByteArrayInputStream inNew = null;
		OutputStream out = null;
		
		try {
            //Rewind the shared document stream before copying it
            inNew = mDocument;
            inNew.reset();
			in = inNew;
			out = new FileOutputStream(destination.getFileDescriptor());
			
			byte[] buf = new byte[1024];
			int bytesRead;
			
			// read returns -1 at the end of the array, which ends the loop; each pass copies up to
			// 1024 bytes.
			while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
			}

            // Resetting again leaves the stream at its start for a later write; closing a
            // ByteArrayInputStream has no effect, so the finally block does not undo that.
            inNew.reset();
			// Always reports all pages, whatever pageRanges asked for. Only reached when the copy
			// completes; an exception reports a failed write instead.
			callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
			
		} catch (FileNotFoundException ee){
			ee.printStackTrace();
			callback.onWriteFailed(ee.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			callback.onWriteFailed(e.getMessage());
		} finally {
			try {
		        inNew.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
