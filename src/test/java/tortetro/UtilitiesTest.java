/*
 * Checks the Utilities tag readers on one message whose values each end at "</>", read as hex,
 * string, Integer and boolean, and what each gives when the tag is missing: "", -1, -1 and false.
 */
package tortetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilitiesTest {

    static final String MSG = "<mNum>0A</><zns>04</><type>1D</><cmd>11</><pend>true</>";

    @Test
    public void parsesEachKindOfField() {
        // mNum "0A" is read as hex, giving 10.
        assertEquals(10, Utilities.parseHexTag(MSG, "mNum", "</>"));
        assertEquals(0x1D, Utilities.parseHexTag(MSG, "type", "</>"));
        assertEquals("04", Utilities.parseStringTag(MSG, "zns", "</>"));
        assertEquals(Integer.valueOf(11), Utilities.parseIntegerTag(MSG, "cmd", "</>"));
        assertTrue(Utilities.parseBooleanTag(MSG, "pend", "</>"));
        assertFalse(Utilities.parseBooleanTag("<pend>false</>", "pend", "</>"));
    }

    @Test
    public void missingTagGivesEmptyValues() {
        assertEquals("", Utilities.parseStringTag(MSG, "subnet", "</>"));
        assertEquals(-1, Utilities.parseHexTag(MSG, "subnet", "</>"));
        assertEquals(Integer.valueOf(-1), Utilities.parseIntegerTag(MSG, "subnet", "</>"));
        assertFalse(Utilities.parseBooleanTag(MSG, "subnet", "</>"));
    }
}
