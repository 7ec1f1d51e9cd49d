/*
 * Checks that SPGBandanaUtils gathers one bandana key from the spaces the logged-in user may view:
 * maps are merged so that a later space overrides an earlier key, lists are joined, and a key
 * stored nowhere gives null.
 */
package fr.lanrotec.confluence.plugins.api.util;

import org.junit.jupiter.api.Test;
import standin.Host;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SPGBandanaUtilsTest {

    @Test
    void mergesTheValuesOfTheSpacesTheUserMayView() {
        Host host = Host.start();
        // The admin stores values in all three spaces, then the script logs in as the second user,
        // whose grants cover A and B only.
        host.run(String.join("\n",
                "user ann \"Ann Lee\" ann@example.com",
                "user bob \"Bob Ray\" bob@example.com",
                "login ann",
                "space A \"A\"",
                "space B \"B\"",
                "space C \"C\"",
                "grant bob VIEW A",
                "grant bob VIEW B",
                "bandana A qaStatus \"<map><entry><string>x</string><string>1</string></entry></map>\"",
                "bandana B qaStatus \"<map><entry><string>x</string><string>2</string></entry><entry><string>y</string><string>3</string></entry></map>\"",
                "bandana C qaStatus \"<map><entry><string>z</string><string>9</string></entry></map>\"",
                "bandana A tags \"<list><string>a</string></list>\"",
                "bandana B tags \"<list><string>a</string><string>b</string></list>\"",
                "bandana C tags \"<list><string>c</string></list>\"",
                "login bob"));

        // Space C is not viewable by bob; B comes after A, so its x wins.
        assertEquals(Map.of("x", "2", "y", "3"), SPGBandanaUtils.getMapFromAllowedSpaces("qaStatus"));
        // Lists are joined in space order with duplicates kept, so the a stored in both A and B
        // appears twice.
        assertEquals(List.of("a", "a", "b"), SPGBandanaUtils.getListFromAllowedSpaces("tags"));
        assertNull(SPGBandanaUtils.getMapFromAllowedSpaces("discussionArchived"));
    }
}
