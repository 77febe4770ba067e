/*
 * Exercises one test's save-and-delete round against a logged-in session. Two helpers each build a
 * MetaObjectModel from the type's data template and plain field values, hand it to the matching
 * service, and read back what the service reports through its completion callback. The test
 * toggles CoreModel's cache flag, which is shared state, so the offline save and the delete run in
 * cache mode, and it switches the flag off at the end.
 */
package de.bralevel.dashface;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bralevel.dashface.features.delete.DeleteService;
import de.bralevel.dashface.features.save.SaveService;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SaveResult;

/** The branches saving and deleting rest on: online with the reload the server asks for, the server's refusal, offline. */
@RunWith(RobolectricTestRunner.class)
public class SaveDeleteTest {

    /**
     * Set by the test before any helper runs, because both services are constructed with it.
     */
    private RootViewActivity root;

    /** The object the last save was given. */
    private MetaObjectModel saved;

    private SaveResult save(String type, boolean isNew, Map<String, String> fields) {
        DataTemplateModel template = CoreModel.getInstance().getDataTemplatesByKey().get(type);
        // Kept so the test can read fields that the save wrote back into this object, such as the
        // server's Modified stamp.
        MetaObjectModel object = saved = new MetaObjectModel(new HashMap<>(fields));
        object.setIsNew(isNew);
        object.setMetaObjectId(type);
        // The key comes from the field named by the template's key field. An unknown type yields a
        // null template and fails here.
        object.setPrimaryKey(fields.get(template.getKeyField().getName()));
        // A one-element array lets the callback lambda hand its result back out.
        SaveResult[] result = new SaveResult[1];
        SaveService service = new SaveService(root, template, object, "", new HashMap<>(fields));
        service.setSaveCompletedCallback(r -> result[0] = r);
        // The result is read straight after this call, so it stays null if the callback has not
        // fired yet.
        service.saveSync();
        return result[0];
    }

    private boolean delete(String type, String key) throws Exception {
        DataTemplateModel template = CoreModel.getInstance().getDataTemplatesByKey().get(type);
        MetaObjectModel object = new MetaObjectModel(new HashMap<>(Map.of(template.getKeyField().getName(), key)));
        object.setMetaObjectId(type);
        object.setPrimaryKey(key);
        Boolean[] deleted = new Boolean[1];
        DeleteService service = new DeleteService(root, template, object, "");
        service.setDeleteCompletedCallback(d -> deleted[0] = d);
        service.delete();
        // This polls at most 60 times, in steps of settle(100). If no answer arrives, unboxing a
        // null in the return throws a NullPointerException.
        for (int i = 0; i < 60 && deleted[0] == null; i++) AppDriver.settle(100);
        return deleted[0];
    }

    @Test
    public void saveAndDeleteBranches() throws Exception {
        root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // A random key makes the first save create a fresh record on every run.
        String key = UUID.randomUUID().toString();
        // online, new: the app reloads what the server changed (its stamp) into the saved object
        SaveResult r = save("customer", true, Map.of("CustomerId", key, "Name", "Zeta AG"));
        assertTrue(r.getMessage(), r.getSucceed());
        assertTrue(String.valueOf(saved.getFields()), saved.getFields().getOrDefault("Modified", "").length() > 0);
        // the server refuses: its message comes back
        r = save("customer", false, Map.of("CustomerId", "no-such-key", "Name", "Ghost"));
        assertFalse(r.getSucceed());
        assertEquals("The record no longer exists", r.getMessage());
        // offline (the user's cache mode): stored for the next sync, under the object's key
        CoreModel.getInstance().setUseCache(true);
        r = save("customer", false, Map.of("CustomerId", key, "Name", "Zeta AG", "City", "Lübeck"));
        assertTrue(r.getSucceed());
        assertEquals(key, r.getEntityId());
        assertTrue(delete("customer", key));
        CoreModel.getInstance().setUseCache(false);
    }
}
