/*
 * Parses timed lyric text and returns the current lyric line, with its active word highlighted,
 * for a playback time in milliseconds. LoadLRC must run first: it splits the input into entries,
 * turns each "[min:sec]" stamp into milliseconds, and groups the entries into SongLine objects,
 * starting a new line at each word that begins with "*". GetLine then picks the last line whose
 * start time has passed and asks that SongLine for its text, where the current word carries a
 * yellow span. All state is static and is replaced on each LoadLRC.
 */
package com.sybeto.unityplugin;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class LrcDisplay {
    /**
     * Lines in playback order; each line's start is the time of its first word.
     */
    static List<SongLine> SonglineArray;
    static List<Integer> lineTime;
    static SongLine currentline = null;
    /**
     * Index chosen by the last GetLine call; a time before the first line keeps the previous
     * index, which is 0 after LoadLRC.
     */
    static int currentlinenum = 0;

    static int[] hightlightTime = null;//mp3的占用时间

    static String[] chars = null;//歌词纵列组合

    public static void LoadLRC(String lrcData) {
        String[] Songlines = lrcData.split("\n");
        SonglineArray = new ArrayList<SongLine>();
        lineTime = new ArrayList<Integer>();
        currentline = null;
        currentlinenum = 0;
        hightlightTime = new int[Songlines.length];
        chars = new String[Songlines.length];
        for (int i = 0; i < Songlines.length; i++) {
            // Each entry must look like "[m:s]word"; text after a second "]" is dropped, and an
            // entry with no "]" or no ":" throws here or just below.
            String[] allword = Songlines[i].split("]");
            //substr是去掉左边的"["
            String[] times = allword[0].substring(1).split(":");
            // Example: "[1:02.5]" gives parts 1 and 02.5, so (1*60 + 2.5)*1000 = 62500 ms.
            hightlightTime[i] = (int) ((Float.parseFloat(times[0]) * 60 + Float.parseFloat(times[1])) * 1000);
            chars[i] = allword[1];

        }
        //以“*”为行的分界，来拼接&保存歌词
        for (int x = 0; x < chars.length; x++) {
            // Only the text before the first "(" is kept, trimmed; "*la (x)" becomes "*la".
            String word = chars[x].split("\\(")[0].trim();
            //在遍历到第(0)条数据时，执行if中的code
            if (x == 0 && (word != null && !word.matches("^\\*.*$"))) {
                // The first entry opens a line even when it has no leading "*".
                currentline = new SongLine();
                currentline.SetTime(word, hightlightTime[x]);
                // Added here only when it is also the last entry; otherwise the next "*" entry
                // or the last entry adds it.
                if (x == chars.length - 1)
                    SonglineArray.add(currentline);
            }
            //当遇到第一个带*的歌词行时，保存上一行歌词文本，开始创建新的行，然后执行else if中的code
            else if (word != null && word.matches("^\\*.*$")) {

                // currentline is null here only when the very first entry already starts with "*".
                if (currentline != null) {
                    SonglineArray.add(currentline);
                }
                currentline = new SongLine();
                // The marker is removed so it never shows in the displayed text.
                word = word.substring(1);
                currentline.SetTime(word, hightlightTime[x]);
                if (x == chars.length - 1)
                    SonglineArray.add(currentline);

            }
            //遍历整条歌歌词文本，分别获取每个词组文本和该词组占用歌曲的时间后，保存到List中。
            else {
                if (currentline == null) {
                    currentline = new SongLine();
                }
                if (x == chars.length - 1) {
                    // On the final entry a "#" ends the text: what comes before it is kept only if
                    // non-empty, so "la#" adds "la" and a lone "#" adds no word.
                    if(word.endsWith("#")){
                        word = word.substring(0, word.indexOf("#")).trim();
                        if(word.length()>0)
                            currentline.SetTime(word, hightlightTime[x]);
                    }
                    else{
                        currentline.SetTime(word, hightlightTime[x]);
                    }
                    // The final entry closes the current line whether or not it added a word.
                    SonglineArray.add(currentline);
                } else {
                    currentline.SetTime(word, hightlightTime[x]);
                }
            }
        }
    }

    /**
     * Returns null when LoadLRC has not run or produced no lines, because the exception is caught
     * and returnline stays null.
     */
    public static SpannableStringBuilder GetLine(Integer time) {
        SpannableStringBuilder returnline = null;
        try {
            for (int i = 0; i < SonglineArray.size(); i++) {


                // The comparison is strict, so at exactly a line's start the previous line stays
                // chosen: starts 0 and 5000 with time 5000 select index 0.
                if (time > SonglineArray.get(i).LineTime) {
                    currentlinenum = i;
                } else
                    break;
            }

            // The last-line flag lets SongLine signal the end of the song by returning null.
            returnline = SonglineArray.get(currentlinenum).getLine(time, currentlinenum == SonglineArray.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnline;
    }

    /**
     * One lyric line: its text plus, for each word, a start time, a character offset and a length,
     * kept in parallel lists that SetTime fills together.
     */
    public static class SongLine {
        /**
         * One span per line, moved rather than recreated whenever the highlighted word changes.
         */
        ForegroundColorSpan currentForeground = new ForegroundColorSpan(Color.YELLOW);
        Integer LineTime = null;
        List<Integer> Chartimes = new ArrayList<Integer>();
        List<Integer> currentWordPos = new ArrayList<>();
        List<Integer> hightLen = new ArrayList();
        List<Integer> startLen = new ArrayList();
        SpannableStringBuilder Linetext = new SpannableStringBuilder();
        Integer lastPos;
        Integer currentPos;
        Integer currentlengh;

        /**
         * Each word is appended after a space, so its stored offset points at that space: adding
         * "a" then "bc" gives " a bc", with offsets 0 and 2 and lengths 1 and 2.
         */
        public void SetTime(String word, int time) {
            if (LineTime == null)
                LineTime = time;
            Chartimes.add(time);

            startLen.add(Linetext.length());
            hightLen.add(word.length());
            Linetext.append(" " + word);
        }

        public SpannableStringBuilder getLine(Integer time, boolean islastsong) {
            // currentPos and currentlengh end on the last word whose time has strictly passed; if
            // none has, they keep their earlier values.
            for (int i = 0; i < Chartimes.size(); i++) {
                if (time > Chartimes.get(i)) {
                    currentPos = startLen.get(i);
                    currentlengh = hightLen.get(i);
                    // Once the final word of the song's last line has started, null is returned
                    // instead of text.
                    if(islastsong&&i==Chartimes.size()-1){
                        return null;
                    }
                } else break;
            }
            // Spans are reset only when the highlighted word changes, so repeated calls for the
            // same word do no span work.
            if (currentPos != lastPos) {
                Linetext.clearSpans();
                // The span covers the leading space plus the word, hence the +1: offset 2 with
                // length 2 spans 2 up to 5, which is " bc" in " a bc".
                Linetext.setSpan(currentForeground, currentPos, currentPos + currentlengh + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                lastPos = currentPos;
            }
            return Linetext;
        }
    }
}
