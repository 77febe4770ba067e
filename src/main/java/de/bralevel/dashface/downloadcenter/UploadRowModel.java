/*
 * Pairs one object with its data template and builds the two strings an upload row shows.
 * loadTexts fills both strings, so the getters return null until it has been called with both
 * models set.
 */
package de.bralevel.dashface.downloadcenter;

import android.content.Context;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UploadRowModel {

	public MetaObjectModel getObjectModel() {
		return this.objectModel;
	}

	public void setObjectModel(MetaObjectModel objectModel) {
		this.objectModel = objectModel;
	}

	public DataTemplateModel getTemplateModel() {
		return this.templateModel;
	}

	public void setTemplateModel(DataTemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	private MetaObjectModel objectModel;
	private DataTemplateModel templateModel;

	private String uploadRowText;

	public String getUploadRowText() {
		return this.uploadRowText;
	}

	private String uploadRowDetailText;

	public String getUploadRowDetailText() {
		return this.uploadRowDetailText;
	}

	/**
	 * Builds "TemplateName: Field: value; " for each display field. For a template "Order" with
	 * one field "No" whose search string is "7", this gives "Order: No: 7; " before replacement.
	 * The text is returned only when there is no upload error for the object. The method returns
	 * "" when either model is null (leaving both texts unchanged) or when the object's primary key
	 * has an error entry.
	 */
	public String loadTexts(Context context, Map<String, String> uploadErrorList, Map<String, String> updatedFields) {
		if (this.objectModel != null && this.templateModel != null) {
			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append(this.templateModel.getName());
			stringBuilder.append(": ");

			List<DataTemplateFieldModel> fields = this.templateModel.getDisplayFields();
			// One MetaViewModel is made here and reused for every field of the loop.
			MetaViewModel metaViewModel = new MetaViewModel(null);

			for (DataTemplateFieldModel field : fields) {
				stringBuilder.append(String.format(Locale.getDefault(), "%s: %s; ", field.getName(),
						field.getSearchString()));

				// The whole builder is passed, not only the segment just appended.
				metaViewModel.replaceString(stringBuilder, field.getName(), updatedFields, field, false);
			}

			this.uploadRowText = stringBuilder.toString();

			// containsKey is used, so a key whose value is null still counts as an error and sets
			// the detail text to null.
			if (uploadErrorList != null && uploadErrorList.containsKey(this.objectModel.getPrimaryKey())) {
				this.uploadRowDetailText = uploadErrorList.get(this.objectModel.getPrimaryKey());
				return "";
			} else {
				// Precedence is new, then deleted, then modified. If none of these flags is set,
				// the detail text keeps any value from an earlier call.
				if (this.objectModel.getIsNew()) {
					this.uploadRowDetailText = context.getString(R.string.newString);
				} else if (this.objectModel.getIsDeleted()) {
					this.uploadRowDetailText = context.getString(R.string.deleted);
				} else if (this.objectModel.getHasChanged()) {
					this.uploadRowDetailText = context.getString(R.string.modified);
				}

				return stringBuilder.toString();
			}
		} else {
			return "";
		}
	}
}
