/*
 * Holds one character skill. The constructor fills its stats from a fixed table keyed by id:
 * active skills store packed base and per-level values, and passive ones a single value. Levels
 * run from 0 to 10 by spending or refunding the owner's skill points. use checks MP and cooldown;
 * for ids 0–2 it then shows this object as a full-screen window that blacks out the scene until
 * the player's action ends. attack and use spawn pooled skill NPCs from the scene. save and load
 * move level and the packed ints in the same order.
 */
package cn.tellevex.game.domain;

import cn.tellevex.game.effect.ScreenShake;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Skill extends AbstractWindow implements IWindow {
	private byte id;
	private byte iconId;
	private byte level;
	private int mpConsume;
	private int resumeTime;
	private int phyDmg;
	private int magicDmg;
	private int hurt;
	private boolean bActive;
	private GameCharacter skillActor;
	private int value;
	/**
	 * Starting at -10000 lets the first use pass the cooldown check: for id 0, now+10000 must only
	 * reach 200.
	 */
	private int lastUsedTime = -10000;
	private GameCharacter owner;
	
	/**
	 * Any id not listed leaves all stats at zero and bActive false.
	 */
	public Skill(int id) {
		this.id = (byte) id;
		switch (id) {
		case 0:
			{
				iconId = 40;
				// low 20 bits: base value, bits 20-27: bonus per level
				mpConsume = 1048636;
				// Worked decoding: 1048636 is 1·1048576+60, so getMpConsume gives 60. For phyDmg,
				// 20971560 is 20·1048576+40, so at level 3 getPhyDmg gives 40+20·3=100.
				resumeTime = 4194504;
				phyDmg = 20971560;
				magicDmg = 10485760;
				hurt = 4194364;
				bActive = true;
			}
			break;

		case 1:
			{
				iconId = 41;
				mpConsume = 2097252;
				resumeTime = 20972120;
				phyDmg = 10485780;
				magicDmg = 10485780;
				hurt = 1048582;
				bActive = true;
			}
			break;

		case 2:
			{
				iconId = 42;
				mpConsume = 5243030;
				resumeTime = 10486160;
				phyDmg = 10485760;
				magicDmg = 20971560;
				hurt = 1048578;
				bActive = true;
			}
			break;

		case 3:
			// Passive skills keep a raw value, returned unchanged by getValue.
			value = 16818176;
			bActive = false;
			iconId = 34;
			break;

		case 4:
			value = 50364416;
			bActive = false;
			iconId = 35;
			break;

		case 5:
			value = 83906560;
			bActive = false;
			iconId = 36;
			break;

		case 6:
			value = 151007232;
			bActive = false;
			iconId = 37;
			break;

		case 7:
			value = 251666432;
			bActive = false;
			iconId = 38;
			break;

		case 8:
			value = 268439552;
			bActive = false;
			iconId = 39;
			break;

		case 10:
			iconId = 43;
			mpConsume = 5242980;
			resumeTime = 20971920;
			phyDmg = 10485820;
			magicDmg = 10485820;
			hurt = 1048582;
			bActive = true;
			break;
		}
	}
	
	public byte getId() {
		return id;
	}
	
	public byte getLevel() {
		return level;
	}
	
	public boolean isActive() {
		return bActive;
	}
	
	public byte getIconId() {
		return iconId;
	}
	
	/**
	 * Name and description strings are looked up by adding id to fixed offsets.
	 */
	public String getName() {
		return GameMainLogic.getString(169 + id);
	}
	
	public String getDesc() {
		return GameMainLogic.getString(219 + id);
	}
	
	public GameCharacter getOwner() {
		return owner;
	}
	
	public void setOwner(GameCharacter owner) {
		this.owner = owner;
	}
	
	/**
	 * Refunds one point to the owner passed in. Only passive skills trigger refreshProp, and it is
	 * called on the global player, not on owner.
	 */
	public boolean degrade(GameCharacter owner) {
		if (level == 0) {
			return false;
		}
		owner.skillPoints++;
		level--;
		if (!bActive) {
			Player player = GameMainLogic.getInstance().getPlayer();
			if (player != null) {
				player.refreshProp();
			}
		}
		return true;
	}
	
	/**
	 * Stops at level 10 or when owner has no points left.
	 */
	public boolean upgrade(GameCharacter owner) {
		if (level == 10 || owner.skillPoints == 0) {
			return false;
		}
		owner.skillPoints--;
		level++;
		if (!bActive) {
			Player player = GameMainLogic.getInstance().getPlayer();
			if (player != null) {
				player.refreshProp();
			}
		}
		return true;
	}
	
	public int getLastUsedTime() {
		return lastUsedTime;
	}
	
	public int getMagicDmg() {
		// The base comes from the low 20 bits, plus bits 20–27 times level.
		return (magicDmg & 0xFFFFF) + ((magicDmg >> 20) & 0xFF) * level;
	}
	
	public int getMpConsume() {
		// MP cost, hurt and resume time use only the low 20 bits, so level never changes them.
		return mpConsume & 0xFFFFF;
	}
	
	public int getPhyDmg() {
		return (phyDmg & 0xFFFFF) + ((phyDmg >> 20) & 0xFF) * level;
	}
	
	public int getHurt() {
		return hurt & 0xFFFFF;
	}
	
	public int getResumeTime() {
		return resumeTime & 0xFFFFF;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * For ids 0–2, MP is checked before the cooldown, and each failure shows its own tip and
	 * returns false. Other ids always return true; for id 10 that includes the case where no NPC
	 * is free, and then lastUsedTime stays unchanged.
	 */
	public boolean use() {
		GameMainLogic gml = GameMainLogic.getInstance();
		int now = GameMainLogic.getCurrentTicks();
		GameView gv = gml.getGameView();
		switch (id) {
		case 0:
		case 1:
		case 2:
			if (owner.getMp() < getMpConsume()) {
				owner.tipString(GameMainLogic.getString(188), 0);
				return false;
			} else if (now - lastUsedTime < (resumeTime & 0xFFFFF)) {
				owner.tipString(GameMainLogic.getString(189), 0);
				return false;
			}
			lastUsedTime = now;
			// The focus and full-screen flags are set before the window is added; key input stays
			// locked while draw runs, and draw closes the window.
			setFocusUpdate(true);
			setFullScreen(true);
			gml.add(this);
			gv.lockKeyInput();
			break;
		
		case 10:
			{
				GameCharacter npc = gml.getScene().getIdleActor(GameNPC.NPC_SKILL, GameNPC.NPC_SKILL_1);
				if (npc != null) {
					skillActor = npc;
					((GameNPC)skillActor).setSkill(this);
					// Spawns ACTOR_H above the owner; id 10 checks neither MP nor cooldown.
					skillActor.born(owner.getX(), owner.getY() - Constant.ACTOR_H);
					skillActor.waiting();
					lastUsedTime = now;
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * The player is ticked here, so its action advances while this window covers the scene. When
	 * that action ends the window closes and returns at once, so actors at lower indexes are not
	 * drawn that frame.
	 */
	public void draw(ICanvas g) {
		GameMainLogic gml = GameMainLogic.getInstance();
		Player player = gml.getPlayer();
		Vector actors = gml.getScene().getActors();
		g.setColor(0);
		g.fillRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
		for (int i = actors.size() - 1; i >= 0; i--) {
			GameCharacter actor = (GameCharacter) actors.elementAt(i);
			if (actor.getType() == GameNPC.NPC_ENEMY || actor instanceof Player) {
				if (actor instanceof Player) {
					actor.tick();
					Animation ani = actor.getAni();
					if (ani.isActionEnd(actor.getActId(), actor.getFrame())) {
						 close();
						 return;
					}
				}
				actor.draw(g);
			}
		}
		player.drawPropUI(g);
	}
	
	public void startAttack() {
		if (id == 0) {
			ScreenShake.start(owner, ScreenShake.SHAKE_UPDOWN, 18);
		}
	}
	
	public void attack() {
		GameMainLogic gml = GameMainLogic.getInstance();
		Scene scene = gml.getScene();
		switch(id) {
		case 0:
			{
				GameCharacter npc = scene.getIdleActor(GameNPC.NPC_SKILL, GameNPC.NPC_SKILL_0);
				if (npc != null) {
					skillActor = npc;
					((GameNPC)skillActor).setSkill(this);
					// The shift binds after the subtraction, so a RandomPositive result of 100
					// gives a y offset of (100-180)<<10 = -81920.
					int x = owner.getX() + (TMFunctions.Random(150) << 10);
					int y = owner.getY() + (TMFunctions.RandomPositive(240) - 180 << 10);
					skillActor.born(x, y);
					skillActor.changeAction(37);
				}
			}
			break;

		case 2:
			int frame = Animation.getFrame(owner.getFrame());
			// Owner frames 1, 9 and 14 spawn a projectile 10<<10 ahead, moving forward. Frames 4
			// and 12 spawn one behind, moving backward.
			switch (frame) {
			case 1:
			case 9:
			case 14:
				{
					GameCharacter npc = scene.getIdleActor(GameNPC.NPC_SKILL, GameNPC.NPC_SKILL_2);
					if (npc != null) {
						skillActor = npc;
						((GameNPC)skillActor).setSkill(this);
						if ((owner.getDirection() & Constant.LEFT) != 0) {
							skillActor.born(owner.getX() - (10 << 10), owner.getY());
							skillActor.move(Constant.LEFT);
						} else {
							skillActor.born(owner.getX() + (10 << 10), owner.getY());
							skillActor.move(Constant.RIGHT);
						}
						skillActor.changeAction(39);
					}
				}
				break;

			case 4:
			case 12:
				{
					GameCharacter npc = scene.getIdleActor(GameNPC.NPC_SKILL, GameNPC.NPC_SKILL_2);
					if (npc != null) {
						skillActor = npc;
						((GameNPC)skillActor).setSkill(this);
						if ((owner.getDirection() & Constant.LEFT) != 0) {
							skillActor.born(owner.getX() + (10 << 10), owner.getY());
							skillActor.move(Constant.RIGHT);
						} else {
							skillActor.born(owner.getX() - (10 << 10), owner.getY());
							skillActor.move(Constant.LEFT);
						}
						skillActor.changeAction(39);
					}
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * A null stream writes nothing, and write errors are swallowed. load must read the fields in
	 * this same order.
	 */
	public void save(DataOutputStream dos) {
		if (dos != null) {
			try {
				dos.writeByte(level);
				dos.writeInt(mpConsume);
				dos.writeInt(resumeTime);
				dos.writeInt(phyDmg);
				dos.writeInt(magicDmg);
				dos.writeInt(hurt);
			} catch (Exception e) {
			}
		}
	}
	
	public void load(DataInputStream dis) {
		if (dis != null) {
			try {
				// A failed read leaves the fields read before the failure updated and the rest
				// unchanged.
				level = dis.readByte();
				mpConsume = dis.readInt();
				resumeTime = dis.readInt();
				phyDmg = dis.readInt();
				magicDmg = dis.readInt();
				hurt = dis.readInt();
			} catch (Exception e) {
			}
		}
	}

}
