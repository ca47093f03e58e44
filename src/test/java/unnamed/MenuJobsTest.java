package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuJobsTest extends PhoneTestBase
{

    @Test
    public void splashGivesWayToMainMenuAfterItsTime() throws Exception
    {
        frame();
        assertEquals(3, TavlaCanvas.screenState);
        frame();
        assertEquals(3, TavlaCanvas.screenState);
        Thread.sleep(1600L);
        frame();
        assertEquals(0, TavlaCanvas.screenState);
        assertSame(TavlaCanvas.mainMenuItems, TavlaCanvas.currentMenuItems);
    }
}
