/*
 * Checks the text lookups Status.getDescription and OADStatus.getMessage for known codes and their
 * fallback for unknown ones, which puts the raw code after a fixed prefix.
 */
package com.ixreno.gatt;

import static org.junit.Assert.assertEquals;

import com.ixreno.ble.oad.OADStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Test
    public void gattStatusDescriptions() {
        assertEquals("connection terminated by local host", Status.getDescription(22));
        assertEquals("connection fail for LMP response timeout", Status.getDescription(34));
        assertEquals("Unknown Status: 7", Status.getDescription(7));
    }

    @Test
    public void oadStatusMessages() {
        assertEquals("OAD succeeded", OADStatus.getMessage(OADStatus.SUCCESS));
        assertEquals("OAD image payload download complete", OADStatus.getMessage(14));
        // A positive unlisted code and -1 both fall back to the same "Unknown OAD Status" format.
        assertEquals("Unknown OAD Status: 17", OADStatus.getMessage(17));
        assertEquals("Unknown OAD Status: -1", OADStatus.getMessage(-1));
    }
}
