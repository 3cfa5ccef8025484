/*
 * Drives the app from launch under Robolectric through AppHost: each test launches, steps the main
 * looper for some milliseconds and checks the activity on top, its intent extras, its views and
 * the dialogs shown. Phone state is prepared before launch, through AppHost.setUpApp, the saved
 * mesh or the Bluetooth shadow, because the welcome page chooses where to go only when its wait
 * ends. The helpers chain screens: toGuidePage4 swipes twice from guide page 1, and
 * toSelectBuildType builds on it by checking "don't show" and pressing page 4's button.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;

/**
 * The app's start: the welcome page's choice between the guide and the light list, the guide's
 * pages, and a new mesh set up through select-build-type and password setting.
 */
public class StartTest extends AppTest {

    /** Past the welcome page's 2-second wait. */
    private static final int WELCOME_WAIT = 3000;

    @Test
    public void startOnEmptyDatabaseOpensGuidePage1() {
        // Nothing is set up, so the database is empty and the welcome page finds no mesh; it
        // routes to the guide.
        AppHost.launch();
        Activity page = AppHost.run(WELCOME_WAIT);

        assertEquals(BltcGuidePage1.class, page.getClass());
        // Each default passed is the opposite of the expected value, so an extra that is missing
        // fails the assertion instead of passing by default.
        assertTrue(page.getIntent().getBooleanExtra(BltcGuidePage4.IS_SHOW_CHECKBOX, false));
        assertFalse(page.getIntent().getBooleanExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, true));
    }

    @Test
    public void startWithBluetoothOffAsksToTurnItOn() {
        Context app = RuntimeEnvironment.getApplication();
        // The adapter shadow is switched off before launch, so when the wait ends the welcome page
        // stays on top with its enable-Bluetooth dialog.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);

        AppHost.launch();
        Activity page = AppHost.run(WELCOME_WAIT);

        assertEquals(BltcWelcomeActivity.class, page.getClass());
        assertTrue(AppHost.dialog().isShowing());
        assertTrue(AppHost.dialogTexts().contains(page.getString(R.string.enable_bluetooth_title)));
    }

    @Test
    public void startWithLegalMeshAndGuideOffOpensLightList() {
        // One CCT light at mesh address 1 with a legal saved mesh; the list's load of the
        // BltcLights singleton is checked by looking the light up by address 1.
        AppHost.setUpApp(AppHost.light(BltcLight.LightType.CCT, 1));

        AppHost.launch();
        Activity page = AppHost.run(WELCOME_WAIT);

        assertEquals(BltcGridLightListActivity.class, page.getClass());
        assertNotNull(BltcLights.getInstance().getByMeshAddress(1));
    }

    @Test
    public void startWithShortMeshNameOpensGuide() {
        // A name and password as the welcome page's own random mesh can give them: "Smart_42".
        AppHost.setUpApp();
        Mesh mesh = AppHost.savedMesh();
        mesh.name = "Smart_42";
        mesh.password = "42";
        // AppHost.saved waits for the database callback, so the changed mesh is stored before
        // launch reads it.
        AppHost.saved(done -> DatabaseController.getInstance().saveMesh(mesh, done::run));

        AppHost.launch();
        Activity page = AppHost.run(WELCOME_WAIT);

        assertEquals(BltcGuidePage1.class, page.getClass());
        assertFalse(page.getIntent().getBooleanExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, true));
    }

    @Test
    public void swipeLeftGoesThroughGuidePages() {
        AppHost.launch();
        AppHost.run(WELCOME_WAIT);

        // A move shorter than a swipe stays on the page.
        swipe(AppHost.top(), -20);
        // A negative dx moves the finger left; a 20-pixel move leaves page 1 in place, while the
        // 300-pixel moves below turn the page.
        assertEquals(BltcGuidePage1.class, AppHost.top().getClass());

        swipe(AppHost.top(), -300);
        // One long left swipe from page 1 lands on page 3 here, and a second one on page 4.
        assertEquals(BltcGuidePage3.class, AppHost.top().getClass());
        swipe(AppHost.top(), -300);
        Activity page4 = AppHost.top();
        assertEquals(BltcGuidePage4.class, page4.getClass());
        // The welcome page's extras come through both pages.
        assertFalse(page4.getIntent().getBooleanExtra(BltcGuidePage4.IS_MESH_SETTING_LEGAL, true));
        // The box shows because IS_SHOW_CHECKBOX arrived as true.
        assertEquals(View.VISIBLE, page4.findViewById(R.id.check_do_not_show_guide).getVisibility());
    }

    @Test
    public void guideButtonWithDoNotShowSavesFlagAndOpensSelectBuildType() {
        Activity select = toSelectBuildType();

        // Checking the box stored false for the show-guide flag, read back through MiscSetting
        // with the new screen as context.
        assertFalse(MiscSetting.loadIsShowGuidePage(select));
        assertEquals(BltcSelectBuildTypeActivity.class, select.getClass());
        // The views the first commit's select-build-type code looks up, the import option shown.
        int[] ids = {R.id.check_create_new_mesh, R.id.check_exist_mesh, R.id.check_import_mesh,
                R.id.button_confirm, R.id.text_import_mesh, R.id.layout_divider_4};
        for (int id : ids) {
            assertEquals(View.VISIBLE, select.findViewById(id).getVisibility());
        }
    }

    @Test
    public void newMeshIsSavedAndPassesWelcomeCheck() {
        Activity select = toSelectBuildType();
        select.findViewById(R.id.check_create_new_mesh).performClick();
        select.findViewById(R.id.button_confirm).performClick();
        // With "create new mesh" checked, the confirm opens the password screen within 100 ms.
        Activity setting = AppHost.run(100);
        assertEquals(BltcPasswordSettingActivity.class, setting.getClass());

        // Three of the four characters: refused.
        typePassword(setting, "567");
        setting.findViewById(R.id.button_confirm).performClick();
        // run returns the top activity; the same password screen after 500 ms means the short
        // password was refused.
        assertEquals(setting, AppHost.run(500));
        assertTrue(AppHost.dialogTexts().contains(setting.getString(R.string.password_incomplete_message)));

        typePassword(setting, "5678");
        setting.findViewById(R.id.button_confirm).performClick();
        // runUntilTop keeps stepping until the list is on top, since saving the mesh and switching
        // screens take a varying time.
        assertEquals(BltcGridLightListActivity.class, AppHost.runUntilTop(BltcGridLightListActivity.class).getClass());
        Mesh mesh = AppHost.savedMesh();
        // The name is "Smart_" followed by the four typed digits.
        assertEquals("Smart_5678", mesh.name);
        assertEquals("5678", mesh.password);

        // A new start of the app accepts the saved mesh.
        AppHost.endProcess();
        AppHost.phoneOn();
        AppHost.launch();
        assertEquals(BltcGridLightListActivity.class, AppHost.run(WELCOME_WAIT).getClass());
    }

    /** From the launcher through the guide's swipes to page 4 on an empty phone. */
    private static Activity toGuidePage4() {
        AppHost.launch();
        AppHost.run(WELCOME_WAIT);
        swipe(AppHost.top(), -300);
        swipe(AppHost.top(), -300);
        Activity page4 = AppHost.top();
        assertEquals(BltcGuidePage4.class, page4.getClass());
        return page4;
    }

    /** Guide page 4's button with "don't show" checked. */
    private static Activity toSelectBuildType() {
        Activity page4 = toGuidePage4();
        ((CheckBox) page4.findViewById(R.id.check_do_not_show_guide)).setChecked(true);
        page4.findViewById(R.id.button_text).performClick();
        // The 100 ms run returns the select-build-type screen the button opened.
        return AppHost.run(100);
    }

    /** A finger moved by dx pixels across the view the guide page listens on. */
    private static void swipe(Activity page, float dx) {
        // The touch goes to layout_guide_content, the view whose gestures turn the pages.
        AppHost.swipe(page.findViewById(R.id.layout_guide_content), 160, 200, dx);
    }

    private static void typePassword(Activity setting, String password) {
        // Fills the four one-character fields in order and empties those past the password's
        // length: "567" leaves "5", "6", "7" and "".
        int[] ids = {R.id.editPassword0, R.id.editPassword1, R.id.editPassword2, R.id.editPassword3};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) setting.findViewById(ids[i])).setText(i < password.length() ? password.substring(i, i + 1) : "");
        }
    }

    @Test
    public void leavingTheWelcomePageEarlyOpensNoScreen() {
        AppHost.launch();
        // Back is pressed 500 ms in, well before the welcome page's 2-second wait ends.
        AppHost.run(500);
        AppHost.back();
        AppHost.run(WELCOME_WAIT);
        // Once the wait would have ended, no activity has been started, so the welcome page's
        // delayed choice of screen is dropped after it closes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
