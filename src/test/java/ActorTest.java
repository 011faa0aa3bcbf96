import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9's actor (kind 22) beside its boss: its three phases, its defeat. */
public class ActorTest {
	/** It rises on the column nearest the character, bobs and sinks back; beaten, it sinks and is gone. */
	@Test
	public void actorPhases() throws Exception {
		GameDriver.toLevel(9);
		GameDriver.press(GameDriver.LEFT_SOFT);
		int actor = GrenadeGrappleTest.find(22);
		int seen = 0;
		for (int i = 0; i < 100 && seen != (16384 | 32768 | 65536); i++) {
			seen |= GrenadeGrappleTest.entity(actor, "flags") & (16384 | 32768 | 65536);
			GameDriver.sleep(40);
		}
		assertEquals("phases 16384, 32768, 65536", 16384 | 32768 | 65536, seen);
		assertEquals("on the column nearest the character", 7 * 18 + 9, GrenadeGrappleTest.entity(actor, "x"));
		// a side part hit down the first time turns and takes 300 anew, with no slot for its wreck
		int part = GrenadeGrappleTest.find(24);
		Object side = ((Object[]) GameDriver.get("entities"))[part];
		GrenadeGrappleTest.fillPool();
		side.getClass().getField("energy").set(side, Short.valueOf((short) 0));
		GameDriver.sleep(300);
		assertEquals(300, GrenadeGrappleTest.entity(part, "energy"));
		assertFalse("play goes on", GameDriver.isDestroyed());
		Object entity = ((Object[]) GameDriver.get("entities"))[actor];
		entity.getClass().getField("energy").set(entity, Short.valueOf((short) 0));
		for (int i = 0; i < 100 && (GrenadeGrappleTest.entity(actor, "flags") & 2) != 0; i++) {
			GameDriver.sleep(40);
		}
		assertEquals("beaten, it is gone", 0, GrenadeGrappleTest.entity(actor, "flags") & 2);
		assertEquals("the boss fight goes on", 6, GameDriver.mode());
		assertTrue(BossTest.bossEnergy() > 0);
	}
}
