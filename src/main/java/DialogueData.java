/**
 * Static game script data with no behaviour: dialogue and narration text, per-block flags, the
 * index ranges that group the lines into 21 blocks, and two name tables. The five public arrays
 * are meant to be read by index. lineRanges and dialogueFlags have the same 21 entries, and the
 * leading digits of the dialogue lines fall in the index range of speakerNames.
 */
public final class DialogueData {
    /**
     * Has 75 entries, indexed 0 to 74. Dialogue entries start with one digit from 0 to 5, followed
     * by the spoken text. Narration entries start with full-width spaces and break the text with
     * embedded newlines instead.
     */
    public static final String[] dialogueLines = {
        "　　秦国征战多年，\n征服的国家无数。朝\n鲜国为向秦国表示友\n好，将朝鲜国第一美\n女--玉漱公主献给秦\n王为妃。骁勇善战的\n秦朝大将军蒙毅，受\n秦始皇所命，负责迎\n接玉漱入宫，却在路\n上遭到朝鲜将军的阻\n拦。\n",
        "3奉吾王之命，带公主回去，谁敢阻挡，格杀勿论。",
        "0玉漱公主已贵为我大秦的丽妃，谁敢来放肆，就是我大秦的敌人。",
        "3看来敌人敬酒不吃吃罚酒，准备进攻。",
        "0备战。",
        "3准备落石阵！",
        "3准备箭阵！",
        "0丽妃！",
        "3公主，和我一起回去吧。你已经是和我订过婚的人了。",
        "4我不能和你回去。",
        "3我不能容忍公主嫁给秦皇这个垂暮老人。而且这等于把国家和主权依附秦国。所以我不得不带你回去，请你理解。本游戏由 s a m p l e . e x a m p l e 破 解 分 享 ！",
        "4你是一个大将军，怎能玷污我的大义。",
        "3……",
        "3（对蒙毅）来吧。",
        "0保护公主是我的使命。",
        "3拔剑，让我们来完成各自的使命。",
        "3替我保护公主……",
        "0……",
        "3去救她……",
        "4……",
        "3救啊！！",
        "4啊啊啊…………",
        "0丽妃！！！！！",
        "　　杰克醒来，发现\n原来是自己做的一场\n梦。他为了解开梦中\n的迷雾，随自己的好\n友威廉一起来到了帝\n沙神庙，但由于威廉\n不小心破坏了神庙中\n的石棺而遭到守卫和\n警察的追杀。\n",
        "1这就是帝沙神庙了。",
        "2杰克，快看，那个石棺……",
        "2真是飘浮的。",
        "1石棺下面有文字，\n……，……\n……嗯？",
        "1不要！！！",
        "2啊？",
        "2杰克，你没事吧？",
        "1你干了什么？",
        "2我只是拿下了这个矿石……",
        "1……差点给你害死。",
        "2为什么我一拿它，石棺就掉下来了呢？",
        "1不好！！好像有人来了，快逃！！",
        "2杰克，帮我顶一下，不要让他们攻击到飞机。",
        "　　由于前来接应的\n直升机受到攻击，无\n法靠近悬崖，只能离\n开，杰克不幸坠入山\n崖下的湖里。\n",
        "　　杰克顺流漂到了\n帝沙武术的发源地，\n并被莎曼沙救起，可\n是神庙守卫和警察却\n紧追不舍，一直追捕\n两人到老鼠胶生产厂\n内。\n",
        "1这些人真是“穷追不舍”。",
        "1那边是？ ……原来是切割机啊！！！不好了，一定要在传送带到达那里之前逃出去，时间紧迫呀！！本游戏由 s a m p l e . e x a m p l e 破 解 分 享 ！",
        "　　逃离了警察的追\n捕，莎曼沙怀着依依\n不舍的心情送杰克返\n回故乡。\n",
        "　　杰克回到自己家\n中，继续调查自己梦\n中的事情。在翻看资\n料的时候不小心睡着\n了，梦到了“蒙毅”为\n皇帝取不老仙丹的事\n情。\n",
        "0不老仙丹已经炼成，但送回途中被叛军围困，末将要带领本部近卫轻骑前去取药。",
        "4蒙毅将军，你一定要回来！",
        "0灵药能保住皇上的性命，就一定能保住丽妃的性命。蒙毅誓言，至死不渝。",
        "4我一定会等你回来！",
        "0赵旷，你居然背叛皇上，想要抢夺灵药。",
        "0南宫彦，你护着药先走，我来断后。记得灵药一定要送到皇上手上。",
        "0……保护好丽妃。",
        "　　蒙毅吩咐副将南\n宫彦保护灵药先行离\n去，自己却留下来阻\n挡敌人，但毕竟寡不\n敌众，最终死在了赵\n旷的刀下………\n",
        "　　为了弄清自己的\n梦到底意味着什么，\n杰克和威廉通过寻找\n来到骊山的大瀑布。\n在瀑布后的洞穴里，\n杰克发现了古代秦皇\n的墓地，更见到了梦\n中蒙毅心爱的人--玉\n漱。\n",
        "4蒙毅啊……蒙毅，你终于回来了！我是你的玉漱！我终于等到你了。",
        "1玉漱，真的是你！你真的在等我，不是在做梦吧。",
        "4我答应为你而活着，我做到了。你也没有骗我，真的回来了。那天，南宫将军拿回灵药，我被迫为皇上试药，结果皇上没来得及活下来，我却永远也死不了。",
        "5果然不出我所料，谢谢你杰克，我终于找到这里了。",
        "2杰克，你没事吧？",
        "1威廉，你从一开始就骗我！你一直在帮他做事！",
        "2不，不是的，杰克。我只是想拿点东西回去做研究。",
        "5人性本来是贪婪的，杰克，我只不过是利用了你的求知欲和威廉的贪心，就成就大功，得偿了心愿，哈哈哈！",
        "1没有人可以把这里的东西带走！这里是属于历史的，应该常埋地下。",
        "5上，给我抓活的。",
        "1站住，你不要想在这里偷什么，更别想把玉漱带走。",
        "5那就看你的本事了。",
        "1玉漱，我要带你离开这个地方。",
        "4好。",
        "2杰克，救我。",
        "4杰……,你真的……不是蒙毅吗？",
        "1……我不是。",
        "4……",
        "1我是不是蒙毅并不要紧，最重要的是我们必须马上离开这里。",
        "4你不是蒙毅，我，我不走，我要等蒙毅回来。",
        "1玉漱，快，来不及了。",
        "4不！他并没有死，我要等他回来。",
        "1玉漱！玉漱……"
    };

    /**
     * Pair i has the same position as block i in lineRanges. The second value is true exactly for
     * the blocks that hold one narration entry. The first value is also true for those blocks,
     * except when the next block is narration too: pairs 9, 12 and 16 read false, true, while
     * pairs 10, 13 and 17 read true, true.
     */
    public static final boolean[][] dialogueFlags = {
        {true, true}, {false, false}, {false, false}, {false, false},
        {false, false}, {false, false}, {true, true}, {false, false},
        {false, false}, {false, true}, {true, true}, {false, false},
        {false, true}, {true, true}, {false, false}, {false, false},
        {false, true}, {true, true}, {false, false}, {false, false},
        {false, false}
    };

    /**
     * Each pair is a start index into dialogueLines and a count of lines. Each block starts where
     * the previous one ends, so the 21 blocks cover indexes 0 to 74 with no gaps. For example,
     * {7,9} covers 7 to 15, and the next block starts at 16.
     */
    public static final int[][] lineRanges = {
        {0,1}, {1,4}, {5,1}, {6,1}, {7,9}, {16,7}, {23,1},
        {24,12}, {36,1}, {37,1}, {38,1}, {39,2}, {41,1}, {42,1},
        {43,4}, {47,3}, {50,1}, {51,1}, {52,10}, {62,2}, {64,11}
    };

    /**
     * Holds 17 names in a fixed order, so any change to the order shifts the index of every name
     * after it.
     */
    public static final String[] unitNames = {
        "朝鲜剑兵", "朝鲜矛兵", "秦剑兵", "秦矛兵", "秦盾兵", "随从", "警棍随从",
        "军警", "匕首军警", "守卫", "盾守卫", "朝鲜将军", "秦左将军", "秦右将军",
        "古教授", "蒙毅", "杰克"
    };

    /**
     * The six names in order match the leading digits 0 to 5 of the dialogue entries. For example,
     * the entries starting with 4 are spoken by the name at index 4.
     */
    public static final String[] speakerNames = {
        "蒙毅", "杰克", "威廉", "朝鲜将军", "玉漱", "古教授"
    };
}
