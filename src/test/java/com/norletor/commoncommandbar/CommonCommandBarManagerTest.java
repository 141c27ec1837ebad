/*
 * Binds an in-process SmartSystemUIService as the command bar service and checks traffic both ways
 * through CommonCommandBarManager. Button visibility, state and lock set through the manager are
 * read back from the service. Button presses and tool changes raised on the service come back
 * through the listeners and are recorded in buttons and tools. Every exchange is followed by
 * idleMainLooper so the binding and the posted deliveries run before the asserts. The second test
 * shows a finger tool change is not passed on while finger ink is off but is once it is on, and
 * that nothing reaches the listeners after unregister.
 */
package com.norletor.commoncommandbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.ipc.IPCValues;
import com.norletor.smartsystemui.SmartSystemUIService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonCommandBarManagerTest {
    private final List<ButtonChangeEvent> buttons = new ArrayList<>();
    /**
     * Each entry pairs the tool id with the properties given to onToolChanged.
     */
    private final List<Object[]> tools = new ArrayList<>();
    /**
     * A method reference works because the listener has a single method to implement, here
     * recording each button event.
     */
    private final ICommonCommandBarListener buttonListener = buttons::add;
    private final IPenPickerListener penListener = new IPenPickerListener() {
        @Override
        public void onToolsInit(Map<ToolID, PenProperties> toolProperties, int defaultThickness) {
        }

        @Override
        public void onToolChanged(ToolID toolID, PenProperties penProperties) {
            tools.add(new Object[]{toolID, penProperties});
        }

        @Override
        public void onToolReset(ToolID toolID) {
        }
    };

    private Application app;
    private SmartSystemUIService service;
    private CommonCommandBarManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SmartSystemUIService.class);
        // A bindService for this component gets the binder of the service created above, so no
        // real service starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(IPCValues.CCB_COMPONENT_NAME, IPCValues.CCB_SERVICE_NAME), service.onBind(null));
        manager = new CommonCommandBarManager(app);
    }

    @Test
    public void registersThenExchangesButtonsToolsAndState() {
        // Set before the service answers: kept and pushed with the registration.
        manager.setButtonVisibility("button_add_new", false);
        manager.register(app, buttonListener, penListener, null);
        idleMainLooper();
        // The visibility was set before register, yet the service holds it afterwards.
        assertFalse(service.getButton("button_add_new").getBoolean(ButtonInfo.KEY_BUTTON_VISIBLE));

        manager.setButtonState("button_pen_tool", ButtonState.BUTTON_STATE_TOGGLED);
        manager.setButtonsLock(ButtonsLockState.BUTTONS_LOCK_DISABLED);
        idleMainLooper();
        Bundle pen = service.getButton("button_pen_tool");
        assertEquals("BUTTON_STATE_TOGGLED", pen.getString(ButtonInfo.KEY_BUTTON_STATE));
        assertEquals("BUTTONS_LOCK_DISABLED", service.getButtonsLock());

        // Rect(left, top, right, bottom) is (0, 10, 20, 30), so bottom 30 shows the rectangle
        // arrives intact.
        service.pressButton("button_id_back", new Rect(0, 10, 20, 30));
        idleMainLooper();
        assertEquals(1, buttons.size());
        assertEquals("button_id_back", buttons.get(0).getButtonId());
        assertEquals(30, buttons.get(0).getRect().bottom);

        ToolID redPen = new ToolID(ToolType.Pen, PreferredToolColorIndex.Red);
        PenProperties thick = new PenProperties(PenProperties.REGULAR_PEN, 0xFFFF0000, 12f);
        service.changeTool(redPen, thick);
        idleMainLooper();
        assertEquals(1, tools.size());
        assertEquals(redPen, tools.get(0)[0]);
        // assertSame shows the listener receives the very object passed to changeTool.
        assertSame(thick, tools.get(0)[1]);
    }

    @Test
    public void fingerToolWaitsForFingerInkAndUnregisterStopsEvents() {
        manager.register(app, buttonListener, penListener, null);
        idleMainLooper();
        ToolID finger = new ToolID(ToolType.Finger, PreferredToolColorIndex.None);
        service.changeTool(finger, new PenProperties());
        idleMainLooper();
        // With finger ink off, the finger tool change reaches no listener.
        assertTrue(tools.isEmpty());

        service.setFingerInkEnabled(true);
        service.changeTool(finger, new PenProperties());
        idleMainLooper();
        assertEquals(finger, tools.get(0)[0]);

        // After unregister and idling, a button press on the service adds nothing to buttons.
        manager.unregister();
        idleMainLooper();
        service.pressButton("button_add_new", new Rect());
        idleMainLooper();
        assertTrue(buttons.isEmpty());
    }
}
