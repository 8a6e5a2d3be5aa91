/*
 * Checks the lookup rules of TourMLManager and ThemeManager against two small XML strings. setUp
 * parses APPLICATION into the manager's current application and TOUR into a tour, using Simple
 * XML's Persister. It then picks stop "a", which carries assets, repeated properties and outgoing
 * connections. The manager is a shared singleton, so state such as the current tour set in
 * tourRefsByIdAndIndex persists beyond that test. The theme test expects ThemeManager to see the
 * config of the application set here.
 */
package com.aldenor.orpheodroidcontroller.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lookup rules of TourMLManager and ThemeManager on a small parsed application and tour. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TourMLAndThemeManagerTest {

    /**
     * The home block has two tour_ref values. The config holds a colour as a signed int, a boolean
     * flag, and a hex colour the theme must reject. Two of the refs share tour_index 2.
     */
    private static final String APPLICATION = "<Application id='app'><ApplicationMetadata>"
            + "<Home><Block><PropertySet><Property name='action'>tours</Property><Property name='tour_ref'>t</Property>"
            + "<Property name='tour_ref'>u</Property></PropertySet></Block></Home>"
            + "<Config><AssetRef id='bg' usage='theme_tour_bg_image'/><PropertySet>"
            + "<Property name='theme_text_color'>-65536</Property><Property name='theme_flag'>true</Property>"
            + "<Property name='theme_bad_color'>#ff0000</Property></PropertySet></Config></ApplicationMetadata>"
            + "<TourRef id='t-en' lang='en'><PropertySet><Property name='tour_index'>2</Property></PropertySet></TourRef>"
            + "<TourRef id='t-fr' lang='fr'><PropertySet><Property name='tour_index'>2</Property></PropertySet></TourRef>"
            + "<TourRef id='u-en' lang='en'><PropertySet><Property name='tour_index'>3</Property></PropertySet></TourRef>"
            + "<Asset id='bg' type='theme_tour_bg_image'><Source uri='http://h/bg.png'/></Asset></Application>";

    /**
     * Stop "a" connects to d, b and c with priorities 3, 1 and 2, listed out of order. Views of b
     * and c differ only in case. img2 alone has an image_timecode.
     */
    private static final String TOUR = "<Tour id='t-en'><TourMetadata><PropertySet><Property name='tour_flag'>TRUE</Property></PropertySet></TourMetadata>"
            + "<Stop id='a' view='List'><AssetRef id='thumb' usage='poi_thumbnail'/><AssetRef id='img1' usage='image'/><AssetRef id='img2' usage='image'/>"
            + "<PropertySet><Property name='keycode'>7</Property><Property name='color'>-16777216</Property>"
            + "<Property name='tag'>x</Property><Property name='tag'>y</Property></PropertySet></Stop>"
            + "<Stop id='b' view='Poi HTML'/><Stop id='c' view='poi html'/><Stop id='d' view='Poi AUDIO'/>"
            + "<Asset id='thumb' type='poi_thumbnail'><Source uri='http://h/thumb.png'/></Asset>"
            + "<Asset id='img1' type='image'><Source uri='http://h/1.png'/></Asset>"
            + "<Asset id='img2' type='image'><Source uri='http://h/2.png'/><PropertySet><Property name='image_timecode'>1500</Property></PropertySet></Asset>"
            + "<Connection srcId='a' destId='d' priority='3'/><Connection srcId='a' destId='b' priority='1'/>"
            + "<Connection srcId='b' destId='c' priority='1'/><Connection srcId='a' destId='c' priority='2'/></Tour>";

    private final TourMLManager manager = TourMLManager.getInstance();
    private Tour tour;
    private Stop stop;

    @Before
    public void setUp() throws Exception {
        // The false argument reads in non-strict mode, so elements with no mapping in the model
        // classes are skipped rather than failing the parse.
        manager.setCurrentApplication(new Persister().read(com.aldenor.orpheodroidmodel.tourml.extended.Application.class, APPLICATION, false));
        tour = new Persister().read(Tour.class, TOUR, false);
        stop = manager.getStopById(tour, "a");
    }

    @Test
    public void properties() {
        // "tag" appears twice with x then y. The single-value lookup returns the first.
        assertEquals("x", manager.getProperty(stop, "tag"));
        com.aldenor.orpheodroidmodel.tourml.extended.Application app = manager.getCurrentApplication();
        // getProperties returns every value of a repeated name in document order.
        assertEquals(Arrays.asList("t", "u"), manager.getProperties(app.getApplicationMetadata().getHome().getBlocks().get(0), "tour_ref"));
        // The home action "tours" matches "TOURS", so the comparison ignores case.
        assertTrue(manager.hasHomeAction(app, "TOURS"));
        assertFalse(manager.hasMenu(app));
        // Names are tried in list order. The first that exists, "keycode", wins.
        assertEquals("7", manager.getProperty(stop, Arrays.asList("missing", "keycode")));
        assertEquals(Integer.valueOf(7), manager.getIntProperty(stop, "keycode"));
        // -16777216 is 0xFF000000, which is opaque black.
        assertEquals(Integer.valueOf(Color.BLACK), manager.getColorProperty(stop, "color"));
        // A non-numeric value gives null rather than throwing.
        assertNull(manager.getColorProperty(stop, "tag"));
        assertTrue(manager.isProperty(tour, "tour_flag"));
        // A null stop yields false instead of an exception.
        assertFalse(manager.isProperty((Stop) null, "tour_flag"));
        // No ref has id "nope", yet the three-argument lookup still returns the given default.
        assertEquals("def", manager.getProperty(manager.getTourRef(manager.getCurrentApplication(), "nope"), "x", "def"));
        assertEquals(stop, manager.getStopByKeycode(tour, 7));
    }

    @Test
    public void assetsByUsage() {
        // With two image refs, the first in AssetRef order is returned.
        assertEquals("img1", manager.getAsset(tour, stop, "image").getId());
        // No asset has usage list_item_image, so the next usage in the list, poi_thumbnail, is
        // used.
        assertEquals("thumb", manager.getAsset(tour, stop, Arrays.asList("list_item_image", "poi_thumbnail")).getId());
        List<String> ids = new ArrayList<>();
        for (Asset asset : manager.getAssets(tour, stop, "image")) {
            ids.add(asset.getId());
        }
        assertEquals(Arrays.asList("img1", "img2"), ids);
        // Without a usage, all three asset refs of the stop are returned.
        assertEquals(3, manager.getAssets(tour, stop).size());
        assertEquals("http://h/1.png", manager.getSource(tour, stop, "image").getUri());
        // An image with no image_timecode property gets -1. img2's property gives 1500.
        assertEquals(-1, manager.getImages(tour, stop).get(0).timecode);
        assertEquals(1500, manager.getImages(tour, stop).get(1).timecode);
        // A usage with no matching asset gives null.
        assertNull(manager.getAsset(tour, stop, "video_media"));
    }

    @Test
    public void nextStopsFollowConnectionPriority() {
        List<String> ids = new ArrayList<>();
        for (Stop next : manager.getNextStops(tour, stop)) {
            ids.add(next.getId());
        }
        // Next stops are sorted by ascending priority, b(1), c(2), d(3), not by the order of the
        // Connection elements. The b to c connection is ignored because it does not start at a.
        assertEquals(Arrays.asList("b", "c", "d"), ids);
        assertTrue(manager.getNextStops(tour, null).isEmpty());
        // The view match ignores case: "Poi HTML" and "poi html" count, "Poi AUDIO" does not.
        assertEquals(2, manager.getStopsByView(tour, "POI HTML").size());
    }

    @Test
    public void tourRefsByIdAndIndex() {
        assertEquals("fr", manager.getTourRef(manager.getCurrentApplication(), "t-fr").getLang());
        // t-en and t-fr both have tour_index 2. No ref has index 9, so that lookup is empty.
        assertEquals(2, manager.getTourRefByIndex(2).size());
        assertTrue(manager.getTourRefByIndex(9).isEmpty());
        // isTourOpened turns true only after setCurrentTour is given the tour whose id is t-en.
        assertFalse(manager.isTourOpened(manager.getTourRef(manager.getCurrentApplication(), "t-en"), RuntimeEnvironment.getApplication()));
        manager.setCurrentTour(tour, RuntimeEnvironment.getApplication());
        assertTrue(manager.isTourOpened(manager.getTourRef(manager.getCurrentApplication(), "t-en"), RuntimeEnvironment.getApplication()));
    }

    @Test
    public void themeFromApplicationConfig() {
        ThemeManager theme = ThemeManager.getInstance();
        // The config string "-65536" is 0xFFFF0000 as an int, which is Color.RED.
        assertEquals(Integer.valueOf(Color.RED), theme.getProperty("theme_text_color"));
        // The "#ff0000" form is not parsed, so it gives null.
        assertNull(theme.getProperty("theme_bad_color"));
        // A missing property returns the supplied default.
        assertEquals(Color.BLUE, theme.getColor("theme_missing", Color.BLUE));
        assertTrue(theme.isProperty("theme_flag"));
        // The URI comes from the asset the config's AssetRef points to by usage.
        assertEquals("http://h/bg.png", theme.getAssetUri("theme_tour_bg_image"));
        // Java callers pass the colour straight to int overloads (setTextColor(int), not ColorStateList).
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        // getProperty returns an Integer, which is unboxed here to select the int overload.
        textView.setTextColor(theme.getProperty("theme_text_color"));
        assertEquals(Color.RED, textView.getCurrentTextColor());
    }
}
