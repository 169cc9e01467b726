/**
 * Story scripts by map and story event. Each line is one command letter and its argument, run in
 * order by GameEngine.runScriptCommand.
 */
public class StoryLines {

    /**
     * Never null: a map without a scene gets "M", so the hero walks freely.
     */
    public String[] getLines(int mapId, int eventId) {
        return new String[] {"M"};
    }
}
