package de.bralevel.dashface.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.Settings;

/** CoreModel.searchOnline: whether a view searches the server or the offline data. */
@RunWith(RobolectricTestRunner.class)
public class SearchOnlineTest {

    @Test
    public void offlineModeTemplateAndReachability() {
        CoreModel core = DashfaceApplication.getInstance().getCoreModel();
        core.updateDataTemplates(List.of(
                new DataTemplateModel(Map.of("Id", "customer", "IsOfflineObject", true, "FieldList", List.of())),
                new DataTemplateModel(Map.of("Id", "appointment", "IsOfflineObject", false, "FieldList", List.of()))));
        Settings settings = DashfaceApplication.getInstance().getSettings();

        // manual mode follows the reachability of the service, for every type
        settings.setOfflineMode(Settings.OfflineMode.MANUALLY);
        assertTrue(core.searchOnline("customer"));
        assertTrue(core.searchOnline(List.of("customer", "appointment")));

        // automatic mode: offline types search offline, the others online; a list with one offline type is offline
        settings.setOfflineMode(Settings.OfflineMode.AUTOMATIC);
        assertFalse(core.searchOnline("customer"));
        assertTrue(core.searchOnline("appointment"));
        assertFalse(core.searchOnline(List.of("appointment", "customer")));
        assertTrue(core.searchOnline(List.of("appointment")));
        // an unknown type falls back to the mode: automatic means offline
        assertFalse(core.searchOnline("unknown"));

        // an unreachable service (no service set here, the ping fails) makes manual mode search offline
        settings.setOfflineMode(Settings.OfflineMode.MANUALLY);
        assertFalse(core.testServiceReachable(true));
        assertFalse(core.searchOnline("appointment"));
        assertFalse(core.searchOnline("unknown"));
        // and so does the cache mode, even for an online type in automatic mode
        settings.setOfflineMode(Settings.OfflineMode.AUTOMATIC);
        core.setUseCache(true);
        assertFalse(core.searchOnline("appointment"));
    }
}
