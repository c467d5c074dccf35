/*
 * Checks that a MutableExtras built from another copies its entries rather than sharing the map.
 * putValue on the copy replaces NAME and adds COUNT, while the source keeps only NAME mapped to
 * "scale".
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class MutableExtrasTest {
    private static final Extras.Key NAME = new Extras.Key() {};
    private static final Extras.Key COUNT = new Extras.Key() {};

    @Test
    public void startsFromACopyOfAnotherExtrasAndPutValueReplacesByKey() {
        MutableExtras source = new MutableExtras();
        assertTrue(source.getMap().isEmpty());
        source.putValue(NAME, "scale");
        MutableExtras copy = new MutableExtras(source);
        copy.putValue(NAME, "printer");
        copy.putValue(COUNT, 2);
        assertEquals(Map.of(NAME, "scale"), source.getMap());
        assertEquals(Map.of(NAME, "printer", COUNT, 2), copy.getMap());
    }
}
