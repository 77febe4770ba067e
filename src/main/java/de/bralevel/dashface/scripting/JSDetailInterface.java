package de.bralevel.dashface.scripting;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.printing.PrintProcessor;
import de.bralevel.dashface.helper.Base64;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript interface class from interface to java.
 */
class JSDetailInterface extends JSBaseInterface {
	/**
	 * Constructor of the javascript interface.
	 * 
	 * @param context
	 *            The app context
	 * @param delegate
	 *            The java delegate for callbacks to javascript
	 * @param container
	 *            The container object containing additional information for the
	 *            callback
	 */
	public JSDetailInterface(Context context,
			IScriptingCallbackListener delegate, ScriptingContainer container) {
		super(context, delegate, container);
	}

	/**
	 * Notify after a save has finished
	 */
	@JavascriptInterface
	public void onSaveFinishedScriptingCompleted(final boolean needsReload) {
		// Posted to the UI thread without a null check; a null listener raises an exception that
		// is caught and printed.
		DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
			try {
				mDetailViewListener.onSaveFinishedScriptingCompleted(needsReload);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Enables or disables the create button of a sublist.
	 * 
	 * @param metaViewId
	 *            The sublist id
	 * @param canCreate
	 *            True if script allows create
	 */
	@JavascriptInterface
	public void setCanCreateObject(final String metaViewId,
			final boolean canCreate) {
		// No null check; a null listener is caught and printed like other exceptions.
		DashfaceApplication.getInstance().getRootActivity().runOnUiThread(() -> {
            try {
                mDetailViewListener.setCanCreateObject(metaViewId, canCreate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
	}

	/**
	 * Select the row of the detailview.
	 * 
	 * @param key
	 *            The secondary key of the row
	 */
	@JavascriptInterface
	public void selectRow(final String key) {
		DashfaceApplication.getInstance().getRootActivity()
				.runOnUiThread(() -> {
                    // Skipped when no listener is set; listener exceptions are not caught.
                    if (mDetailViewListener != null) {
                        mDetailViewListener.selectRow(key);
                    }
                });
	}

	/**
	 * Select a row in a sublist
	 * 
	 * @param metaViewId
	 *            The sublist id
	 * @param key
	 *            The secondary key of the row
	 */
	@JavascriptInterface
	public void selectSublistRow(final String metaViewId, final String key) {
		DashfaceApplication.getInstance().getRootActivity()
				.runOnUiThread(() -> {
                    if (mDetailViewListener != null) {
                        mDetailViewListener.selectSublistRow(metaViewId, key);
                    }
                });
	}

	/**
	 * Does nothing.
	 */
	@JavascriptInterface
	public void Document_createFromBase64(String base64data, String fileName,
			boolean open, boolean createSilent) {
	}

	/**
	 * Creates a new document and optionally saves the content to a base 64
	 * encoded field.
	 * 
	 * @param json
	 *            JSON content, nothing is done if it cannot be parsed
	 * @param fileType
	 *            The file type
	 * @param fileName
	 *            Filename
	 * @param fieldName
	 *            Optional - field where the content will be saved, can be null
	 * @param open
	 *            Prints the document if a filename is given
	 * @param createSilent
	 *            Unused
	 */
	@JavascriptInterface
	public void Document_create(String json, String fileType, String fileName,
			String fieldName, boolean open, boolean createSilent) {
		// Nothing happens unless the meta view has a non-empty print template.
		String moustacheFile = mScriptingContainer.mMetaView.getPrintTemplate();
		if (moustacheFile != null && !moustacheFile.equals("")) {
			// only continue for valid JSON content
			try {
				// Parsed only to check validity; invalid JSON returns silently and the parsed
				// object is not used.
				new JSONObject(json);
			} catch (JSONException e) {
				return;
			}

			PrintProcessor processor = PrintProcessor.getNew(mContext);
			processor.createDocument(moustacheFile, json, fileName);

			// Prints only when a file name is given and open is true.
			if (!TextUtils.isEmpty(fileName) && open) {
				processor.print();
			}

			// With a field name, the processor's output is stored Base64-encoded both through the
			// container and through setFieldValue.
			if (!TextUtils.isEmpty(fieldName)) {
				// Content is read and encoded before any update; any exception ends this step and
				// is printed.
				try {
					byte[] content = ByteStreams.toByteArray(processor
							.getFileTypeInputStream());
					String encoded = Base64.encodeBytes(content);
					mScriptingContainer.onFieldChanged("", fieldName,
							encoded);
					this.setFieldValue(fieldName, encoded,
							false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only checks whether the meta object contains the field.
	 * 
	 * @param fieldName
	 * @param fileName
	 * @param open
	 * @param createSilent
	 */
	@JavascriptInterface
	public void Document_createFromMetafield(String fieldName, String fileName,
			boolean open, boolean createSilent) {
		mScriptingContainer.mMetaObject.getFields().containsKey(fieldName);
	}

	@JavascriptInterface
	public void setCanPrint(final boolean canPrint) {
		// Posted to the UI thread and skipped when no listener is set.
		DashfaceApplication.getInstance().getRootActivity()
				.runOnUiThread(() -> {
                    if (mDetailViewListener != null) {
                        mDetailViewListener.setCanPrint(canPrint);
                    }
                });
	}

	@JavascriptInterface
	public void setDependingFields(final String fieldName,
			String dependingFields) {
		try {
			// Parsed on the calling thread before posting; dependingFields must be a JSON string
			// array such as ["a","b"], and a parse failure only prints the stack trace.
			final List<String> fields = new ObjectMapper().readValue(
					dependingFields, new TypeReference<List<String>>() {
					});
			DashfaceApplication.getInstance().getRootActivity()
					.runOnUiThread(() -> {
                        if (mDetailViewListener != null) {
                            mDetailViewListener.setDependingFields(fieldName,
                                    fields);
                        }
                    });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
