import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The world: scene binding, walking against walls, warps, other players and help. */
public class WorldTest {
    GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    void hold(int keyCode, long ms) throws Exception {
        h.display().keyPressed(keyCode);
        Thread.sleep(ms);
        h.display().keyReleased(keyCode);
    }

    @Test
    public void enteringBindsNpcsAndWarpsAndPlacesThePlayer() throws Exception {
        h = GameHarness.start();
        h.enterWorld("walk1");
        BattleCanvas g = h.game();
        for (int i = 0; i < g.npcs.length; i++) {
            assertSame(g.mapPack, g.npcs[i].cursor);
            assertTrue(g.npcs[i].offset >= 0);
        }
        assertSame(g.mapPack, g.hotspots[0].cursor);
        assertEquals(g.mapPack.layerNames[g.hotspots[0].offset], "传送点");
        assertEquals(10000, g.playerSprite.tileX);
        assertEquals(10000, g.playerSprite.tileY);
        GameHarness.waitFor(() -> g.stalls.length == 1 && g.stalls[0].cursor == g.resources[1], 5000);

        // A cell in the last, partial column of a sheet 40 wide in cells of 16 is 8 wide.
        java.lang.reflect.Constructor<ui.ImageSprite> made = ui.ImageSprite.class.getDeclaredConstructor();
        made.setAccessible(true); // TileMap makes them
        ui.ImageSprite sheet = made.newInstance();
        sheet.width = sheet.height = 40;
        sheet.columns = 3;
        sheet.cellSize = new int[] {16, 16};
        assertArrayEquals(new int[] {32, 32, 8, 8}, ui.SpriteRenderer.getRegionRect(sheet, 8));
        ui.ClippedLayer layer = new ui.ClippedLayer();
        layer.width = layer.height = 40;
        layer.tilesPerRow = 3;
        layer.tileSize = new int[] {16, 16};
        assertArrayEquals(new int[] {32, 16, 8, 16}, ui.SpriteRenderer.getRegionRect(layer, 5));
    }

    @Test
    public void walkingMovesOnFreeGroundAndAWallStopsIt() throws Exception {
        h = GameHarness.start();
        h.enterWorld("walk2");
        MapState p = h.game().player;
        hold(-4, 400);
        assertTrue(p.defense > 100);
        GameHarness.waitFor(() -> GameHarness.server().rolePosition("walk2")[1] == p.defense, 5000);
        hold(-3, 2500);
        assertTrue("stopped at the west wall: " + p.defense, p.defense >= 16 && p.defense < 22);
    }

    @Test
    public void aWarpChangesTheMap() throws Exception {
        h = GameHarness.start();
        h.enterWorld("walk3");
        hold(-2, 900);
        h.display().keyPressed(-4);
        GameHarness.waitFor(() -> h.game().player.attack == 2, 15000);
        h.display().keyReleased(-4);
        GameHarness.waitFor(() -> h.game().loadedMap == 2 && h.game().inputMode == 8, 5000);
        assertEquals("郊外", GameDataLoader.getMapName(h.game().player.attack));
        assertSame(h.game().mapPack, h.game().hotspots[0].cursor);
    }

    @Test
    public void aSecondPlayerShowsUpAsAnActor() throws Exception {
        h = GameHarness.start();
        h.enterWorld("walk4");
        GameHarness second = GameHarness.startSecond();
        try {
            second.enterWorld("walk5");
            GameHarness.waitFor(() -> h.game().actors.length == 1 && "walk5".equals(h.game().actors[0].info.name), 15000);
            GameHarness.waitFor(() -> second.value("game.actors.0.info.name").equals("walk4"), 15000);
        } finally {
            second.stop();
        }
    }

    @Test
    public void helpOpensItsPages() throws Exception {
        h = GameHarness.start();
        h.enterWorld("walk6");
        h.press(-5); // the menu
        h.press(-1);
        h.press(-1);
        h.press(-5); // 帮助
        GameHarness.waitFor(() -> h.game().screenState == 2, 3000);
        assertTrue(h.game().helpPages.length > 0);
        h.press(-5);
        GameHarness.waitFor(() -> h.game().screenState == 3, 3000);
        assertTrue(((String[]) ((Object[]) h.game().helpPages[0])[1]).length > 0);
    }
}
