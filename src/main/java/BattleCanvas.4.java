import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen Nokia canvas that also implements Runnable; each scene script is held as one flat
 * Object array of string tokens and their operands.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
 /**
  * Replaced wholesale on every loadScript call, so the array for the previous script is no longer
  * referenced here once a new one is loaded.
  */
 private Object[] messageArray;

 /** Loads the command and dialogue sequence of the given script into messageArray. */
 private void loadScript(int scriptId) {
  // Cases 0 to 8 each build a fixed script; any other id, including negatives, falls through to
  // the one-line default.
  switch (scriptId) {
   case 0:
    // The array is positional: each string token is followed directly by its operands, and there
    // are no lengths or separators beyond that. Inserting or dropping one element misaligns
    // everything after it. In every "-108" entry, each dialogue line starts with "id:" using the
    // same negative ids that appear in the byte arrays, for example "-9:". Every "-109" entry has
    // an id array and a second byte array of the same length, then a string id or null. One "-109"
    // entry in this script builds its last operand with StringBuffer.append((Object) null). Java
    // turns that into the four-character string "null", not a null reference.
    messageArray = new Object[]{
            "-105", new byte[]{ 6, 34, 6, 20 },
            "-109", new byte[]{ -19, -9, -14 }, new byte[]{ 1, 1, 2 }, null,
            "-109", new byte[]{ -9 }, new byte[]{ 2 }, "-9", "-108", new String[]{
            "-9:大将军，最近国家还太平吧。"
    },
            "-109", new byte[]{ -19 }, new byte[]{ 3 }, "-19", "-108", new String[]{
            "-19:各个城主都在努力维持秩序，人民也很幸福。"
    },
            "-109", new byte[]{ -9 }, new byte[]{ 1 }, "-9", "-108", new String[]{
            "-9:那我就放心了。"
    },
            "-100", "-108", new String[]{
            "-9:咳..咳..咳.....", "-14:王上，你怎么了，您要注意身体呀，不要太操劳了。"
    },
            "-102", "-108", new String[]{
            "-9:（叹气）哎。国家刚统一不久，还有很多战败国在作乱。我为了国家的稳定，无法立刻征讨。很担忧呀。",
                    "-14:王上，您可以让天空城的城主光明，或者我哥哥幻灭来代替您出征的。",
                    "-19:（我贵为大将军，她却不提我的名字。太过份了......）"
    },
            "2", "1", "-17", new byte[]{ 10, 31, 1 },
            "-109", new byte[]{ -18, -12 }, new byte[]{ 1, 1 }, null,
            "2", "1", "-17", new byte[]{ 9, 28, 1 },
            "2", "1", "-17", new byte[]{ 7, 25, 1 },
            "-108", new String[]{
            "-17:秉告王上。"
    },
            "-109", new byte[]{ -9 }, new byte[]{ 1 }, "-9", "-108", new String[]{
            "-9:什么事情这么紧急？", "-17:幽冥城主幻灭......"
    },
            "-109", new byte[]{ -14 }, new byte[]{ 1 }, null,
            "-99", "-97", new byte[]{ -14, -19, -9 },
            "-108", new String[]{
            "-9:幻灭！！！他怎么了？", "-14:我哥哥幻灭？他怎么了？", "-17:幽冥城主幻灭他控制了几乎所有的‘骷髅兵团’，在北方打着旗号叛变了。", "-14:不可能的。我哥哥怎么会......"
    },
            "-101", "-108", new String[]{
            "-9:这怎么可能？幻灭他叛变？？？？？", "-9:（昏过去）啊呀......"
    },
            "-100", "-109", new byte[]{ -14 }, new byte[]{ 2 }, "-14", "-108", new String[]{
            "-14:王上，王上，你怎么了。", "-19:（嘿嘿，正如我所预料的，这下机会来了）"
    },
            "-103", new byte[]{ -19 }, "-19", "-107", new byte[]{ -19 }, new byte[][]{
            new byte[]{ 8, 26 }
    },
            "-19", "8", new byte[]{ -19 }, new byte[]{ -17 },
            "-108", new String[]{
            "-17:啊..."
    },
            "16", "-17", "-109", new byte[]{ -19 }, new byte[]{ 1 }, "-19", "-108", new String[]{
            "-19:你们两个先退下，记住不要把关于王上生病的事情传出去，否则灭你们满门。"
    },
            "-109", new byte[]{ -18, -12 }, new byte[]{ 0, 2 }, (new StringBuffer()).append("").append((Object) null).toString(), "-108", new String[]{
            "-12:（战战兢兢）遵命。", "-18:（战战兢兢）是。"
    },
            "2", "2", "-12", new byte[]{ 11, 29, 0 },
            "-18", new byte[]{ 9, 33, 0 },
            "2", "2", "-12", new byte[]{ 12, 31, 0 },
            "-18", new byte[]{ 10, 35, 0 },
            "2", "1", "-18", new byte[]{ 11, 35, 0 },
            "-109", new byte[]{ -19 }, new byte[]{ 0 }, "-19", "-108", new String[]{
            "-19:皇后，现在我们千万不要把国王病重的消息传出去，以防止其他国家有变。 ", "-19:你先照顾好皇上，我得去查查这件事情，我先告辞了。"
    },
            "2", "1", "-19", new byte[]{ 9, 29, 0 },
            "2", "1", "-19", new byte[]{ 11, 32, 0 },
            "-108", new String[]{
            "-14:我哥哥他，怎么可能叛变呢。我一定要去调查清楚。"
    }
    };
    // Without the break, case 0 would fall into case 1 and its array would be overwritten.
    break;

   case 1:
    // After a "2" token, the next string is a count, followed by that many id/byte[3] pairs. Here
    // "2","3" is followed by three pairs, for -12, -17 and -18. "2","1" is followed by one pair.
    messageArray = new Object[]{
            "-105", new byte[]{ 1, 27, 5, 15 },
            "-109", new byte[]{ -19 }, new byte[]{ 1 }, "-19", "-108", new String[]{
            "-19:来人啊！！！！！"
    },
            "2", "3", "-12", new byte[]{ 6, 18, 1 },
            "-17", new byte[]{ 6, 17, 0 },
            "-18", new byte[]{ 7, 16, 0 },
            "2", "1", "-12", new byte[]{ 4, 17, 1 },
            "-109", new byte[]{ -12 }, new byte[]{ 3 }, null,
            "-108", new String[]{
            "-18:大将军有何吩咐？", "-19:你立刻去见天空城城主光明，让他立刻带兵讨伐幽冥城。", "-18:遵命。", "-19:你去见无量城城主，让他也发兵讨伐幽冥城。", "-17:好的。"
    },
            "2", "2", "-18", new byte[]{ 8, 21, 0 },
            "-17", new byte[]{ 8, 22, 0 },
            "2", "2", "-18", new byte[]{ 10, 26, 0 },
            "-17", new byte[]{ 9, 27, 0 },
            "-109", new byte[]{ -19 }, new byte[]{ 2 }, null,
            "-108", new String[]{
            "-19:王后情怡是我们的障碍，你要想办法，明白吗？", "-12:明白。"
    },
            "2", "1", "-12", new byte[]{ 4, 22, 0 },
            "2", "1", "-12", new byte[]{ 2, 27, 0 },
            "-108", new String[]{
            "-19:哈哈。（一切都在我的预料之中，我的机会来了......）"
    }
    };
    break;

   case 2:
    // Unlike most scripts, this one has no leading "-105" entry and ends on a "-109" entry instead
    // of dialogue.
    messageArray = new Object[]{
            "2", "1", "-14", new byte[]{ 6, 14, 1 },
            "-108", new String[]{
            "-14:怎么会这样呢....", "-14:不行，我得尽快赶到幽冥城去找哥哥。"
    },
            "2", "1", "-14", new byte[]{ 7, 17, 1 },
            "-107", new byte[]{ -17, -18 }, new byte[][]{
            new byte[]{ 7, 18 },
            new byte[]{ 8, 16 }
    },
            "-17", "-109", new byte[]{ -17, -18 }, new byte[]{ 3, 2 }, null,
            "-108", new String[]{
            "-14:你们是谁？", "-17:嘿嘿。我们是来杀你的。", "-18:少废话，赶快搞定她，回去领赏。"
    },
            "2", "1", "-14", new byte[]{ 6, 15, 1 },
            "-109", new byte[]{ -14 }, new byte[]{ 1 }, null
    };
    break;

   case 3:
    // A script may hold more than one "-105" entry, and each one takes a byte[4] operand. Here
    // there are three: two at the start and one after the first dialogue.
    messageArray = new Object[]{
            "-105", new byte[]{ 2, 6, 2, 20 },
            "-105", new byte[]{ 2, 26, 8, 12 },
            "2", "1", "-5", new byte[]{ 6, 9, 1 },
            "2", "1", "-5", new byte[]{ 5, 6, 1 },
            "-109", new byte[]{ -5 }, new byte[]{ 2 }, "-5",
            "-109", new byte[]{ -5 }, new byte[]{ 1 }, "-5", "-108", new String[]{
            "-5:世界太平的感觉真好呀，好让咱在这养老、退休，呵呵呵~"
    },
            "-105", new byte[]{ 5, 6, 7, 24 },
            "-109", new byte[]{ -6 }, new byte[]{ 2 }, null,
            "-109", new byte[]{ -7 }, new byte[]{ 3 }, "-7", "-108", new String[]{
            "-6:哥们差不多到时候了！", "-7:那就走吧，咱们的事情最好别让光明师父知道呀！", "-6:嘿嘿，开路！"
    },
            "2", "2", "-6", new byte[]{ 9, 24, 0 },
            "-7", new byte[]{ 8, 29, 0 },
            "2", "2", "-6", new byte[]{ 10, 21, 0 },
            "-7", new byte[]{ 10, 24, 0 },
            "2", "1", "-5", new byte[]{ 4, 9, 1 },
            "2", "1", "-5", new byte[]{ 5, 11, 1 },
            "2", "1", "-5", new byte[]{ 4, 14, 1 },
            "2", "1", "-5", new byte[]{ 5, 18, 1 },
            "2", "1", "-5", new byte[]{ 5, 20, 1 },
            "2", "1", "-5", new byte[]{ 6, 23, 1 },
            "-108", new String[]{
            "-5:对了！那两小孩跑那玩去了……让他们回来了我要好好教训教训他们才行。"
    }
    };
    break;

   case 4:
    // Besides its two byte-array operands, a "-109" entry still needs its final string-or-null
    // slot, even when "-108" does not follow. "8" is followed by two byte arrays. In this script
    // they have equal length, for example {-6,-7} and {-21,-20]. "-104" takes the single string
    // "20".
    messageArray = new Object[]{
            "-105", new byte[]{ 8, 26, 8, 10 },
            "-109", new byte[]{ -7, -6 }, new byte[]{ 1, 0 }, "-6",
            "-108", new String[]{
            "-7:做好心里准备了吗？", "-6:恩！", "-7:那开始吧！"
    },
            "2", "2", "-6", new byte[]{ 8, 13, 0 },
            "-7", new byte[]{ 7, 11, 0 },
            "8", new byte[]{ -6, -7 }, new byte[]{ -21, -20 },
            "8", new byte[]{ -6 }, new byte[]{ -21 },
            "8", new byte[]{ -7 }, new byte[]{ -20 },
            "-109", new byte[]{ -7, -6 }, new byte[]{ 1, 0 }, "-7",
            "-104", "20", "8", new byte[]{ -6, -7 }, new byte[]{ -21, -20 },
            "2", "2", "-6", new byte[]{ 9, 12, 0 },
            "-7", new byte[]{ 8, 10, 0 },
            "-109", new byte[]{ -7, -6 }, new byte[]{ 2, 2 }, "-7",
            "-104", "20", "-109", new byte[]{ -7 }, new byte[]{ 1 }, "-7", "-108", new String[]{
            "-7:哥们，怎样我强吧？"
    },
            "-109", new byte[]{ -6 }, new byte[]{ 0 }, "-6", "-108", new String[]{
            "-6:哈哈，你看看我打的再说吧。"
    },
            "-109", new byte[]{ -7 }, new byte[]{ 2 }, null,
            "-108", new String[]{
            "-7:我实再是太强了，我差点就把这打成洞穴了。"
    },
            "-109", new byte[]{ -6 }, new byte[]{ 2 }, null, "-108", new String[]{
            "-6:我也差点把这坐山都铲平了，嘿嘿。", "-7:你吹牛吧你，山都铲平！"
    },
            "2", "1", "-11", new byte[]{ 4, 23, 1 },
            "2", "1", "-11", new byte[]{ 4, 21, 1 },
            "2", "1", "-7", new byte[]{ 7, 13, 1 },
            "-108", new String[]{
            "-7:快过来看，我发现了一只会动的稻草人呀！", "-6:你就吹吧，这那有会动的稻草人？", "-7:不信你过来看。"
    },
            "2", "1", "-6", new byte[]{ 8, 12, 1 },
            "-109", new byte[]{ -11 }, new byte[]{ 2 }, "-11",
            "-109", new byte[]{ -11 }, new byte[]{ 1 }, null,
            "-109", new byte[]{ -11 }, new byte[]{ 3 }, null,
            "2", "3", "-7", new byte[]{ 8, 15, 0 },
            "-6", new byte[]{ 9, 14, 0 },
            "-11", new byte[]{ 6, 18, 0 },
            "2", "1", "-7", new byte[]{ 7, 18, 1 },
            "2", "1", "-6", new byte[]{ 8, 18, 0 },
            "-108", new String[]{
            "-7:你是人还是鬼？", "-6:废话!", "-7:快说不然你要试一吓咱的威力了，嘿嘿！", "-11:我看你们两应该味道不错，让大爷吃掉你两吧！", "-7:你要吃咱两？那不是开玩笑吗，哈哈!", "-6:我看有点不对劲呀，咱还是回去吧？", "-7:你说什么…？我没听错吧？你怎么这么没胆子呀？", "-6:不是呀！", "-7:要回去?你回吧，胆小鬼子~", "-6:谁说我胆子小呀，来就来！", "-11:你们说完没有，我肚子好饿呀！快来给大爷我吃吧."
    }
    };
    break;

   case 5:
    // The "-107" entries here pair each id with a byte[2] in the byte[][]: one row for {-11} and
    // two rows for {-17,-23}. The string after each entry repeats the first id of the list.
    messageArray = new Object[]{
            "2", "2", "-6", new byte[]{ 6, 22, 1 },
            "-7", new byte[]{ 5, 23, 0 },
            "2", "2", "-6", new byte[]{ 5, 19, 1 },
            "-7", new byte[]{ 4, 20, 0 },
            "2", "1", "-6", new byte[]{ 5, 14, 1 },
            "2", "1", "-7", new byte[]{ 4, 17, 0 },
            "2", "2", "-6", new byte[]{ 5, 11, 1 },
            "-7", new byte[]{ 4, 14, 0 },
            "2", "2", "-6", new byte[]{ 6, 7, 1 },
            "-7", new byte[]{ 4, 11, 0 },
            "2", "1", "-7", new byte[]{ 5, 7, 0 },
            "2", "1", "-7", new byte[]{ 7, 8, 0 },
            "-109", new byte[]{ -5 }, new byte[]{ 2 }, null,
            "-108", new String[]{
            "-5:你们干吗去了？怎么一身都是伤呀！", "-7:稻……稻草人……", "-6:不是不是……", "-5:你们在说啥呢？慢慢说不用急！", "-6:不是稻草人，而是一只全身长满尸虫的尸人！", "-7:光明叔叔，那只怪物想要把我们吃了！"
    },
            "2", "1", "-18", new byte[]{ 3, 14, 1 },
            "2", "1", "-18", new byte[]{ 4, 11, 1 },
            "2", "1", "-18", new byte[]{ 5, 7, 1 },
            "-108", new String[]{
            "-18:哪位是光明大师？", "-5:我就是，有什么事？", "-18:我代表皇城主公无极大王来告信。", "-5:有话直说！", "-18:是的！主公要请光明大师去幽明城一次，平乱！幽明城主幻灭反乱。", "-5:怎么会有这样的事情发生！！！！", "-18:幽明城主幻灭已经带领着其下的军队到处杀害平民。", "-6:刚才那只怪物不会就是幻灭的手下吧，怪不得这么利害。", "-7:反了反了……幻灭竟然无视俺的存在。攻到这里来了。", "-18:世界要乱了......", "-5:努儡、努傀快告诉我你们在那遇见幻灭手下的。"
    },
            "-107", new byte[]{ -11 }, new byte[][]{
            new byte[]{ 3, 16 }
    },
            "-11", "2", "1", "-11", new byte[]{ 4, 13, 1 },
            "2", "1", "-11", new byte[]{ 5, 10, 1 },
            "8", new byte[]{ -11 }, new byte[]{ -18 },
            "-108", new String[]{
            "-18:啊……"
    },
            "16", "-18", "2", "1", "-5", new byte[]{ 6, 9, 1 },
            "-109", new byte[]{ -6, -7 }, new byte[]{ 2, 2 }, null,
            "-108", new String[]{
            "-11:哈哈……不用找了，本大爷就在这！", "-5:好大的胆子呀，竟然跑到这来了，还杀了一名皇城兵！", "-6:师父就是它，就是这只丑陋的怪物打伤我们的！"
    },
            "-107", new byte[]{ -17, -23 }, new byte[][]{
            new byte[]{ 3, 19 },
            new byte[]{ 3, 20 }
    },
            "-17", "2", "2", "-17", new byte[]{ 5, 14, 1 },
            "-23", new byte[]{ 4, 19, 0 },
            "2", "1", "-17", new byte[]{ 6, 12, 1 },
            "2", "1", "-23", new byte[]{ 4, 14, 0 },
            "-108", new String[]{
            "-5:努傀、努儡快躲到一边去。", "-6:胆小子努儡，快躲到一边去！", "-7:你才是胆小子！", "-11:兄弟们给我上！"
    }
    };
    break;

   case 6:
    // Here "8" is given null as its second operand. Those entries alternate with "-98", which
    // takes a one-element id array.
    messageArray = new Object[]{
            "-105", new byte[]{ 0, 27, 5, 23 },
            "-109", new byte[]{ -10, -13, -16, -22 }, new byte[]{ 3, 3, 3, 2 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null,
            "-108", new String[]{
            "-5:好阴森，以前的幽冥城怎么变成这样了？", "-6:好恐怖.....", "-6:我浑身都是鸡皮疙瘩....", "-5:你先等会，不要乱跑，我到前面去看看。", "-6:我也要去！", "-5:好吧，好吧，跟在我后面。别乱跑！"
    },
            "2", "2", "-5", new byte[]{ 6, 32, 1 },
            "-6", new byte[]{ 5, 33, 0 },
            "2", "2", "-5", new byte[]{ 7, 28, 1 },
            "-6", new byte[]{ 5, 29, 0 },
            "2", "2", "-5", new byte[]{ 7, 24, 1 },
            "-6", new byte[]{ 6, 28, 0 },
            "-109", new byte[]{ -5, -6 }, new byte[]{ 0, 0 }, "-5",
            "-108", new String[]{
            "-5:幻灭？是幻灭吗？", "-5:你怎么变成这样子了？？？"
    },
            "-109", new byte[]{ -10, -13, -16, -22 }, new byte[]{ 1, 1, 1, 1 }, null, "-97", new byte[]{ -22 },
            "-108", new String[]{
            "-22:？？？？？？", "-22:你是谁，我的地盘也敢随便乱闯。", "-5:我是光明啊。"
    },
            "2", "1", "-14", new byte[]{ 8, 29, 1 },
            "2", "1", "-14", new byte[]{ 7, 27, 1 },
            "-108", new String[]{
            "-14:哥哥，你怎么成这样子了？？", "-22:搞什么啊，怎么会有这么多人......", "-14:哥哥，我是情怡啊。", "-22:烦死了，你们搞定这几个人，我先走了。"
    },
            "16", "-22"
    };
    // The script ends on "16" followed by a single id string. A trailing token must keep its
    // operand, or whatever reads the array would run off its end.
    break;

   case 7:
    // The "-107" list has three ids and three rows, one row per id. The row count has to match the
    // id count.
    messageArray = new Object[]{
            "2", "2", "-5", new byte[]{ 6, 27, 1 },
            "-14", new byte[]{ 7, 28, 0 },
            "2", "2", "-5", new byte[]{ 6, 26, 1 },
            "-14", new byte[]{ 6, 27, 0 },
            "-108", new String[]{
            "-5:等等，前面有一个怪物。", "-14:幽冥城怎么会出现这么多怪物？", "-8:来者可是光明护卫？", "-5:你是谁，你到幽冥城来干什么？", "-8:你不在天空城好好呆着享福，干吗跑到这里来送死。", "-5:幽冥城到底发生了什么事情，怎么变成这样了？", "-14:我哥哥幻灭呢？", "-8:既然你们来了，那就在这里了解了你们，省得我再跑一趟。哈哈哈哈。"
    },
            "-98", new byte[]{ -8 }, "-107", new byte[]{ -13, -15, -16 }, new byte[][]{
            new byte[]{ 5, 28 },
            new byte[]{ 6, 25 },
            new byte[]{ 6, 29 }
    },
            "-13", "-109", new byte[]{ -13, -15, -16 }, new byte[]{ 3, 2, 3 }, null,
            "8", new byte[]{ -13, -15, -16 }, null, "-97", new byte[]{ -5, -14 },
            "-108", new String[]{
            "-5:不好！我们中埋伏了。", "-14:那来这么怪物？", "-8:哈哈，兄弟们，干掉他们！！！"
    }
    };
    break;

   case 8:
    // The "-109" entry here has three ids and three values, keeping both arrays the same length.
    messageArray = new Object[]{
            "2", "2", "-5", new byte[]{ 7, 19, 1 },
            "-14", new byte[]{ 8, 18, 0 },
            "-108", new String[]{
            "-5:幻灭，。"
    },
            "-109", new byte[]{ -10, -13, -8 }, new byte[]{ 1, 1, 1 }, null,
            "-108", new String[]{
            "-8:你们两个不知死活的家伙，天空有路你不走，幽冥无门......", "-5:少跟我废话！！", "-5:我找幻灭，我有话跟幻灭说。", "-14:哥哥，我是情怡，你到底怎么了？幽冥城到底发生了什么事？", "-8:我们城主正在休息，你最好不要打扰！", "-22:他们是谁？", "-8:不知道从那里跑来两个傻瓜，非要见你！", "-14:哥哥，幽冥城怎么会变成这样？", "-14:他们说你要叛乱......", "-14:王城和天空城到处都有杀人的怪物，这到底是怎么回事......", "-22:怎么到处都有这么多人说话，真是烦死了。", "-8:干掉他们，王城就是我们的了，哈哈！！！", "-5:做梦吧你们！！！！！"
    }
    };
    break;

   default:
    // Fallback for unrecognised script ids: a single dialogue entry, so the array is never left
    // null after this call.
    messageArray = new Object[]{
            "-108", new String[]{
            "-5:努傀、努儡快躲到一边去。"
    }
    };
    break;
  }
 }
}
