package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class JobsTest extends TableHarness {

    @After
    public void tearDown() throws Exception {
        close();
    }

    @Test
    public void joinShowsTheTableWithTheFourNames() throws Exception {
        join("东", 0, 10);
        assertEquals("北", table.seats[0].name);
        assertEquals("东", table.seats[1].name);
        assertEquals("南", table.seats[2].name);
        assertEquals("西", table.seats[3].name);
        assertEquals(3, GameUtils.mode);
        System.out.println("size " + screen.getWidth() + "x" + screen.getHeight());
    }
}
