/*
 * Notified with the meta object that has changed.
 */
package de.bralevel.dashface.interfaces;

import de.bralevel.dashface.models.MetaObjectModel;

public interface IMetaObjectChangeHandler {
    void objectHasChanged(MetaObjectModel metaObject);
}
