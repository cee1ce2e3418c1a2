/*
 * Runs one conversation box: the constructor uses the byte key, the static talk flags and the
 * player's story and quest state to pick a paged text file, its number (id) and an optional
 * right-hand portrait. layoutPage wraps the current page to the box width, and paint draws the
 * visible slice over the bottom border image. advance scrolls within a page, turns pages, and
 * after the last page runs the end-of-dialog steps in a fixed order, all of them branching on id.
 * Those steps change the shared MainGame state: questList, player stats, listItems, stage,
 * cutscene and menu flags.
 */
package unnamed;

import java.util.Vector;

import game.core.GameConfig;
import game.core.GfxUtil;
import game.core.ResourceLoader;
import game.core.ScrollText;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox
{
	/**
	 * Static, so the value outlives every DialogBox and is shared by all of them. It is set when
	 * prepareElderDialog picks dialog 7 and read by the key 15 and key 18 branches.
	 */
	public static boolean elderTalkDone;
	/**
	 * Set the first time key 15 is used, so dialog 1 is chosen only once.
	 */
	public static boolean introTalkDone;
	/**
	 * Set when key 15 picks dialog 3, which is the only dialog for which giveGoldReward pays out.
	 */
	public static boolean goldRewardDone;
	/**
	 * Set when key 18 picks dialog 12. prepareElderDialog shows dialog 5 until this is set.
	 */
	public static boolean friendTalkDone;

	/**
	 * Shared game state that this box both reads and changes.
	 */
	public MainGame game;

	public Image border;

	/**
	 * Drawn at the left when side is 0.
	 */
	public Image portrait;
	/**
	 * Drawn at the right when side is 1. It stays null for keys that load none, and then nothing
	 * is drawn on that side.
	 */
	public Image charImage;

	/**
	 * 0 selects the left portrait and 1 the right one. layoutPage recomputes it for each page.
	 */
	public int side;
	/**
	 * One entry per page. Each entry is wrapped on its own when its page is shown.
	 */
	public String[] dialogText;
	public int pageIndex;

	/**
	 * Number of the text file that was loaded. applyPageCues, clearPageCues, paint and every
	 * end-of-dialog step branch on it. It stays 0 when no case or branch assigns dialogText;
	 * dialogText then stays null, and layoutPage throws inside the constructor's try, where the
	 * exception is printed.
	 */
	public int id;

	/**
	 * Wrapped lines of the current page only.
	 */
	public String[] textLines;
	/**
	 * Index of the top visible line. It moves in steps of visibleLines.
	 */
	public int firstLine;

	/**
	 * Remains 0 until setTextColor is called.
	 */
	public int textColor;

	/**
	 * Integer division, so a partial row is dropped. For example, a height of 60 with lineHeight
	 * 18 gives 3 rows.
	 */
	public int visibleLines;
	public int lineHeight;

	public int width;
	public int height;

	public byte key;

	public Font font;

	public boolean finished;

	/**
	 * Set by the quest and elder preparers. applyQuestOutcome reads and replaces its quest when
	 * the dialog ends.
	 */
	public NpcEntry npc;

	public DialogBox(MainGame game, byte key, int width, int height, Font font)
	{
		this.game = game;
		this.key = key;
		this.width = width;
		this.height = height;
		lineHeight = 18;
		this.font = font;
		// Row spacing is at least 18 px. A taller font raises it: a 20 px font gives 20.
		lineHeight = Math.max(lineHeight, this.font.getHeight());
		visibleLines = this.height / lineHeight;

		// A failed load prints the exception and leaves the fields set so far. The remaining
		// fields keep their defaults.
		try
		{
			border = ResourceLoader.loadImage("/game/dialog-ground.bin");
			portrait = ResourceLoader.loadImage("/game/PuPa-face.bin");
			// Negative keys load fixed scripts. Keys 5 to 8 and 16 go through preparers that read
			// quest progress. Keys 15, 18 and 20 choose their file from the static flags or from
			// storyStage.
			switch (this.key)
			{
				// Only this case loads a portrait for dialog 52. paint hides that portrait on
				// pages 0 and 5.
				case -13:
					dialogText = ResourceLoader.readLines("/txt/52.txt", "UTF-8");
					id = 52;
					charImage = ResourceLoader.loadImage("/game/pupa-mon-face.bin");
					break;
				case -12:
					dialogText = ResourceLoader.readLines("/txt/51.txt", "UTF-8");
					id = 51;
					break;
				case -11:
					dialogText = ResourceLoader.readLines("/txt/50.txt", "UTF-8");
					id = 50;
					break;
				case -10:
					dialogText = ResourceLoader.readLines("/txt/49.txt", "UTF-8");
					id = 49;
					break;
				case -9:
					dialogText = ResourceLoader.readLines("/txt/47.txt", "UTF-8");
					id = 47;
					break;
				case -8:
					dialogText = ResourceLoader.readLines("/txt/48.txt", "UTF-8");
					id = 48;
					break;
				case -7:
					dialogText = ResourceLoader.readLines("/txt/46.txt", "UTF-8");
					id = 46;
					break;
				case -6:
					dialogText = ResourceLoader.readLines("/txt/45.txt", "UTF-8");
					id = 45;
					charImage = ResourceLoader.loadImage("/game/dalong-face.bin");
					break;
				case -5:
					dialogText = ResourceLoader.readLines("/txt/44.txt", "UTF-8");
					id = 44;
					charImage = ResourceLoader.loadImage("/game/dalong-face.bin");
					break;
				case -4:
					dialogText = ResourceLoader.readLines("/txt/43.txt", "UTF-8");
					id = 43;
					break;
				case -3:
					dialogText = ResourceLoader.readLines("/txt/42.txt", "UTF-8");
					id = 42;
					charImage = ResourceLoader.loadImage("/game/dalong-face.bin");
					break;
				case -2:
					dialogText = ResourceLoader.readLines("/txt/36.txt", "UTF-8");
					id = 36;
					break;
				case -1:
					dialogText = ResourceLoader.readLines("/txt/34.txt", "UTF-8");
					id = 34;
					charImage = ResourceLoader.loadImage("/game/dalong-face.bin");
					break;
				case 5:
					this.prepareBeeQuestDialog();
					break;
				case 6:
					this.prepareSpiderQuestDialog();
					break;
				case 7:
					this.prepareFlowerQuestDialog();
					break;
				case 8:
					this.prepareHunterQuestDialog();
					break;
				// These four keys share dialog 38, which is also the fallback for key 20 after
				// storyStage 2.
				case 11:
				case 12:
				case 13:
				case 14:
					dialogText = ResourceLoader.readLines("/txt/38.txt", "UTF-8");
					id = 38;
					break;
				case 15:
					// Sequence for repeated visits: dialog 1 once, then dialog 2 until
					// prepareElderDialog has set elderTalkDone, then dialog 3 once, then dialog 4
					// from then on. At the end of dialog 4, openTradeList fills the shop.
					if (!introTalkDone)
					{
						dialogText = ResourceLoader.readLines("/txt/1.txt", "UTF-8");
						id = 1;
						introTalkDone = true;
					}
					else if (!elderTalkDone)
					{
						dialogText = ResourceLoader.readLines("/txt/2.txt", "UTF-8");
						id = 2;
					}
					else if (!goldRewardDone)
					{
						dialogText = ResourceLoader.readLines("/txt/3.txt", "UTF-8");
						id = 3;
						goldRewardDone = true;
					}
					else
					{
						dialogText = ResourceLoader.readLines("/txt/4.txt", "UTF-8");
						id = 4;
					}

					// Loaded whichever text was chosen above.
					charImage = ResourceLoader.loadImage("/game/pupa-mon-face.bin");
					break;
				case 16:
					// The preparer runs first, and the portrait is loaded even when no NPC 16 is
					// found.
					this.prepareElderDialog();
					charImage = ResourceLoader.loadImage("/game/older-face.bin");
					break;
				case 17:
					dialogText = ResourceLoader.readLines("/txt/37.txt", "UTF-8");
					id = 37;
					break;
				case 18:
					// Shows dialog 13 until the elder's dialog 7 has been chosen, then dialog 12
					// once, then dialog 14. At the end of dialog 14, the skill list opens.
					if (!elderTalkDone)
					{
						dialogText = ResourceLoader.readLines("/txt/13.txt", "UTF-8");
						id = 13;
					}
					else if (!friendTalkDone)
					{
						dialogText = ResourceLoader.readLines("/txt/12.txt", "UTF-8");
						id = 12;
						friendTalkDone = true;
					}
					else
					{
						dialogText = ResourceLoader.readLines("/txt/14.txt", "UTF-8");
						id = 14;
					}

					charImage = ResourceLoader.loadImage("/game/nini-face.bin");
					break;
				case 20:
					// storyStage picks the scene: 0 or below gives dialog 31, 1 gives 32, 2 gives
					// 33, and later the villagers' text 38. runStoryEvent builds a different Stage
					// for each of the first three.
					if (game.player.storyStage <= 0)
					{
						dialogText = ResourceLoader.readLines("/txt/31.txt", "UTF-8");
						id = 31;
					}
					else if (game.player.storyStage <= 1)
					{
						dialogText = ResourceLoader.readLines("/txt/32.txt", "UTF-8");
						id = 32;
					}
					else if (game.player.storyStage <= 2)
					{
						dialogText = ResourceLoader.readLines("/txt/33.txt", "UTF-8");
						id = 33;
					}
					else
					{
						dialogText = ResourceLoader.readLines("/txt/38.txt", "UTF-8");
						id = 38;
					}

					charImage = ResourceLoader.loadImage("/game/dalong-face.bin");
					break;
				case 54:
					dialogText = ResourceLoader.readLines("/txt/35.txt", "UTF-8");
					id = 35;
			}

			// layoutPage also applies the page-0 cues. For dialog 45 these write to game.stage, so
			// a Stage must already exist at this point.
			pageIndex = 0;
			this.layoutPage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Chooses among four texts. With no quest on NPC 5 it shows dialog 15. If the NPC holds a
	 * quest that is missing from questList, it shows dialog 16, and applyQuestOutcome later adds
	 * the quest. If the quest is listed, it shows dialog 17 while beeKills is under 20; otherwise
	 * it shows dialog 18 and pays the reward at once. When no NPC 5 is found, dialogText is not
	 * set here.
	 */
	public void prepareBeeQuestDialog()
	{
		npc = game.findNpc((byte) 5);
		if (npc != null)
		{
			int index;
			if (npc.quest == null)
			{
				dialogText = ResourceLoader.readLines("/txt/15.txt", "UTF-8");
				id = 15;
			}
			else
			{
				for (index = 0; index < game.questList.size(); ++index)
				{
					// The quest is matched by its name string, and the first match ends the
					// method.
					if (((Quest) game.questList.elementAt(index)).name.equals("寻找蜜蜂"))
					{
						if (game.player.beeKills < 20)
						{
							dialogText = ResourceLoader.readLines("/txt/17.txt", "UTF-8");
							id = 17;
						}
						else
						{
							// The reward is granted while the dialog is being chosen, not when it
							// ends: 200 exp followed by a level check.
							this.dialogText = ResourceLoader.readLines("/txt/18.txt", "UTF-8");
							this.id = 18;
							game.player.exp += 200;
							game.player.checkLevelUp();
							this.npc.quest = null;
							// The return right after the removal means no shifted index is read
							// again.
							game.questList.removeElementAt(index);
						}

						return;
					}
				}

				// Reached only when the NPC holds a quest but no listed quest has this name.
				dialogText = ResourceLoader.readLines("/txt/16.txt", "UTF-8");
				id = 16;
			}
		}

	}

	/**
	 * Same pattern as the bee quest, with a story gate, a threshold of 30 spider kills, and a
	 * reward of 800 exp plus equipment item 16.
	 */
	public void prepareSpiderQuestDialog()
	{
		this.npc = game.findNpc((byte) 6);
		if (npc != null)
		{
			int index;
			// The non-short-circuit | evaluates both sides. Either a missing quest or storyStage
			// below 1 gives dialog 19. For example, stage 0 with a quest held still gives 19.
			if (npc.quest == null | game.player.storyStage < 1)
			{
				dialogText = ResourceLoader.readLines("/txt/19.txt", "UTF-8");
				id = 19;
			}
			else
			{
				for (index = 0; index < game.questList.size(); ++index)
				{
					if (((Quest) game.questList.elementAt(index)).name.equals("毒蜘蛛"))
					{
						if (game.player.spiderKills < 30)
						{
							dialogText = ResourceLoader.readLines("/txt/21.txt", "UTF-8");
							id = 21;
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/22.txt", "UTF-8");
							this.id = 22;
							game.player.exp += 800;
							game.player.checkLevelUp();
							// Item 16 is added only when the player does not already have it.
							if (!game.hasEquipment((byte) 16))
							{
								game.equipmentList.addElement(new ItemSlot((byte) 16));
							}

							this.npc.quest = null;
							game.questList.removeElementAt(index);
						}

						return;
					}
				}

				dialogText = ResourceLoader.readLines("/txt/20.txt", "UTF-8");
				id = 20;
			}
		}

	}

	/**
	 * Requires storyStage 2 or more and 30 flower kills. The reward is 3000 gold, with no exp and
	 * no level check.
	 */
	public void prepareFlowerQuestDialog()
	{
		this.npc = game.findNpc((byte) 7);
		if (npc != null)
		{
			int index;
			if (npc.quest == null | game.player.storyStage < 2)
			{
				dialogText = ResourceLoader.readLines("/txt/23.txt", "UTF-8");
				id = 23;
			}
			else
			{
				for (index = 0; index < game.questList.size(); ++index)
				{
					if (((Quest) game.questList.elementAt(index)).name.equals("食人花"))
					{
						if (game.player.flowerKills < 30)
						{
							dialogText = ResourceLoader.readLines("/txt/25.txt", "UTF-8");
							id = 25;
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/26.txt", "UTF-8");
							this.id = 26;
							game.player.gold += 3000;
							this.npc.quest = null;
							game.questList.removeElementAt(index);
						}

						return;
					}
				}

				dialogText = ResourceLoader.readLines("/txt/24.txt", "UTF-8");
				id = 24;
			}
		}

	}

	/**
	 * Requires storyStage 3 or more, and pays 10000 exp plus 5000 gold.
	 */
	public void prepareHunterQuestDialog()
	{
		this.npc = game.findNpc((byte) 8);
		if (npc != null)
		{
			int index;
			if (npc.quest == null | game.player.storyStage < 3)
			{
				dialogText = ResourceLoader.readLines("/txt/27.txt", "UTF-8");
				id = 27;
			}
			else
			{
				for (index = 0; index < game.questList.size(); ++index)
				{
					if (((Quest) game.questList.elementAt(index)).name.equals("猎人"))
					{
						// Every one of the five kill counts must reach 10. For example, four
						// counts at 10 and one at 9 still give dialog 29.
						if (game.player.overlordFlowerKills < 10 | game.player.cobraKingKills < 10 | game.player.pangolinKingKills < 10 | game.player.treeDemonKills < 10 | game.player.bloodWolfKills < 10)
						{
							dialogText = ResourceLoader.readLines("/txt/29.txt", "UTF-8");
							id = 29;
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/30.txt", "UTF-8");
							this.id = 30;
							game.player.exp += 10000;
							game.player.checkLevelUp();
							game.player.gold += 5000;
							this.npc.quest = null;
							game.questList.removeElementAt(index);
						}

						return;
					}
				}

				dialogText = ResourceLoader.readLines("/txt/28.txt", "UTF-8");
				id = 28;
			}
		}

	}

	/**
	 * Order of checks: dialog 7 on the first visit, then dialog 5 until friendTalkDone is set.
	 * After that, while NPC 16 holds a quest, the first listed token quest decides between its
	 * completion text (8 to 11) and dialog 6. If none of the four names is listed, nothing is
	 * assigned.
	 */
	public void prepareElderDialog()
	{
		npc = this.game.findNpc((byte) 16);
		if (npc != null)
		{
			if (!elderTalkDone)
			{
				dialogText = ResourceLoader.readLines("/txt/7.txt", "UTF-8");
				id = 7;
				elderTalkDone = true;
			}
			else if (!friendTalkDone)
			{
				dialogText = ResourceLoader.readLines("/txt/5.txt", "UTF-8");
				id = 5;
			}
			else if (this.npc.quest != null)
			{
				for (int index = 0; index < this.game.questList.size(); ++index)
				{
					Quest quest = (Quest) this.game.questList.elementAt(index);
					if (quest.name.equals("寻找信物1"))
					{
						// tokenFound is set by runStoryEvent for dialogs 43, 50 and 36, and
						// cleared by applyQuestOutcome for dialogs 7 to 10.
						if (this.game.player.tokenFound)
						{
							this.dialogText = ResourceLoader.readLines("/txt/8.txt", "UTF-8");
							this.id = 8;
							// Only the finished token quest is removed here. The next quest is
							// added from npc.quest when the dialog ends.
							this.game.questList.removeElementAt(index);
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/6.txt", "UTF-8");
							this.id = 6;
						}

						return;
					}

					if (quest.name.equals("寻找信物2"))
					{
						if (this.game.player.tokenFound)
						{
							this.dialogText = ResourceLoader.readLines("/txt/9.txt", "UTF-8");
							this.id = 9;
							this.game.questList.removeElementAt(index);
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/6.txt", "UTF-8");
							this.id = 6;
						}

						return;
					}

					if (quest.name.equals("寻找信物3"))
					{
						if (this.game.player.tokenFound)
						{
							this.dialogText = ResourceLoader.readLines("/txt/10.txt", "UTF-8");
							this.id = 10;
							this.game.questList.removeElementAt(index);
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/6.txt", "UTF-8");
							this.id = 6;
						}

						return;
					}

					if (quest.name.equals("寻找信物4"))
					{
						if (this.game.player.tokenFound)
						{
							this.dialogText = ResourceLoader.readLines("/txt/11.txt", "UTF-8");
							this.id = 11;
							this.game.questList.removeElementAt(index);
						}
						else
						{
							this.dialogText = ResourceLoader.readLines("/txt/6.txt", "UTF-8");
							this.id = 6;
						}

						return;
					}
				}
			}
			else
			{
				this.dialogText = ResourceLoader.readLines("/txt/6.txt", "UTF-8");
				this.id = 6;
			}
		}

	}

	/**
	 * For offer dialogs (16, 20, 24, 28) and for dialogs 7 to 10, the NPC's current quest goes
	 * into questList, and the game menu opens at menuIndex 3. The token chain then hands out the
	 * next quest. Dialog 7 adds the NPC's initial quest and stores the second token quest. Dialog
	 * 8 adds that quest and stores the third. Dialog 9 adds the third and stores the fourth.
	 * Dialog 10 adds the fourth, and dialog 11 clears it.
	 */
	private void applyQuestOutcome()
	{
		// Quest offers and the start of the token chain.
		if (this.id == 16 | this.id == 20 | this.id == 24 | this.id == 28 | this.id == 7 | this.id == 8 | this.id == 9 | this.id == 10)
		{
			if (this.npc != null && this.npc.quest != null)
			{
				this.game.questList.addElement(this.npc.quest);
			}

			this.game.gameMenuOpen = true;
			this.game.menuSubIndex = 0;
			this.game.menuIndex = 3;
			// main storyline: each delivered token hands out the next one
			if (this.id == 7)
			{
				this.game.player.tokenFound = false;
				if (this.npc != null)
				{
					this.npc.quest = new Quest("主线任务", "寻找信物2");
				}
			}
			else if (this.id == 8)
			{
				this.game.player.storyStage = 1;
				this.game.player.tokenFound = false;
				if (this.npc != null)
				{
					this.npc.quest = new Quest("主线任务", "寻找信物3");
				}
			}
			else if (this.id == 9)
			{
				this.game.player.storyStage = 2;
				this.game.player.tokenFound = false;
				if (this.npc != null)
				{
					this.npc.quest = new Quest("主线任务", "寻找信物4");
				}
			}
			else if (this.id == 10)
			{
				this.game.player.storyStage = 3;
				this.game.player.tokenFound = false;
			}
		}
		else if (((this.id == 11) & (this.npc != null)) && this.npc.quest != null)
		{
			this.npc.quest = null;
		}

	}

	/**
	 * Appends to game.listItems without clearing it first. Dialog 14 lists ten level-1 skills and
	 * opens the inventory. Dialog 4 lists items and sets equipMode. In both cases the cursor
	 * starts at 0 and a 150 by 70 text panel shows the first entry's description.
	 */
	private void openTradeList()
	{
		if (this.id == 14)
		{
			this.game.listItems.addElement(new SkillSlot((byte) 0, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 1, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 2, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 3, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 4, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 5, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 6, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 7, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 8, 1));
			this.game.listItems.addElement(new SkillSlot((byte) 9, 1));
			this.game.inventoryOpen = true;
			this.game.inventoryCursor = 0;
			this.game.textPanel = new ScrollText(((SkillSlot) this.game.listItems.elementAt(0)).getDescription(), MainGame.font, 150, 70);
		}
		else if (this.id == 4)
		{
			// the offer grows with story progress
			if (this.game.player.storyStage >= 0)
			{
				// The item tiers add up. storyStage 1 gives 4 + 4 + 3 = 11 entries, and stage 3
				// gives 19. A negative stage gives only the last three items.
				this.game.listItems.addElement(new ItemSlot((byte) 4));
				this.game.listItems.addElement(new ItemSlot((byte) 5));
				this.game.listItems.addElement(new ItemSlot((byte) 6));
				this.game.listItems.addElement(new ItemSlot((byte) 0));
			}

			if (this.game.player.storyStage >= 1)
			{
				this.game.listItems.addElement(new ItemSlot((byte) 7));
				this.game.listItems.addElement(new ItemSlot((byte) 8));
				this.game.listItems.addElement(new ItemSlot((byte) 9));
				this.game.listItems.addElement(new ItemSlot((byte) 1));
			}

			if (this.game.player.storyStage >= 2)
			{
				this.game.listItems.addElement(new ItemSlot((byte) 10));
				this.game.listItems.addElement(new ItemSlot((byte) 11));
				this.game.listItems.addElement(new ItemSlot((byte) 12));
				this.game.listItems.addElement(new ItemSlot((byte) 2));
			}

			if (this.game.player.storyStage >= 3)
			{
				this.game.listItems.addElement(new ItemSlot((byte) 13));
				this.game.listItems.addElement(new ItemSlot((byte) 14));
				this.game.listItems.addElement(new ItemSlot((byte) 15));
				this.game.listItems.addElement(new ItemSlot((byte) 3));
			}

			this.game.listItems.addElement(new ItemSlot((byte) 16));
			this.game.listItems.addElement(new ItemSlot((byte) 17));
			this.game.listItems.addElement(new ItemSlot((byte) 18));
			this.game.equipMode = true;
			this.game.inventoryCursor = 0;
			this.game.textPanel = new ScrollText(((ItemSlot) this.game.listItems.elementAt(0)).getDescription(), MainGame.font, 150, 70);
		}

	}

	private void giveGoldReward()
	{
		// Paired with goldRewardDone, so the 100 gold is paid at most once through key 15.
		if (this.id == 3)
		{
			this.game.player.gold += 100;
			this.game.messageBox.show("获得100金币");
		}

	}

	/**
	 * Story steps keyed by the dialog that just ended. Dialogs 31, 32 and 33 build a Stage.
	 * Dialogs 42, 45 and 34 trigger the existing Stage. Dialogs 43 and 50 drop it and set
	 * tokenFound. Dialogs 44 and 35 start a cutscene. Dialogs 48, 49 and 51 start boss battles.
	 */
	private void runStoryEvent()
	{
		if (this.id == 31)
		{
			// The Stage origin snaps the player to the 16 px tile grid, one tile lower. For
			// example, x 37 and y 37 give (32, 48).
			this.game.stage = new Stage(this.game, (byte) 1, (byte) 5, 256, 80, this.game.player.x / MainGame.TILE_SIZE * MainGame.TILE_SIZE, (this.game.player.y / MainGame.TILE_SIZE + 1) * MainGame.TILE_SIZE);
		}
		else if (this.id == 42)
		{
			// Needs game.stage to be a Stage made by an earlier dialog. A null stage here throws.
			this.game.stage.triggered = true;
		}
		else if (this.id == 43)
		{
			// The reference is dropped before System.gc() so that the old Stage can be collected.
			this.game.stage = null;
			System.gc();
			this.game.player.tokenFound = true;
			this.game.gameMenuOpen = true;
			this.game.menuSubIndex = 0;
			this.game.menuIndex = 3;
		}
		else if (this.id == 32)
		{
			// Same grid snap as dialog 31, with a different Stage type and size.
			this.game.stage = new Stage(this.game, (byte) 2, (byte) 5, 176, 176, this.game.player.x / MainGame.TILE_SIZE * MainGame.TILE_SIZE, (this.game.player.y / MainGame.TILE_SIZE + 1) * MainGame.TILE_SIZE);
		}
		else if (this.id == 44)
		{
			this.game.cutscene = new Effect(this.game, "/anu/monster/Bear-Come.anu", 0, 88, 20, false, Effect.NO_REPEAT);
		}
		else if (this.id == 45)
		{
			this.game.stage.triggered = true;
		}
		else if (this.id == 46)
		{
			this.game.stage = null;
			this.game.cutscene = null;
			System.gc();
			this.game.mapIntroPending = true;
			this.game.player.setDirection(4);
			// setDirection(4) comes before the teleport and mapIntroPending is raised first. Changing
			// this order changes what the next map sees.
			this.game.player.teleport(40, 18, (byte) 110);
		}
		else if (this.id == 48)
		{
			this.game.startBossBattle((byte) 52);
		}
		else if (this.id == 33)
		{
			// Unlike dialogs 31 and 32, the origin here is one tile left of the player's tile
			// column, on the player's own tile row.
			this.game.stage = new Stage(this.game, (byte) 3, (byte) 6, 448, 288, (this.game.player.x / MainGame.TILE_SIZE - 1) * MainGame.TILE_SIZE, this.game.player.y / MainGame.TILE_SIZE * MainGame.TILE_SIZE);
		}
		else if (this.id == 49)
		{
			this.game.startBossBattle((byte) 53);
		}
		else if (this.id == 34)
		{
			this.game.stage.triggered = true;
		}
		else if (this.id == 50)
		{
			this.game.stage = null;
			System.gc();
			this.game.player.tokenFound = true;
			this.game.gameMenuOpen = true;
			this.game.menuSubIndex = 0;
			this.game.menuIndex = 3;
		}
		else if (this.id == 35)
		{
			this.game.cutscene = new Effect(this.game, "/anu/monster/Tiger-Come.anu", 0, 88, 110, false, Effect.NO_REPEAT);
		}
		else if (this.id == 51)
		{
			// The tiger cutscene is released before the boss battle begins.
			this.game.cutscene = null;
			System.gc();
			this.game.startBossBattle((byte) 54);
		}
		else if (this.id == 36)
		{
			// Sets tokenFound without touching game.stage, then opens the same menu as dialogs 43
			// and 50.
			this.game.player.tokenFound = true;
			this.game.gameMenuOpen = true;
			this.game.menuSubIndex = 0;
			this.game.menuIndex = 3;
		}

	}

	/**
	 * Shows the given page from its first line.
	 */
	public void start(int page)
	{
		this.pageIndex = page;
		this.finished = false;
		// This also re-runs applyPageCues, so starting at a cued page repeats that page's
		// expression write.
		this.layoutPage();
	}

	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
	}

	/**
	 * Requires dialogText to be non-null and pageIndex to be in range. The wrap must yield at
	 * least one line, because the side check reads textLines[0].
	 */
	public void layoutPage()
	{
		this.applyPageCues();
		// Each page is wrapped to the full box width.
		Vector lines = ResourceLoader.wrapText(this.dialogText[this.pageIndex], this.font, this.width, "");
		this.textLines = new String[lines.size()];

		for (int index = 0; index < this.textLines.length; ++index)
		{
			this.textLines[index] = (String) lines.elementAt(index);
		}

		// A new page always starts at its top line.
		this.firstLine = 0;
		// lines spoken by the hero show the left portrait, all others the right one
		this.side = !this.textLines[this.firstLine].startsWith("卜卜：") ? 1 : 0;
	}

	// scripted expressions tied to particular pages of a dialog
	private void applyPageCues()
	{
		if (this.id == 1)
		{
			if (this.pageIndex == 2)
			{
				// findNpc is used without a null check, so the NPC must exist while this dialog
				// runs.
				this.game.findNpc((byte) 15).emotion = 1;
			}
			else if (this.pageIndex == 3)
			{
				this.game.findNpc((byte) 15).emotion = -1;
			}
			else if (this.pageIndex == 5)
			{
				// These writes happen when a page is entered and are not undone if the player goes
				// back. -1 is the value each cue sequence ends with.
				this.game.player.emotion = 3;
			}
			else if (this.pageIndex == 6)
			{
				this.game.player.emotion = -1;
			}
			else if (this.pageIndex == 7)
			{
				this.game.player.emotion = 2;
			}
			else if (this.pageIndex == 8)
			{
				this.game.player.emotion = -1;
			}
		}
		else if (this.id == 7)
		{
			if (this.pageIndex == 3)
			{
				this.game.player.emotion = 3;
			}
			else if (this.pageIndex == 4)
			{
				this.game.player.emotion = -1;
			}
			else if (this.pageIndex == 9)
			{
				this.game.player.emotion = 1;
			}
			else if (this.pageIndex == 10)
			{
				this.game.player.emotion = -1;
			}
			else if (this.pageIndex == 13)
			{
				this.game.player.emotion = 4;
			}
			else if (this.pageIndex == 14)
			{
				this.game.player.emotion = -1;
			}
		}
		else if (this.id == 12)
		{
			if (this.pageIndex == 3)
			{
				this.game.player.emotion = 4;
			}
			else if (this.pageIndex == 4)
			{
				this.game.player.emotion = -1;
				this.game.findNpc((byte) 18).emotion = 0;
			}
		}
		else if (this.id == 8)
		{
			if (this.pageIndex == 1)
			{
				this.game.findNpc((byte) 16).emotion = 0;
			}
			else if (this.pageIndex == 2)
			{
				this.game.findNpc((byte) 16).emotion = -1;
			}
			else if (this.pageIndex == 3)
			{
				this.game.findNpc((byte) 16).emotion = 2;
			}
			else if (this.pageIndex == 4)
			{
				this.game.findNpc((byte) 16).emotion = -1;
			}
		}
		else if (this.id == 9)
		{
			if (this.pageIndex == 3)
			{
				this.game.findNpc((byte) 16).emotion = 0;
			}
		}
		else if (this.id == 32)
		{
			if (this.pageIndex == 1)
			{
				this.game.player.emotion = 1;
			}
		}
		else if (this.id == 33)
		{
			if (this.pageIndex == 2)
			{
				this.game.player.emotion = 4;
			}
			else if (this.pageIndex == 3)
			{
				this.game.player.emotion = -1;
			}
		}
		else if (this.id == 45)
		{
			if (this.pageIndex == 0)
			{
				// Here the expression belongs to the current Stage, so game.stage must be set while
				// dialog 45 is shown.
				this.game.stage.emotion = 3;
			}
			else if (this.pageIndex == 1)
			{
				this.game.stage.emotion = -1;
			}
			else if (this.pageIndex == 2)
			{
				this.game.stage.emotion = 1;
			}
		}
		else if (this.id == 49)
		{
			if (this.pageIndex == 1)
			{
				this.game.player.emotion = 4;
			}
			else if (this.pageIndex == 2)
			{
				this.game.player.emotion = -1;
			}
		}
		else if (this.id == 10)
		{
			if (this.pageIndex == 1)
			{
				this.game.findNpc((byte) 16).emotion = 1;
			}
			else if (this.pageIndex == 2)
			{
				this.game.findNpc((byte) 16).emotion = -1;
			}
			else if (this.pageIndex == 4)
			{
				this.game.player.emotion = 3;
			}
		}
		else if (this.id == 11)
		{
			if (this.pageIndex == 2)
			{
				this.game.player.emotion = 0;
			}
			else if (this.pageIndex == 3)
			{
				this.game.player.emotion = -1;
				this.game.findNpc((byte) 16).emotion = 2;
			}
		}

	}

	/**
	 * Resets expressions that the last cued page of a dialog leaves set. For example, dialog 9
	 * sets NPC 16 to 0 on page 3 and no later page clears it, so it is reset here. Likewise,
	 * dialog 12 leaves NPC 18 at 0, dialog 32 leaves the player at 1, and dialog 45 leaves the
	 * stage at 1.
	 */
	private void clearPageCues()
	{
		if (this.id == 9)
		{
			this.game.findNpc((byte) 16).emotion = -1;
		}
		else if (this.id == 10)
		{
			this.game.player.emotion = -1;
		}
		else if (this.id == 11)
		{
			this.game.findNpc((byte) 16).emotion = -1;
		}
		else if (this.id == 12)
		{
			this.game.findNpc((byte) 18).emotion = -1;
		}
		else if (this.id == 32)
		{
			this.game.player.emotion = -1;
		}
		else if (this.id == 45)
		{
			this.game.stage.emotion = -1;
		}

	}

	/**
	 * Scrolls within a page first, then turns pages, then ends. With 7 lines and 3 visible,
	 * firstLine goes 0, 3, 6, then the next press turns the page.
	 */
	public void advance()
	{
		// When a page wraps to fewer lines than visibleLines, the right side is negative, so the
		// next press goes straight to the next page.
		if (this.firstLine < this.textLines.length - this.visibleLines)
		{
			this.firstLine += this.visibleLines;
		}
		else if (this.pageIndex < this.dialogText.length - 1)
		{
			++this.pageIndex;
			this.layoutPage();
		}
		else
		{
			// This runs before runStoryEvent, so dialog 45 resets game.stage.emotion while the
			// Stage still exists. Each later step acts only on its own ids, and finished is set
			// only after all of them have run.
			this.clearPageCues();
			this.applyQuestOutcome();
			this.openTradeList();
			this.giveGoldReward();
			this.runStoryEvent();
			this.finished = true;
		}

	}

	public void paint(Graphics graphics)
	{
		graphics.setFont(this.font);
		graphics.setColor(this.textColor);
		// The border sits at the bottom edge of the screen.
		int top = GameConfig.screenHeight - this.border.getHeight();
		if (this.side == 0)
		{
			if (this.portrait != null)
			{
				// Portraits are bottom-aligned 5 px below the border's top edge. The border is
				// drawn afterwards, so it covers that overlap.
				GfxUtil.drawImageClipped(graphics, this.portrait, 0, top + 5 - this.portrait.getHeight(), this.portrait.getWidth(), this.portrait.getHeight(), 0, 0);
			}
		}
		else if (this.charImage != null)
		{
			if (this.id != 52)
			{
				GfxUtil.drawImageClipped(graphics, this.charImage, GameConfig.screenWidth - this.charImage.getWidth(), top + 5 - this.charImage.getHeight(), this.charImage.getWidth(), this.charImage.getHeight(), 0, 0);
			}
			else if ((this.pageIndex != 0) & (this.pageIndex != 5))
			{
				GfxUtil.drawImageClipped(graphics, this.charImage, GameConfig.screenWidth - this.charImage.getWidth(), top + 5 - this.charImage.getHeight(), this.charImage.getWidth(), this.charImage.getHeight(), 0, 0);
			}
		}

		GfxUtil.drawImageClipped(graphics, this.border, 0, top, this.border.getWidth(), this.border.getHeight(), 0, 0);
		int lineIndex = this.firstLine;

		for (int row = 0; lineIndex < this.textLines.length && row < this.visibleLines; ++row)
		{
			GfxUtil.drawTextAt(graphics, this.textLines[lineIndex], 8, top + 14 + row * this.lineHeight);
			++lineIndex;
		}

	}
}
