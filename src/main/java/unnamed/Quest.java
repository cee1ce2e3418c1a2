package unnamed;

/**
 * One entry of the quest list. The description is picked from the name, so a quest read back from
 * a save, which stores only type and name, gets it again.
 */
public class Quest {
    /**
     * 主线任务 or 支线任务.
     */
    public String type;
    public String name;
    public String description;

    public Quest(String type, String name) {
        this.type = type;
        this.name = name;
        if (name.equals("寻找蜜蜂")) {
            description = "蓉蓉想要蜂蜜，去野外消灭20只蜜蜂。";
        } else if (name.equals("毒蜘蛛")) {
            description = "毒蜘蛛咬伤了强强的羊，去消灭30只毒蜘蛛。";
        } else if (name.equals("食人花")) {
            description = "食人花挡住了杰杰采药的路，去消灭30朵食人花。";
        } else if (name.equals("猎人")) {
            description = "大爷想看看卜卜的本事：霸王花、眼睛蛇王、穿山甲王、千年树妖和血狼，各猎杀10只。";
        } else if (name.equals("寻找信物1")) {
            description = "长老的第一道考验：找到第一件信物交给长老。妮妮也许知道线索。";
        } else if (name.equals("寻找信物2")) {
            description = "第二道考验：打败人熊，取得第二件信物。大龙知道人熊在哪里。";
        } else if (name.equals("寻找信物3")) {
            description = "第三道考验：打败大狼，取得第三件信物。先去找大龙商量。";
        } else if (name.equals("寻找信物4")) {
            description = "最后的考验：打败剑齿虎，取得最后一件信物。";
        } else {
            description = "";
        }
    }
}
