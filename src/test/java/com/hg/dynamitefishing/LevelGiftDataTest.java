/*
 * Checks the level and gift tables after a launch has loaded them. There must be six levels, each
 * with its list index as its type, and every field of the horror-map level is checked. There must
 * be four gifts, and every field of gift 3 is checked.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class LevelGiftDataTest {

	@Test
	public void everyLevelAndGiftDefinitionWithItsFields() {
		Game.launch();

		ArrayList<Level> levels = LevelConfig.sharedInstance().getAllLevels();
		assertEquals(6, levels.size());
		// Type equal to index is what lets the next line take a level from getAllLevels by a
		// constant such as LevelConfig.MAP_HORROR.
		for (int i = 0; i < levels.size(); i++) assertEquals(i, levels.get(i).type);
		Level l = levels.get(LevelConfig.MAP_HORROR);
		assertEquals("Haunted Lake", l.name);
		assertEquals(5, l.map);
		assertEquals(5, l.floor);
		assertEquals(3, l.size);
		assertEquals(22, l.fishAmount);
		assertEquals(3, l.birdsAmount);
		assertEquals(0.2f, l.waterColor, 1e-6f);
		assertEquals(0.9f, l.waterOpacity, 1e-6f);
		assertEquals(1.8f, l.fishInfluence, 1e-6f);
		assertEquals(3, l.treasureChestAmount);
		assertEquals(4, l.locked);

		ArrayList<Gift> gifts = GiftConfig.sharedInstance().getAllGifts();
		assertEquals(4, gifts.size());
		Gift gift = gifts.get(3);
		assertEquals(3, gift.type);
		assertEquals("gift_03.png", gift.image);
		assertEquals(9000, gift.cost);
		assertEquals("She said yes. The fish are still nervous.", gift.story);
		assertEquals("Diamond Ring", gift.name);
		assertEquals("The big question needs a big stone.", gift.desc);
		assertEquals("gift_story_03.png", gift.storyImage);
	}
}
