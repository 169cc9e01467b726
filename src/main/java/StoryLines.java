/**
 * Story scripts by map and story event. Each line is one command letter and its argument, run in
 * order by GameEngine.runScriptCommand: D text box, P black screen, A walk ("slot col row
 * digits $"), I toast, L map load, Q remove NPC, S story event, F scripted fight, M free walk. A
 * script ends in M or L, since the hero moves only in state M; an M in the middle waits for a
 * trigger (object 45, the monster on map 11, the chest on map 19).
 */
public class StoryLines {

    /**
     * Never null: a map without a scene at this event gets "M", so the hero walks freely.
     */
    public String[] getLines(int mapId, int eventId) {
        String[] lines = null;

        switch (mapId) {
            case 1:
                if (eventId == 0) {
                    lines = new String[] {"P南宋末年,江南小渔村.", "D杨过:整天待在屋里好闷,去渔港走走吧!", "S1", "M"};
                } else if (eventId == 2) {
                    // The bandit walks in from the east once the hero stands on the hiding place.
                    lines = new String[] {"D杨过:屋里有个地方可以藏身,赶快躲进去!", "M", "Aisi33334444$",
                        "D强盗:咦,没有人?到别处去找!", "Qi", "D杨过:好险!回渔港问问渔夫是怎么回事.", "S3", "M"};
                } else if (eventId == 4) {
                    lines = new String[] {"I收拾好了行李", "D杨过:小屋,再见了!去全真教!", "S5", "M"};
                }
                break;
            case 2:
                if (eventId == 1) {
                    lines = new String[] {"Abme2222$", "D渔夫:过儿,不好了!一伙强盗正在到处找你,快回家躲起来!", "Qb",
                        "S2", "M"};
                } else if (eventId == 3) {
                    lines = new String[] {"Abme2222$", "D渔夫:强盗还会再来的.你去全真教拜师学艺吧,先回家收拾一下行李.",
                        "Qb", "S4", "M"};
                } else if (eventId == 5) {
                    lines = new String[] {"D渔夫:从渔港一直往南走,就能到全真教了.一路小心!", "S6", "M"};
                }
                break;
            case 6:
                if (eventId == 7) {
                    lines = new String[] {"D师父:后山野兽伤人,你去除掉十只野兽再回来.", "S8", "M"};
                } else if (eventId == 9) {
                    lines = new String[] {"D师父:做得好!现在去前庭练功吧.", "S10", "M"};
                }
                break;
            case 7:
                if (eventId == 6) {
                    lines = new String[] {"Aaaa1111$", "Qa", "D掌教:你就是杨过?既然来了,就留在全真教学艺吧.",
                        "D师父:想当我的徒弟,先接我几招!", "F4", "D师父:身手还不错.明天到院子里来找我.", "S7", "M"};
                } else if (eventId == 21) {
                    lines = new String[] {"Ahik2222$", "D姑姑:过儿!抓我的是蒙古人,他们的大营就在西边.", "S22", "M"};
                }
                break;
            case 10:
                if (eventId == 10) {
                    lines = new String[] {"Afjf1111$", "D师父:哼,你这小子不听话,今天就让你吃点苦头!", "F4", "Qf",
                        "P杨过逃下山,昏倒在古墓前.", "S12", "L12acim3"};
                }
                break;
            case 11:
                if (eventId == 13) {
                    // The monster's touch resumes the script.
                    lines = new String[] {"D杨过:走就走,我才不要进去呢!", "M", "P杨过被玉蜂蛰伤,昏了过去.", "S15",
                        "L13famf4"};
                }
                break;
            case 12:
                if (eventId == 12) {
                    lines = new String[] {"D姑姑:古墓从不收留外人,你醒了就快走吧.", "S13", "L11aaii2"};
                }
                break;
            case 13:
                if (eventId == 15) {
                    lines = new String[] {"D姑姑:玉蜂的毒要用蜂蜜来解.你就留在古墓跟我学武功吧.", "S16",
                        "D姑姑:先去古墓里打败十只怪物,再回来见我.", "M"};
                } else if (eventId == 17) {
                    lines = new String[] {"D姑姑:很好.密室的箱子里有一本武功秘笈,你去取来.", "S18", "M"};
                }
                break;
            case 19:
                if (eventId == 18) {
                    // Opening the chest resumes the script.
                    lines = new String[] {"D杨过:秘笈一定在那个箱子里.", "M",
                        "D杨过:得到了玉女心经!听说襄阳城正需要人手,去帮帮忙吧.", "S19", "M"};
                }
                break;
            case 24:
                if (eventId == 19) {
                    lines = new String[] {"D守将:你来得正好!今晚有刺客要来行刺,请你留下帮忙.", "S21", "L24cejn1"};
                } else if (eventId == 21) {
                    lines = new String[] {"D刺客:挡我者死!", "F1", "D刺客首领:有两下子,看我的!", "F2", "Qi",
                        "D守将:多谢相助!刚得到消息,你姑姑被人抓到全真教去了.", "M"};
                }
                break;
            case 41:
                if (eventId == 22) {
                    lines = new String[] {"D杨过:前面就是蒙古大营了.", "S23", "M"};
                }
                break;
            case 46:
                if (eventId == 23) {
                    lines = new String[] {"D王子:好大的胆子,竟敢闯进蒙古大营!侍卫,拿下他!", "F3", "Qc", "Qi",
                        "P蒙古大军退去,天下太平.", "S24", "M"};
                }
                break;
        }

        if (lines == null) {
            lines = new String[] {"M"};
        }
        return lines;
    }
}
