import java.io.DataInputStream;
import java.io.IOException;

public class QuestManager implements GameConstants {
    /**
     * One record per quest id q at offset (q-1)*4; bytes 1 to 3 are the flags read by hasFlag.
     */
    public static byte[] quests;
    /**
     * Records of [quest id, type, param, value]; type 0 records are item prerequisites (item
     * index, required count), other types are triggers.
     */
    private static byte[] questConditions;
    /**
     * Records of [quest id, result type, arg1, arg2], applied in file order.
     */
    public static byte[] questResults;
    private GameCanvas game;
    /**
     * Record numbers in questResults for currentQuest, filled by tryStartQuest; resultIndex is the
     * next one nextResult applies.
     */
    private int[] resultIndices;
    private static int resultIndex = 0;
    public static int currentQuest = 0;
    private static int questCount;
    private static int conditionCount;
    private static int resultCount;


    public QuestManager(GameCanvas game) {
        this.game = game;
    }

    /**
     * Each count is a record count, e.g. a 400-byte table holds 100 records.
     */
    public void loadQuestData() {
        quests = null;
        questConditions = null;
        questResults = null;
		
        quests = readDataTable("byte_quests");
        questCount = quests.length / 4;
		
        questConditions = readDataTable("byte_qConditions");
        conditionCount = questConditions.length / 4;
        questResults = readDataTable("byte_qResults");
        resultCount = questResults.length / 4;
    }

    /**
     * Reads the 2-byte length header, then opens the resource a second time and reads that many
     * bytes after the header. The length is header[0] * 128 + header[1], so bytes 3 and 16 give
     * 400; each header byte is taken as a signed value.
     */
    byte[] readDataTable(String name) {
        byte[] header = new byte[4];
	//读取长度
        readResource(new StringBuffer().append("/data/").append(name)
                .append(".dat").toString(), header, 0, 2);
        byte[] body = new byte[header[0] * 128 + header[1]];
		//读取主体
        readResource(new StringBuffer().append("/data/").append(name)
                .append(".dat").toString(), body, 2, body.length);
        return body;
    }

//用readResource 读取名为"/data/"+name+".dat"的资源数据 
    void readResource(String name, byte[] buf, int from, int len) {
        // Opens the resource afresh on each call, skips from bytes and fills buf from index 0 for
        // len bytes. On an IOException it prints Error and returns, leaving buf with whatever was
        // read; a fresh array stays zero beyond that.
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(name));
            stream.skipBytes(from);
            stream.readFully(buf, 0, len);
            stream.close();
        } catch (IOException e) {
			System.out.println("Error");
			
        }
    }

    /**
     * Returns false and changes nothing if no condition matches. Otherwise sets busy, makes the
     * quest current and collects its result record numbers in two passes, one to size
     * resultIndices and one to fill it; a quest with no results gets an empty array, so the first
     * nextResult ends it at once.
     */
    public boolean tryStartQuest(int stage, int value, int type) {
        int quest = findMatchingCondition(stage, value, type);
        if (quest > 0) {
            GameCanvas.busy = true;
            currentQuest = quest;
            int count = 0;
            for (int r = 0; r < resultCount; r++) {
                if (questResults[r * 4] == currentQuest) {
                    count++;
                }
            }

            resultIndices = new int[count];
            int n = 0;
            for (int r = 0; r < resultCount; r++) {
                if (questResults[r * 4] == currentQuest) {
                    resultIndices[n] = r;
                    n++;
                }
            }

            resultIndex = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Java binds | tighter than &&, so the test reads: type, stage and value match, flag 1 is set,
     * flag 2 is clear or flag 3 is set, and prerequisites hold. A quest with flags 1 and 2 set and
     * 3 clear is skipped. The first matching record in file order wins.
     */
    private int findMatchingCondition(int stage, int value, int type) {
        for (int i = 0; i < conditionCount; i++) {
            if (questConditions[i * 4 + 1] == type
                    && questConditions[i * 4 + 2] == stage
                    && questConditions[i * 4 + 3] == value
                    && hasFlag(questConditions[i * 4], 1)
                    && !hasFlag(questConditions[i * 4], 2)
                    | hasFlag(questConditions[i * 4], 3)
                    && checkPrerequisites(questConditions[i * 4])) {
                return questConditions[i * 4];
            }
        }
        return 0;
    }

    /**
     * Fails if any type 0 record of quest i asks for more of its item than
     * game.itemShop.itemCounts holds; a quest with no such records passes.
     */
    private boolean checkPrerequisites(int i) {
        for (int j = 0; j < conditionCount; j++) {
            if (questConditions[j * 4] == i && questConditions[j * 4 + 1] == 0
                    && game.itemShop.itemCounts[questConditions[j * 4 + 2]] < questConditions[j * 4 + 3]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches on quest id and byte 2 only, whatever the record's type.
     */
    private boolean hasConditionEntry(int questId, int param) {
        for (int i = 0; i < conditionCount; i++) {
            if (questConditions[4 * i] == questId
                    && questConditions[4 * i + 2] == param) {
                return true;
            }
        }

        return false;
    }

    /**
     * Quest id 0 never has a flag; otherwise flag j is byte j of the quest's record, non-zero
     * meaning set.
     */
    private boolean hasFlag(int i, int j) {
        if (i == 0) {
            return false;
        } else if (quests[(i - 1) * 4 + j] != 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Needs a prior successful tryStartQuest. When all results are used it clears busy and ready,
     * sets inputBlocked and, unless flag 3 is set, clears flag 1 and sets flag 2 so the quest no
     * longer matches; calls after that repeat this end step.
     */
    public void nextResult(int i) {
        if (resultIndex == resultIndices.length) {
            GameCanvas.busy = false;
            GameCanvas.ready = false;
            GameCanvas.inputBlocked = true;
            if (!hasFlag(i, 3)) {
                quests[(i - 1) * 4 + 1] = 0;
                quests[(i - 1) * 4 + 2] = 1;
            }
            return;
        }
        int j = resultIndices[resultIndex];
        applyResult(i, questResults[j * 4 + 1], questResults[j * 4 + 2],
                questResults[j * 4 + 3], false);
        resultIndex++;
    }

    /**
     * Replays, without pauses, every type 1 and 4 result of quests whose flag 2 is set; each still
     * passes the map checks in applyResult, so only edits meant for the current map take effect.
     */
    public void reapplyTileChanges() {
		
        for (int i = 0; i < resultCount; i++) {
            if (hasFlag(questResults[i * 4], 2)
                    && (questResults[i * 4 + 1] == 1 || questResults[i * 4 + 1] == 4)) {
                applyResult(questResults[i * 4], questResults[i * 4 + 1],
                        questResults[i * 4 + 2], questResults[i * 4 + 3], true);
            }
        }
    }

    /**
     * Runs one result by type; replay only suppresses the short pause after tile edits. arg1 and
     * arg2 are signed bytes, and unknown types do nothing.
     */
    private void applyResult(int questId, int type, byte arg1, byte arg2,
                             boolean replay) {
        switch (type) {
            case 2:
                game.facing = arg1;
                break;

            case 1:
                // arg1 is a 1-based map number, so the edit applies only when mapId equals arg1 -
                // 1.
                if (GameCanvas.mapId != arg1 - 1) {
                    break;
                }
                // exitTable holds 3 bytes per object, with the row at +1 and the column at
                // +2. arg2 is a 1-based object number.
                MapView.objectLayer[GameCanvas.exitTable[(arg2 - 1) * 3 + 1]][GameCanvas.exitTable[(arg2 - 1) * 3 + 2]] = 0;
                // Makes MapView rebuild its buffer on the next paint.
                MapView.dirty = true;
                if (!replay) {
                    game.pause(30);
                }
                break;

            case 4:
                // Edits only if the quest has a condition record whose byte 2 is the 1-based
                // current map, e.g. 3 when mapId is 2; arg1 picks the exitTable entry and arg2 is
                // the new object id.
                if (!hasConditionEntry(questId, GameCanvas.mapId + 1)) {
                    break;
                }
                MapView.objectLayer[GameCanvas.exitTable[(arg1 - 1) * 3 + 1]][GameCanvas.exitTable[(arg1 - 1) * 3 + 2]] = arg2;
                MapView.dirty = true;
                if (!replay) {
                    game.pause(30);
                }
                break;

            case 17:
                ItemShop.questTextIndex = arg1;
                GameCanvas.flashing = true;
                break;

            case 23:
                game.pause(300);
                break;

            case 14:
                GameCanvas.startIndex = arg2;
                // arg1 is a 1-based map number and arg2 the start index, both set before the
                // switch to state 5.
                GameCanvas.mapId = arg1 - 1;
                GameCanvas.showName = true;
                game.changeState((byte) 5);
                break;

            case 5:
                game.moveTo(arg1, arg2);
                if (!GameCanvas.ready)
                    GameCanvas.ready = true;
                break;

            case 13:
                game.itemShop.learnedSkills[arg1] = 1;
                game.showNotice("学会 " + GameCanvas.gameData.skillNames[arg1]);
                break;

            case 12:
                game.player.battleStep = 0;
                game.player.startBattle(new byte[]{arg1}, false, arg2);
                break;

            case 8:
                // For these ids, the event update runs even when ready was clear.
                if (questId == 56 || questId == 68 || questId == 70
                        || questId == 40) {
                    GameCanvas.ready = true;
                }
                if (questId == 64) {
                    Player.stats[2] = 50;
                }
                if (GameCanvas.ready) {
                    game.startDialogue(arg1);
                }
                break;

            case 11:
                game.startEffect();
                break;

            case 6:
                ItemShop.showingList = true;
                ItemShop.shopRequested = true;
                // Below level 9 gives list 0, 9 to 14 list 1, 15 and up list 2; level 12 picks
                // list 1.
                if (Player.level < 9) {
                    GameCanvas.shopListIndex = 0;
                } else if (Player.level < 15) {
                    GameCanvas.shopListIndex = 1;
                } else {
				
                    GameCanvas.shopListIndex = 2;
                }
                break;

            case 3:
                game.itemShop.addCount(arg1, arg2);
                break;

            case 7:
                // arg1 is a quest id whose flag 1 byte is overwritten with arg2; 0 is ignored
                // since hasFlag treats quest 0 as flagless.
                if (arg1 != 0) {
                    quests[(arg1 - 1) * 4 + 1] = arg2;
                }
                break;
				
			 case 19:
				game.showUnfinished();
			break;
			case 20:
                game.npcType = 0;
                game.setNpc(arg1, arg2);
                break;

			case 21:
                game.npcType = 1;
                game.setNpc(arg1, arg2);
                break;

            case 22:
                game.npcType = 2;
                game.setNpc(arg1, arg2);
                break;

					
            case 9:
                game.showWin();
                break;

            default:
                break;
        }
    }

}
